/*
 * Defines the bar lengths a chart can use, each as a constant carrying its size in minutes, hours,
 * days or months and a truncate method that aligns a time to that bar's boundary. Every truncate
 * variant here sets the passed Calendar to the given time, adjusts its fields and returns that
 * same Calendar, so callers reuse one Calendar and read the result from it. Minute and hour
 * periods round down within the current hour or day, daily keeps the date, and weekly, monthly,
 * quarterly and half-year periods keep a date already on a boundary and otherwise move it forward
 * to the next one. getMillis gives a fixed length for periods not counted in months, and
 * isCalendarBased marks those counted in days or months.
 */
package app.chart.model;

import java.util.Calendar;
import java.util.Date;

public abstract class BarPeriod {
    /**
     * In each constant declared here exactly one of the four length fields is nonzero; the rest
     * are zero.
     */
    public final int minutes;
    public final int hours;
    public final int days;
    public final int months;
    public static final BarPeriod FIVE_MINUTE = new BarPeriod(5, 0, 0, 0){

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            return BarPeriod.floorFiveMinutes(time, calendar);
        }
    };
    public static final BarPeriod FIFTEEN_MINUTE = new BarPeriod(15, 0, 0, 0){

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            return BarPeriod.floorFifteenMinutes(time, calendar);
        }
    };
    public static final BarPeriod THIRTY_MINUTE = new BarPeriod(30, 0, 0, 0){

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            return BarPeriod.floorThirtyMinutes(time, calendar);
        }
    };
    /**
     * Hour periods share HourlyBarPeriod, which takes its rounding step from the hours field
     * instead of from a fixed helper.
     */
    public static final BarPeriod ONE_HOUR = new HourlyBarPeriod(0, 1, 0, 0);
    public static final BarPeriod TWO_HOUR = new HourlyBarPeriod(0, 2, 0, 0);
    public static final BarPeriod THREE_HOUR = new HourlyBarPeriod(0, 3, 0, 0);
    public static final BarPeriod FOUR_HOUR = new HourlyBarPeriod(0, 4, 0, 0);
    public static final BarPeriod SIX_HOUR = new HourlyBarPeriod(0, 6, 0, 0);
    public static final BarPeriod TWELVE_HOUR = new HourlyBarPeriod(0, 12, 0, 0);
    public static final BarPeriod DAILY = new BarPeriod(0, 0, 1, 0){

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            return BarPeriod.floorDay(time, calendar);
        }
    };
    public static final BarPeriod WEEKLY = new BarPeriod(0, 0, 7, 0){

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            return BarPeriod.floorWeek(time, calendar);
        }
    };
    public static final BarPeriod MONTHLY = new BarPeriod(0, 0, 0, 1){

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            return BarPeriod.floorMonth(time, calendar);
        }
    };
    public static final BarPeriod QUARTERLY = new BarPeriod(0, 0, 0, 3){

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            return BarPeriod.floorQuarter(time, calendar);
        }
    };
    public static final BarPeriod SEMIANNUAL = new BarPeriod(0, 0, 0, 6){

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            return BarPeriod.floorHalfYear(time, calendar);
        }
    };
    /**
     * A value of -1 means not yet computed; getMillis fills it on its first call and returns the
     * stored value afterwards.
     */
    public long cachedMillis = -1L;

    public BarPeriod(int minutes, int hours, int days, int months) {
        this.minutes = minutes;
        this.hours = hours;
        this.days = days;
        this.months = months;
    }

    /**
     * Each floor method only forwards to its truncate counterpart, so the constants and
     * HourlyBarPeriod share the same field-setting code.
     */
    public static Calendar floorFiveMinutes(Date time, Calendar calendar) {
        return BarPeriod.truncateToFiveMinutes(time, calendar);
    }

    public static Calendar floorFifteenMinutes(Date time, Calendar calendar) {
        return BarPeriod.truncateToFifteenMinutes(time, calendar);
    }

    public static Calendar floorThirtyMinutes(Date time, Calendar calendar) {
        return BarPeriod.truncateToThirtyMinutes(time, calendar);
    }

    public static Calendar floorDay(Date time, Calendar calendar) {
        return BarPeriod.truncateToDay(time, calendar);
    }

    public static Calendar floorWeek(Date time, Calendar calendar) {
        return BarPeriod.truncateToWeek(time, calendar);
    }

    public static Calendar floorMonth(Date time, Calendar calendar) {
        return BarPeriod.truncateToMonth(time, calendar);
    }

    public static Calendar floorQuarter(Date time, Calendar calendar) {
        return BarPeriod.truncateToQuarter(time, calendar);
    }

    public static Calendar floorHalfYear(Date time, Calendar calendar) {
        return BarPeriod.truncateToHalfYear(time, calendar);
    }

    public static Calendar floorHour(Date time, Calendar calendar, int hours) {
        return BarPeriod.truncateHoursBy(time, calendar, hours);
    }

    public static Calendar truncateToFifteenMinutes(Date time, Calendar calendar) {
        return BarPeriod.truncateMinutesBy(time, calendar, 15);
    }

    public static Calendar truncateToThirtyMinutes(Date time, Calendar calendar) {
        return BarPeriod.truncateMinutesBy(time, calendar, 30);
    }

    public static Calendar truncateToFiveMinutes(Date time, Calendar calendar) {
        return BarPeriod.truncateMinutesBy(time, calendar, 5);
    }

    public static Calendar truncateToDay(Date time, Calendar calendar) {
        // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so 14:37:22 becomes
        // 00:00:00 on the same date.
        calendar.setTime(time);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        return calendar;
    }

    // Moves to the next half-year start unless the date already is one.
    public static Calendar truncateToHalfYear(Date time, Calendar calendar) {
        calendar.setTime(time);
        int day = calendar.get(5);
        int month = calendar.get(2);
        if (!(day == 1 && (month == 0 || month == 6))) {
            // Months are zero-based, so 0 to 5 are January to June: March 15 becomes July 1 of the
            // same year.
            if (month < 6) {
                calendar.set(2, 6);
                calendar.set(5, 1);
            } else {
                // July to December roll into the next year: September 10 becomes January 1 of the
                // following year.
                calendar.set(1, calendar.get(1) + 1);
                calendar.set(2, 0);
                calendar.set(5, 1);
            }
        }
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        return calendar;
    }

    public static Calendar truncateHoursBy(Date time, Calendar calendar, int interval) {
        calendar.setTime(time);
        // Integer division floors the hour to a multiple of the interval: 14:37 with an interval
        // of 4 gives hour 12, and zeroing minutes and seconds then yields 12:00:00.
        calendar.set(11, calendar.get(11) / interval * interval);
        calendar.set(12, 0);
        calendar.set(13, 0);
        return calendar;
    }

    public static Calendar truncateMinutesBy(Date time, Calendar calendar, int interval) {
        calendar.setTime(time);
        // Only minutes are floored and seconds zeroed, leaving the hour as it is: 14:37:22 with 15
        // gives 14:30:00.
        calendar.set(12, calendar.get(12) / interval * interval);
        calendar.set(13, 0);
        return calendar;
    }

    public static Calendar truncateToMonth(Date time, Calendar calendar) {
        calendar.setTime(time);
        // A date on the 1st keeps its month; any other day moves to the 1st of the next month, so
        // January 15 becomes February 1.
        if (calendar.get(5) != 1) {
            int month = calendar.get(2);
            // December (month 11) cannot step to month 12 here, so the year is advanced and the
            // month reset to January; December 15 becomes January 1 of the next year.
            if (month == 11) {
                calendar.set(1, calendar.get(1) + 1);
                calendar.set(2, 0);
            } else {
                calendar.set(2, month + 1);
            }
            calendar.set(5, 1);
        }
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        return calendar;
    }

    public static Calendar truncateToWeek(Date time, Calendar calendar) {
        calendar.setTime(time);
        int day = calendar.get(5);
        // Days 1, 7, 14, 21 and 28 count as week starts and are kept; other days move up to the
        // next of these, so the 10th becomes the 14th.
        if (!(day == 1 || day == 7 || day == 14 || day == 21 || day == 28)) {
            if (day < 7) {
                calendar.set(5, 7);
            } else if (day < 14) {
                calendar.set(5, 14);
            } else if (day < 21) {
                calendar.set(5, 21);
            } else if (day < 28) {
                calendar.set(5, 28);
            } else {
                // Days 29 to 31 move to the 1st of the next month, with December rolling into
                // January of the next year.
                int month = calendar.get(2);
                if (month == 11) {
                    calendar.set(1, calendar.get(1) + 1);
                    calendar.set(2, 0);
                } else {
                    calendar.set(2, month + 1);
                }
                calendar.set(5, 1);
            }
        }
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        return calendar;
    }

    public static Calendar truncateToQuarter(Date time, Calendar calendar) {
        calendar.setTime(time);
        int day = calendar.get(5);
        int month = calendar.get(2);
        // Quarter starts are the 1st of months 0, 3, 6 and 9 (January, April, July, October); any
        // other date moves forward, so February 10 becomes April 1 and November 3 becomes January
        // 1 of the next year.
        if (!(day == 1 && (month == 0 || month == 3 || month == 6 || month == 9))) {
            if (month < 3) {
                calendar.set(2, 3);
                calendar.set(5, 1);
            } else if (month < 6) {
                calendar.set(2, 6);
                calendar.set(5, 1);
            } else if (month < 9) {
                calendar.set(2, 9);
                calendar.set(5, 1);
            } else {
                calendar.set(1, calendar.get(1) + 1);
                calendar.set(2, 0);
                calendar.set(5, 1);
            }
        }
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        return calendar;
    }

    /**
     * Each implementation here sets the calendar to time, aligns its fields to this period and
     * returns the same Calendar instance.
     */
    public abstract Calendar truncate(Date time, Calendar calendar);

    public int getDays() {
        return this.days;
    }

    public int getHours() {
        return this.hours;
    }

    public int getMonths() {
        return this.months;
    }

    public long getMillis() {
        if (this.cachedMillis == -1L) {
            // Months are not counted, so monthly, quarterly and half-year periods yield 0;
            // FIVE_MINUTE gives 300000 and WEEKLY gives 7 × 86400000 = 604800000, with the long
            // casts keeping the products out of int range.
            this.cachedMillis = (long)this.minutes * 60000L + (long)this.hours * 3600000L + (long)this.days * 86400000L;
        }
        return this.cachedMillis;
    }

    public boolean isCalendarBased() {
        // True for DAILY, WEEKLY and the month-based constants; minute and hour periods return
        // false.
        return this.days > 0 || this.months > 0;
    }

    public static class HourlyBarPeriod
    extends BarPeriod {
        public HourlyBarPeriod(int minutes, int hours, int days, int months) {
            super(minutes, hours, days, months);
        }

        @Override
        public Calendar truncate(Date time, Calendar calendar) {
            // The hours field is the rounding step, so TWO_HOUR maps 15:20 to 14:00:00.
            return BarPeriod.floorHour(time, calendar, this.getHours());
        }
    }
}
