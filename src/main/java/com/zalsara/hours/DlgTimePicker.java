/*
 * Time picker dialog titled with the chosen time, using the 24-hour view when Main.time24h is 0,
 * which matches Format.formatTime.
 */
package com.zalsara.hours;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class DlgTimePicker extends TimePickerDialog {

    public DlgTimePicker(Context context, OnTimeSetListener callBack, int hourOfDay, int minute) {
        super(context, callBack, hourOfDay, minute, (Main.time24h == 0));
        // Sets the title for the starting time before any change arrives.
        onTimeChanged(null, hourOfDay, minute);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        this.setTitle(Format.formatTime(hourOfDay, minute));
    }

}
