/*
 * Leaf item for the trading permission row at the end of the search list, carrying the multiplier
 * for the settings screen; compact gives type 4, otherwise 3.
 */
package app.contract;

import java.util.List;

public class TradingPermissionItem implements SearchItem {
	public final String multiplier;
	public final boolean compact;

	public TradingPermissionItem(String multiplier, boolean compact) {
		this.multiplier = multiplier;
		this.compact = compact;
	}

	@Override
	public int getViewType() {
		return compact ? 4 : 3;
	}

	public String getMultiplier() {
		return multiplier;
	}

	@Override
	public List getChildren() {
		return null;
	}

	@Override
	public int getChildCount() {
		return 0;
	}
}
