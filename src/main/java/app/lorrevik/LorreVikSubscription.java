/*
 * Order-rules and market-data logic for one contract's order screen, hosted by a
 * LorreVikSubscription2. Record updates reach the screen through a RecordRouter (updater), which
 * setUpdater must supply before the activity, snapshot or cleanup methods run, since they call it
 * without a null check. When the contract's market data is primary-only (bracketAttached), the
 * class reads a separate status record keyed by conidEx and refreshes it with snapshot requests
 * instead of using the streaming record. Rules are never requested on the initial pass:
 * requestInitialRules asks for them and the response goes to the host. The two
 * requestSecondaryRules variants ask for ATTACH_BRACKET rules from a position or from an existing
 * order.
 */
package app.lorrevik;

import android.app.Activity;

import atws.activity.contractdetails.PositionSectionViewHolder;
import atws.activity.orders.LorreVikActivity;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.orders.BaseOrderSubscriptionLogic;
import atws.shared.activity.orders.OrderActivityListener;
import atws.shared.activity.orders.OrderLeg;
import atws.shared.activity.orders.OrderPreviewController;
import atws.shared.activity.orders.OrderRequestBuilder;

import control.ColumnDataSource;
import control.Control;
import control.MarketDataAvailability;
import control.PriceRule;
import control.Record;
import control.RecordListener;

import app.records.RecordRouter;

import java.util.concurrent.atomic.AtomicBoolean;


import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusSubscription;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.CommonUtils2;
import utils.NumberUtils;

public class LorreVikSubscription extends BaseOrderSubscriptionLogic {

    public final LorreVikSubscription2 host4;
    public RecordRouter updater;
    /**
     * Set after the position-based secondary rules request is sent, so
     * requestSecondaryRules(OrderRulesResponse) sends it at most once per instance.
     */
    public final AtomicBoolean secondaryRequested = new AtomicBoolean();
    /**
     * True in snapshot mode: the current record is the status record, and snapshots are requested
     * and stopped around it; enableSnapshot can turn it on later but nothing here turns it off.
     */
    public boolean bracketAttached;
    /**
     * Receives snapshot market data and forwards it to the updater, dropping it while no updater
     * is set.
     */
    public final RecordListener recordListener = new RecordListener() {
        @Override
        public void onRecordChanged(Record record) {
            if (updater != null) {
                updater.onRecordChanged(record);
            }
        }
    };
    public final OrderActivityListener activityHolder;
    public Record statusRecord;
    public final AbstractActivityLogic subscriptionHolder;

    public LorreVikSubscription(LorreVikSubscription2 host, OrderRequestBuilder req) {
        super(req);
        host4 = host;
        ColumnDataSource source = req.getRecord();
        // The assignment inside the condition both stores the mode and, when primary-only, loads
        // the status record up front.
        if (bracketAttached = MarketDataAvailability.isPrimaryOnly(source.getMarketDataAvailability())) {
            statusRecord = Control.getInstance().getRecordByConidEx(getRecordKey());
        }
        activityHolder = req.getProvider();
        subscriptionHolder = host;
        ((KeyedSubscriber) getActivityView()).setKeyAndParam(source.getConidEx(), source);
    }

    public void requestSecondaryRules(OrderRulesResponse response) {
        if (response == null || secondaryRequested.get()) return;
        PriceRule priceRule = response.getPriceRules();
        OrderRulesType type = OrderRulesType.ATTACH_BRACKET;
        Record record = getRecord();
        // Parses the account's position text for this record; e.g. "-25" gives 25.0 below, and
        // text that does not parse gives null and so 0.0.
        Double positionValue = NumberUtils.parseDoubleSafe(
                PositionSectionViewHolder.resolveSymbolText(record, host4.getAccountNumber()));
        double absBase = positionValue == null ? 0.0 : Math.abs(positionValue.doubleValue());
        String display = OrderTypeToken.limitToken.getDisplayName();
        String legs = OrderLeg.buildLegs(record, response);
        String code = TimeInForce.GTC.getCode();
        Boolean bool = Boolean.FALSE;
        // Without legs nothing is sent and secondaryRequested stays false, so a later response can
        // try again.
        if (CommonUtils2.isEmptyText(legs)) {
            return;
        }
        CommonUtils2.logMessageWithFlag("requestSecondaryRules for position", true);
        requestSecondaryRules(type,
                OrderPresets.buildSecondaryRequest(priceRule, type, false, absBase, null, null,
                        display, legs, null, null, null, null, code, bool, null, null, null, null));
        secondaryRequested.set(true);
    }

    /**
     * Once an order round is over (the host's refreshState), the preview data of that round is
     * dropped, so the next order asks for a fresh preview.
     */
    public void reset() {
        clearOrderPreviewData();
    }

    public void requestInitialRules() {
        requestRulesForRecord(getRecord(), getDefaultChar(), OrderRulesType.INITIAL);
    }

    /**
     * Always false, so the base class never asks for rules on the initial pass;
     * requestInitialRules is the explicit path.
     */
    @Override
    public boolean shouldRequestOnInitial(OrderRulesResponse orderRulesResponse,
            OrderRulesType orderRulesType) {
        return false;
    }

    @Override
    public void onRulesReceived(OrderRulesResponse orderRulesResponse) {
        host4.onOrderRulesResponse(orderRulesResponse);
    }

    @Override
    public void onActivityPause(Activity activity) {
        super.onActivityPause(activity);
        updater.setListener(null);
    }

    /**
     * Reattaches the activity and, if the host is subscribed, refreshes the snapshot button in
     * snapshot mode and replays the current record so the screen catches up on changes it missed
     * while paused.
     */
    @Override
    public void onActivityStart(Activity activity) {
        super.onActivityStart(activity);
        updater.setListener((LorreVikActivity) activity);
        if (subscriptionHolder.isSubscribed()) {
            if (bracketAttached) {
                ((LorreVikActivity) activity).updateSnapshotButton();
            }
            updater.onRecordChanged(getCurrentRecord());
        }
    }

    /**
     * Undoes the subscriptions in this order: the updater leaves the record, a snapshot is stopped
     * if in snapshot mode, the preview task is released, then the base class clears its own
     * requests.
     */
    @Override
    public void clearRequests() {
        getRecord().unsubscribeWithFlag(updater, true);
        if (bracketAttached) {
            Control.getInstance().stopSnapshot(getRecordKey());
        }
        OrderPreviewController orderPreviewTask = getOrderPreviewTask();
        if (orderPreviewTask != null) {
            orderPreviewTask.release();
        }
        super.clearRequests();
    }

    public ChartSubscription<?> getActivityView() {
        return (ChartSubscription) subscriptionHolder.getHelper();
    }

    public final String getRecordKey() {
        return getRecord().getConidEx();
    }

    /**
     * The record screens should read: the lazily fetched status record in snapshot mode, otherwise
     * the order request's record.
     */
    public Record getCurrentRecord() {
        return bracketAttached ? getStatusRecord()
                : getRecord();
    }

    public final Record getStatusRecord() {
        if (statusRecord == null) {
            statusRecord = Control.getInstance().getRecordByConidEx(getRecordKey());
        }
        return statusRecord;
    }

    /**
     * Requests one market data snapshot into recordListener and refreshes the snapshot button if
     * an activity is still attached.
     */
    public void updateSnapshot() {
        Control.getInstance().subscribeMarketData(getRecordKey(), recordListener, MarketDataAvailability.SNAPSHOT);
        Activity activity = activityHolder.getActivity();
        if (activity != null) {
            ((LorreVikActivity) activity).updateSnapshotButton();
        }
    }

    /**
     * Switches to snapshot mode once: the status record is fetched fresh, pushed to the updater at
     * once, and a snapshot is requested; later calls do nothing.
     */
    public void enableSnapshot() {
        if (!bracketAttached) {
            bracketAttached = true;
            Control control = Control.getInstance();
            statusRecord = control.getRecordByConidEx(getRecordKey());
            updater.onRecordChanged(statusRecord);
            updateSnapshot();
        }
    }

    /**
     * Registers the updater as a listener on the record, requests a snapshot in snapshot mode, and
     * disables the preview task if there is one.
     */
    public void unsubscribeRecord() {
        getRecord().subscribeRecordListener(updater);
        if (bracketAttached) {
            updateSnapshot();
        }
        OrderPreviewController orderPreviewTask = getOrderPreviewTask();
        if (orderPreviewTask != null) {
            orderPreviewTask.setEnabled(false);
        }
    }

    public RecordRouter getUpdaterHandle() {
        return updater;
    }

    public void setUpdater(RecordRouter recordRouter) {
        updater = recordRouter;
    }

    /**
     * Builds the ATTACH_BRACKET request from an existing order's status rather than from a
     * position, and, unlike the other variant, sends it every time.
     */
    public void requestSecondaryRulesFor(OrderStatusSubscription orderStatusRecord,
            OrderRulesResponse response) {
        CommonUtils2.logMessageWithFlag("requestSecondaryRules orderStatusRecord=" + orderStatusRecord, true);
        PriceRule priceRule = response.getPriceRules();
        OrderRulesType type = OrderRulesType.ATTACH_BRACKET;
        OrderTypeToken token = OrderTypeToken.fromCode(orderStatusRecord.getOrderType());
        boolean midPrice = token == OrderTypeToken.midPriceToken;
        String display = token.getDisplayName();
        Number number = orderStatusRecord.getSize();
        boolean amountBased = orderStatusRecord.isActive();
        String limit = orderStatusRecord.getLimit();
        String limitText = orderStatusRecord.getLimitText();
        // Mid-price orders take the price from getLimit and all other types from getLimitText;
        // text that does not parse gives null.
        Double price = priceRule.parseDoubleOrNull(midPrice ? limit : limitText);
        Double price2 = priceRule.parseDoubleOrNull(orderStatusRecord.getStopPrice());
        Double offsetAmount = orderStatusRecord.getOffsetAmount();
        Double trailingAmount = orderStatusRecord.getTrailingAmount();
        String code = TimeInForce.GTC.getCode();
        Boolean bool = Boolean.FALSE;
        String trailingUnit = orderStatusRecord.getTrailingAmountUnit();

        // When isActive is true the size goes in the fifth argument and the fourth is null,
        // otherwise the other way round; the stop price fills two argument positions.
        requestSecondaryRules(type,
                OrderPresets.buildSecondaryRequest(priceRule, type, false,
                        !amountBased ? number : null, amountBased ? number : null,
                        orderStatusRecord.getDisplaySize(), display, price, price2, price2,
                        offsetAmount, trailingAmount, code, bool, trailingUnit, null, null, null));
    }

}
