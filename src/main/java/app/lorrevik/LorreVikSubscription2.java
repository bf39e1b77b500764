/*
 * Coordinates the two exit orders for one record: a limit profit-taker leg and a stop-loss leg,
 * attached either to an existing parent order or to a held position. The constructor wires an
 * order helper and, when a parent id is given, starts a preview whose result reaches
 * updateMainOrderFromOrderData. onSubscribe asks for order rules, and onOrderRulesResponse routes
 * each reply to the primary or secondary handler. Primary rules trigger the secondary request, and
 * secondary rules fill both OrderLeg holders before syncAll pushes them to the chart model.
 * submitOrder builds an OrderRequest2 from the parent order or position and attaches the enabled
 * exits. The rule fields, parentOrder and quantitySource are shared by all these paths, and
 * getViewContext works only after buildHelper has created the chart subscription.
 */
package app.lorrevik;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import atws.activity.contractdetails.PositionSectionViewHolder;
import atws.activity.orders.LorreVikActivity;
import atws.app.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.orders.OrderActivityListener;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderLeg;
import atws.shared.activity.orders.OrderRequestBuilder;
import atws.shared.activity.orders.OrderStatusListener;
import atws.shared.activity.orders.OrderSubscriptionLogic;
import atws.shared.activity.orders.OrderSummary;
import atws.shared.chart.ChartTraderModel;

import utils.CommonUtils2;

import control.Control;
import control.PriceRule;
import control.PriceValue;
import control.Record;

import feedback.state.OrderPreview;


import app.contract3.ComboContract;
import app.platform.SubscriptionManager;

import portfolio.AccountValues;

import app.chart.model.ProbabilityEntry;
import app.chart.model.ProbabilityListener;

import app.records.RecordRouter;

import app.resources.AndroidResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRequest2;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusSubscription;
import orders.OrderSubmitMessage;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.Logger;
import utils.NumberUtils;

/**
 * Keeps the exit-order state for one record across activity binds; activity() can return null
 * while no activity is bound, so the UI callbacks here check it before use.
 */
public class LorreVikSubscription2 extends OrderSubscriptionLogic<LorreVikActivity> implements OrderStatusListener {
    /**
     * Built in the constructor around a request builder that calls back into this object; it runs
     * previews, rule requests and submission.
     */
    public final LorreVikSubscription orderHelper;
    /**
     * Set only in updateMainOrderFromOrderData, and only while still null, from the preview task's
     * order.
     */
    public OrderStatusSubscription parentOrder;
    public final Record record;
    public final long parentOrderId;
    public final String accountId;
    /**
     * For a position exit (parent id 0) this is a PositionOrderData from the start; otherwise it
     * stays null until updateMainOrderFromOrderData assigns the main order, and syncHolders does
     * nothing while it is null.
     */
    public OrderSummary quantitySource;
    public ChartSubscription<LorreVikActivity> subscription;
    /**
     * The boolean passed to OrderLeg selects the leg: true here for the profit taker, false below
     * for the stop loss, matching getHolder.
     */
    public final OrderLeg profitTakerHolder = new OrderLeg(true);
    public final OrderLeg stopLossHolder = new OrderLeg(false);
    public final StateDialogSubscription<LorreVikActivity>.FinishState quoteUpdater = new FinishState();
    public final StateDialogSubscription<LorreVikActivity>.ToastState portfolioUpdater = new ToastState();
    /**
     * Primary rules supply the PriceRule used by computePrice, getDefinedPrice and
     * buildOrderRequest; secondary rules seed the leg prices. hasRules needs both.
     */
    public OrderRulesResponse orderRules;
    public OrderRulesResponse secondaryRules;
    /**
     * Last parent status seen by checkFilledStatus, so the filled toast fires on a change of
     * status rather than on every update.
     */
    public String lastOrderStatus;
    /**
     * Last timestamp used as an attached order id, compared in submitExitOrder to avoid reusing
     * the same millisecond.
     */
    public long lastOrderTimeMillis;

    public LorreVikSubscription2(long parentId, char orderSide, Record record, String accountId) {
        super(SubscriptionManager.lorreVikKey);
        this.record = record;
        this.parentOrderId = parentId;
        this.accountId = accountId;
        // A parent id of 0 means the exits protect a held position, so quantity, side and price
        // come from PositionOrderData instead of an order.
        if (parentId == 0) {
            quantitySource = new PositionOrderData(orderSide);
        }
        // The same listener is handed to the builder and, through beforeBind, replaced on each
        // bind with a fresh one.
        OrderActivityListener activityListener = createActivityListener();
        OrderRequestBuilder builder = new OrderRequestBuilder<>(this, this, activityListener);
        builder.setRecord(record).setShortcut(orderSide);
        orderHelper = new LorreVikSubscription(this, builder);
        // Only an existing parent order needs a preview; its loaded order later arrives through
        // updateMainOrderFromOrderData.
        if (parentId != 0) {
            orderHelper.startOrderPreview(parentId, false);
        }
        SubscriptionManager.setSubscription(this);
    }

    /**
     * Fills any empty leg price from the secondary rules, tracks changes in the position price,
     * and calls syncAll at most once when anything changed.
     */
    private void onRecordChanged() {
        if (getViewContext().checkEstimatedPriceRangeAvailable()) {
            LorreVikActivity activity = activity();
            if (activity != null) {
                activity.onPriceProbabilityLoaded();
            }
        }
        boolean definedProfitTakerPrice = applyHolderPrice(profitTakerHolder);
        boolean definedStopLossPrice = applyHolderPrice(stopLossHolder);
        // A sync is needed when either leg was just given a price by applyHolderPrice.
        boolean needSync = definedProfitTakerPrice || definedStopLossPrice;
        if (quantitySource instanceof PositionOrderData) {
            PositionOrderData po = (PositionOrderData) quantitySource;
            String currentPrice = po.getPositionPrice();
            // On the first call getExtraInfo is still null, so any non-null price counts as a
            // change and updatePrice also records it as the initial price.
            if (!CommonUtils2.equalStrings(po.getExtraInfo(), currentPrice)) {
                po.updatePrice(currentPrice);
                // Resyncs when both legs already hold prices, so the view sees the new position
                // price against them.
                if (!CommonUtils2.isEmptyText(profitTakerHolder.getPriceText()) && !CommonUtils2.isEmptyText(stopLossHolder.getPriceText())) {
                    needSync = true;
                }
                // update prices from position when secondary rules loaded before the position price
                if (secondaryRules != null) {
                    CommonUtils2.logMessageWithFlag("position price " + currentPrice + " changed/comes with delay, re-run to define InitialPrice", true);
                    profitTakerHolder.updateFrom(secondaryRules, record, quantitySource);
                    stopLossHolder.updateFrom(secondaryRules, record, quantitySource);
                    needSync = true;
                }
            }

        }
        // Batches all reasons for a sync into a single syncAll call, which also re-requests
        // probabilities.
        if (needSync) {
            CommonUtils2.logMessageWithFlag("onRecordChanged definedProfitTakerPrice=" + definedProfitTakerPrice + "; definedStopLossPrice=" + definedStopLossPrice + "  =>  syncAll()", true);
            syncAll();
        }
    }

    @Override
    public void onOrderSubmitted2() {
        // Submission is driven by the helper's submit task rather than run inline here.
        orderHelper.submitTask.startAction();
    }

    public RecordRouter getAccountSummary() {
        return orderHelper.getUpdaterHandle();
    }

    public OrderLeg getProfitTakerHolder() {
        return profitTakerHolder;
    }

    @Override
    public String loggerName() {
        return "LorreVikSubscription";
    }

    @Override
    public void onWarningsReceived(Long orderId, Long parentOrderId, boolean orderCleared) {

    }

    public boolean isSubmitEnabled() {
        return false;
    }

    /**
     * Asks the server for price probabilities, only for legs that have no entry yet; it returns
     * early without primary rules because the prices are parsed with their PriceRule.
     */
    public void requestPriceProbability() {
        if (orderRules == null) {
            CommonUtils2.logErrorMessage("ignore requestProbabilityIfNeeded - no orderRules");
            return;
        }
        // The flag is a Boolean that may be null; comparing with TRUE treats null the same as
        // unavailable.
        Boolean estimatedPriceRangeAvailable = record.getEstimatedPriceRangeAvailable();
        if (CommonUtils2.equalObjects(estimatedPriceRangeAvailable, Boolean.TRUE)) {
            final ProbabilityEntry profitTakerProb = profitTakerHolder.getProbabilityEntry();
            final ProbabilityEntry stopLossProb = stopLossHolder.getProbabilityEntry();
            PriceRule pr = orderRules.getPriceRules();
            // Prices are added in a fixed order, profit taker then stop loss, and onResult reads
            // the reply by index in that same order.
            List<String> needProbPrices = new ArrayList<>();
            if (profitTakerProb == null) {
                needProbPrices.add(Double.toString(pr.parseDoubleOrMax(profitTakerHolder.getPriceText())));
            }
            if (stopLossProb == null) {
                needProbPrices.add(Double.toString(pr.parseDoubleOrMax(stopLossHolder.getPriceText())));
            }
            if (!needProbPrices.isEmpty()) {
                String serverId = this.record.getConidEx();
                // The current time is used only to compute the timeout deadline passed with the
                // request.
                long requestId = System.currentTimeMillis();
                long timoutFor = ChartTraderModel.PROBABILITY_TIMEOUT + requestId;
                Control.getInstance().requestPriceProbability(new ProbabilityListener() {
                    @Override
                    public void onError(String reason) {
                        CommonUtils2.logErrorMessage("IPriceProbabilityProcessor.fail: reason=" + reason);
                    }

                    @Override
                    public void onResult(List<ProbabilityEntry> probabilities) {
                        // An empty list leaves both legs untouched and only logs.
                        if (!probabilities.isEmpty()) {
                            int index = 0;
                            // The index moves past slot 0 only when the profit taker asked for a
                            // price; if only the stop loss asked, the list held one price and slot
                            // 0 goes to the stop loss.
                            if (profitTakerProb == null) {
                                index = addEntry(probabilities, index, getProfitTakerHolderOf(LorreVikSubscription2.this));
                            }
                            if (stopLossProb == null) {
                                addEntry(probabilities, index, getStopLossHolderOf(LorreVikSubscription2.this));
                            }
                            LorreVikActivity activity = LorreVikSubscription2.this.activity();
                            if (activity != null) {
                                activity.onPriceProbabilityLoaded();
                            }
                        } else {
                            CommonUtils2.logErrorMessage("IPriceProbabilityProcessor.onProbabilities: no probabilities comes from server");
                        }
                    }

                    // Returns index + 1 even when the slot is missing or null, so the next leg
                    // reads the following slot rather than reusing this one.
                    public final int addEntry(List<ProbabilityEntry> probabilities, int index, OrderLeg holder) {
                        if (index < probabilities.size()) {
                            if (probabilities.get(index) != null) {
                                holder.addProbability(probabilities.get(index));
                            } else {
                                CommonUtils2.logErrorMessage("Null(-> not parcelable) probability arrived from server for index = " + index);
                            }
                        } else {
                            CommonUtils2.logErrorMessage("no price probability comes from server for index=" + index);
                        }
                        return index + 1;
                    }
                }, serverId, timoutFor, needProbPrices);
            }
        } else {
            CommonUtils2.logMessageWithFlag("requestProbabilityIfNeeded ignored: estimatedPriceRangeAvailable=" + estimatedPriceRangeAvailable + " for serverId=" + record.getRequestId(), true);
        }
    }

    public void refreshOrderPreview() {
        orderHelper.updateSnapshot();
    }

    @Override
    public void onWarningsPassed(Long orderId, Long parentOrderId) {
        // Once warnings are passed, the finish-state action is started.
        quoteUpdater.startAction();
    }

    @Override
    public void onClearMessage() {

    }

    /**
     * Rule-loaded warnings are passed straight to showWarnings with their order ids.
     */
    @Override
    public void onRulesLoaded(Map<String, OrderSubmitMessage.OrderWarning> entries, Long proceedOrderId, Long confirmOrderId, String msg) {
        showWarnings(entries, proceedOrderId, confirmOrderId, msg);
    }

    @Override
    public void refreshState() {
        // Resets the helper instead of clearing state held in this class.
        orderHelper.reset();
    }

    public void resumeOrderHelper() {
        orderHelper.enableSnapshot();
    }

    public OrderLeg getStopLossHolder() {
        return stopLossHolder;
    }

    @Override
    public void clearFailedOrderState() {

    }

    /**
     * Submits only when logged in, and for a live parent order refuses if it is still Submitted
     * with a positive cumulative fill; for example status Submitted with cumFill 3 shows the
     * partial-fill message and returns.
     */
    public void submitOrder() {
        if (control.Control.getInstance().isLoggedIn()) {
            // PositionOrderData returns a null order id, so position exits skip the partial-fill
            // check.
            if (getPriceSource().orderId() != null) {
                OrderStatusSubscription parentOrder = getCurrentParentOrder();
                Number cumFill = parentOrder.getCumFill();
                if (CommonUtils2.equalStrings(parentOrder.getOrdStatus(), "Submitted") && cumFill != null && cumFill.doubleValue() > 0) {
                    setMessageState(AndroidResources.getString(R.string.ORDER_HAS_PARTIALLY_FILLED_MSG));
                    return;
                }
            }
            // buildOrderRequest returns null when the quantity is unknown, and the submit is then
            // only logged.
            OrderRequest2 r = buildOrderRequest();
            if (r != null) {
                // The started state is set before the helper submits, so the callback from
                // getSubmitCallback finds it in place.
                onSubmitStarted();
                orderHelper.submitOrder(r, getSubmitCallback());
            } else {
                CommonUtils2.logWarning("submit ignored - null orderRequest");
            }
        } else {
            CommonUtils2.logWarning("submit ignored - not logged in");
        }
    }

    /**
     * Pushes the legs to the view, refreshes the parent order display, requests any missing
     * probabilities, then posts the loaded notice to the activity.
     */
    public final void syncAll() {
        syncHolders();
        getViewContext().onOrderUpdate(parentOrder);
        requestPriceProbability();
        LorreVikActivity activity = activity();
        if (activity != null) {
            // The notice runs through runOnUiThread, which puts it on the UI thread.
            activity.runOnUiThread(() -> notifyParentOrderLoaded(activity));
        }
    }

    /**
     * Gathers both legs into one list and hands them to the chart model together with the quantity
     * source.
     */
    public void syncHolders() {
        if (quantitySource != null) {
            ArrayList<OrderLeg> h = new ArrayList<>();
            profitTakerHolder.collect(h);
            stopLossHolder.collect(h);
            getViewContext().syncFromExitTool(h, quantitySource);
        }
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        orderHelper.unsubscribeRecord();
        if (orderRules == null) {
            orderHelper.requestInitialRules();
        } else {
            onOrderRulesLoaded(orderRules);
        }
    }

    @Override
    public void onUnsubscribe() {
        // Outstanding helper requests are cleared before the base class tears the subscription
        // down.
        orderHelper.clearRequests();
        super.onUnsubscribe();
    }

    public String getAccountNumber() {
        return accountId;
    }

    public boolean hasRules() {
        return orderRules != null && secondaryRules != null;
    }

    @Override
    public void onUnbindActivity(LorreVikActivity activity) {
        // The helper is paused while the activity is still bound, before the base class unbinds
        // it.
        orderHelper.onActivityPause(activity);
        super.onUnbindActivity(activity);
    }

    @Override
    public void beforeBind(LorreVikActivity activity) {
        // Base binding comes first, then a fresh listener is set on the helper before it is
        // started with the activity, and finally the activity is told the parent order is loaded.
        super.beforeBind(activity);
        orderHelper.setView2(createActivityListener());
        orderHelper.onActivityStart(activity);
        activity.onParentOrderLoaded();
    }

    /**
     * Attaches one child order per enabled leg, profit taker before stop loss, so the attached
     * list keeps that order.
     */
    public final void applyDefinedPrices(OrderRequest2 r) {
        if (profitTakerHolder.isEnabled()) {
            applyProfitTakerOrder(r);
        }
        if (stopLossHolder.isEnabled()) {
            applyStopLossOrder(r);
        }
    }

    /**
     * Shows the filled toast when the status changes to Filled while both rule sets are loaded.
     * lastOrderStatus is updated even without rules, so a Filled status first seen before the
     * rules arrive is not toasted later.
     */
    public final void checkFilledStatus() {
        if (parentOrder != null) {
            String status = parentOrder.getOrdStatus();
            if (hasRules() && !CommonUtils2.equalStrings(lastOrderStatus, status)) {
                if ("Filled".equals(status)) {
                    portfolioUpdater.showToastText(AndroidResources.getString(R.string.ORDER_HAS_BEEN_FILLED), Toast.LENGTH_LONG);
                }
            }
            lastOrderStatus = status;
        }
    }

    /**
     * Builds a child order on the opposite side of r as good-till-cancelled, copying account,
     * contract fields, OCA group, outside-hours and all-or-none from r, and adds it to r's
     * attached orders.
     */
    public final void submitExitOrder(OrderRequest2 r, double auxPrice, OrderTypeToken orderType, double lmtPrice) {
        String timeInForce = TimeInForce.GTC.getCode();
        Boolean goodAfterTime = Boolean.FALSE;
        char orderSide = OrderEntryDataHolder.oppositeSide(r.getSide());
        Boolean outsideRth = r.getOutsideRth();
        String ocaGroup = r.getOcaGroup();
        boolean allOrNone = r.isAllOrNone();
        String parentId = null;
        // A parent id is set only when r carries a price; the server order id is preferred and the
        // local id is the fallback.
        if (!r.hasNoPrice()) {
            Long parentId2 = r.getOrderId();
            if (parentId2 != null) {
                parentId = parentId2.toString();
            } else {
                parentId = r.getLocalOrderId();
            }
        }
        // Example: two calls in the same millisecond 1000 give ids 1000 and 1001.
        long ts = System.currentTimeMillis();
        if (ts == lastOrderTimeMillis) ts++; // ensure each order has different orderId even if generated within a same ms
        String orderId = Long.toString(ts);
        lastOrderTimeMillis = ts;
        OrderRequest2 next = OrderRequest2.createAttached(r.getAccount(), r.getSymbol(), r.getExchange(),
                r.getCurrency(), r.getSecType(), null, orderType,
                orderSide, lmtPrice, auxPrice, orderId, parentId,
                timeInForce, goodAfterTime, goodAfterTime, ocaGroup,
                outsideRth, allOrNone);
        // Manual order time is copied only when r carries the flag, keeping the child in step with
        // its parent.
        Boolean manualOrderTime = r.getHasManualTimeUi();
        if (manualOrderTime != null) {
            Long orderTime = r.getManualOrderTime();
            next.setHasManualTimeUi(manualOrderTime);
            next.setManualOrderTime(orderTime);
        }
        // Tags the child with a fixed origin string so it is recorded separately from the parent's
        // origin.
        next.setOrderOrigin("mexit");
        r.addAttachedOrder(next);
    }

    /**
     * Bridges helper callbacks to this subscription; several methods do nothing or return null, so
     * the helper gets no views and no requests from this listener.
     */
    public final OrderActivityListener createActivityListener() {
        return new OrderActivityListener() {
            @Override
            public Activity getActivity() {
                return activity();
            }

            @Override
            public void orderRequestFailed(String reason) {
                CommonUtils2.logErrorMessage("orderRequestFailed reason=" + reason);
            }

            @Override
            public void onOrderSubmitted(Long orderId) {
                LorreVikActivity activity = activity();
                if (activity != null) {
                    activity.onOrderSubmitted();
                }
            }

            @Override
            public void onOrderPreviewData(OrderPreview.OrderPreviewResponse orderPreview) {

            }

            @Override
            public void processOrderRules(OrderRulesResponse orderRules, char orderSide) {

            }

            @Override
            public void updateMainOrderFromOrderData() {
                // On the first call adopts the previewed order as both parent and quantity source,
                // then requests secondary rules if primary rules exist and applies secondary rules
                // if already loaded; later calls only refresh the view, the activity and the
                // filled check.
                OrderStatusSubscription mainOrder = getOrderHelper(LorreVikSubscription2.this).getOrderPreviewTask().getOrder();
                if (getParentOrderOf(LorreVikSubscription2.this) == null) {
                    setParentOrderOf(LorreVikSubscription2.this, mainOrder);
                    setPriceSourceOf(LorreVikSubscription2.this, mainOrder);
                    if (getOrderRulesOf(LorreVikSubscription2.this) != null) {
                        getOrderHelper(LorreVikSubscription2.this).requestSecondaryRulesFor(mainOrder, getOrderRulesOf(LorreVikSubscription2.this));
                    } else {
                        // Without primary rules the secondary request is left for
                        // onOrderRulesLoaded, which requests them for the parent order once it is
                        // set.
                        CommonUtils2.logErrorMessage("orderRules not yet loaded - skipped requestSecondaryRules");
                    }
                    if (getSecondaryOrderRulesOf(LorreVikSubscription2.this) != null) {
                        applySecondaryRulesOf(LorreVikSubscription2.this, getSecondaryOrderRulesOf(LorreVikSubscription2.this));
                    }
                }
                getViewContext().onOrderUpdate(getParentOrderOf(LorreVikSubscription2.this));
                LorreVikActivity activity = activity();
                if (activity != null) {
                    activity.onParentOrderUpdated();
                }
                // Runs the filled-status check on every update so a change to Filled is caught.
                checkParentOrderOf(LorreVikSubscription2.this);
            }

            @Override
            public <T extends View> T findViewById(int id) {
                return null;
            }

            @Override
            public OrderRequest2 createOrderRequest(boolean skipFieldsCheck) {
                return null;
            }
        };
    }

    /**
     * Needs primary rules for the PriceRule. Position exits, and parents already Filled or
     * Cancelled, get OCA-linked exits; a live parent gets exits attached to it.
     */
    public final OrderRequest2 buildOrderRequest() {
        String serverId = record.getConidEx();
        OrderStatusSubscription parentOrder = getCurrentParentOrder();
        OrderSummary priceSource = getPriceSource();
        final Long orderId = priceSource.orderId();
        boolean createOcaLinkedOrders = false;
        if (orderId == null) {
            CommonUtils2.logMessageWithFlag("createOrderRequest for position", true);
            createOcaLinkedOrders = true;
        } else {
            // This branch uses parentOrder without a null check; an order id comes only from a
            // quantity source that updateMainOrderFromOrderData set to the same object as
            // parentOrder.
            String orderStatus = parentOrder.getOrdStatus();
            if (CommonUtils2.equalStrings(orderStatus, "Filled") || CommonUtils2.equalStrings(orderStatus, "Cancelled")) {
                CommonUtils2.logMessageWithFlag("createOrderRequest createOcaLinkedOrders: order status=" + orderStatus + "; cumFill=" + parentOrder.getCumFill(), true);
                createOcaLinkedOrders = true;
            }
        }
        // Every parent-derived field falls back to null, or false for editable, when there is no
        // parent order, as for a position.
        String orderRefId = parentOrder == null ? null : parentOrder.getReferenceId();
        String label = priceSource.getLabel();
        String requestedQuantityType = priceSource.getQuantityText();
        // The order type comes from getQuantityText; for PositionOrderData that is the limit token
        // code, so position requests are limit orders.
        String orderTypeCode = OrderTypeToken.fromCode(requestedQuantityType).getCode();
        // Time in force comes from the source's getType, which is GTC for a position, and is
        // turned from null into an empty string.
        final String timeInForce = CommonUtils2.nullToEmpty(priceSource.getType());
        PriceRule priceRule = orderRules.getPriceRules();
        Character orderSide = priceSource.side();
        Number quantityValue = priceSource.getQuantity();
        // A position whose size text cannot be parsed yields null here, and the request is
        // abandoned.
        if (quantityValue == null) {
            CommonUtils2.logErrorMessage("createOrderRequest error: unknown size");
            return null;
        }
        Double orderQuantity = quantityValue.doubleValue();
        Double displaySize = parentOrder == null ? null : parentOrder.getDisplaySize();
        Double limitPrice = priceRule.parseDoubleOrNull(parentOrder == null ? null : parentOrder.getLimitText());
        Double auxPrice = priceRule.parseDoubleOrNull(parentOrder == null ? null : parentOrder.getStopPrice());
        Double offsetAmount = parentOrder == null ? null : parentOrder.getOffsetAmount();
        Double offsetPercent = parentOrder == null ? null : parentOrder.getOffsetPercent();
        Double trailingAmount = parentOrder == null ? null : parentOrder.getTrailingAmount();
        Boolean outsideRth = parentOrder == null ? null : parentOrder.isOutsideRth();
        Character optionAcct = parentOrder == null ? null : parentOrder.getOptionAcct();
        Double trailLimitOffset = parentOrder == null ? null : parentOrder.getLmtPriceOffset();
        String trailingPercent = parentOrder == null ? null : parentOrder.getTrailingAmountUnit();
        String decisionMaker = parentOrder == null ? null : parentOrder.getDecisionMaker();
        Boolean pmAlgoOn = parentOrder == null ? null : parentOrder.usePriceManagementAlgo();
        boolean editable = parentOrder == null ? false : parentOrder.isActive();
        OrderRequest2 r = new OrderRequest2(label, serverId, orderSide, orderQuantity,
                displaySize, orderTypeCode, limitPrice, auxPrice, offsetAmount,
                offsetPercent, trailingAmount, timeInForce, null,
                null, orderId, outsideRth, optionAcct, orderRefId,
                null, Boolean.FALSE, trailLimitOffset,
                trailingPercent, decisionMaker, pmAlgoOn, editable);
        Boolean manualOrderTime = parentOrder == null ? null : parentOrder.hasManualOrderTimeUi();
        if (manualOrderTime != null) {
            Long orderTime = parentOrder.getManualOrderTime();
            r.setHasManualTimeUi(manualOrderTime);
            r.setManualOrderTime(orderTime);
        }
        r.setAllocationMethod(parentOrder == null ? null : parentOrder.getAllocationMethod());
        r.setAllocationPctChange(parentOrder == null ? null : parentOrder.getAllocationPercentage());
        r.setOrderOrigin(parentOrder == null ? null : parentOrder.getOrderOrigin());
        r.setMuniComplianceStr(parentOrder != null ? parentOrder.getMuniComplianceStr() : null);
        r.setOcaLinked(createOcaLinkedOrders);
        // Exits are attached last because submitExitOrder reads side, account, OCA group and order
        // id from the finished request.
        applyDefinedPrices(r);
        return r;
    }

    @Override
    public KeyedSubscriber<LorreVikActivity, ComboContract, Record> buildHelper() {
        // Creates the chart subscription that getViewContext reads; calls that reach
        // getViewContext need this to have run first.
        subscription = new LorreVikChartSubscription(this);
        return subscription;
    }

    /**
     * Returns null when neither leg has a defined price; otherwise both extras are put, either of
     * which may be null.
     */
    public Intent buildResultIntent() {
        Double profitTakerPrice = getDefinedPrice(true);
        Double stopLossPrice = getDefinedPrice(false);
        Intent i;
        if (profitTakerPrice == null && stopLossPrice == null) {
            i = null;
        } else {
            i = new Intent();
            i.putExtra("atws.activity.exit.strategy.profit.taker.price", profitTakerPrice);
            i.putExtra("atws.activity.exit.strategy.stop.loss.price", stopLossPrice);
        }
        return i;
    }

    /**
     * A stop order carries its trigger in the aux price and no limit price.
     */
    public final void applyStopLossOrder(OrderRequest2 r) {
        double auxPrice = computePrice(stopLossHolder);
        double lmtPrice = 0;
        OrderTypeToken orderType = OrderTypeToken.stopToken;
        submitExitOrder(r, auxPrice, orderType, lmtPrice);
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    /**
     * A limit order carries its price in the limit field and no aux price.
     */
    public final void applyProfitTakerOrder(OrderRequest2 r) {
        double auxPrice = 0.0;
        double lmtPrice = computePrice(profitTakerHolder);
        OrderTypeToken orderType = OrderTypeToken.limitToken;
        submitExitOrder(r, auxPrice, orderType, lmtPrice);
    }

    /**
     * Fills an empty leg from the secondary rules and returns true only if that left it with price
     * text. A leg that already has text, or missing rules, gives false. It is used for both legs
     * despite the parameter name.
     */
    public final boolean applyHolderPrice(OrderLeg profitTakerHolder) {
        if (CommonUtils2.isEmptyText(profitTakerHolder.getPriceText())) {
            if (secondaryRules != null) {
                profitTakerHolder.updateFrom(secondaryRules, record, quantitySource);
                return !CommonUtils2.isEmptyText(profitTakerHolder.getPriceText());
            }
        }
        return false;
    }

    // Can be PositionOrderData
    public OrderSummary getPriceSource() {
        return quantitySource;
    }

    public OrderLeg getHolder(boolean isProfitTaker) {
        return isProfitTaker ? profitTakerHolder : stopLossHolder;
    }

    public ChartSubscription<LorreVikActivity> getChartSubscription() {
        return subscription;
    }

    /**
     * Reads the chart model through the subscription created in buildHelper.
     */
    public ChartTraderModel getViewContext() {
        return subscription.getChartViewInstance();
    }

    public void setRecordRouter(RecordRouter updater) {
        orderHelper.setUpdater(updater);
    }

    public OrderStatusSubscription getCurrentParentOrder() {
        return parentOrder;
    }

    /**
     * Parses the leg's text with the primary PriceRule's parseDoubleOrMax, so primary rules must
     * be loaded before exits are attached.
     */
    public final double computePrice(OrderLeg holder) {
        String profitPrice = holder.getPriceText();
        return orderRules.getPriceRules().parseDoubleOrMax(profitPrice);
    }

    /**
     * Returns null when the leg is disabled or primary rules are missing; otherwise whatever
     * parseDoubleOrNull gives for the leg's text.
     */
    public final Double getDefinedPrice(boolean isProfitTakerPrice) {
        OrderLeg holder = getHolder(isProfitTakerPrice);
        if (holder.isEnabled()) {
            String priceText = holder.getPriceText();
            if (orderRules != null) {
                PriceRule priceRule = orderRules.getPriceRules();
                return priceRule.parseDoubleOrNull(priceText);
            }
        }
        return null;
    }

    public Record getRecordState() {
        return orderHelper.getCurrentRecord();
    }

    @Override
    public Record getRecord() {
        return record;
    }

    /**
     * Posts onRecordChanged to the UI thread, then asks the helper for secondary rules with the
     * current primary rules.
     */
    public void subscribeRules() {
        runOnUi(this::onRecordChanged);
        getSubscriptionHandler().requestSecondaryRules(orderRules);
    }

    public LorreVikSubscription getSubscriptionHandler() {
        return orderHelper;
    }

    /**
     * Stores the rules and pushes them to the view. Secondary rules are requested for the parent
     * order if known, for the position when the parent id is 0, and otherwise left for
     * updateMainOrderFromOrderData; if secondary rules are already present they are re-applied
     * instead.
     */
    public final void onOrderRulesLoaded(OrderRulesResponse orderRules) {
        CommonUtils2.logMessageWithFlag("onOrdersRulesLoaded: " + orderRules, true);
        this.orderRules = orderRules;
        notifyRulesChanged();
        if (this.secondaryRules == null) {
            OrderStatusSubscription mainOrder = parentOrder;
            if (mainOrder != null) {
                orderHelper.requestSecondaryRulesFor(mainOrder, orderRules);
            } else if (parentOrderId == 0) {
                orderHelper.requestSecondaryRules(orderRules);
            }
        } else {
            CommonUtils2.logMessageWithFlag(" have secondary orderRules - subscribe secondary OrderRules skipped", true);
            applyOrderRules(this.secondaryRules);
        }
    }

    /**
     * Stores the rules and checks the default presets for both legs, but only logs when they are
     * absent or missing a price; the rules are applied either way.
     */
    public final void onSecondaryRulesLoaded(OrderRulesResponse secondaryOrderRules) {
        CommonUtils2.logMessageWithFlag("onSecondaryOrderRulesLoaded: " + secondaryOrderRules, true);
        secondaryRules = secondaryOrderRules;
        OrderPresets op = secondaryOrderRules.getIncrementRule();
        OrderPreset preset = op == null ? null : op.getPreset();
        OrderPreset profitTakerPreset = preset == null ? null : preset.getProfitTakerPreset();
        OrderPreset stopLossPreset = preset == null ? null : preset.getStopLossPreset();
        if (profitTakerPreset != null && stopLossPreset != null) {
            Double profitTakerLimitPrice = profitTakerPreset.getLimitPrice();
            Double stopLossStopPrice = stopLossPreset.getStopPrice();
            CommonUtils2.logMessageWithFlag(" profitTakerLimitPrice=" + profitTakerLimitPrice + "; stopLossStopPrice=" + stopLossStopPrice, true);
            if (PriceValue.isMissing(profitTakerLimitPrice) || PriceValue.isMissing(stopLossStopPrice)) {
                CommonUtils2.logErrorMessage("invalid profitTakerLimitPrice=" + profitTakerLimitPrice + " or stopLossStopPrice=" + stopLossStopPrice + " comes in defaultOrderPreset of SecondaryRules");
            }
        } else {
            CommonUtils2.logErrorMessage("no profitTaker or stopLoss comes in defaultOrderPreset of SecondaryRules");
        }
        applyOrderRules(secondaryOrderRules);
    }

    /**
     * Re-derives both legs from the given rules, then syncs the view and checks the fill status.
     */
    public final void applyOrderRules(OrderRulesResponse secondaryOrderRules) {
        profitTakerHolder.updateFrom(secondaryOrderRules, record, quantitySource);
        stopLossHolder.updateFrom(secondaryOrderRules, record, quantitySource);
        syncAll();
        checkFilledStatus();
    }

    public final void notifyRulesChanged() {
        getViewContext().applyOrderRules(orderRules);
    }

    /**
     * Dispatches by rules type: secondary replies fill the legs, all others are treated as
     * primary.
     */
    public void onOrderRulesResponse(OrderRulesResponse orderReponse) {
        if (OrderRulesType.secondary(orderReponse.getRulesType())) {
            onSecondaryRulesLoaded(orderReponse);
        } else {
            onOrderRulesLoaded(orderReponse);
        }
    }

    /**
     * Presents a held position as an order summary: fixed limit type, GTC, no order id and never
     * active. initialPrice is fixed at the first position price seen, while currentPrice follows
     * the latest one.
     */
    public class PositionOrderData implements OrderSummary {
        public final char orderSide;
        public String initialPrice;
        public String currentPrice;

        public PositionOrderData(char orderSide) {
            this.orderSide = orderSide;
        }

        @Override
        public String getLabel() {
            // The label is the logged-in account's code rather than a value from the record.
            return control.Control.getInstance().getAccount().getAccountCode();
        }

        @Override
        public String getSymbol() {
            return getRecordOf(LorreVikSubscription2.this).getSymbol();
        }

        /**
         * Returns an order type code, which buildOrderRequest uses as the order type.
         */
        @Override
        public String getQuantityText() {
            return OrderTypeToken.limitToken.getCode();
        }

        @Override
        public Character side() {
            return orderSide;
        }

        @Override
        public String getPriceText() {
            return initialPrice;
        }

        /**
         * Status text is stored as the initial price, replacing the first position price.
         */
        @Override
        public void setStatus(String status) {
            initialPrice = status;
        }

        @Override
        public String getExtraInfo() {
            return currentPrice;
        }

        /**
         * Size is the absolute value of the position text for this record and account, since exits
         * take the side from orderSide; for example "-200" gives 200.0, and unparseable text gives
         * null.
         */
        @Override
        public Number getQuantity() {
            Double sizeVal = NumberUtils.parseDoubleSafe(PositionSectionViewHolder.resolveSymbolText(getRecordOf(LorreVikSubscription2.this), getAccountIdOf(LorreVikSubscription2.this)));
            return sizeVal == null ? null : Double.valueOf(Math.abs(sizeVal.doubleValue()));
        }

        @Override
        public String getType() {
            return TimeInForce.GTC.getCode();
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public Long orderId() {
            return null;
        }

        /**
         * With a non-empty account id the price comes from that account's portfolio entry,
         * otherwise from the record; it is then rounded by the primary PriceRule when rules are
         * loaded.
         */
        public String getPositionPrice() {
            String currentPrice;
            String key = getAccountIdOf(LorreVikSubscription2.this);
            if (CommonUtils2.isNotEmpty(key)) {
                AccountValues av = getRecordOf(LorreVikSubscription2.this).getPortfolio().findById(key);
                currentPrice = av != null ? av.getCapabilityValue() : null;
            } else {
                currentPrice = getRecordOf(LorreVikSubscription2.this).getPositionPrice();
            }
            if (CommonUtils2.isNotEmpty(currentPrice) && getOrderRulesOf(LorreVikSubscription2.this) != null) {
                PriceRule pr = getOrderRulesOf(LorreVikSubscription2.this).getPriceRules();
                try {
                    // Text that is not a number is left as it came, which NumberFormatException
                    // makes possible here.
                    currentPrice = pr.round(Double.parseDouble(currentPrice)).toString();
                } catch (NumberFormatException ignored) {
                    // keep the price as it came
                }
            }
            return currentPrice;
        }

        /**
         * The first non-null price also becomes the initial price; later calls move only the
         * current price.
         */
        public void updatePrice(String currentPrice) {
            this.currentPrice = currentPrice;
            if (initialPrice == null) {
                initialPrice = currentPrice;
            }
        }
    }

    /**
     * Static accessors give the inner and anonymous classes access to this instance's fields and
     * methods.
     */
    public static void applySecondaryRulesOf(LorreVikSubscription2 esa2, OrderRulesResponse secondaryOrderRules) {
        esa2.applyOrderRules(secondaryOrderRules);
    }

    public static String getAccountIdOf(LorreVikSubscription2 esa2) {
        return esa2.accountId;
    }

    public static OrderStatusSubscription getParentOrderOf(LorreVikSubscription2 esa2) {
        return esa2.parentOrder;
    }

    public static LorreVikSubscription getOrderHelper(LorreVikSubscription2 esa2) {
        return esa2.orderHelper;
    }

    public static OrderStatusSubscription setParentOrderOf(LorreVikSubscription2 esa2, OrderStatusSubscription ord) {
        esa2.parentOrder = ord;
        return ord;
    }

    public static OrderSummary setPriceSourceOf(LorreVikSubscription2 esa2, OrderSummary source) {
        esa2.quantitySource = source;
        return source;
    }

    public static OrderRulesResponse getOrderRulesOf(LorreVikSubscription2 esa2) {
        return esa2.orderRules;
    }

    public static OrderRulesResponse getSecondaryOrderRulesOf(LorreVikSubscription2 esa2) {
        return esa2.secondaryRules;
    }

    public static void checkParentOrderOf(LorreVikSubscription2 esa2) {
        esa2.checkFilledStatus();
    }

    public static OrderLeg getProfitTakerHolderOf(LorreVikSubscription2 esa2) {
        return esa2.profitTakerHolder;
    }

    public static OrderLeg getStopLossHolderOf(LorreVikSubscription2 esa2) {
        return esa2.stopLossHolder;
    }

    /**
     * Static so the lambda posted by syncAll captures only the activity.
     */
    public static void notifyParentOrderLoaded(LorreVikActivity activity) {
        activity.onParentOrderLoaded();
    }

    public static Record getRecordOf(LorreVikSubscription2 esa2) {
        return esa2.record;
    }
}
