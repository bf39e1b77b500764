package text;

/**
 * Bulletin's id check.
 */
public class TextUtils {

	public static boolean isPositiveInt(int v) {
		return v > 0;
	}
}
