/*
 * Formats time spans for display as zero-padded "HH:MM" strings. MINUTES_IN_MILLI is public, so
 * other code can use it.
 */
package com.lorrirex.client.helpers;

public class DateHelper {

    private static final long SECONDS_IN_MILLI = 1000;
    public static final long MINUTES_IN_MILLI = SECONDS_IN_MILLI * 60;
    private static final long HOURS_IN_MILLI = MINUTES_IN_MILLI * 60;

    public static String timeFormat(int time){
        // Pads a single-digit value with a leading zero, so 7 becomes "07" and 12 stays "12".
        return String.valueOf(time).length() == 1?
                "0" + String.valueOf(time)
                : String.valueOf(time);
    }

    public static String timeLeft(long milliseconds){
        // Example: 5,400,000 ms is 90 whole minutes, giving 30 minutes (90 % 60) and 1 hour, so
        // the result is "01:30". Hours wrap modulo 24, so whole days are dropped.
        int minutes = (int) (milliseconds / MINUTES_IN_MILLI % 60);
        int hours = (int) (milliseconds / HOURS_IN_MILLI % 24);
        return timeFormat(hours) + ":" + timeFormat(minutes);
    }

}
