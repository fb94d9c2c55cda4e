/*
 * Static helpers that turn epoch times, Joda DateTime values and java.util.Calendar values into
 * display strings, day and month names, midnights and day-range bounds. Some methods take seconds
 * and multiply by 1000 before handing the value to Joda, while others take milliseconds, so the
 * caller must match the unit. Most day-of-week helpers use java.util.Calendar numbering (Sunday 1
 * to Saturday 7), and getDayOfWeekFromJoda converts Joda's Monday 1 to Sunday 7 into it, but
 * getFullDayString expects Joda numbering. No state is kept; each method reads the clock or the
 * default time zone when it is called.
 */
package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.NullUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {
    public static String getElapsedTime(Date inDate) {
        // Milliseconds from inDate to now; a date in the future gives a negative duration, which
        // getTimeString shows as "0 sec".
        return getTimeString(System.currentTimeMillis() - inDate.getTime());
    }

    public static String getBirthday(long timeInSeconds) {
        // Seconds are scaled to milliseconds and printed in UTC, so the device zone cannot move
        // the date; 0 prints "01/01/1970".
        return DateTimeFormat.forPattern("MM/dd/yyyy").withZoneUTC().print(timeInSeconds * 1000);
    }

    public static String getAge(long birthday) {
        // birthday is in milliseconds; with the UTC zone the conversion adds an offset of zero, so
        // it is used as is. Only whole years are read, and the result keeps a leading space, e.g.
        // " 1 year" or " 30 years".
        Period p = new Period(DateTimeZone.UTC.convertUTCToLocal(birthday), System.currentTimeMillis());
        int year = p.getYears();
        return " " + year + (year == 1 ? " year" : " years");
    }

    public static String getNotificationTimeString(long timeInSeconds) {
        // The Period splits the gap into years, months, weeks, days and smaller fields, and only
        // the largest nonzero one is reported. For 90 minutes ago, hours is 1, giving "1 hour  ago
        // " with two spaces because the unit text ends in a space. Less than a second, or a time
        // in the future (negative fields), leaves the prefix empty and returns " ago ".
        Period p = new Period(DateTimeZone.UTC.convertUTCToLocal(timeInSeconds * 1000), System.currentTimeMillis());

        String retString = "";

        if (p.getYears() > 0) {
            retString = p.getYears() + (p.getYears() == 1 ? " year " : " years ");
        } else if (p.getMonths() > 0) {
            retString = p.getMonths() + (p.getMonths() == 1 ? " month " : " months ");
        } else if (p.getWeeks() > 0) {
            retString = p.getWeeks() + (p.getWeeks() == 1 ? " week " : " weeks ");
        } else if (p.getDays() > 0) {
            retString = p.getDays() + (p.getDays() == 1 ? " day " : " days ");
        } else if (p.getHours() > 0) {
            retString = p.getHours() + (p.getHours() == 1 ? " hour " : " hours ");
        } else if (p.getMinutes() > 0) {
            retString = p.getMinutes() + (p.getMinutes() == 1 ? " minute " : " minutes ");
        } else if (p.getSeconds() > 0) {
            retString = p.getSeconds() + (p.getSeconds() == 1 ? " second " : " seconds ");
        }

        return retString + " ago ";
    }

    private static String appendComponent(String text, String component) {
        // A space is added only between components, so the first one has no leading space.
        if (text.length() > 0) {
            text += " ";
        }

        return text + component;
    }

    public static String getTimeString(Double duration) {
        // duration is in seconds and is truncated to milliseconds, e.g. 1.5 becomes 1500.
        return getTimeString((long) (duration * 1000.0));
    }

    public static String getTimeString(long duration) {
        String retString;

        // Zero and negative durations both land here.
        if (duration < 1) {
            retString = "0 sec"; // less than a millisecond
        } else {
            retString = "";

            // Each whole unit is subtracted before the next smaller one is taken, and leftover
            // milliseconds under a second are dropped. Example: 90061000 gives 1 day, 1 hr, 1 min,
            // 1 sec, printed as "1 day 1 hr 1 min 1 sec". A duration of 1 to 999 ms leaves every
            // component at zero and returns an empty string.
            long days = TimeUnit.MILLISECONDS.toDays(duration);
            duration = duration - TimeUnit.DAYS.toMillis(days);

            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            duration = duration - TimeUnit.HOURS.toMillis(hours);

            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            duration = duration - TimeUnit.MINUTES.toMillis(minutes);

            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);

            if (days > 0) {
                retString = appendComponent(retString, days + " day");
                // Only days are pluralised; hr, min and sec never are.
                if (days > 1) {
                    retString += "s";
                }
            }

            if (hours > 0) {
                retString = appendComponent(retString, hours + " hr");
            }

            if (minutes > 0) {
                retString = appendComponent(retString, minutes + " min");
            }

            if (seconds > 0) {
                retString = appendComponent(retString, seconds + " sec");
            }
        }

        return retString;
    }

    public static String getMembershipLength(long createdAt) {
        String result;
        // createdAt is in milliseconds, and 0 is shown as " - " rather than as a length since the
        // epoch.
        if (createdAt == 0) {
            result = " - ";
        } else {
            String retString = "";
            Period p = new Period(createdAt, new DateTime(DateTimeZone.UTC).getMillis());

            int year = p.getYears();
            if (year > 0) {
                retString = year + (year == 1 ? " year " : " years ");
            }

            int month = p.getMonths();
            if (month > 0) {
                retString += month + (month == 1 ? " month" : " months");
            }

            int days = p.getDays();
            // The Period keeps weeks in a separate field, so they are folded back into days; 1
            // month, 2 weeks and 3 days shows as "1 month 17 days".
            days += p.getWeeks() * 7;

            // With months shown, days follow after a space. Without months, days are shown if
            // positive or if there are also no years, so an account under a day old reads "0
            // days". For 2 years, 0 months and 5 days the year text already ends in a space,
            // giving "2 years 5 days".
            if (days > 0 && month > 0) {
                retString += " " + days + (days == 1 ? " day" : " days");
            } else if (month == 0 && (days > 0 || year == 0)) {
                retString += days + (days == 1 ? " day" : " days");

            }

            result = retString;
        }
        return result;
    }

    public static int getDayOfWeekFromString(String date) {
        // Matching ignores case, and any unknown name returns 0.
        int day = 0;
        if (date.equalsIgnoreCase("sunday")) {
            day = 1;
        } else if (date.equalsIgnoreCase("monday")) {
            day = 2;
        } else if (date.equalsIgnoreCase("tuesday")) {
            day = 3;
        } else if (date.equalsIgnoreCase("wednesday")) {
            day = 4;
        } else if (date.equalsIgnoreCase("thursday")) {
            day = 5;
        } else if (date.equalsIgnoreCase("friday")) {
            day = 6;
        } else if (date.equalsIgnoreCase("saturday")) {
            day = 7;
        }
        return day;
    }

    public static int getDayOfWeekFromJoda(int day) {
        // Joda Sunday (7) maps to 1 and every other day shifts up by one, e.g. Joda Monday 1
        // becomes 2.
        return (day == 7 ? 1 : day + 1);
    }

    public static String getDayString(int dayOfWeek) {
        String day;
        // Expects Calendar numbering; anything outside 1 to 7 gives "ERR".
        switch (dayOfWeek) {
            case 1: {
                day = "SUN";
                break;
            }

            case 2: {
                day = "MON";
                break;
            }

            case 3: {
                day = "TUE";
                break;
            }

            case 4: {
                day = "WED";
                break;
            }

            case 5: {
                day = "THU";
                break;
            }

            case 6: {
                day = "FRI";
                break;
            }

            case 7: {
                day = "SAT";
                break;
            }

            default: {
                day = "ERR";
                break;
            }

        }

        return day;
    }

    public static String getFullDayString(int dayOfWeek) {
        String day;
        // The +1 shift means input 1 gives "monday" and 7 gives "sunday", which is Joda numbering;
        // 0 or 8 give "error".
        switch (dayOfWeek + 1) {
            case 2: {
                day = "monday";
                break;
            }

            case 3: {
                day = "tuesday";
                break;
            }

            case 4: {
                day = "wednesday";
                break;
            }

            case 5: {
                day = "thursday";
                break;
            }

            case 6: {
                day = "friday";
                break;
            }

            case 7: {
                day = "saturday";
                break;
            }

            case 8: {
                day = "sunday";
                break;
            }

            default: {
                day = "error";
                break;
            }

        }

        return day;
    }

    public static String getMonthYearString(int calendarMonth, int year) {
        String month;
        // calendarMonth is 1-based, so 3 gives "March"; a raw java.util.Calendar MONTH value,
        // which is 0-based, would name the previous month. Out-of-range input gives "error"
        // followed by the year.
        switch (calendarMonth - 1) {
            case 0: {
                month = "January";
                break;
            }

            case 1: {
                month = "February";
                break;
            }

            case 2: {
                month = "March";
                break;
            }

            case 3: {
                month = "April";
                break;
            }

            case 4: {
                month = "May";
                break;
            }

            case 5: {
                month = "June";
                break;
            }

            case 6: {
                month = "July";
                break;
            }

            case 7: {
                month = "August";
                break;
            }

            case 8: {
                month = "September";
                break;
            }

            case 9: {
                month = "October";
                break;
            }

            case 10: {
                month = "November";
                break;
            }

            case 11: {
                month = "December";
                break;
            }

            default: {
                month = "error";
                break;
            }

        }

        return month + " " + year;
    }

    public static boolean isCurrentDay(DateTime date) {
        // Today is taken in the default zone, while isSameDay reads each DateTime's fields in its
        // own zone.
        DateTime today = new DateTime();

        return isSameDay(today, date);
    }

    public static boolean isSameDay(final DateTime one, final DateTime two) {
        // When NullUtils.objectNull(one, two) is true, false is returned without reading either
        // date. Day of year and year must both match, so the same day number in different years is
        // not equal.
        if (!NullUtils.objectNull(one, two)) {
            if (one.getDayOfYear() == two.getDayOfYear()
                    && one.getYear() == two.getYear()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isYesterday(DateTime dateTime) {
        // The given date is moved one day forward and must fall on the current lenient-Gregorian
        // day; 23:00 yesterday plus one day lands on today and returns true.
        DateTime today = dateTime.plusDays(1);

        DateTime actualToday = getLenientDay();

        return isSameDay(today, actualToday);
    }

    public static String getMinuteSecondDisplay(long time) {
        // time is in seconds; 3725 gives 1 hr, 2 min and 5 s left over, printed with %2d padding
        // as " 1hr  2m  5s". The hour part appears only when it is nonzero.
        long hr = TimeUnit.SECONDS.toHours(time);
        time = time - TimeUnit.HOURS.toSeconds(hr);

        long min = TimeUnit.SECONDS.toMinutes(time);
        time = time - TimeUnit.MINUTES.toSeconds(min);

        String display = "";

        if (hr > 0) {
            display = String.format("%2dhr ", hr);
        }

        display += String.format("%2dm %2ds", min, time);

        return display;
    }

    public static String getTimerTime(long time) {
        // time is in milliseconds; 65000 prints "01:05". Any whole days the Period splits off are
        // not printed.
        Period p = new Period(0, time);

        String formatTime = "";
        if (p.getHours() > 0) {
            formatTime = String.format("%02d:", p.getHours());
        }

        formatTime += String.format("%02d:%02d", p.getMinutes(), p.getSeconds());

        return formatTime;
    }

    public static String getCurrentYearDayMonthWithDashes() {
        ResolvedDateTime d = new ResolvedDateTime();

        // Zero-padded year-month-day, e.g. month 3 and day 7 print as "-03-07".
        return String.format("%d-%02d-%02d", d.getYear(), d.getMonthOfYear(), d.getDayOfMonth());
    }

    public static JSONArray getDaysArray(List<String> daysArray) {
        JSONArray days = new JSONArray();

        // Each entry is lowercased in list order; a null entry throws.
        for (int i = 0; i < daysArray.size(); i++) {
            days.add(daysArray.get(i).toLowerCase());
        }

        return days;
    }

    public static String getUTCMidnightTimestamp(long workoutDate) {
        // workoutDate is in seconds. The LocalDateTime takes the instant's UTC calendar date at
        // midnight, and toDateTime() reads that local midnight in the default zone, so the
        // returned seconds are UTC midnight only when the device zone is UTC.
        LocalDateTime dateTime = new LocalDateTime(workoutDate * 1000, DateTimeZone.UTC).withMillisOfDay(0);
        long time = dateTime.toDateTime().withMillisOfDay(0).getMillis() / 1000;

        return String.valueOf(time);
    }

    public static DateTime getLenientDay() {
        // The current instant in the default zone; the lenient chronology rolls out-of-range field
        // values over instead of throwing.
        return new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
    }

    public static long currentMillisUTC() {
        return DateTime.now(DateTimeZone.UTC).getMillis();
    }

    public static String getMonthDayYear(DateTime dateTime){
        // The two-digit year is printed in the DateTime's own zone.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yy");

        return formatter.print(dateTime);
    }

    public static LocalDateTime toUTC(long millis) {
        // The default zone offset is subtracted from millis (strict false, so a DST gap does not
        // throw), and the fields are then read in UTC. With the default zone at UTC+2, an instant
        // whose UTC fields read 12:00 gives a LocalDateTime of 10:00.
        return new LocalDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()).convertLocalToUTC(millis, false), DateTimeZone.UTC);
    }

    public static LocalDateTime toUTC(DateTime dateTime) {
        return toUTC(dateTime.getMillis());
    }

    public static long toUTCMillis(DateTime dateTime) {
        // Reading the shifted local fields back as UTC gives the input millis minus the default
        // zone offset.
        return toUTC(dateTime).toDateTime(DateTimeZone.UTC).getMillis();
    }

    public static String[] getDateRangeArgs(LocalDateTime calendar) {
        // Bounds are the first and last millisecond of the day, both read as UTC and divided into
        // seconds. The last one, 23:59:59.999, truncates to 23:59:59. Both are returned as
        // strings.
        LocalDateTime earliest = calendar.withMillisOfDay(0);
        long earliestMillis = earliest.toDateTime(DateTimeZone.UTC).getMillis() / 1000;

        LocalDateTime end = calendar.withMillisOfDay(calendar.millisOfDay().getMaximumValue());
        long latestMillis = end.toDateTime(DateTimeZone.UTC).getMillis() / 1000;

        return new String[]{String.valueOf(earliestMillis), String.valueOf(latestMillis)};
    }

    public static int convertStringNumberToInt(String number) {
        // Exact, case-sensitive comparison against the string resources for one through seven; any
        // other text, including digits not stored in those resources, returns 0.
        if (number.equals(Application.getResourceString(R.string.one))) {
            return 1;
        } else if (number.equals(Application.getResourceString(R.string.two))) {
            return 2;
        } else if (number.equals(Application.getResourceString(R.string.three))) {
            return 3;
        } else if (number.equals(Application.getResourceString(R.string.four))) {
            return 4;
        } else if (number.equals(Application.getResourceString(R.string.five))) {
            return 5;
        } else if (number.equals(Application.getResourceString(R.string.six))) {
            return 6;
        } else if (number.equals(Application.getResourceString(R.string.seven))) {
            return 7;
        } else {
            return 0;
        }
    }

    public static long getAgeMinimumDate() {
        // The current lenient day minus 16 years, in milliseconds.
        DateTime min = getLenientDay().plusYears(-16);

        return min.getMillis();
    }

    public static LocalDateTime toUTCMidnight(DateTime dateTime) {
        // Midnight is taken in the DateTime's own zone before the toUTC offset shift.
        return toUTC(dateTime.withMillisOfDay(0));
    }

    public static long toUTCMidnightMillis(DateTime dateTime) {
        return toUTCMidnight(dateTime).toDateTime(DateTimeZone.UTC).getMillis();
    }

    public static DateTime toMidnightUTC(DateTime referenceDateTime) {
        Calendar cal = Calendar.getInstance();

        cal.setTime(referenceDateTime.toDate());

        // getActualMinimum on a fresh Calendar gives 0 for each time field, so the time of day is
        // zeroed on the default-zone calendar date.
        cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));

        // The zone changes after the fields are set and before getTime recomputes the instant. The
        // default-zone date with a 00:00 time is therefore read as UTC, giving UTC midnight of the
        // local date.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        return new DateTime(cal.getTime());
    }

    public static DateTime toMidnight(DateTime referenceDateTime) {
        // Unlike toMidnightUTC, the zone is left as the default, so this is local midnight of the
        // reference date.
        Calendar cal = Calendar.getInstance();

        cal.setTime(referenceDateTime.toDate());

        cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));

        return new DateTime(cal.getTime());
    }
}
