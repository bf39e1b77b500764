package utils;

/**
 * Holds the configuration the app runs with; neither test mode nor an automated test until set.
 */
public class RuntimeConfigHolder {
    public static RuntimeConfig current = new RuntimeConfig(false, false);
}
