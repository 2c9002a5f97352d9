package com.zalsara.hours;

import java.util.Vector;

public class DatTotal {
    public String client = "";
    public String project = "";
    public String task = "";
    public long total = 0;    // Total hours
    public long total2 = 0;
    public long total3 = 0;
    public long distance = 0; // Distance
    public long amount1 = 0;  // Billable hours (from minutes and rate)
    public long amount2 = 0;  // Expenses
    public long amount3 = 0;  // Expenses
    public long amountBillable = 0; // Total billable amount (amount1..3)
    public int rate = 0;      // Hour or distance rate (as defined in client, project or task)
    public int level = 0;     // Level 1=client, 2=project, 3=task
    public boolean open = false; //Expanded or not
    public Vector<DatTotal> list = null;
    
    /**
     * Leaves list null; only the name constructor creates it.
     */
    public DatTotal(int l) {
        level = l;
    }
    
    /**
     * Level follows the deepest non-empty name: a task gives 3, a project 2, otherwise 1. All
     * three names must be non-null.
     */
    public DatTotal(String c, String p, String t) {
        client = c;
        project = p;
        task = t;
        if (t.length() > 0) {
            level = 3;
        } else if (p.length() > 0) {
            level = 2;
        } else {
            level = 1;
        }
        list = new Vector<DatTotal>();
    }
}
