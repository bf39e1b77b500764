/*
 * Defines a fixed set of integer-coded options, each with a label translated once when the class
 * loads. VALUES holds the codes 0, 2, 3, 4, 1, 7 and 8 in that order, and values() returns that
 * same array. UNKNOWN (code -1) is not in VALUES; fromCode returns it only as the fallback.
 */
package alert;

import app.locale.LocalizedStrings;

public class CodeEnum {
    public static final CodeEnum UNKNOWN = new CodeEnum(new Integer(-1),
            LocalizedStrings.translate(LocalizedStrings.unknown));

    public static final CodeEnum CODE_ZERO = new CodeEnum(new Integer(0),
            LocalizedStrings.translate(LocalizedStrings.defaultValue));

    public static final CodeEnum CODE_ONE = new CodeEnum(new Integer(1),
            LocalizedStrings.translate(LocalizedStrings.doubleBidAsk));

    public static final CodeEnum CODE_TWO = new CodeEnum(new Integer(2),
            LocalizedStrings.translate(LocalizedStrings.last));

    public static final CodeEnum CODE_THREE = new CodeEnum(new Integer(3),
            LocalizedStrings.translate(LocalizedStrings.doubleLast));

    public static final CodeEnum CODE_FOUR = new CodeEnum(new Integer(4),
            LocalizedStrings.translate(LocalizedStrings.bidAsk));

    public static final CodeEnum CODE_SEVEN = new CodeEnum(new Integer(7),
            LocalizedStrings.translate(LocalizedStrings.lastOrBidAsk));

    public static final CodeEnum CODE_EIGHT = new CodeEnum(new Integer(8),
            LocalizedStrings.translate(LocalizedStrings.midPoint));

    public static final CodeEnum[] VALUES = { CODE_ZERO, CODE_TWO, CODE_THREE,
            CODE_FOUR, CODE_ONE, CODE_SEVEN, CODE_EIGHT
    };

    public static CodeEnum[] values() {
        return VALUES;
    }

    public final Integer code;

    public final String label;

    /**
     * Linear search comparing with Integer.equals, so fromCode(5) or fromCode(null) finds nothing
     * and returns UNKNOWN; no call returns null.
     */
    public static CodeEnum fromCode(Integer code) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].getCode().equals(code))
                return VALUES[i];
        }
        return UNKNOWN;
    }

    public CodeEnum(Integer code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * The translated label is also the text shown wherever the constant is printed.
     */
    @Override
    public String toString() {
        return getLabel();
    }
}
