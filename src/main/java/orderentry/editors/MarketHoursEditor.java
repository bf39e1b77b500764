/*
 * Lets the user choose between regular, extended and overnight trading hours for an order, and
 * keeps the choice in line with the order type and rules. The choices are the MarketHours
 * constants passed through a MarketHoursFilter built from the same state, wrapped in value holders
 * that are rebuilt when new order rules arrive or reloadData is called. applyOrderParam reads the
 * order's outside-regular-hours flag and the overnight state. resolveHolder then maps the result
 * back onto an existing holder, so the view shows the same instance. isHoursAllowed drives
 * validity, while getDisplayWarning gives the message for extended hours under an order type
 * without the outside flag.
 */
package orderentry.editors;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.MarketHoursFilter;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.MarketHours;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.resources.AndroidResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import orders.IndexedValue;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import impact.orderentry.ImpactOrderEntryDataHolder;

import utils.CommonUtils2;
import utils.ListFilter;

/**
 * Editor for the market hours (regular, extended, overnight) of an order.
 */
public class MarketHoursEditor extends AbstractOrderEditor<OrderParamValueHolder<MarketHours>> {

    /**
     * Built in the constructor from the editor state and applied to the option list that
     * getOptions returns.
     */
    public final MarketHoursFilter hoursFilter;

    public MarketHoursEditor(ImpactOrderEntryDataHolder orderEditorState, OrderFieldsBuilder<OrderParamValueHolder<MarketHours>> fieldsBuilder) {
        super(orderEditorState, fieldsBuilder);
        hoursFilter = new MarketHoursFilter(orderEditorState);
    }

    @Override
    public OrderFieldsPanel<OrderParamValueHolder<MarketHours>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<MarketHours>> fieldsBuilder) {
        return new TextViewEditor<>(Oe2EditorType.MARKET_HOURS, this, fieldsBuilder);
    }

    @Override
    public List<MarketHours> getOptions() {
        List<MarketHours> values = Arrays.asList(MarketHours.values());
        return !CommonUtils2.isEmptyCollection(values) ? ListFilter.filter(values, hoursFilter) : Collections.emptyList();
    }

    @Override
    public String getDisplayWarning() {
        OrderParamValueHolder<MarketHours> holder = readValue();
        MarketHours value = holder != null ? holder.getValue() : null;
        OrderType orderType = getContext().getOrderType();
        OrderTypeToken orderTypeToken = orderType != null ? orderType.getToken() : null;
        // Only extended hours combined with an order type lacking the outside flag produce a
        // warning; every other case returns null.
        if (value == MarketHours.EXTENDED && orderType != null && !orderType.hasOutsideFlag()) {
            return AndroidResources.getFormattedString(R.string.EXTENDED_MARKET_HOURS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR, orderTypeToken.getLabel(), orderTypeToken.getDisplayName());
        }
        return null;
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType21;
    }

    @Override
    public void setHolders(List<OrderParamValueHolder<MarketHours>> holders) {
        super.setHolders(holders);
        CommonUtils2.logMessage("ImpactOrderParamMarketHours.setData:" + holders);
    }

    @Override
    public void applyOrderParam(Order order) {
        // Holders are created lazily on the first apply, and an empty result leaves the list
        // untouched.
        if (CommonUtils2.isEmptyCollection(getHolders())) {
            List<OrderParamValueHolder<MarketHours>> holders = createHolders();
            if (!CommonUtils2.isEmptyCollection(holders)) {
                setHolders(holders);
            }
        }
        Object value = order.getOutsideRth();
        // A Boolean is used as is; anything else is stringified and parsed, so "TRUE" gives true
        // and "yes" gives false.
        boolean supported = value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(CommonUtils2.toStringSafe(value));
        // Overnight state takes precedence: an overnight order shows OVERNIGHT even with
        // outsideRth true. Otherwise true gives EXTENDED and false gives REGULAR.
        MarketHours marketHours = getContext().isOvernight() ? MarketHours.OVERNIGHT : (supported ? MarketHours.EXTENDED : MarketHours.REGULAR);
        setValue(resolveHolder(new OrderParamValueHolder<>(marketHours), getHolders()));
    }

    public final List<OrderParamValueHolder<MarketHours>> createHolders() {
        List<OrderParamValueHolder<MarketHours>> result = new ArrayList<>();
        List<MarketHours> options = getOptions();
        for (MarketHours option : options) {
            result.add(new OrderParamValueHolder<>(option));
        }
        return result;
    }

    @Override
    public String formatValue(OrderParamValueHolder<MarketHours> holder) {
        // Assumes a non-null holder with a non-null value.
        return holder.getValue().getDisplayName();
    }

    /**
     * Null is never allowed and REGULAR always is. EXTENDED needs either no order type yet or one
     * with the outside flag. OVERNIGHT is allowed in display-only mode, or when the rules support
     * it and the overnight switch is permitted.
     */
    public final boolean isHoursAllowed(MarketHours marketHours) {
        if (marketHours == null) {
            return false;
        }
        if (marketHours == MarketHours.EXTENDED) {
            OrderType orderType = getContext().getOrderType();
            return orderType == null || orderType.hasOutsideFlag();
        } else if (marketHours == MarketHours.OVERNIGHT) {
            return isDisplayOnly() ||
                    (getOrderRules().supportsOvernight() && getContext().allowOvernightTradingSwitch());
        }
        return true;
    }

    public boolean isExtendedSelected() {
        OrderParamValueHolder<MarketHours> orderParamValueHolder = readValue();
        MarketHours value = orderParamValueHolder != null ? orderParamValueHolder.getValue() : null;
        return value == MarketHours.EXTENDED;
    }

    @Override
    public boolean isValueValid(OrderParamValueHolder<MarketHours> element) {
        return isHoursAllowed(element != null ? element.getValue() : null);
    }

    @Override
    public void applyValueToView(OrderParamValueHolder<MarketHours> val) {
        // The incoming value is swapped for the matching holder before the base class applies it.
        // The row text is then set to that value's display name, or cleared for null.
        OrderParamValueHolder<MarketHours> marketHoursQtyValueHolder = resolveHolder(val, getHolders());
        super.applyValueToView(marketHoursQtyValueHolder);
        MarketHours marketHours = marketHoursQtyValueHolder != null ? marketHoursQtyValueHolder.getValue() : null;
        ImpactQuantityRow cell = getBinder();
        if (cell != null) {
            if (marketHours != null) {
                cell.setText(marketHours.getDisplayName());
            } else {
                cell.setText("");
            }
        }
    }

    public void reloadData() {
        // Rebuilding changes the option list, so validity is refreshed for the current value
        // against it.
        setHolders(createHolders());
        refreshValidity();
    }

    /**
     * Lookup order: an equal holder already in the list is returned as is; failing that, a
     * matching filtered option is wrapped in a new holder; otherwise the passed holder comes back
     * unchanged. A null value yields null.
     */
    public final OrderParamValueHolder<MarketHours> resolveHolder(OrderParamValueHolder<MarketHours> newValue, List<OrderParamValueHolder<MarketHours>> holders) {
        if (newValue == null) {
            return null;
        }
        int idx = !CommonUtils2.isEmptyCollection(holders) ? holders.indexOf(newValue) : -1;
        if (idx >= 0) {
            return holders.get(idx);
        }
        List<MarketHours> options = getOptions();
        int fallbackIdx = CommonUtils2.isNotEmptyCollection(options) ? options.indexOf(newValue.getValue()) : -1;
        return fallbackIdx >= 0 ? new OrderParamValueHolder<>(options.get(fallbackIdx)) : newValue;
    }

    @Override
    public void onCreate() {
        OrderType orderType = getContext().getOrderType();
        boolean allowExtended = orderType != null && orderType.hasOutsideFlag();
        if (isDisplayOnly()) {
            // When display-only, the field is read-only for supported overnight already in effect or
            // for an extended-capable order type; when not display-only, overnight support alone is
            // enough.
            setReadOnly((getOrderRules().supportsOvernight() && getContext().isOvernight()) || allowExtended);
        } else {
            setReadOnly(getOrderRules().supportsOvernight() || allowExtended);
        }
    }

    @Override
    public void setOrderRules(OrderRulesResponse response) {
        super.setOrderRules(response);
        // Holders are rebuilt after the base class stores the new rules, so the option list is
        // recomputed under them.
        setHolders(createHolders());
    }

    @Override
    public int getFocusId() {
        return R.id.hidden_focus_requester_market_hours;
    }
}
