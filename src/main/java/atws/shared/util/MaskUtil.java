/*
 * Masks digits in a string so that only the last two characters stay visible.
 */
package atws.shared.util;

import utils.StringUtils;

public class MaskUtil {

    /**
     * Returns "X" for a digit before the last two positions, otherwise the character itself; for
     * "1234", positions 0 and 1 give "X" and positions 2 and 3 give "3" and "4". A position at or
     * past the end gives null.
     */
    public static String maskCharAt(String str, Integer pos) {
        if (pos >= str.length()) {
            return null;
        }
        if (Character.isDigit(str.charAt(pos)) && pos < ((str.length() - 2))) {
            return "X";
        }
        return str.substring(pos, pos + 1);
    }

    public static String maskString(String sourceString) {
        return StringUtils.buildString(pos -> maskCharAt(sourceString, pos));
    }
}
