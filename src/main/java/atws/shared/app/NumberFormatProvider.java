package atws.shared.app;

import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * Makes the app's shared number formats (NumberUtils') ready when the platform's services start:
 * they are built once, with the app's number locale (NumberUtils.locale) rather than the device's.
 */
public final class NumberFormatProvider {
    private static volatile boolean s_initialized;

    private NumberFormatProvider() {
    }

    /** Builds the formats on the first call; later calls do nothing. */
    public static void init() {
        if (s_initialized) {
            return;
        }
        s_initialized = true;
        // NumberUtils builds its shared formats when it is first used.
        NumberUtils.format(0d);
        CommonUtils2.logMessage("NumberFormatProvider: number formats use the locale " + NumberUtils.locale);
    }
}
