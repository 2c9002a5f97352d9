/*
 * Serializable record for a client, holding its name, recent projects, note, rate, state, rowid
 * and two time fields; toString returns the client name.
 */
package com.zalsara.hours;

import java.io.Serializable;

public class DatClient implements Serializable {

    public String client        = "";
    public String recentProject = "";
    public String recentProject2= "";
    public String note          = "";
    public long   rowid         = 0;
    public int    state         = 0;
    public int    rate          = 0;
    public long   timeUsed      = 0;
    public long   timeCreated   = 0;

    public int minuten;      

    @Override
    public String toString() {
        return client;
    }
}
