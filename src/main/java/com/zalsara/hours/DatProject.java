/*
 * Serializable record for a project under a client, with note, recent task and mileage, rate,
 * state and rowid; toString returns the project name.
 */
package com.zalsara.hours;

import java.io.Serializable;

public class DatProject implements Serializable {

    public String client        = "";
    public String project       = "";
    public String note          = "";
    public String recentTask    = "";
    public long   recentMileage = 0;
    public long   rowid         = 0;
    public int    state         = 0;
    public int    rate          = 0;

    public int minuten;      

    @Override
    public String toString() {
        return project;
    }

}
