/*
 * Declares what an order editor's input side exposes. It covers the quantity, price, stop and
 * notes EditText fields, their numeric values, the chosen order type and editor type, the selected
 * exchange entry among the child orders, and the market-hours choice. It also covers the
 * contract's SecType, record, symbol, currency and account, and status flags for validity,
 * confirmation, auto-submit and activity. Callers can also clear, refresh, enable and disable the
 * fields.
 */
package orders.editor;

import android.widget.EditText;

import atws.shared.activity.orders.oe2.MarketHours;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.ui.component.TickSizeRules;

import app.contract3.SecType;

import control.OrderSide;
import control.Record;

import java.util.List;

import orders.ExchangeCapabilities;
import orders.OrderRulesResponse;
import orders.OrderType;

public interface OrderEditorFields {
    EditText getQuantityField();

    OrderRulesResponse getRulesResponse();

    /**
     * Quantity, limit price and stop price are offered both as EditText fields and as double
     * values.
     */
    double getQuantity();

    EditText getPriceField();

    OrderSide getDisplayOptions();

    List<OrderType> getOrderTypes();

    void clearFields();

    EditText getStopField();

    OrderType getOrderType();

    void setOrderType(OrderType type);

    EditText getNotesField();

    boolean isConfirmed();

    List<ExchangeCapabilities> getChildOrders();

    ExchangeCapabilities getSelectedOrder();

    void setSelectedOrder(ExchangeCapabilities exchangeCapabilities);

    MarketHours getMarketHours();

    void setMarketHours(MarketHours marketHours);

    List<MarketHours> getAllMarketHours();

    SecType getTable();

    boolean isValid();

    double getStopPrice();

    List<Oe2EditorType> getEditorTypes();

    double getLimitPrice();

    String getCurrency();

    void refresh();

    Record record();

    String getAccountId();

    void setEditorType(Oe2EditorType type);

    boolean isAutoSubmit();

    boolean isActive();

    String getSymbol();

    String getDescription();

    void setEnabled(boolean b);

    TickSizeRules getComponent();
}
