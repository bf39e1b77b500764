/*
 * A table of account columns. Each constant pairs a flag, which is the same key
 * AccountValues.applyValues reads from its map, with a text from AccountConstants and a data
 * method. For every constant, data ends at the field that applyValues fills from that constant's
 * own flag. For example, NET_LIQUIDATION ("nl") calls getExcessLiquidity, which returns what
 * setNetLiquidationRaw stored from "nl". A new constant must keep this match, or data returns
 * another key's value. Formatted and unformatted variants share one text.
 */
package portfolio;

import account.AccountConstants;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PartitionAllocationDataAdapter {
	MAINTENANCE_MARGIN("mm", AccountConstants.textMinus21) {
		@Override
		public String data(AccountValues position) {
			return position.getMaintenanceMargin();
		}
	},
	NET_LIQUIDATION("nl", AccountConstants.textMinus20) {
		@Override
		public String data(AccountValues position) {
			return position.getExcessLiquidity();
		}
	},
	UNFORMATTED_NET_LIQUIDATION("unl", AccountConstants.textMinus20) {
		@Override
		public String data(AccountValues position) {
			return position.getUnformattedNetLiquidation();
		}
	},
	EXCESS_LIQUIDITY("el", AccountConstants.textMinus22) {
		@Override
		public String data(AccountValues position) {
			return position.getRealizedPnlRaw();
		}
	},
	SMA("sm", AccountConstants.textMinus23) {
		@Override
		public String data(AccountValues position) {
			return position.getSmaValue();
		}
	},
	UNREALIZED_PNL("fupl", AccountConstants.textMinus24) {
		@Override
		public String data(AccountValues position) {
			return position.getUnrealizedPnl();
		}
	},
	UNREALIZED_PNL_PCT("uplp", AccountConstants.textMinus46) {
		@Override
		public String data(AccountValues position) {
			return position.getUnrealizedPnlPct();
		}
	},
	DAILY_PNL("dpl", AccountConstants.textMinus26) {
		@Override
		public String data(AccountValues position) {
			return position.getDailyPnl();
		}
	},
	UNFORMATTED_DAILY_PNL("udpl", AccountConstants.textMinus26) {
		@Override
		public String data(AccountValues position) {
			return position.getUnformattedDailyPnl();
		}
	},
	DAILY_PNL_PCT("pdpl", AccountConstants.textMinus45) {
		@Override
		public String data(AccountValues position) {
			return position.getDailyPnlPct();
		}
	},
	REALIZED_PNL("rpl", AccountConstants.textMinus25) {
		@Override
		public String data(AccountValues position) {
			return position.getRealizedPnl();
		}
	},
	DELTA("idt", AccountConstants.textMinus30) {
		@Override
		public String data(AccountValues position) {
			return position.getDelta();
		}
	},
	THETA("gt", AccountConstants.textMinus31) {
		@Override
		public String data(AccountValues position) {
			return position.getTheta();
		}
	},
	VEGA("gv", AccountConstants.textMinus32) {
		@Override
		public String data(AccountValues position) {
			return position.getVega();
		}
	},
	FUNDS_ON_HOLD("foh", AccountConstants.textMinus42) {
		@Override
		public String data(AccountValues position) {
			return position.getFundsOnHoldValue();
		}
	},
	BUYING_POWER("fbpwr", AccountConstants.textMinus11) {
		@Override
		public String data(AccountValues position) {
			return position.getBuyingPower();
		}
	},
	UNFORMATTED_BUYING_POWER("ubpwr", AccountConstants.textMinus11) {
		@Override
		public String data(AccountValues position) {
			return position.getUnformattedBuyingPower();
		}
	},
	CASH("TotalCashValue", AccountConstants.textMinus12) {
		@Override
		public String data(AccountValues position) {
			return position.getCashValue();
		}
	},
	UNFORMATTED_CASH("tcvr", AccountConstants.textMinus12) {
		@Override
		public String data(AccountValues position) {
			return position.getUnformattedCash();
		}
	},
	MARKET_VALUE("mv", AccountConstants.textMinus99) {
		@Override
		public String data(AccountValues position) {
			return position.getMarketValue();
		}
	}
	;

	/**
	 * Holds the four unformatted flags and "foh", plus "af", which has no constant here and feeds
	 * AccountValues.setAllocationFilter. Calling flag() on the constants is valid in a static
	 * field because enum constants are built before other static fields.
	 */
	public static final List<String> ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS = Collections
			.unmodifiableList(Arrays.asList(
					UNFORMATTED_NET_LIQUIDATION.flag(),
					UNFORMATTED_BUYING_POWER.flag(), UNFORMATTED_CASH.flag(),
					UNFORMATTED_DAILY_PNL.flag(), FUNDS_ON_HOLD.flag(), "af"));
	/**
	 * Only the formatted daily P&L flag and its percentage flag.
	 */
	public static final List<String> ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS = Collections
			.unmodifiableList(Arrays.asList(DAILY_PNL.flag(),
					DAILY_PNL_PCT.flag()));
	private final String m_flag;
	private final String m_accountDataConidEx;

	/**
	 * Returns the AccountConstants text given to the constructor, which is the same for a
	 * formatted constant and its unformatted variant.
	 */
	public String conidEx() {
		return m_accountDataConidEx;
	}

	public String flag() {
		return m_flag;
	}

	PartitionAllocationDataAdapter(final String flag,
			final String accountDataConidEx) {
		this.m_flag = flag;
		this.m_accountDataConidEx = accountDataConidEx;
	}

	/**
	 * Each constant overrides this. The result is null when no map has yet supplied that
	 * constant's key.
	 */
	public abstract String data(AccountValues position);
}
