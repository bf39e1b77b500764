/*
 * Wraps a text command. The three-argument constructor encodes a modification type and its numbers
 * as text such as "vol:1.5|shift:2.0". isReset tests whether the text matches that of the shared
 * RESET instance.
 */
package pdf;

import common.BaseUtils;
import utils.CommonUtils2;

public class CalveTiaUserChanges {

	public enum PdfModType {
		BAR, VOL, SHIFT, COMBO, RESET
	}

	public static final CalveTiaUserChanges RESET = new CalveTiaUserChanges(
			"reset");

	public String value;

	public CalveTiaUserChanges(final String s) {
		value = s;
	}

	public String getValue() {
		return value;
	}

	public boolean isReset() {
		// This compares the string value with RESET.value.
		return BaseUtils.equalObjects(value, RESET.value);
	}

	/**
	 * A failed check logs and returns, leaving value null. COMBO needs both numbers, and every
	 * type except RESET needs paramOne. For example, BAR with 1.5 and 2.0 gives "bar:1.5#2.0".
	 * RESET ignores both numbers and yields "reset", so isReset returns true.
	 */
	public CalveTiaUserChanges(Double paramOne, Double paramTwo,
			PdfModType modType) {
		if (modType == PdfModType.COMBO
				&& (paramOne == null || paramTwo == null)) {
			CommonUtils2.logErrorMessage("Missing paramOne and/or paramTwo for pdf mod type:"
					+ modType);
			return;
		}
		if (modType != PdfModType.RESET && paramOne == null) {
			CommonUtils2.logErrorMessage("Missing paramOne for pdf mod type:"
					+ modType);
			return;
		}
		switch (modType) {
		case BAR:
			value = "bar:" + paramOne + '#' + paramTwo;
			break;
		case COMBO:
			value = "vol:" + paramOne + "|shift:" + paramTwo;
			break;
		case VOL:
			value = "vol:" + paramOne;
			break;
		case SHIFT:
			value = "shift:" + paramOne;
			break;
		case RESET:
			value = "reset";
			break;
		default:
			CommonUtils2.logErrorMessage("Unknown PDF mod Type");
			value = null;
		}

	}
}
