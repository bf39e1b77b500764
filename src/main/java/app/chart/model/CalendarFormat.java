/*
 * Turns a Date or Calendar into short chart labels and an HTTP-style date string. Each public
 * constant is an anonymous subclass that supplies format(Calendar). formatDate builds a Calendar
 * from the Date and hands it to format. dateTime reuses monthDay and hourMinute, and httpDate is
 * the only one that overrides formatDate, so that its fields are read in GMT. Calendar months are
 * zero-based, which is why every printed month number adds 1.
 */
package app.chart.model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class CalendarFormat {

    /**
     * Calendar.getInstance uses the default time zone and locale, so the fields that format reads
     * follow the device zone. Each call gets its own Calendar, so no Calendar is kept between
     * calls.
     */
    public String formatDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return format(cal);
    }

    /**
     * Reads the fields it needs from cal and returns the label. None of the implementations here
     * call a setter on cal, except that httpDate.formatDate sets the zone first.
     */
    public abstract String format(Calendar cal);

    /**
     * Gives an apostrophe, a two-digit year, then the month without padding. A year ending in 07
     * with month index 2 gives '07-3.
     */
    public static final CalendarFormat yearMonth = new CalendarFormat() {
        @Override
        public String format(Calendar cal) {
            StringBuffer buf = new StringBuffer();
            buf.append('\'');
            // Year modulo 100 keeps the last two digits, and the check below pads 0 to 9 to two
            // places, so a year ending in 05 prints as 05.
            int a = cal.get(Calendar.YEAR) % 100;
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);
            buf.append('-');
            buf.append(cal.get(Calendar.MONTH) + 1);
            return buf.toString();
        }
    };

    /**
     * Prints the month and day, neither padded: month index 11 and day 9 give 12/9.
     */
    public static final CalendarFormat monthDay = new CalendarFormat() {
        @Override
        public String format(Calendar cal) {
            StringBuffer buf = new StringBuffer();
            buf.append(cal.get(Calendar.MONTH) + 1);
            buf.append('/');
            buf.append(cal.get(Calendar.DAY_OF_MONTH));
            return buf.toString();
        }
    };

    /**
     * Uses the same two-digit year as yearMonth but without the apostrophe, then the month and
     * day. Month index 2 and day 5 give 07-3/5.
     */
    public static final CalendarFormat yearMonthDay = new CalendarFormat() {
        @Override
        public String format(Calendar cal) {
            StringBuffer buf = new StringBuffer();
            int a = cal.get(Calendar.YEAR) % 100;
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);
            buf.append('-');
            buf.append(cal.get(Calendar.MONTH) + 1);
            buf.append('/');
            buf.append(cal.get(Calendar.DAY_OF_MONTH));
            return buf.toString();
        }
    };

    /**
     * Uses a 24-hour clock with both fields padded to two digits, so hour 9 and minute 5 give
     * 09:05.
     */
    public static final CalendarFormat hourMinute = new CalendarFormat() {
        @Override
        public String format(Calendar cal) {
            StringBuffer buf = new StringBuffer();
            int a = cal.get(Calendar.HOUR_OF_DAY);
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);

            buf.append(':');

            a = cal.get(Calendar.MINUTE);
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);

            return buf.toString();
        }
    };

    /**
     * Works like hourMinute, then adds padded seconds and three-digit milliseconds, for example
     * 09:05:07.005.
     */
    public static final CalendarFormat timeWithMillis = new CalendarFormat() {
        @Override
        public String format(Calendar cal) {
            StringBuffer buf = new StringBuffer();
            int a = cal.get(Calendar.HOUR_OF_DAY);
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);

            buf.append(':');

            a = cal.get(Calendar.MINUTE);
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);

            buf.append(':');

            a = cal.get(Calendar.SECOND);
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);

            buf.append('.');

            // Milliseconds are padded to three digits: 5 ms gives 005 and 50 ms gives 050.
            a = cal.get(Calendar.MILLISECOND);
            if (a < 100) {
                buf.append('0');
            }
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);

            return buf.toString();
        }
    };

    /**
     * Reads one Calendar for both parts and joins them with a space, so 3/5 and 09:05 become 3/5
     * 09:05.
     */
    public static final CalendarFormat dateTime = new CalendarFormat() {
        @Override
        public String format(Calendar cal) {
            StringBuffer buf = new StringBuffer();
            buf.append(monthDay.format(cal));
            buf.append(' ');
            buf.append(hourMinute.format(cal));
            return buf.toString();
        }
    };

    /**
     * Weekday and month names are fixed English three-letter text, not taken from the locale. They
     * are followed by the full year, padded hh:mm:ss and a literal GMT suffix. The day of month is
     * not padded, so day 5 prints as 5.
     */
    public static final CalendarFormat httpDate = new CalendarFormat() {
        @Override
        public String format(Calendar cal) {
            StringBuffer buf = new StringBuffer();
            // Calendar.DAY_OF_WEEK returns one of the seven weekday constants, so exactly one case
            // appends a name.
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                buf.append("Sun");
                break;
            case Calendar.MONDAY:
                buf.append("Mon");
                break;
            case Calendar.TUESDAY:
                buf.append("Tue");
                break;
            case Calendar.WEDNESDAY:
                buf.append("Wed");
                break;
            case Calendar.THURSDAY:
                buf.append("Thu");
                break;
            case Calendar.FRIDAY:
                buf.append("Fri");
                break;
            case Calendar.SATURDAY:
                buf.append("Sat");
                break;
            }
            buf.append(", ");
            int a = cal.get(Calendar.DAY_OF_MONTH);
            buf.append(a);
            buf.append(' ');
            switch (cal.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                buf.append("Jan");
                break;
            case Calendar.FEBRUARY:
                buf.append("Feb");
                break;
            case Calendar.MARCH:
                buf.append("Mar");
                break;
            case Calendar.APRIL:
                buf.append("Apr");
                break;
            case Calendar.MAY:
                buf.append("May");
                break;
            case Calendar.JUNE:
                buf.append("Jun");
                break;
            case Calendar.JULY:
                buf.append("Jul");
                break;
            case Calendar.AUGUST:
                buf.append("Aug");
                break;
            case Calendar.SEPTEMBER:
                buf.append("Sep");
                break;
            case Calendar.OCTOBER:
                buf.append("Oct");
                break;
            case Calendar.NOVEMBER:
                buf.append("Nov");
                break;
            case Calendar.DECEMBER:
                buf.append("Dec");
                break;
            }
            buf.append(' ');
            buf.append(cal.get(Calendar.YEAR));
            buf.append(' ');

            a = cal.get(Calendar.HOUR_OF_DAY);
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);

            buf.append(':');

            a = cal.get(Calendar.MINUTE);
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);

            buf.append(':');

            a = cal.get(Calendar.SECOND);
            if (a < 10) {
                buf.append('0');
            }
            buf.append(a);
            // The suffix is fixed text. format itself never changes the zone, so the fields match
            // GMT only when the Calendar passed in is already in GMT, as formatDate below
            // arranges.
            buf.append(" GMT");

            return buf.toString();
        }

        @Override
        public String formatDate(Date date) {
            Calendar cal = Calendar.getInstance();
            // Switching the Calendar to GMT makes get() return GMT fields, which matches the GMT
            // suffix that format appends.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTime(date);
            return format(cal);
        }
    };
}
