/*
 * Stand-in for HorizontalCalendar's listener (a view library not served here): told which day
 * the user tapped in the day strip.
 */
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;

public abstract class HorizontalCalendarListener {

    /** The tapped day (the range start's time of day on that date) and its place in the strip. */
    public abstract void onDateSelected(Calendar date, int position);
}
