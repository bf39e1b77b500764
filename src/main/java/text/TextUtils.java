package text;

/**
 * Text checks of {@link CommonUtils2}; not android.text.TextUtils.
 */
public class TextUtils extends CommonUtils2 {
}
