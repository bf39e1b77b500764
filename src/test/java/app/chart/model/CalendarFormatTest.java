package app.chart.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarFormatTest {
    @Test
    public void httpDateIsWrittenInGmt() {
        assertEquals("Sun, 6 Nov 1994 08:49:37 GMT", CalendarFormat.httpDate.formatDate(new Date(784111777000L)));
    }

    @Test
    public void everyDayAndMonthNameOfHttpDate() {
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        for (int m = 0; m < 12; m++) {
            Calendar cal = calendar(2024, m, 1, 0, 0, 0, 0);
            String text = CalendarFormat.httpDate.format(cal);
            assertEquals(days[cal.get(Calendar.DAY_OF_WEEK) - 1] + ", 1 " + months[m] + " 2024 00:00:00 GMT", text);
        }
        for (int d = 1; d <= 7; d++) {
            Calendar cal = calendar(2024, Calendar.JANUARY, d, 0, 0, 0, 0);
            assertEquals(days[cal.get(Calendar.DAY_OF_WEEK) - 1], CalendarFormat.httpDate.format(cal).substring(0, 3));
        }
    }

    @Test
    public void yearsArePaddedToTwoDigitsAndMonthsAndDaysAreNot() {
        assertEquals("'07-3", CalendarFormat.yearMonth.format(calendar(2007, Calendar.MARCH, 9, 0, 0, 0, 0)));
        assertEquals("'24-11", CalendarFormat.yearMonth.format(calendar(2024, Calendar.NOVEMBER, 9, 0, 0, 0, 0)));
        assertEquals("24-1/5", CalendarFormat.yearMonthDay.format(calendar(2024, Calendar.JANUARY, 5, 0, 0, 0, 0)));
        assertEquals("00-12/31", CalendarFormat.yearMonthDay.format(calendar(2000, Calendar.DECEMBER, 31, 0, 0, 0, 0)));
    }

    @Test
    public void timesAreZeroPadded() {
        Calendar cal = calendar(2024, Calendar.MARCH, 7, 9, 5, 7, 123);
        assertEquals("09:05", CalendarFormat.hourMinute.format(cal));
        assertEquals("09:05:07.123", CalendarFormat.timeWithMillis.format(cal));
        assertEquals("09:05:07.005", CalendarFormat.timeWithMillis.format(calendar(2024, Calendar.MARCH, 7, 9, 5, 7, 5)));
        assertEquals("09:05:07.050", CalendarFormat.timeWithMillis.format(calendar(2024, Calendar.MARCH, 7, 9, 5, 7, 50)));
        assertEquals("3/7 09:05", CalendarFormat.dateTime.format(cal));
        assertEquals("23:59", CalendarFormat.hourMinute.format(calendar(2024, Calendar.MARCH, 7, 23, 59, 0, 0)));
    }

    private static Calendar calendar(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal;
    }
}
