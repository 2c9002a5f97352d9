/*
 * Serializable record for a task under a client and project, with note, rate, state, rowid and
 * recent distance; toString returns the task name.
 */
package com.zalsara.hours;

import java.io.Serializable;

public class DatTask implements Serializable {

    public String client  = "";
    public String project = "";
    public String task    = "";
    public String note    = "";
    public long   rowid   = 0;
    public int    state   = 0;
    public int    rate    = 0;

    public int minuten;     
    public long recentDistance;

    @Override
    public String toString() {
        return task;
    }

}
