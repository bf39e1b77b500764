package history;

/**
 * Reads the length of a chart label or period such as "2h", "1d" or "1y" as seconds: a count
 * followed by its unit (s, min for minutes, h, d, w, m for months, y, as ChartSubscription.parseBarSize reads them).
 */
public class DurationParser {

    private static final long MINUTE = 60L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    /** The seconds of a chart label; 0 when the label is not a count with a unit. */
    public static long parseLabelSeconds(String label) {
        return parseSeconds(label);
    }

    /** The seconds of a chart period; 0 when the period is not a count with a unit. */
    public static long parsePeriodSeconds(String period) {
        return parseSeconds(period);
    }

    private static long parseSeconds(String text) {
        if (text == null) {
            return 0;
        }
        String value = text.trim();
        int unitStart = 0;
        while (unitStart < value.length() && Character.isDigit(value.charAt(unitStart))) {
            unitStart++;
        }
        if (unitStart == 0 || unitStart == value.length()) {
            return 0;
        }
        long count = Long.parseLong(value.substring(0, unitStart));
        return count * unitSeconds(value.substring(unitStart));
    }

    private static long unitSeconds(String unit) {
        switch (unit) {
            case "s": return 1L;
            case "min": return MINUTE;
            case "h": return HOUR;
            case "d": return DAY;
            case "w": return 7L * DAY;
            case "m": return 30L * DAY;
            case "y": return 365L * DAY;
            default: return 0;
        }
    }
}
