package com.elvotia.core.common.helpers;

import java.util.Calendar;

/**
 * Calendar helpers.
 */
public final class CalendarHelper {

    private CalendarHelper() {
    }

    /**
     * Moves the calendar to the start of its day (00:00:00.000), in its own time zone.
     */
    public static void setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
