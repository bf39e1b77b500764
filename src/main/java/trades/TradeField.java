/*
 * Lists trade fields, pairing each with a numeric flag and a FIX tag description. getByTagId maps
 * a FIX tag id back to its field by scanning values() in declaration order. Flags are neither in
 * declaration order (CURRENCY is 41 while ACCOUNT is 13) nor contiguous, so ordinal() cannot stand
 * in for flag().
 */
package trades;

import app.text.tags.FixTags;

public enum TradeField {
	EXECUTION_ID(0, FixTags.EXECUTION_ID),
	SYMBOL(1, FixTags.SYMBOL),
	SIDE(2, FixTags.SIDE),
	DESCRIPTION(3, FixTags.DESCRIPTION),
	TRADE_TIME(4, FixTags.TRADE_TIME),
	SIZE(5, FixTags.SIZE),
	LAST(6, FixTags.LAST),
	REAL_PNL(7, FixTags.REAL_PNL),
	ORDER_REF(8, FixTags.ORDER_REF),
	SUBMITTER(9, FixTags.SUBMITTER),
	EXCHANGE(10, FixTags.EXCHANGE),
	COMMISSION(11, FixTags.COMMISSION),
	NET_AMOUNT(12, FixTags.NET_AMOUNT),
	CURRENCY(41, FixTags.CURRENCY),
	ACCOUNT(13, FixTags.ACCOUNT),
	ACCOUNT_ALLOC_ID(35, FixTags.ACCOUNT_ALLOC_ID),
	COMPANY_NAME(14, FixTags.COMPANY_NAME),
	CONTRACT_DESCRIPTION_1(15, FixTags.CONTRACT_DESCRIPTION_1),
	CONTRACT_DESCRIPTION_2(16, FixTags.CONTRACT_DESCRIPTION_2),
	SEC_TYPE(17, FixTags.SEC_TYPE),
	LISTING_EXCHANGE(18, FixTags.LISTING_EXCHANGE),
	AVAILABLE_CHART_PERIODS(19, FixTags.AVAILABLE_CHART_PERIODS),
	EXCH_EXEC_ID(20, FixTags.EXCH_EXEC_ID),
	EXCH_ORDER_ID(21, FixTags.EXCH_ORDER_ID),
	ORDER_ID(22, FixTags.ORDER_ID),
	CONID_EX(23, FixTags.CONID_EX),
	POSITION(24, FixTags.POSITION),
	FORMATTED_SIZE(28, FixTags.FORMATTED_SIZE),
	INVEST_TRADE_NAME(29, FixTags.INVEST_TRADE_NAME),
	FULL_ACTION_NAME(30, FixTags.FULL_ACTION_NAME),
	TAX_ELIGIBLE(34, FixTags.TAX_ELIGIBLE),
	EXTERNAL_POSITION_HOLDER (39, FixTags.EXTERNAL_POSITION_HOLDER),
	CONTRACT_CLARIFICATION_TYPE (40, FixTags.CONTRACT_CLARIFICATION_TYPE),
	IS_RECURRING_INV(44, FixTags.IS_RECURRING_INV),
	LIQ_REFERENCE_ID(45, FixTags.LIQ_REFERENCE_ID),
	CLIENT_ORDER_ID(46, FixTags.CLIENT_ORDER_ID),
	ALLOWED_DUPLICATE_OPPOSITE(47, FixTags.ALLOWED_DUPLICATE_OPPOSITE),
	EXIT_STRATEGY_AVAILABILITY_TOOL(48, FixTags.EXIT_STRATEGY_AVAILABILITY_TOOL),
	CAN_CLOSE_POSITION(49, FixTags.CAN_CLOSE_POSITION),
	ORDER_DESCRIPTION_WITH_CONTRACT(50, FixTags.ORDER_DESCRIPTION_WITH_CONTRACT),
	ORDER_DESCRIPTION_WITHOUT_CONTRACT(63, FixTags.ORDER_DESCRIPTION_WITHOUT_CONTRACT),
	IMPACT_DESCRIPTION(38, FixTags.IMPACT_DESCRIPTION),
	VAT_REPORTED_AMOUNT(57, FixTags.VAT_REPORTED_AMOUNT),
	TOTAL_TO_PAY(58, FixTags.TOTAL_TO_PAY),
	TRANSACTION_FEES(59, FixTags.TRANSACTION_FEES);

	/**
	 * Numeric code given in the constant's declaration, kept as a long and returned by flag().
	 */
	private final long m_flag;
	private final FixTags.FixTagDescription m_description;

	TradeField(long flag, FixTags.FixTagDescription fixTagDescription) {
		m_flag = flag;
		m_description = fixTagDescription;
	}

	public Integer fixId() {
		// Boxes the description's tag id so it can be compared with equals in getByTagId.
		return new Integer(m_description.getId());
	}

	/**
	 * Returns the first field whose fixId equals id, in declaration order; an unknown id or a null
	 * id gives null, because Integer.equals(null) is false.
	 */
	public static TradeField getByTagId(Integer id) {
		for (TradeField tradeField : values()) {
			if (tradeField.fixId().equals(id)) {
				return tradeField;
			}
		}
		return null;
	}

	public FixTags.FixTagDescription description() {
		return m_description;
	}

	public long flag() {
		return m_flag;
	}
}
