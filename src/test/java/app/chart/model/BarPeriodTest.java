package app.chart.model;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class BarPeriodTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Test
    public void periodsMoveATimeOntoTheirBarBoundary() {
        // hourly periods floor the hour by their length
        assertEquals(at(2024, Calendar.MARCH, 5, 16, 0), truncate(BarPeriod.FOUR_HOUR, at(2024, Calendar.MARCH, 5, 17, 44)));
        assertEquals(at(2024, Calendar.MARCH, 5, 17, 30), truncate(BarPeriod.FIFTEEN_MINUTE, at(2024, Calendar.MARCH, 5, 17, 44)));
        // calendar periods move forward to the next boundary, across the year end
        assertEquals(at(2025, Calendar.JANUARY, 1, 0, 0), truncate(BarPeriod.MONTHLY, at(2024, Calendar.DECEMBER, 15, 9, 30)));
        assertEquals(at(2024, Calendar.APRIL, 1, 0, 0), truncate(BarPeriod.QUARTERLY, at(2024, Calendar.FEBRUARY, 2, 9, 30)));
        // a boundary stays where it is
        assertEquals(at(2024, Calendar.JULY, 1, 0, 0), truncate(BarPeriod.SEMIANNUAL, at(2024, Calendar.JULY, 1, 9, 30)));
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = new GregorianCalendar(UTC);
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    private static long truncate(BarPeriod period, long time) {
        return period.truncate(new java.util.Date(time), new GregorianCalendar(UTC)).getTimeInMillis();
    }
}
