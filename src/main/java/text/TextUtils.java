package text;

/**
 * Bulletin's id check. Its isPositiveInt reads as named (v > 0), unlike CommonUtils2's, whose
 * callers ask whether an int holds no value.
 */
public class TextUtils {

	public static boolean isPositiveInt(int v) {
		return v > 0;
	}
}
