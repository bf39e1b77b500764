/*
 * Declares the state an order editor keeps: the contract's SecType, account, order rules, type,
 * token and settings, the price, and the side as a single char. It also covers flags for preview,
 * editability, new versus working orders, locking, closing, overnight trading, crypto and
 * dirtiness. The mutators setOvernight, setConfirmed, setEditorType, updateEditor, reset and
 * clearOrder change that state.
 */
package orders.editor;

import app.contract3.SecType;

import control.Record;

import orders.Order;
import orders.OrderTypeToken;

public interface OrderEditorState {

    boolean allowOvernightTradingSwitch();

    SecType getTable();

    account.AllocationAccount getAccount();

    boolean isPreview();

    boolean isEditable();

    orders.OrderRulesResponse getOrderRules();

    orders.OrderType getOrderType();

    Record getRecordOrSnapshot();

    boolean isDirty();

    void setOvernight(boolean on);

    boolean isClosePosition();

    boolean isCloseSide();

    boolean isNewOrder();

    boolean isWorkingOrder();

    boolean isOvernight();

    void setEditorType(atws.shared.activity.orders.oe2.Oe2EditorType editorType);

    boolean isLimitOrderType();

    /**
     * Boxed so that a missing price can be null.
     */
    Double getPrice();

    boolean hasSide();

    Order.OrderSettings getOrderSettings();

    boolean isStopTypeSelected();

    String orderOrigin();

    void updateEditor(boolean aAllTypes, atws.shared.activity.orders.oe2.Oe2EditorType aType);

    boolean isLimitTypeSelected();

    OrderTypeToken getTypeToken();

    Record record();

    boolean isOrderLocked();

    void reset(atws.shared.activity.orders.oe2.Oe2EditorType type);

    void clearOrder();

    atws.shared.activity.orders.CryptoDisplayRule getCryptoDisplayRule();

    boolean isCrypto();

    void setConfirmed(boolean confirmed);

    boolean isStopOrderType();

    char side();
}
