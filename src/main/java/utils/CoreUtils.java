package utils;

/**
 * Text, value and logging helpers of {@link CommonUtils2} under the name its callers use.
 */
public class CoreUtils extends CommonUtils2 {
}
