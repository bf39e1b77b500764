package history;

/**
 * Builds the path of a time series: the bar fields that its chart type reads (TickData's keys),
 * then '#' and the source name, then its arguments, each after a '/'.
 */
public class HistoryPaths {
    /** The fields of a line: close and time, as TimeSeriesManager.subscribeChart asks for them. */
    public static final String LINE_FIELDS = "%c/%t";
    /** The fields of a bar, candle or zero bar: open, high, low, close and time. */
    public static final String EXTENDED_FIELDS = "%o/%h/%l/%c/%t";

    /**
     * For example, name "BID_ASK", not extended, extra args [a] and no default args give
     * "%c/%t#BID_ASK/a". Null args are skipped.
     */
    public static String buildPath(String name, boolean extended, String[] extraArgs, String[] defaultArgs) {
        StringBuilder path = new StringBuilder(extended ? EXTENDED_FIELDS : LINE_FIELDS);
        path.append('#').append(name);
        appendArgs(path, extraArgs);
        appendArgs(path, defaultArgs);
        return path.toString();
    }

    private static void appendArgs(StringBuilder path, String[] args) {
        if (args != null) {
            for (String arg : args) {
                path.append('/').append(arg);
            }
        }
    }
}
