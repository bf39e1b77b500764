/*
 * Parses fixed-layout digit timestamps as GMT and renders them in the device's default zone as
 * zero-padded H:M:S text, optionally preceded by a month name and day. It also renders a duration
 * as a localized string in its largest whole unit. The parse helpers mutate the Calendar the
 * caller passes in, and that same object is what the format methods read back.
 */
package utils;

import app.ids.StringIds;
import app.resources.AndroidResources;
import atws.shared.activity.login.LoginState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {

    public static final TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");
    /**
     * Captured once at class load, so later changes to the JVM default zone are not seen by
     * parseLocalCalendar.
     */
    public static final TimeZone TZ_LOCAL = TimeZone.getDefault();

    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEE. MMM d");

    /**
     * Pads only to two digits: 7 gives "07", while 123 is appended whole. With appDot a colon
     * follows, so three calls build "HH:MM:SS".
     */
    public static void appendPadded(int val, StringBuffer sb, boolean appDot) {
        if (val < 10) {
            sb.append("0");
        }
        sb.append(val);
        if (appDot) {
            sb.append(":");
        }
    }

    /**
     * Picks the largest unit with a whole count and truncates the rest: 90,000,000 ms is 1 day,
     * and 5,400,000 ms is 1 hour, not 1.5. Below 1000 ms, or for a negative duration, it returns
     * null. English selects its own string ids, so getLanguage must not return null.
     */
    public static String formatDuration(long durationMillis) {
        String lang = LoginState.getLanguage();
        boolean isEn = lang.equals("en");
        String interval;

        long days = TimeUnit.MILLISECONDS.toDays(durationMillis);
        if (days > 0) {
            interval = AndroidResources.getFormattedString(isEn ? StringIds.durationDaysEn : StringIds.durationDays, days);
            return interval;
        }
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
        if (hours > 0) {
            interval = AndroidResources.getFormattedString(isEn ? StringIds.durationHoursEn : StringIds.durationHours, hours);
            return interval;
        }

        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis);
        if (minutes > 0) {
            interval = AndroidResources.getFormattedString(isEn ? StringIds.durationMinutesEn : StringIds.durationMinutes, minutes);
            return interval;
        }

        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis);
        if (seconds > 0) {
            interval = AndroidResources.getFormattedString(isEn ? StringIds.durationSecondsEn : StringIds.durationSeconds, seconds);
            return interval;
        }
        return null;
    }

    /**
     * Character.digit returns -1 for a non-digit, which then silently skews the field sums below.
     * A position past the end throws StringIndexOutOfBoundsException.
     */
    public static int digitAt(String text, int pos) {
        return Character.digit(text.charAt(pos), 10);
    }

    /**
     * Total hours, not wrapped at 24: 9,000,000 ms gives 2. Negative durations clamp to 0.
     */
    public static int hoursOf(long durationMillis) {
        return Math.max(0, (int) (durationMillis / 3600000));
    }

    /**
     * Minutes within the hour: 9,000,000 ms is 9000 s, 9000 % 3600 = 1800, and 1800 / 60 = 30.
     * Negative durations clamp to 0.
     */
    public static int minutesOf(long durationMillis) {
        return Math.max(0, (int) (durationMillis / 1000) % 3600 / 60);
    }

    public static Date parseDate(String input) {
        return parseDateWith(input, Calendar.getInstance());
    }

    /**
     * Layout by position: 0-3 year, 4-5 month, 6-7 day, 9-10 hour, 12-13 minute, 15-16 second.
     * Positions 8, 11 and 14 are skipped separators, so the input needs at least 17 characters.
     * The month is stored minus one because Calendar.MONTH is zero-based. Fields the caller's
     * calendar held before are overwritten, and its zone is left at GMT.
     */
    public static Date parseDateWith(String input, Calendar calendar) {
        calendar.setTimeZone(TZ_GMT);
        int year = digitAt(input, 0) * 1000 +
                digitAt(input, 1) * 100 +
                digitAt(input, 2) * 10 +
                digitAt(input, 3);
        int month = digitAt(input, 4) * 10 +
                digitAt(input, 5);
        int day = digitAt(input, 6) * 10 +
                digitAt(input, 7);
        int hour = digitAt(input, 9) * 10 +
                digitAt(input, 10);
        int minute = digitAt(input, 12) * 10 +
                digitAt(input, 13);
        int second = digitAt(input, 15) * 10 +
                digitAt(input, 16);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Re-sets the same instant after switching the zone, so the field getters afterwards return
     * local wall-clock values. The returned object is the caller's calendar, not a copy.
     */
    public static Calendar parseLocalCalendar(String timestamp, Calendar calendar) {
        Date date = parseDateWith(timestamp, calendar);
        calendar.setTimeZone(TZ_LOCAL);
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Produces "HH:MM:SS" in the local zone from a GMT timestamp.
     */
    public static String formatTime(String timestamp, Calendar calendar) {
        Calendar localCalendar = parseLocalCalendar(timestamp, calendar);
        StringBuffer timeString = new StringBuffer();
        appendPadded(localCalendar.get(Calendar.HOUR_OF_DAY), timeString, true);
        appendPadded(localCalendar.get(Calendar.MINUTE), timeString, true);
        appendPadded(localCalendar.get(Calendar.SECOND), timeString, false);
        return timeString.toString();
    }

    /**
     * localCalendar and calendar are the same object here, so the month name and the unpadded day
     * are also local. The format is short month name, space, day, space, HH:MM:SS.
     */
    public static String formatDateTime(String timestamp, Calendar calendar) {
        Calendar localCalendar = parseLocalCalendar(timestamp, calendar);
        StringBuffer sb = new StringBuffer();
        sb.append(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, LoginState.getLocale()));
        sb.append(" ");
        sb.append(calendar.get(Calendar.DAY_OF_MONTH));
        sb.append(" ");
        appendPadded(localCalendar.get(Calendar.HOUR_OF_DAY), sb, true);
        appendPadded(localCalendar.get(Calendar.MINUTE), sb, true);
        appendPadded(localCalendar.get(Calendar.SECOND), sb, false);
        return sb.toString();
    }

}
