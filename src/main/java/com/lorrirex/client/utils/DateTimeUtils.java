package com.lorrirex.client.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text forms of dates and durations for the screens. Dates are shown in the device's locale and
 * time zone.
 */
public class DateTimeUtils {

    private static final long SECONDS_IN_MILLI = 1000;
    private static final long MINUTES_IN_MILLI = SECONDS_IN_MILLI * 60;
    private static final long HOURS_IN_MILLI = MINUTES_IN_MILLI * 60;

    /**
     * An elapsed time as hours, minutes and seconds: 1,530,000 ms gives "00:25:30". Hours are not
     * wrapped at a day.
     */
    public static String millisecondsToTime(long milliseconds) {
        long hours = milliseconds / HOURS_IN_MILLI;
        long minutes = milliseconds / MINUTES_IN_MILLI % 60;
        long seconds = milliseconds / SECONDS_IN_MILLI % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * The day only, e.g. "25.12.2019".
     */
    public static String millisecondsToDate(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Day, month name and time of day, e.g. "25 December, 14:30".
     */
    public static String millisecondsToDateTimeV2(long milliseconds) {
        return new SimpleDateFormat("d MMMM, HH:mm", Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * Full date and time of day, e.g. "25.12.2019 14:30".
     */
    public static String millisecondsToDateTimeV4(long milliseconds) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(milliseconds));
    }
}
