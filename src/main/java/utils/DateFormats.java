package utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date and time formats of the app; the shared instances are used on the UI thread.
 */
public class DateFormats {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static final SimpleDateFormat DATE_TIME_FORMAT = createDateTimeFormat();

    // dates as the server sends them, e.g. an expiry "20240315"
    public static final SimpleDateFormat apiDate = new SimpleDateFormat("yyyyMMdd", Locale.US);

    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.US);
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);

    /** A new date and time format, for callers that change its time zone. */
    public static SimpleDateFormat createDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    public static String formatDate(Date date) {
        return DATE_FORMAT.format(date);
    }

    public static String formatDate(long millis) {
        return formatDate(new Date(millis));
    }

    public static String formatDateTime(Date date) {
        return DATE_TIME_FORMAT.format(date);
    }

    public static String formatDateTime(long millis) {
        return formatDateTime(new Date(millis));
    }

    /** Date and time in the short style of the device's locale. */
    public static String dateTimeShortFormat(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }

    /** Parses a date and time written by formatDateTime. */
    public static Date parse(String dateTime) throws ParseException {
        return DATE_TIME_FORMAT.parse(dateTime);
    }

    /** The name with the current date and time before the suffix: name_20240315_093000.suffix */
    public static String timestampedName(String name, String suffix) {
        return name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix;
    }
}
