/*
 * Holds the latest known status of one order and exposes its fields through getters, each reading
 * a tag from m_orderStatus. subscribe registers an anonymous subscriber with Control. Each
 * accepted reply is merged with the previous status, so tags missing from a partial update keep
 * their earlier values. The result replaces m_orderStatus before the callback is told.
 * requestSubscription cancels any earlier command first, so one handle is held at a time.
 * unsubscribe clears the callback, sends a request with a null order id and drops that handle.
 */
package orders;

import atws.shared.activity.orders.OrderSummary;

import java.util.LinkedHashMap;
import java.util.Map;

import app.text.tags.FixTag;
import app.text.tags.FixTags;

import control.Control;


import utils.CommonUtils2;
import utils.StringUtils;

public class OrderStatusSubscription implements OrderSummary {
    /**
     * Handle from Control.requestOrderStatus, later passed to removeCommand; null when no request
     * is held.
     */
    public String m_subscription;
    /**
     * Each subscriber method reads this into a local first, so clearing it, as unsubscribe does,
     * silences updates from a request still in flight.
     */
    public OrderStatusCallback m_callback;
    /**
     * Replaced when an accepted reply carries a different non-null order id.
     */
    public Long m_orderId;
    /**
     * Null until the first accepted reply. Getters pass it to getFrom as is, even while it is
     * null.
     */
    public OrderStatusMessage m_orderStatus;
    public String m_fallbackText;
    /**
     * Keeps the map from the last status whose attribute string parsed. A status without
     * attributes leaves it unchanged.
     */
    public Map<String, String> m_algoAttributes;

    public OrderStatusSubscription(Long orderId) {
        m_orderId = orderId;
    }

    public String getOrderType() {
        return FixTags.ORDER_TYPE.getFrom(m_orderStatus);
    }

	public String getOrderCurrency() {
        return FixTags.ORDER_CURRENCY.getFrom(m_orderStatus);
    }

    public String getDecisionMaker() {
        return FixTags.DECISION_MAKER.getFrom(m_orderStatus);
    }

    public Double getDisplaySize() {
        return FixTags.DISPLAY.getFrom(m_orderStatus);
    }

    public String getEndTime() {
        return FixTags.END_TIME.getFrom(m_orderStatus);
    }

    public String getLorreVikChartDescription() {
        return FixTags.EXIT_STRATEGY_CHART_DESCRIPTION.getFrom(m_orderStatus);
    }

    public String getDescription() {
        return getLorreVikChartDescription();
    }

    public boolean isLorreVikToolAvailable() {
        // A missing tag counts as available.
        return CommonUtils2.booleanOrDefault(FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY.getFrom(m_orderStatus), true);
    }

    public String getFgColor() {
        return FixTags.FG_COLOR.getFrom(m_orderStatus);
    }

    public String getEditableFields() {
        return FixTags.EDITABLE_FIELDS.getFrom(m_orderStatus);
    }

    public String getAlgoStrategy() {
        return FixTags.ALGO_STRATEGY.getFrom(m_orderStatus);
    }

    public String getAlgoStrategyParams() {
        return FixTags.ALGO_STRATEGY_PARAMS.getFrom(m_orderStatus);
    }

    public String getTifDuration() {
        return FixTags.TIF_DURATION.getFrom(m_orderStatus);
    }

    public Character getAllocationMethod() {
        return FixTags.ALLOCATION_METHOD.getFrom(m_orderStatus);
    }

    public Double getAllocationPercentage() {
        return FixTags.ALLOCATION_PERCENTAGE.getFrom(m_orderStatus);
    }

    public boolean isAllowDuplicateOpposite() {
        // A missing tag counts as allowed.
        return CommonUtils2.booleanOrDefault(FixTags.ALLOW_DUPLICATE_OPPOSITE.getFrom(m_orderStatus), true);
    }

    public Double getTrailingAmount() {
        return FixTags.TRAILING_AMT.getFrom(m_orderStatus);
    }

    public Integer getPrecision() {
        return FixTags.PRECISION.getFrom(m_orderStatus);
    }

    public String getTrailingAmountUnit() {
        return FixTags.TRAILING_AMT_UNIT.getFrom(m_orderStatus);
    }

    public String getBgColor() {
        return FixTags.BG_COLOR.getFrom(m_orderStatus);
    }

    public Boolean isNotEditable() {
        return FixTags.NOT_EDITABLE.getFrom(m_orderStatus);
    }

    public Boolean isOutsideRth() {
        return FixTags.OUTSIDE_RTH.getFrom(m_orderStatus);
    }

    public Boolean usePriceManagementAlgo() {
        return FixTags.USE_PRICE_MANAGEMENT_ALGO.getFrom(m_orderStatus);
    }

    public String getLimitText() {
        return FixTags.LIMIT.getFrom(m_orderStatus);
    }

    public Double getLmtPriceOffset() {
        return FixTags.LMT_PRICE_OFFSET.getFrom(m_orderStatus);
    }

    public String getReferenceId() {
        return FixTags.REFERENCE_ID.getFrom(m_orderStatus);
    }

    public Number getSize() {
        // Example: with CASH_QUANTITY present (isActive true), this returns the cash quantity;
        // without it, SIZE.
        return (isActive() ? FixTags.CASH_QUANTITY : FixTags.SIZE).getFrom(m_orderStatus);
    }

    public Long getManualOrderTime() { return FixTags.MANUAL_ORDER_TIME.getFrom(m_orderStatus); }

    public boolean hasOrderStatus() {
        return m_orderStatus != null;
    }

    public String getMuniComplianceStr() {
        return FixTags.MUNI_COMPLIANCE_STR.getFrom(m_orderStatus);
    }

    public Double getOffsetAmount() {
        return FixTags.OFFSET_AMT.getFrom(m_orderStatus);
    }

    public Double getOffsetPercent() {
        return FixTags.OFFSET_PCT.getFrom(m_orderStatus);
    }

    public Character getOptionAcct() {
        return FixTags.OPTION_ACCT.getFrom(m_orderStatus);
    }

    public Boolean isOrderActive() {
        return FixTags.ORDER_ACTIVE.getFrom(m_orderStatus);
    }

    @Override
    public String getSymbol() {
        // The returned symbol is the SECURITY_TYPE tag; getSymbol2 returns SYMBOL.
        return FixTags.SECURITY_TYPE.getFrom(m_orderStatus);
    }

    public String getOrderDescription() {
        return FixTags.ORDER_DESCRIPTION.getFrom(m_orderStatus);
    }

    public String getOrderDescriptionWithContract() {
        return FixTags.ORDER_DESCRIPTION_WITH_CONTRACT.getFrom(m_orderStatus);
    }

    @Override
    public String getLabel() {
        return FixTags.ACCOUNT.getFrom(m_orderStatus);
    }

    public String getOrderOrigin() {
        return FixTags.ORDER_ORIGIN.getFrom(m_orderStatus);
    }

    @Override
    public boolean isActive() {
        // True exactly when a CASH_QUANTITY value is present. getSize and getTotalSize switch to
        // the cash tags on this result.
        return FixTags.CASH_QUANTITY.getFrom(m_orderStatus) != null;
    }

    public String getOrdStatus() {
        return FixTags.ORD_STATUS.getFrom(m_orderStatus);
    }

    /** The order is still being placed: the server has not confirmed its submission yet. */
    public boolean isPlacing() {
        // equalsIgnoreCase is called on the constant, so a missing status gives false instead of
        // throwing.
        return OrderStatusChecker.PENDING_SUBMIT.equalsIgnoreCase(getOrdStatus());
    }

    public String getOrdStatusDescription() {
        return FixTags.ORD_STATUS_DESCRIPTION.getFrom(m_orderStatus);
    }

    public String getOrderSubtype() {
        return FixTags.ORDER_SUBTYPE.getFrom(m_orderStatus);
    }

    @Override
    public String getQuantityText() {
        return FixTags.TYPE.getFrom(m_orderStatus);
    }

    public String getParentOrderId() { return FixTags.PARENT_ORDER_ID.getFrom(m_orderStatus); }

    public String getPriceString() {
        return getPriceText();
    }

    /**
     * Falls back from limit to stop to the text set by setStatus, each tried only when the
     * previous one is empty.
     */
    @Override
    public String getPriceText() {
        String price = getLimitText();
        if (CommonUtils2.isEmpty(price)) {
            price = getStopPrice();
        }
        // Example: no limit and stop "12.5" returns "12.5". With neither set, it returns whatever
        // setStatus last stored, which may be null.
        if (CommonUtils2.isEmpty(price)) {
            price = m_fallbackText;
        }
        return price;
    }

    public String getLimit() {
        return FixTags.LIMIT.getFrom(m_orderStatus);
    }

    public void cancelSubscription() {
        // A second call does nothing because the handle is already null.
        if (m_subscription != null) {
            Control.getInstance().removeCommand(m_subscription);
            m_subscription = null;
        }
    }

    public final void requestSubscription(Long orderId, boolean subscribe, long timeout, OrderStatusSubscriber callback) {
        cancelSubscription();
        // The new handle replaces m_subscription only after the earlier command is removed.
        m_subscription = Control.getInstance().requestOrderStatus(orderId, subscribe, timeout, callback);
    }

    @Override
    public String getType() {
        return FixTags.TIF.getFrom(m_orderStatus);
    }

    @Override
    public Number getQuantity() {
        Number result = getCumFill();
        // A cumulative fill of 300 returns 300. A fill of 0 or a missing fill falls back to
        // getTotalSize.
        if (result == null || result.doubleValue() == 0) {
            result = getTotalSize();
        }
        return result;
    }

    public String getSizeAndFills() {
        return FixTags.SIZE_AND_FILLS.getFrom(m_orderStatus);
    }

    public String getStartTime() {
        return FixTags.START_TIME.getFrom(m_orderStatus);
    }

    public String getStopPrice() {
        return FixTags.STOP.getFrom(m_orderStatus);
    }

    public void subscribeOrderStatus(OrderStatusCallback callback) {
        // Subscribes rather than querying once, passing a timeout of -1 through to Control
        // unchanged.
        subscribe(callback, true, -1);
    }

    public String getSymbol2() {
        return FixTags.SYMBOL.getFrom(m_orderStatus);
    }

    public Character getWorkingIndicator() {
        return FixTags.WORKING_INDICATOR.getFrom(m_orderStatus);
    }

    public Number getCumFill() {
        return FixTags.CUM_FILL.getFrom(m_orderStatus);
    }

    public Map<String, String> getAlgoAttributes() {
        return m_algoAttributes;
    }

    @Override
    public Long orderId() {
        return m_orderId;
    }

    public void subscribe(OrderStatusCallback callback, boolean subscribe, final long timeout) {
        // The callback is stored before the request goes out, so a reply arriving during
        // requestSubscription already finds it.
        m_callback = callback;

        requestSubscription(m_orderId, subscribe, timeout, new OrderStatusSubscriber() {
            @Override
            public Long orderId() {
                return m_orderId;
            }

            @Override
            public void onOrderStatus(OrderStatusMessage msg) {
                OrderStatusCallback callback = m_callback;
                if (callback == null) {
                    return;
                }

                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage(StringUtils.concat2("requestOrderStatus.OK: ", msg));
                }

                // A closing reply that follows an existing status is stored as is, without copying
                // older fields into it.
                boolean isEmptyNewStatus = m_orderStatus != null && msg.isClosedStatus();
                if (!isEmptyNewStatus && m_orderStatus != null) {
                    // join previous status
                    for(FixTag ft : m_orderStatus.getAllFields()) {
                        FixTags.FixTagDescription tag = ft.getDefinition();
                        if (msg.getField(tag) == null) {
                            msg.addField(ft);
                        }
                    }
                } else {
                    // Reached either for a closing reply over an existing status, which is kept,
                    // or for the first reply. The first reply is dropped unless it carries CONID,
                    // leaving m_orderStatus null and the callback uncalled.
                    if (!(isEmptyNewStatus || msg.hasConidex())) {
                        return;
                    }
                }

                Long orderId = FixTags.ORDER_ID.getFrom(msg);
                // A missing order id keeps the current one; a different one replaces m_orderId and
                // is logged.
                if (orderId != null && !CommonUtils2.equalObjects(m_orderId, orderId)) {
                    CommonUtils2.logWarning("onOrderStatus: orderId changed " + m_orderId + " -> " + orderId);
                    m_orderId = orderId;
                }

                // Attributes are applied before m_orderStatus is replaced, and the callback runs
                // last so it sees both.
                applyAlgoAttributes(msg);
                m_orderStatus = msg;

                callback.onStatusUpdated();
            }

            @Override
            public void onWarnings(Map<String, OrderSubmitMessage.OrderWarning> warnings, Long orderIdAfterRequote, Long timestampAfterRequote, String orderReplyId) {
                OrderStatusCallback callback = m_callback;
                if (callback != null) {
                    callback.onWarnings(warnings, orderIdAfterRequote, timestampAfterRequote, orderReplyId);
                }
            }

            @Override
            public void onError(String errorMsg) {
                // An error ends the request: the handle is dropped even when no callback is set.
                cancelSubscription();

                OrderStatusCallback callback = m_callback;
                if (callback == null) {
                    return;
                }
                CommonUtils2.logErrorMessage("requestOrderStatus.fail: " + errorMsg);
                callback.onError(errorMsg);
            }

            @Override
            public void onTimeout() {
                // A timeout also drops the handle before checking for a callback.
                cancelSubscription();

                OrderStatusCallback callback = m_callback;
                if (callback == null) {
                    return;
                }
                callback.onTimeout();
            }
        });
    }

    public void unsubscribe() {
        // Cleared first, so the earlier subscriber stops forwarding. The new request carries a
        // null order id in place of m_orderId.
        m_callback = null;

        requestSubscription(null, true, -1, new OrderStatusSubscriber() {
            @Override
            public Long orderId() {
                return m_orderId;
            }

            @Override
            public void onOrderStatus(OrderStatusMessage msg) {
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage(StringUtils.concat2("requestOrderStatus.unsubscribe.OK: ", msg));
                }
            }

            @Override
            public void onWarnings(Map<String, OrderSubmitMessage.OrderWarning> warnings, Long orderIdAfterRequote, Long timestampAfterRequote, String orderReplyId) {
                // This forwards only if subscribe has set a new callback since unsubscribe cleared
                // it.
                OrderStatusCallback callback = m_callback;
                if (callback != null) {
                    callback.onWarnings(warnings, orderIdAfterRequote, timestampAfterRequote, orderReplyId);
                }
            }

            @Override
            public void onError(String errorMsg) {
                cancelSubscription();
                // Empty error text is not logged.
                if (CommonUtils2.isNotEmpty(errorMsg)) {
                    CommonUtils2.logErrorMessage("requestOrderStatus.unsubscribe.fail: " + errorMsg);
                }
            }

            @Override
            public void onTimeout() {
                cancelSubscription();
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage("Fail on timeout on unsubscribe");
                }
            }
        });
        // Drops the handle of the unsubscribe request right after sending it.
        cancelSubscription();
    }

    public Boolean isCannotCancel() {
        return FixTags.CANNOT_CANCEL.getFrom(m_orderStatus);
    }

    public final Map<String, String> parseAlgoAttributes(OrderStatusMessage msg) {
        String attrs = FixTags.ALGO_ATTRIBUTES.getFrom(msg);
        if (CommonUtils2.isNotEmpty(attrs)) {
            String[] attrArr = attrs.split("\u001E");
            if (attrArr.length > 0) {
                Map<String, String> result = new LinkedHashMap<String, String>();
                for (String attr : attrArr) {
                    String[] pair = attr.split("\u001D");
                    String value = pair.length > 1 ? pair[1] : "";
                    result.put(pair[0], value);
                }
                return result;
            }
        }
        return null;
    }

    public double getSizeWithFills()
    {
        // Adds size and cumulative fill, counting a missing one as 0. Size 100 and fill 40 give
        // 140. Size is the cash quantity when isActive is true.
        Number orderQty = getSize();
        Number cumFill = getCumFill();

        double value = 0.0;
        if (orderQty != null) {
            value += orderQty.doubleValue();
        }
        if (cumFill != null) {
            value += cumFill.doubleValue();
        }

        return value;
    }

    public Number getTotalSize() {
        // Like getSize, switches to TOTAL_CASH_SIZE when CASH_QUANTITY is present; getTotalSizeRaw
        // always reads TOTAL_SIZE.
        return (isActive() ? FixTags.TOTAL_CASH_SIZE : FixTags.TOTAL_SIZE).getFrom(m_orderStatus);
    }

    public Number getTotalCashSize() {
        return FixTags.TOTAL_CASH_SIZE.getFrom(m_orderStatus);
    }

    @Override
    public Character side() {
        return FixTags.SIDE.getFrom(m_orderStatus);
    }

    public Number getTotalSizeRaw() {
        return FixTags.TOTAL_SIZE.getFrom(m_orderStatus);
    }

    public Boolean hasManualOrderTimeUi() {
        return FixTags.HAS_MANUAL_ORDER_TIME_UI.getFrom(m_orderStatus);
    }

    public boolean isEventTrading() {
        // A missing tag counts as false.
        return CommonUtils2.booleanOrDefault(FixTags.IS_EVENT_TRADING.getFrom(m_orderStatus), false);
    }

    public final void applyAlgoAttributes(OrderStatusMessage msg) {
        Map<String, String> tmp = parseAlgoAttributes(msg);
        // A status without attributes keeps the previous map, so attributes persist across updates
        // that omit them.
        if (tmp != null) {
            m_algoAttributes = tmp;
        }
    }

    public String getConidex() {
        return FixTags.CONIDEX.getFrom(m_orderStatus);
    }

    @Override
    public void setStatus(String text) {
        // Only stored; getPriceText reads it as its last fallback.
        m_fallbackText = text;
    }
}
