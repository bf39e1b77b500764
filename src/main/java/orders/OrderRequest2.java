package orders;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The values of one order to submit or preview; OrderFields3 writes them to the order message.
 */
public class OrderRequest2 {
	private final String m_account;
	private final String m_conidex;
	private final Character m_side;
	private final Double m_quantity;
	private final Double m_displaySize;
	private final String m_orderType;
	private final Double m_limitPrice;
	private final Double m_stopPrice;
	private final Double m_offsetAmount;
	private final Double m_offsetPercent;
	private final Double m_trailingAmount;
	private final String m_tif;
	private final String m_startTime;
	private final String m_endTime;
	private Long m_orderId;
	private final Boolean m_outsideRth;
	private final Character m_optionAcct;
	private final String m_localOrderId;
	private final String m_parentOrderId;
	private final Boolean m_modifyChildren;
	private final Double m_limitPriceOffset;
	private final String m_trailingAmountUnit;
	private final String m_decisionMaker;
	private final Boolean m_usePriceManagementAlgo;
	private final boolean m_cashQuantity;
	private boolean m_inCash;
	private String m_exchange;
	private String m_symbol;
	private String m_secType;
	private String m_targetConidEx;
	private String m_toolId;
	private Boolean m_extraAttributeFlag;
	private Character m_allocationMethod;
	private Double m_allocationPctChange;
	private String m_orderOrigin;
	private String m_muniComplianceStr;
	private Double m_cashQuantityValue;
	private Boolean m_conversionOrder;
	private Long m_manualOrderTime;
	private Boolean m_hasManualTimeUi;
	private Long m_manualOrderCancelTime;
	private String m_algoStrategy;
	private String m_algoStrategyParams;
	private Integer m_costsStats;
	private JSONObject m_jsonPayload;
	private boolean m_allocationStrategy;
	private Boolean m_modification;
	private boolean m_limitOrder;
	private String m_referenceId;
	private String m_noticeId;
	private boolean m_ocaLinked;
	private String m_memo;
	private String m_currency;
	private String m_ocaGroup;
	private boolean m_allOrNone;
	private final List<OrderRequest2> m_attachedOrders = new ArrayList<>();

	public OrderRequest2(String account, String conidex, Character side, Double quantity, Double displaySize, String orderType,
			Double limitPrice, Double stopPrice, Double offsetAmount, Double offsetPercent, Double trailingAmount, String tif,
			String startTime, String endTime, Long orderId, Boolean outsideRth, Character optionAcct, String localOrderId,
			String parentOrderId, Boolean modifyChildren, Double limitPriceOffset, String trailingAmountUnit, String decisionMaker,
			Boolean usePriceManagementAlgo, boolean cashQuantity) {
		m_account = account;
		m_conidex = conidex;
		m_side = side;
		m_quantity = quantity;
		m_displaySize = displaySize;
		m_orderType = orderType;
		m_limitPrice = limitPrice;
		m_stopPrice = stopPrice;
		m_offsetAmount = offsetAmount;
		m_offsetPercent = offsetPercent;
		m_trailingAmount = trailingAmount;
		m_tif = tif;
		m_startTime = startTime;
		m_endTime = endTime;
		m_orderId = orderId;
		m_outsideRth = outsideRth;
		m_optionAcct = optionAcct;
		m_localOrderId = localOrderId;
		m_parentOrderId = parentOrderId;
		m_modifyChildren = modifyChildren;
		m_limitPriceOffset = limitPriceOffset;
		m_trailingAmountUnit = trailingAmountUnit;
		m_decisionMaker = decisionMaker;
		m_usePriceManagementAlgo = usePriceManagementAlgo;
		m_cashQuantity = cashQuantity;
	}

	/**
	 * A new order of the given quantity; a price of Double.MAX_VALUE is unset.
	 */
	public static OrderRequest2 create(String account, String conidex, Double quantity, Double displaySize, String startTime,
			String exchange, OrderTypeToken orderType, char side, double limitPrice, double stopPrice, String localOrderId,
			String parentOrderId, String tif, Boolean modifyChildren, Boolean outsideRth, String decisionMaker, Boolean cashQuantity,
			boolean inCash) {
		OrderRequest2 request = new OrderRequest2(account, conidex, side, quantity, displaySize, orderType.getCode(), limitPrice,
				stopPrice, null, null, null, tif, startTime, null, null, outsideRth, null, localOrderId, parentOrderId,
				modifyChildren, null, null, decisionMaker, null, cashQuantity != null && cashQuantity);
		request.m_exchange = exchange;
		request.m_inCash = inCash;
		return request;
	}

	/**
	 * An order attached to a parent (stop loss, profit taker): it takes the parent's contract and
	 * carries no quantity of its own.
	 */
	public static OrderRequest2 createAttached(String account, String conidex, String exchange, String symbol, String secType,
			Double quantity, OrderTypeToken orderType, char side, double stopPrice, double limitPrice, String localOrderId,
			String parentOrderId, String tif, Boolean modifyChildren, Boolean outsideRth, String decisionMaker,
			Boolean usePriceManagementAlgo, boolean cashQuantity) {
		OrderRequest2 request = new OrderRequest2(account, conidex, side, quantity, null, orderType.getCode(), limitPrice,
				stopPrice, null, null, null, tif, null, null, null, outsideRth, null, localOrderId, parentOrderId,
				modifyChildren, null, null, decisionMaker, usePriceManagementAlgo, cashQuantity);
		request.m_exchange = exchange;
		request.m_symbol = symbol;
		request.m_secType = secType;
		return request;
	}

	public void writeToMessage(OrderSubmitMessage message) {
		OrderFields3.writeOrderFields(this, message);
	}

	public void addAttachedOrder(OrderRequest2 order) {
		m_attachedOrders.add(order);
	}

	public List<OrderRequest2> getAttachedOrders() {
		return m_attachedOrders;
	}

	/** Neither a limit nor a stop price is set. */
	public boolean hasNoPrice() {
		return m_limitPrice == null && m_stopPrice == null;
	}

	public String getAccount() { return m_account; }
	public String getConidex() { return m_conidex; }
	public Character getSide() { return m_side; }
	public Double getQuantity() { return m_quantity; }
	public Double getDisplaySize() { return m_displaySize; }
	public String getOrderType() { return m_orderType; }
	public Double getLimitPrice() { return m_limitPrice; }
	public Double getStopPrice() { return m_stopPrice; }
	public Double getOffsetAmount() { return m_offsetAmount; }
	public Double getOffsetPercent() { return m_offsetPercent; }
	public Double getTrailingAmount() { return m_trailingAmount; }
	public String getTif() { return m_tif; }
	public String getStartTime() { return m_startTime; }
	public String getEndTime() { return m_endTime; }
	public Long getOrderId() { return m_orderId; }
	public void setOrderId(Long orderId) { m_orderId = orderId; }
	public Boolean getOutsideRth() { return m_outsideRth; }
	public Character getOptionAcct() { return m_optionAcct; }
	public String getLocalOrderId() { return m_localOrderId; }
	public String getParentOrderId() { return m_parentOrderId; }
	public Boolean getModifyChildren() { return m_modifyChildren; }
	public Double getLimitPriceOffset() { return m_limitPriceOffset; }
	public String getTrailingAmountUnit() { return m_trailingAmountUnit; }
	public String getDecisionMaker() { return m_decisionMaker; }
	public Boolean usePriceManagementAlgo() { return m_usePriceManagementAlgo; }
	public boolean isCashQuantity() { return m_cashQuantity; }
	public boolean getInCash() { return m_inCash; }
	public String getExchange() { return m_exchange; }
	public String getSymbol() { return m_symbol; }
	public String getSecType() { return m_secType; }
	public String getTargetConidEx() { return m_targetConidEx; }
	public void setTargetConidEx(String targetConidEx) { m_targetConidEx = targetConidEx; }
	public String getToolId() { return m_toolId; }
	public Boolean getExtraAttributeFlag() { return m_extraAttributeFlag; }
	public Character getAllocationMethod() { return m_allocationMethod; }
	public void setAllocationMethod(Character allocationMethod) { m_allocationMethod = allocationMethod; }
	public Double getAllocationPctChange() { return m_allocationPctChange; }
	public void setAllocationPctChange(Double allocationPctChange) { m_allocationPctChange = allocationPctChange; }
	public String getOrderOrigin() { return m_orderOrigin; }
	public void setOrderOrigin(String orderOrigin) { m_orderOrigin = orderOrigin; }
	public String getMuniComplianceStr() { return m_muniComplianceStr; }
	public void setMuniComplianceStr(String muniComplianceStr) { m_muniComplianceStr = muniComplianceStr; }
	public Double getCashQuantityValue() { return m_cashQuantityValue; }
	public void setCashQuantityValue(Double cashQuantityValue) { m_cashQuantityValue = cashQuantityValue; }
	public Boolean getConversionOrder() { return m_conversionOrder; }
	public void setConversionOrder(Boolean conversionOrder) { m_conversionOrder = conversionOrder; }
	public Long getManualOrderTime() { return m_manualOrderTime; }
	public void setManualOrderTime(Long manualOrderTime) { m_manualOrderTime = manualOrderTime; }
	public Boolean getHasManualTimeUi() { return m_hasManualTimeUi; }
	public void setHasManualTimeUi(Boolean hasManualTimeUi) { m_hasManualTimeUi = hasManualTimeUi; }
	public Long getManualOrderCancelTime() { return m_manualOrderCancelTime; }
	public String getAlgoStrategy() { return m_algoStrategy; }
	public void setAlgoStrategy(String algoStrategy) { m_algoStrategy = algoStrategy; }
	public String getAlgoStrategyParams() { return m_algoStrategyParams; }
	public void setAlgoStrategyParams(String algoStrategyParams) { m_algoStrategyParams = algoStrategyParams; }
	public Integer getCostsStats() { return m_costsStats; }
	public void setCostsStats(Integer costsStats) { m_costsStats = costsStats; }
	public JSONObject getJsonPayload() { return m_jsonPayload; }
	public void setJsonPayload(JSONObject jsonPayload) { m_jsonPayload = jsonPayload; }
	public boolean hasAllocationStrategy() { return m_allocationStrategy; }
	public void setModification(Boolean modification) { m_modification = modification; }
	public void setLimitOrder(boolean limitOrder) { m_limitOrder = limitOrder; }
	public void setReferenceId(String referenceId) { m_referenceId = referenceId; }
	public void setNoticeId(String noticeId) { m_noticeId = noticeId; }
	public void setOcaLinked(boolean ocaLinked) { m_ocaLinked = ocaLinked; }
	public String getMemo() { return m_memo; }
	public void setMemo(String memo) { m_memo = memo; }
	public String getCurrency() { return m_currency; }
	public String getOcaGroup() { return m_ocaGroup; }
	public boolean isAllOrNone() { return m_allOrNone; }
}
