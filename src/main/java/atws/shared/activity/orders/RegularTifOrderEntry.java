/*
 * Time-in-force selector for regular orders, listing values through an OrderTifAdapter over the
 * data holder. A TIF passes validation and raises no warning when its allowed order type tokens
 * include the order's type token, and an empty token list allows every type. For a new market
 * order, refreshDefaultTif forces the market TIF from the rules' increment presets. That TIF is
 * looked up first in the current item list and then, if the match is order-only, in the rules'
 * full TIF list. Outside-RTH and price-management-algo flags are read from the order, and whether
 * each is available is asked of the data holder for the selected order type and TIF.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import common.BaseUtils;
import orders.ExchangeCapabilities;
import orders.IndexedValue;
import orders.Order;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;
import app.ids.StringIds;
import app.resources.AndroidResources;
import utils.CommonUtils2;

public class RegularTifOrderEntry extends TimeInForceSelector {

    /**
     * The same holder backs the adapter created in the constructor.
     */
    public final OrderEntryDataHolder m_dataHolder;

    public RegularTifOrderEntry(OrderEntryDataHolder dataHolder, OrderEntryView view, ArrayList<ExchangeCapabilities> exchangeCapabilities,
            View bundleView, OrderParamBase.ValueListener listener) {
        super(view, exchangeCapabilities, bundleView, listener, "OE regular TIF");
        m_dataHolder = dataHolder;
        setAdapter(new OrderTifAdapter(dataHolder));
    }

    public static boolean isTokenAllowed(List<OrderTypeToken> tokens, OrderTypeToken token) {
        // A null or empty token list means no restriction.
        return CommonUtils2.isEmptyCollection(tokens) || tokens.contains(token);
    }

    public static ExchangeCapabilities getForceSelectedTifOrder(OrderRulesResponse rules, List<ExchangeCapabilities> exchanges, boolean isNewOrder,
            OrderTypeToken typeToken) {
        ExchangeCapabilities found = null;
        // Only a new market order gets a forced TIF; any other case returns null.
        if (isNewOrder && OrderTypeToken.marketToken == typeToken) {
            OrderPresets presets = rules != null ? rules.getIncrementRule() : null;
            String marketTif = presets != null ? presets.getMktTif() : null;
            if (BaseUtils.isNotEmpty(marketTif)) {
                CommonUtils2.logMessage("MainOrderTif.getForceSelectedTif:" + marketTif);
                found = (ExchangeCapabilities) OrderUtils.findOrderParamValue(exchanges, marketTif).getValue();
                // Fall back to the rules' full TIF list when the found value is order-only
                if (ExchangeCapabilities.isOrderOnly(found)) {
                    found = (ExchangeCapabilities) OrderUtils.findOrderParamValue(rules != null ? rules.getTimesInForce() : null, marketTif)
                            .getValue();
                }
            }
        }
        return found;
    }

    @Override
    public boolean isReadOnly() {
        // The field is also read-only whenever rules are ignored.
        return super.isReadOnly() || isIgnoreRules();
    }

    @Override
    public boolean isTifEnabled() {
        // Enabled exactly when the data holder reports a crypto instrument.
        return m_dataHolder.isCrypto();
    }

    @Override
    public boolean isOrthAvailable() {
        return m_dataHolder.isPrimaryTifAttributeAvailable(m_dataHolder.getSelectedOrderType(), (ExchangeCapabilities) readValue());
    }

    @Override
    public String getDisplayWarning() {
        ExchangeCapabilities exchangeCapabilities = (ExchangeCapabilities) readValue();
        TimeInForce selectedValue = exchangeCapabilities != null ? exchangeCapabilities.getExchange() : null;
        List<OrderTypeToken> allowedTypes = exchangeCapabilities != null ? exchangeCapabilities.getOrderTypeTokens() : null;
        OrderTypeToken selectedType = m_dataHolder.getTypeToken();
        // Warns only when a TIF is selected whose tokens exclude the selected order type,
        // formatting the TIF label and code with the type label and display name.
        if (selectedValue != null && !isTokenAllowed(allowedTypes, selectedType)) {
            return AndroidResources.getFormattedString(StringIds.tifNotAllowedForOrderType, selectedValue.getLabel(), selectedValue.getCode(),
                    selectedType.getLabel(), selectedType.getDisplayName());
        }
        return null;
    }

    @Override
    public Object readOrthFromOrder(Order order) {
        return order.getOutsideRth();
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType8;
    }

    @Override
    public boolean isAlgoAvailable() {
        return m_dataHolder.isSecondaryTifAttributeAvailable(m_dataHolder.getSelectedOrderType(), (ExchangeCapabilities) readValue());
    }

    @Override
    public Object readAlgoFromOrder(Order order) {
        return order.getUsePriceManagementAlgo();
    }

    @Override
    public boolean isOrthLocked() {
        // Locked while display-only, and also in any stage other than 1.
        return isDisplayOnly() || m_dataHolder.getStage() != 1;
    }

    @Override
    public boolean isAlgoLocked() {
        return isDisplayOnly();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read-only without a side, unless simplified mode is active and the current value is
        // valid.
        setReadOnly(!m_dataHolder.hasSide() && (!m_dataHolder.isSimplifiedModeActive() || !isValid()));
    }

    public void refreshDefaultTif() {
        // Existing orders keep their TIF; past this guard isNewOrder is always true.
        if (!m_dataHolder.isNewOrder()) {
            return;
        }
        ExchangeCapabilities exchange = getForceSelectedTifOrder(getOrderRules(), getItemList(), m_dataHolder.isNewOrder(),
                m_dataHolder.getTypeToken());
        if (exchange != null) {
            // The old value is captured before setValue so onItemChanged sees both values;
            // visibility is saved before the handler and restored after it.
            ExchangeCapabilities oldValue = (ExchangeCapabilities) readValue();
            setValue(exchange);
            refreshSelection();
            boolean visible = isVisible();
            onItemChanged(oldValue, (ExchangeCapabilities) readValue());
            setVisible(visible);
        }
    }

    @Override
    public boolean isValueValid(ExchangeCapabilities value) {
        List<OrderTypeToken> allowedTypes = value != null ? value.getOrderTypeTokens() : null;
        // && binds tighter than ||: a value passes if the base check and the token check both
        // hold, or if it is not order-only and the order is not new, so an existing order accepts
        // any non-order-only TIF.
        return super.isValueValid(value) && isTokenAllowed(allowedTypes, m_dataHolder.getTypeToken()) || (!ExchangeCapabilities.isOrderOnly(
                value) && !m_dataHolder.isNewOrder());
    }

    @Override
    public void onItemReplaced(ExchangeCapabilities oldValue, ExchangeCapabilities newValue) {
        // A replacement with an equal value fires no change.
        if (!BaseUtils.equalObjects(oldValue, newValue)) {
            onItemChanged(oldValue, newValue);
        }
    }

    @Override
    public boolean isAutoSelectEnabled() {
        return false;
    }
}
