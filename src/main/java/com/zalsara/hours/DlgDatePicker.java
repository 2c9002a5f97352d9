/*
 * Date picker dialog that titles itself with the chosen date in long form, from construction
 * onward.
 */
package com.zalsara.hours;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class DlgDatePicker extends DatePickerDialog {

    public DlgDatePicker(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        onDateChanged(null, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Picker months count from zero, while Format expects 1 to 12.
        this.setTitle(Format.formatDateLong(year, month + 1, day));
    }

}
