/*
 * Holds one time entry: names, start date, status, type, mileage, amounts, and start and end times
 * of day encoded with hours at 10^6 and minutes at 10^4. getMinutes turns start and end into a
 * duration, subtracts pause, applies Main.roundingMode and writes a rounded end back to toTime.
 * adjustTime instead derives toTime from fromTime plus hours. The timer screen treats an entry
 * whose start equals its end as running.
 */
package com.zalsara.hours;

import java.io.Serializable;

public class DatTime implements Serializable {

    public static final int STATUS_NON_BILLABLE = 0;
    public static final int STATUS_BILLABLE     = 1;
    public static final int STATUS_BILLED       = 2;
    public static final int STATUS_PAYED        = 3;

    public static final int TYPE_WORK           = 1;
    public static final int TYPE_TRAVEL         = 2;

    public String client  = "";
    public String project = "";
    public String task    = "";
    public String note    = "";
    public int    fromDate= 0;
    public int    fromTime= 0;
    public int    toTime  = 0;
    public int    status  = 0;
    public int    pause   = 0;
    public int    hours     = 0;
    public int    minutes = 0;
    public long   mlgeStart = 0;
    public long   mlgeStop  = 0;
    public long   distance  = 0;
    public long   amount1   = 0;
    public long   amount2   = 0;
    public long   amount3   = 0;
    public int    total     = -1;
    public int    total2    = -1;
    public boolean noTotalItem = true;
   
    public long   rowid     = 0;
    public int    type      = TYPE_WORK;

    public int getMinutes() {

        // A positive hours value is a manual duration in minutes, as adjustTime adds it to the
        // start minutes; pause is subtracted, with no rounding and no change to the end.
        if (hours > 0) return hours - pause;
        // Decodes both times to minutes of the day, ignoring the last four digits.
        int t1 = ((toTime / 1000000) * 60 + ((toTime/10000)%100));
        int t2 = ((fromTime / 1000000) * 60 + ((fromTime/10000)%100));
        int result = 0;
        // An end before the start means the entry crosses midnight: from 23:30 (1410) to 00:15
        // (15) gives 1440 + 15 - 1410 = 45.
        if (t1 >= t2) result = t1 - t2;
        else          result = 1440 + t1 - t2;

        /* correct for pause time */
        /**************************/
        result -= pause;

        /* correct for rounding */
        /************************/
        int delta = 0;
        // Modes 1, 3, 6, 9 and 12 round up to 6, 10, 15, 30 or 60 minutes; 2, 4, 7, 10 and 13
        // round down; 5, 8, 11, 14 and 15 round to the nearest step, with exact halves going up.
        // Any other mode leaves the result unrounded.
        switch (Main.roundingMode) {
        case 1:
            delta = result % 6;
            if (delta > 0) result += 6 - delta;
            break;
        case 2:
            delta = result % 6;
            if (delta > 0) result -= delta;
            break;
        case 3:
            delta = result % 10;
            if (delta > 0) result += 10 - delta;
            break;
        case 4:
            delta = result % 10;
            if (delta > 0) result -= delta;
            break;
        case 5:
            delta = result % 10;
            if (delta > 4) result += 10 - delta;
            else result -= delta;
            break;
        case 6:
            delta = result % 15;
            if (delta > 0) result += 15 - delta;
            break;
        case 7:
            delta = result % 15;
            if (delta > 0) result -= delta;
            break;
        case 8:
            delta = result % 15;
            if (delta > 7) result += 15 - delta;
            else result -= delta;
            break;
        case 9:
            delta = result % 30;
            if (delta > 0) result += 30 - delta;
            break;
        case 10:
            delta = result % 30;
            if (delta > 0) result -= delta;
            break;
        case 11:
            delta = result % 30;
            if (delta >= 15) result += 30 - delta;
            else result -= delta;
            break;
        case 12:
            delta = result % 60;
            if (delta > 0) result += 60 - delta;
            break;
        case 13:
            delta = result % 60;
            if (delta > 0) result -= delta;
            break;
        case 14:
            delta = result % 60;
            if (delta >= 30) result += 60 - delta;
            else result -= delta;
            break;
        case 15:
            delta = result % 6;
            if (delta >= 3) result += 6 - delta;
            else result -= delta;
            break;
        }
        // The end moves only when rounding changed the result. From 09:00 to 09:52 under mode 6,
        // 52 rounds to 60, so toTime becomes 600 minutes, encoded as 10000000 (10:00), with the
        // lower digits dropped.
        if (delta != 0) {
            /* the end time keeps the pause inside the interval */
            t1 = t2 + result + pause;
            if (t1 > 1440) t1 -= 1440;
            toTime = ((t1/60)*100 + (t1%60))*10000;
        }
        return result;
    }

    public void adjustTime() {
        
        // Without a manual duration the end time is left alone. From 08:30 with hours 90, 510 + 90
        // = 600 minutes, so toTime becomes 10000000 (10:00); sums above 1440 wrap past midnight.
        if (hours == 0) return;
        int t2 = ((fromTime / 1000000) * 60 + ((fromTime/10000)%100)) + hours;
        if (t2 > 1440) t2 -= 1440;
        toTime = (t2/60)*1000000 + (t2%60)*10000;
        
    }
}
