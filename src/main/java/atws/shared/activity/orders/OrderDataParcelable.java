package atws.shared.activity.orders;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import orders.OrderData;
import orders.OrderRequest2;

/**
 * The values of an order entry screen as texts, kept across screen recreation and passed to the
 * screens that preview, copy or transmit the order. Setters return this so the values are chained.
 */
public class OrderDataParcelable implements Parcelable {

    /**
     * Why the values are taken from the screen.
     */
    public enum ParcelableContext {
        TRANSMIT,
        SAVE_STATE
    }

    public static final String ACCOUNT = "account";
    public static final String SIDE = "side";
    public static final String PARTIAL_QUANTITY = "partialQuantity";
    public static final String LIMIT_PRICE = "limitPrice";
    public static final String PRICE_CAP = "priceCap";
    public static final String ATTRIBUTE = "attribute";
    public static final String ORDER_TYPE = "orderType";
    public static final String NOTE = "note";
    public static final String TIF_PRIMARY_FLAG = "tifPrimaryFlag";
    public static final String QUANTITY = "quantity";
    public static final String TRAIL_PERCENT = "trailPercent";
    public static final String PERCENT = "percent";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String TEXT_COLOR = "textColor";
    public static final String STOP_PRICE = "stopPrice";
    public static final String TIME_IN_FORCE = "timeInForce";
    public static final String TRAILING_AMOUNT = "trailingAmount";
    public static final String ORDER_REFERENCE = "orderReference";
    public static final String GROUP_ID = "groupId";
    public static final String STATUS_TEXT = "statusText";
    public static final String TARGET_PRICE = "targetPrice";
    public static final String ATTACHED_STOP_PRICE = "attachedStopPrice";
    public static final String ATTACHED_STOP_TYPE = "attachedStopType";
    public static final String ATTACHED_STOP_LIMIT_PRICE = "attachedStopLimitPrice";
    public static final String OFFSET = "offset";
    public static final String TRAILING_UNIT = "trailingUnit";
    public static final String PROFIT_TAKER_TIF = "profitTakerTif";
    public static final String STOP_LOSS_TIF = "stopLossTif";
    public static final String PROFIT_TAKER_PRIMARY_FLAG = "profitTakerPrimaryFlag";
    public static final String STOP_LOSS_PRIMARY_FLAG = "stopLossPrimaryFlag";
    public static final String ALLOCATION_METHOD = "allocationMethod";
    public static final String PCT_CHANGE = "pctChange";
    public static final String TRAIL_STOP_PRICE = "trailStopPrice";
    public static final String PROFIT_TAKER_STATUS = "profitTakerStatus";
    public static final String STOP_LOSS_STATUS = "stopLossStatus";
    public static final String PRESET_APPLIED_HIDDEN = "presetAppliedHidden";
    public static final String DECISION_MAKER = "decisionMaker";
    public static final String TIF_SECONDARY_FLAG = "tifSecondaryFlag";
    public static final String PROFIT_TAKER_SECONDARY_FLAG = "profitTakerSecondaryFlag";
    public static final String STOP_LOSS_SECONDARY_FLAG = "stopLossSecondaryFlag";
    public static final String MANUAL_TIME = "manualTime";
    public static final String IB_ALGO_STRATEGY = "ibAlgoStrategy";
    public static final String ALGO_PARAMS = "algoParams";
    public static final String OUTSIDE_RTH = "outsideRth";
    public static final String PARENT_ID = "parentId";
    public static final String OCA_GROUP = "ocaGroup";
    public static final String OCA_TYPE = "ocaType";
    public static final String PM_ALGO = "pmAlgo";
    public static final String TARGET_CONID_EX = "targetConidEx";
    public static final String STATUS = "status";
    public static final String PERM_ID = "permId";
    public static final String TIMESTAMP = "timestamp";
    public static final String EXPIRY = "expiry";
    public static final String CASH_QUANTITY = "cashQuantity";
    public static final String PREVIEW = "preview";
    public static final String IN_CASH = "inCash";
    public static final String LOCKED = "locked";
    public static final String CANCELLABLE = "cancellable";
    public static final String MODIFIABLE = "modifiable";
    public static final String ORDER_ID = "orderId";

    public final Bundle m_values;

    public OrderDataParcelable() {
        this(new Bundle());
    }

    private OrderDataParcelable(Bundle values) {
        m_values = values;
    }

    public static final Creator<OrderDataParcelable> CREATOR = new Creator<OrderDataParcelable>() {
        @Override
        public OrderDataParcelable createFromParcel(Parcel source) {
            return new OrderDataParcelable(source.readBundle(OrderDataParcelable.class.getClassLoader()));
        }

        @Override
        public OrderDataParcelable[] newArray(int size) {
            return new OrderDataParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(m_values);
    }

    public final String get(String key) {
        return m_values.getString(key);
    }

    /**
     * A null value is stored as absent.
     */
    public final OrderDataParcelable put(String key, Object value) {
        if (value == null) {
            m_values.remove(key);
        } else {
            m_values.putString(key, value.toString());
        }
        return this;
    }

    public OrderDataParcelable account(String value) {
        return put(ACCOUNT, value);
    }

    public OrderDataParcelable side(String value) {
        return put(SIDE, value);
    }

    public OrderDataParcelable partialQuantity(String value) {
        return put(PARTIAL_QUANTITY, value);
    }

    public OrderDataParcelable limitPrice(String value) {
        return put(LIMIT_PRICE, value);
    }

    public OrderDataParcelable priceCap(String value) {
        return put(PRICE_CAP, value);
    }

    public OrderDataParcelable attribute(String value) {
        return put(ATTRIBUTE, value);
    }

    public OrderDataParcelable orderType(String value) {
        return put(ORDER_TYPE, value);
    }

    public OrderDataParcelable note(String value) {
        return put(NOTE, value);
    }

    public OrderDataParcelable tifPrimaryFlag(String value) {
        return put(TIF_PRIMARY_FLAG, value);
    }

    public OrderDataParcelable quantity(String value) {
        return put(QUANTITY, value);
    }

    public OrderDataParcelable trailPercent(String value) {
        return put(TRAIL_PERCENT, value);
    }

    public OrderDataParcelable percent(String value) {
        return put(PERCENT, value);
    }

    public OrderDataParcelable backgroundColor(String value) {
        return put(BACKGROUND_COLOR, value);
    }

    public OrderDataParcelable textColor(String value) {
        return put(TEXT_COLOR, value);
    }

    public OrderDataParcelable stopPrice(String value) {
        return put(STOP_PRICE, value);
    }

    public OrderDataParcelable timeInForce(String value) {
        return put(TIME_IN_FORCE, value);
    }

    public OrderDataParcelable trailingAmount(String value) {
        return put(TRAILING_AMOUNT, value);
    }

    public OrderDataParcelable orderReference(String value) {
        return put(ORDER_REFERENCE, value);
    }

    public OrderDataParcelable groupId(String value) {
        return put(GROUP_ID, value);
    }

    public OrderDataParcelable statusText(String value) {
        return put(STATUS_TEXT, value);
    }

    public OrderDataParcelable targetPrice(String value) {
        return put(TARGET_PRICE, value);
    }

    public OrderDataParcelable attachedStopPrice(String value) {
        return put(ATTACHED_STOP_PRICE, value);
    }

    public OrderDataParcelable attachedStopType(String value) {
        return put(ATTACHED_STOP_TYPE, value);
    }

    public OrderDataParcelable attachedStopLimitPrice(String value) {
        return put(ATTACHED_STOP_LIMIT_PRICE, value);
    }

    public OrderDataParcelable offset(String value) {
        return put(OFFSET, value);
    }

    public OrderDataParcelable trailingUnit(String value) {
        return put(TRAILING_UNIT, value);
    }

    public OrderDataParcelable profitTakerTif(String value) {
        return put(PROFIT_TAKER_TIF, value);
    }

    public OrderDataParcelable stopLossTif(String value) {
        return put(STOP_LOSS_TIF, value);
    }

    public OrderDataParcelable profitTakerPrimaryFlag(String value) {
        return put(PROFIT_TAKER_PRIMARY_FLAG, value);
    }

    public OrderDataParcelable stopLossPrimaryFlag(String value) {
        return put(STOP_LOSS_PRIMARY_FLAG, value);
    }

    public OrderDataParcelable allocationMethod(String value) {
        return put(ALLOCATION_METHOD, value);
    }

    public OrderDataParcelable pctChange(String value) {
        return put(PCT_CHANGE, value);
    }

    public OrderDataParcelable trailStopPrice(String value) {
        return put(TRAIL_STOP_PRICE, value);
    }

    public OrderDataParcelable profitTakerStatus(String value) {
        return put(PROFIT_TAKER_STATUS, value);
    }

    public OrderDataParcelable stopLossStatus(String value) {
        return put(STOP_LOSS_STATUS, value);
    }

    public OrderDataParcelable presetAppliedHidden(String value) {
        return put(PRESET_APPLIED_HIDDEN, value);
    }

    public OrderDataParcelable decisionMaker(String value) {
        return put(DECISION_MAKER, value);
    }

    public OrderDataParcelable tifSecondaryFlag(String value) {
        return put(TIF_SECONDARY_FLAG, value);
    }

    public OrderDataParcelable profitTakerSecondaryFlag(String value) {
        return put(PROFIT_TAKER_SECONDARY_FLAG, value);
    }

    public OrderDataParcelable stopLossSecondaryFlag(String value) {
        return put(STOP_LOSS_SECONDARY_FLAG, value);
    }

    public OrderDataParcelable manualTime(String value) {
        return put(MANUAL_TIME, value);
    }

    public OrderDataParcelable ibAlgoStrategy(String value) {
        return put(IB_ALGO_STRATEGY, value);
    }

    public OrderDataParcelable algoParams(String value) {
        return put(ALGO_PARAMS, value);
    }

    public OrderDataParcelable outsideRth(String value) {
        return put(OUTSIDE_RTH, value);
    }

    public OrderDataParcelable parentId(String value) {
        return put(PARENT_ID, value);
    }

    public OrderDataParcelable ocaGroup(String value) {
        return put(OCA_GROUP, value);
    }

    public OrderDataParcelable ocaType(String value) {
        return put(OCA_TYPE, value);
    }

    public OrderDataParcelable pmAlgo(String value) {
        return put(PM_ALGO, value);
    }

    public OrderDataParcelable targetConidEx(String value) {
        return put(TARGET_CONID_EX, value);
    }

    public OrderDataParcelable status(Object value) {
        return put(STATUS, value);
    }

    public OrderDataParcelable permId(Object value) {
        return put(PERM_ID, value);
    }

    public OrderDataParcelable timestamp(Object value) {
        return put(TIMESTAMP, value);
    }

    public OrderDataParcelable expiry(Object value) {
        return put(EXPIRY, value);
    }

    public OrderDataParcelable cashQuantity(Boolean value) {
        return put(CASH_QUANTITY, value);
    }

    public OrderDataParcelable preview(Boolean value) {
        return put(PREVIEW, value);
    }

    public OrderDataParcelable inCash(Boolean value) {
        return put(IN_CASH, value);
    }

    public OrderDataParcelable locked(boolean value) {
        return put(LOCKED, value);
    }

    public OrderDataParcelable cancellable(boolean value) {
        return put(CANCELLABLE, value);
    }

    public OrderDataParcelable modifiable(boolean value) {
        return put(MODIFIABLE, value);
    }

    public OrderDataParcelable orderId(Long value) {
        return put(ORDER_ID, value);
    }

    public String getAccount() {
        return get(ACCOUNT);
    }

    public String getSide() {
        return get(SIDE);
    }

    public String quantity() {
        return get(QUANTITY);
    }

    public String orderType() {
        return get(ORDER_TYPE);
    }

    public String limitPrice() {
        return get(LIMIT_PRICE);
    }

    public String stopPrice() {
        return get(STOP_PRICE);
    }

    public String timeInForce() {
        return get(TIME_IN_FORCE);
    }

    public String outsideRth() {
        return get(OUTSIDE_RTH);
    }

    public String cashQuantity() {
        return get(CASH_QUANTITY);
    }

    public boolean isInCash() {
        return Boolean.parseBoolean(get(IN_CASH));
    }

    /**
     * @return the id of an existing order, null for a new one or a text that is not a number
     */
    public Long orderId() {
        String id = get(ORDER_ID);
        try {
            return id != null ? Long.valueOf(id) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The values of a built order request, e.g. for the bot screen.
     */
    public static OrderDataParcelable fromOrderRequest(OrderRequest2 request) {
        return new OrderDataParcelable()
                .account(request.getAccount())
                .side(String.valueOf(request.getSide()))
                .quantity(request.getQuantity() != null ? request.getQuantity().toString() : null)
                .orderType(request.getOrderType())
                .limitPrice(request.getLimitPrice() != Double.MAX_VALUE ? String.valueOf(request.getLimitPrice()) : null)
                .stopPrice(request.getStopPrice() != Double.MAX_VALUE ? String.valueOf(request.getStopPrice()) : null)
                .timeInForce(request.getTif())
                .outsideRth(request.getOutsideRth() != null ? request.getOutsideRth().toString() : null)
                .cashQuantity(request.isCashQuantity())
                .inCash(request.getInCash())
                .targetConidEx(request.getTargetConidEx())
                .orderId(request.getOrderId());
    }

    /**
     * The values of an existing order, e.g. to place a copy of it.
     */
    public static OrderDataParcelable fromOrderData(OrderData order) {
        return new OrderDataParcelable()
                .account(order.getAccount() != null ? order.getAccount().toString() : null)
                .side(order.getSide() != null ? order.getSide().toString() : null)
                .quantity(order.getQuantity() != null ? order.getQuantity().toString() : null)
                .orderType(order.getOrderType() != null ? order.getOrderType().toString() : null)
                .limitPrice(order.getLimitPrice() != null ? order.getLimitPrice().toString() : null)
                .stopPrice(order.getStopPrice() != null ? order.getStopPrice().toString() : null)
                .timeInForce(order.getTimeInForce() != null ? order.getTimeInForce().toString() : null)
                .status(order.getStatus())
                .statusText((String) order.getStatusText())
                .orderReference(order.getOrderRef())
                .groupId(order.getOcaGroup())
                .expiry(order.getExpiry())
                .locked(order.isLocked())
                .cancellable(order.isCancellable())
                .modifiable(order.isModifiable());
    }
}
