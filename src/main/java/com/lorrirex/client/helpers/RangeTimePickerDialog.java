/*
 * A TimePickerDialog that keeps the picked time within optional minimum and maximum bounds. It
 * registers itself as the listener of the inner TimePicker. On each change it accepts times within
 * the bounds and resets the picker to the last accepted time otherwise. setMin and setMax can be
 * called after construction, and the next change is checked against the new bounds.
 */
package com.lorrirex.client.helpers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class RangeTimePickerDialog extends TimePickerDialog {
    /**
     * The defaults leave the range open: -1 is below any hour and 100 is above any hour, so the
     * checks pass until setMin or setMax is called.
     */
    private int minHour = -1;
    private int minMinute = -1;
    private int maxHour = 100;
    private int maxMinute = 100;

    /**
     * Last accepted time, set from the constructor arguments and updated by each valid change. An
     * out-of-range pick reverts to it.
     */
    private int currentHour = 0;
    private int currentMinute = 0;

    @SuppressWarnings("deprecation")

    public RangeTimePickerDialog(Context context, OnTimeSetListener listener,
                                 int hourOfDay, int minute, boolean is24HourView) {

        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, listener,
                hourOfDay, minute, is24HourView);

        currentHour = hourOfDay;
        currentMinute = minute;

        // Reflection reads the private mTimePicker field of the direct superclass and sets this
        // dialog as its change listener, so onTimeChanged sees each change. If the lookup throws,
        // the stack trace is printed and no range check runs.
        try {
            Class<?> superclass = getClass().getSuperclass();
            Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
            mTimePickerField.setAccessible(true);
            TimePicker tpPicker = (TimePicker) mTimePickerField.get(this);
            tpPicker.setOnTimeChangedListener(this);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setMin(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    public void setMax(int hour, int minute) {
        maxHour = hour;
        maxMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        super.onTimeChanged(timePicker, hourOfDay, minute);
        boolean validTime = true;
        // Example: with a minimum of 9:30, picking 9:15 matches the same hour with a smaller
        // minute, so the time is invalid. Any hour before 9 is invalid too.
        if (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute))
            validTime = false;

        if (hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute))
            validTime = false;

        if (validTime) {
            currentHour = hourOfDay;
            currentMinute = minute;
        } else {
            // Puts the picker back to the last valid time. That fires onTimeChanged again with the
            // accepted values, which pass the check.
            updateTime(currentHour, currentMinute);
        }
    }
}
