package portfolio;

import android.content.Context;

import app.contract3.SecType;

/**
 * Description of an account summary item, with its code, key, target position and source security
 * type.
 */
public interface AccountSummary {
	String getCode();

	@Deprecated
	String getLegacyName();

	boolean isEnabled();

	String getKey();

	CharSequence describe(Context context);

	String getDescription();

	String getTag();

	Position getTarget();

	SecType getSource();

	/**
	 * The symbol as a symbol column shows it: the local symbol in the local symbol display mode,
	 * when the row has one, else the code.
	 */
	default String getSymbolText(boolean localSymbol) {
		String localName = getLegacyName();
		return localSymbol && localName != null && !localName.isEmpty() ? localName : getCode();
	}
}
