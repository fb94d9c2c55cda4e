/*
 * Lazily keeps one CalendarDay per date in static maps, keyed by year and then by day of year,
 * shared by all callers. getCalendarDayForDay creates and stores a day on its first request, so
 * later lookups of that date return the same instance, and clearMap drops every entry.
 */
package com.jallafen.android.common.calendar;

import java.util.HashMap;

import org.joda.time.DateTime;

public class CalendarCache {

    //outer <year, inner>
    private static HashMap<Integer, HashMap<Integer, CalendarDay>> mStateMap;

    protected static HashMap<Integer, HashMap<Integer, CalendarDay>> getMap() {
        if (mStateMap == null) {
            mStateMap = new HashMap<Integer, HashMap<Integer, CalendarDay>>();
        }
        return mStateMap;
    }

    /**
     * Only year and day of year form the key, so two DateTimes on the same date but at different
     * times of day share one CalendarDay.
     */
    public static CalendarDay getCalendarDayForDay(DateTime dateTime) {
        CalendarDay calendarDay = getYearMap(dateTime.getYear()).get(dateTime.getDayOfYear());
        if (calendarDay == null) {
            calendarDay = new CalendarDay(dateTime);
            getYearMap(dateTime.getYear()).put(dateTime.getDayOfYear(), calendarDay);
        }

        return calendarDay;
    }

    public static HashMap<Integer, CalendarDay> getYearMap(int year)
    {
        HashMap<Integer, CalendarDay> dayMap = getMap().get(year);
        if (dayMap == null) {
            dayMap = new HashMap<Integer, CalendarDay>();
            getMap().put(year, dayMap);
        }

        return dayMap;
    }



    public static void clearMap()
    {
        getMap().clear();
    }




}
