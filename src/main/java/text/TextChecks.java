package text;

/**
 * Text checks of {@link CommonUtils2} under the name its callers use.
 */
public class TextChecks extends CommonUtils2 {
}
