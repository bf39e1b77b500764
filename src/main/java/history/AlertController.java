package history;

import java.util.HashMap;
import java.util.Map;

/**
 * The bar size a chart takes when only its period is chosen (ChartSettingsDialog): the shorter
 * the period, the finer the bars. The code names the period and bar size keys but not which bar
 * size goes with which period; this pairing is chosen here.
 */
public class AlertController {
    private static final Map<String, String> BAR_SIZES = new HashMap<>();

    static {
        BAR_SIZES.put("2h", "1min");
        BAR_SIZES.put("1d", "5min");
        BAR_SIZES.put("2d", "15min");
        BAR_SIZES.put("1w", "1h");
        BAR_SIZES.put("1m", "4h");
        BAR_SIZES.put("3m", "1d");
        BAR_SIZES.put("6m", "1d");
        BAR_SIZES.put("1y", "1d");
        BAR_SIZES.put("2y", "1w");
        BAR_SIZES.put("5y", "1m");
    }

    private AlertController() {
    }

    /** The bar size key of the period key, or null for a period it doesn't know. */
    public static String periodToBarSize(String period) {
        return BAR_SIZES.get(period);
    }
}
