/*
 * Computes the first and last millisecond of the day, week or month that holds an instant, in one
 * time zone with one first day of week. Each public method loads the instant into the one shared
 * Calendar, moves its date fields, then clamps the time with one of the two private helpers. That
 * Calendar is the only state, so calls on one instance from several threads at once would
 * overwrite each other's fields.
 */
package com.elvotia.core.submissions.tasks;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reuses one Calendar in the given time zone and with the given first day of week; every method
 * sets the time first, so results never depend on an earlier call.
 */
public class CalendarWrapper {
    private final Calendar calendar;

    public CalendarWrapper(TimeZone timeZone, int firstDayOfWeek) {
        calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setFirstDayOfWeek(firstDayOfWeek);
    }

    public long getDayStart(long timeInMillis) {
        calendar.setTimeInMillis(timeInMillis);
        resetToDayStart(calendar);

        return calendar.getTimeInMillis();
    }

    public long getDayEnd(long timeInMillis) {
        calendar.setTimeInMillis(timeInMillis);
        setToDayEnd(calendar);

        return calendar.getTimeInMillis();
    }

    public long getWeekStart(long timeInMillis) {
        calendar.setTimeInMillis(timeInMillis);
        // Setting DAY_OF_WEEK keeps the current week as counted from the first day of week, so
        // with Monday first a Sunday moves back six days to the Monday before.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        resetToDayStart(calendar);

        return calendar.getTimeInMillis();
    }

    public long getWeekEnd(long timeInMillis) {
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // Adds getMaximum(DAY_OF_WEEK_IN_MONTH) days to the week's first day; with a Gregorian
        // calendar that maximum is 6, which gives the week's last day.
        calendar.add(Calendar.DAY_OF_WEEK, calendar.getMaximum(Calendar.DAY_OF_WEEK_IN_MONTH));
        setToDayEnd(calendar);

        return calendar.getTimeInMillis();
    }

    public long getMonthStart(long timeInMillis) {
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        resetToDayStart(calendar);

        return calendar.getTimeInMillis();
    }

    public long getMonthEnd(long timeInMillis) {
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        // Setting the day to 1 before any get stops a late date such as 31 January from spilling
        // past February when the fields are computed.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Setting the day to 0 lets the lenient Calendar roll back to the previous month's last
        // day: 31 January becomes 1 February, then 31 January, and December rolls into the next
        // January first, so the year change is handled too.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
        setToDayEnd(calendar);

        return calendar.getTimeInMillis();
    }

    private void resetToDayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
    }

    /**
     * Sets 23:59:59.999, the last millisecond of the day.
     */
    private void setToDayEnd(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
    }
}
