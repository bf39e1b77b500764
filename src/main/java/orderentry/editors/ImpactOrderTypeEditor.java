/*
 * Order-type selector limited to limit, market and stop types. Options come from the rules' parsed
 * order types filtered by isAllowedType. They are wrapped into holders whenever rules change, or
 * when an order arrives while the list is empty. Values shown through applyValueToView pass
 * through validateHolder, which maps them onto the matching list entry or onto a none-type
 * placeholder, and keeps the original only for working orders. The field is read-only when the
 * editor state has no side.
 */
package orderentry.editors;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import orders.editor.OrderEditorState;

import app.contract3.SecType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.StringUtils;

import orders.IndexedValue;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.CommonUtils2;
import utils.ListFilter;
import utils.Predicate2;

public class ImpactOrderTypeEditor extends AbstractOrderEditor<OrderParamValueHolder<OrderType>> {

    /**
     * Bound to isAllowedType in the constructor and used by getOptions to narrow the rules' order
     * types.
     */
    public final Predicate2<OrderType> rangeFilter;

    /**
     * For a modified non-crypto order, this map adds the replacement type next to the current one:
     * limit or stop can switch to market.
     */
    public static final Map<OrderTypeToken, OrderTypeToken> REPLACEMENTS = createReplacementMap();

    public static Map<OrderTypeToken, OrderTypeToken> createReplacementMap() {
        Map<OrderTypeToken, OrderTypeToken> result = new HashMap<>();
        result.put(OrderTypeToken.limitToken, OrderTypeToken.marketToken);
        result.put(OrderTypeToken.stopToken, OrderTypeToken.marketToken);
        return result;
    }

    /**
     * Placeholder type built from the none token, which syncWithRange returns when a value is not
     * in the list.
     */
    public static final OrderType EMPTY_HOLDER = new OrderType(OrderTypeToken.noneToken.getCode());

    public ImpactOrderTypeEditor(OrderEditorState context, OrderFieldsBuilder<OrderParamValueHolder<OrderType>> builder) {
        super(context, builder);
        rangeFilter = ImpactOrderTypeEditor.this::isAllowedType;
    }

    /**
     * The only types offered for orders that are not being modified, and the only ones
     * isValueValid accepts.
     */
    public static final List<OrderTypeToken> IMPACT_TYPES = Arrays.asList(OrderTypeToken.limitToken, OrderTypeToken.marketToken, OrderTypeToken.stopToken);

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        super.setOrderRules(rules);
        setHolders(buildHolders());
    }

    /**
     * For a modified order with a current type, allows that type and, for non-crypto securities,
     * its REPLACEMENTS target; for example a stop order on a stock may show stop and market, while
     * on crypto it shows only stop. Otherwise any of IMPACT_TYPES is allowed.
     */
    private boolean isAllowedType(OrderType type) {
        OrderParamValueHolder<OrderType> holder =  getCurrentHolder();
        final SecType secType = getContext().getTable();
        if (isModified() && !OrderParamValueHolder.isEmpty(holder)) {
            OrderTypeToken current = holder.getValue() != null ? holder.getValue().getToken() : OrderTypeToken.noneToken;
            return StringUtils.objectsEqual(current, type.getToken()) || !SecType.isCrypto(secType) && StringUtils.objectsEqual(REPLACEMENTS.get(current), type.getToken());
        }
        return IMPACT_TYPES.contains(type.getToken());
    }

    /**
     * Finds the holder in data by equals and returns the list's own entry. A null holder, an empty
     * list or no match gives the none-type placeholder. If the result carries the none token, a
     * working order keeps the original holder and any other order gets the placeholder; both cases
     * are logged.
     */
    public static OrderParamValueHolder<OrderType> syncWithRange(OrderParamValueHolder<OrderType> holder, List<OrderParamValueHolder<OrderType>> data, boolean isWorkingOrder) {
        OrderParamValueHolder<OrderType> result = new OrderParamValueHolder<>(EMPTY_HOLDER);
        final int index = holder != null && !CommonUtils2.isEmptyCollection(data)
                ? data.indexOf(holder)
                :-1;
        if (index >= 0) {
            result = data.get(index);
        }
        if (result.getValue() != null && StringUtils.objectsEqual(result.getValue().getToken(), OrderTypeToken.noneToken)) {
            if (isWorkingOrder) {
                CommonUtils2.logErrorMessage(String.format("ImpactOrderType.syncWithRange: %s is out of range %s but keep orig since working order.",
                        holder,
                        data));
                return holder;
            } else {
                CommonUtils2.logErrorMessage(String.format("ImpactOrderType.syncWithRange: %s is out of range %s keep NULL",
                        holder,
                        data));
            }
        }
        return result;
    }

    @Override
    public OrderFieldsPanel<OrderParamValueHolder<OrderType>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<OrderType>> builder) {
        return new TextViewEditor<OrderParamValueHolder<OrderType>>(Oe2EditorType.ORDER_TYPE, this, builder);
    }

    /**
     * When a modified order allows a single type, this list has one entry, so the inherited
     * setEnabled keeps the field enabled while the value is valid.
     */
    @Override
    public List<OrderType> getOptions() {
        return ListFilter.filter(getOrderRules().parseOrderTypes(true),
                rangeFilter);
    }

    @Override
    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType16;
    }

    @Override
    public void setHolders(List<OrderParamValueHolder<OrderType>> options) {
        super.setHolders(options);
        CommonUtils2.logMessage("ImpactOrderType.setData:" + options);
    }

    /**
     * Builds the list first when it is empty, so validation has entries to match. OrderType and
     * OrderTypeToken values are validated, with the none token mapped to a null type. Other values
     * become a null holder when blank, or are looked up by their text through parseValue.
     */
    @Override
    public void applyOrderParam(Order order) {
        if (CommonUtils2.isEmptyCollection(getHolders())) {
            setHolders(buildHolders());
        }
        Object value = order.getOrderType();
        if (value instanceof OrderType) {
            setValue(validateHolder(new OrderParamValueHolder<>((OrderType) value)));
        } else if (value instanceof OrderTypeToken) {
            OrderTypeToken token = (OrderTypeToken) value;
            OrderType type = OrderTypeToken.isNoneToken(token)
                    ? null
                    : new OrderType(token.getCode());
            setValue(validateHolder(new OrderParamValueHolder<>(type)));
        } else {
            setValue(value == null || StringUtils.isEmptyText(value.toString()) ? new OrderParamValueHolder<OrderType>(null) : parseValue(value.toString()));
        }
    }

    public final List<OrderParamValueHolder<OrderType>> buildHolders() {
        List<OrderParamValueHolder<OrderType>> types = new ArrayList<>();
        for (OrderType t : getOptions()) {
            types.add(new OrderParamValueHolder<>(t));
        }
        return types;
    }

    /**
     * Compares the text with each holder's token code and label and returns the first match; when
     * nothing matches, returns a new none-type holder.
     */
    @Override
    public OrderParamValueHolder<OrderType> parseValue(String text) {
        for (OrderParamValueHolder<OrderType> holder : getHolders()) {
            final OrderTypeToken token = holder.getValue().getToken();
            if (StringUtils.equalStrings(token.getCode(), text) || StringUtils.equalStrings(token.getLabel(), text)) {
                return holder;
            }
        }
        return new OrderParamValueHolder<>(new OrderType(OrderTypeToken.noneToken.getCode()));
    }

    /**
     * When unmodified, returns the current value. When modified, returns the type from the order
     * settings, given either as an OrderType or as a non-none token turned into one; if neither is
     * available, returns the current value.
     */
    public final OrderParamValueHolder<OrderType> getCurrentHolder() {
        if (!isModified()) {
            return readValue();
        } else {
            final Order.OrderSettings settings = getContext().getOrderSettings();
            final Object raw = settings != null
                    ? settings.getOrderType()
                    :null;
            final OrderType type = raw instanceof OrderType
                    ? (OrderType) raw
                    : raw instanceof OrderTypeToken && !OrderTypeToken.isNoneToken((OrderTypeToken) raw)
                            ? new OrderType(((OrderTypeToken) raw).getCode())
                            : null;
            return type != null ? new OrderParamValueHolder<>(type): readValue();
        }
    }

    @Override
    public String formatValue(OrderParamValueHolder<OrderType> holder) {
        OrderType type = holder.getValue();
        return type != null ? type.getToken().getLabel() : "";
    }

    /**
     * Null holders, null types and types outside IMPACT_TYPES are invalid.
     */
    @Override
    public boolean isValueValid(OrderParamValueHolder<OrderType> value) {
        OrderType type = value != null ? value.getValue() : null;
        return type != null && IMPACT_TYPES.contains(type.getToken());
    }

    /**
     * Validates against the list before storing, so the stored value and the label shown are the
     * list entry or the placeholder, not the raw input.
     */
    @Override
    public void applyValueToView(OrderParamValueHolder<OrderType> v) {
        v = validateHolder(v);
        super.applyValueToView(v);
        final OrderType type = v != null ? v.getValue() : null;
        ImpactQuantityRow dataHolder = getBinder();
        if (dataHolder != null) {
            dataHolder.setText(type != null ? type.getToken().getLabel() : "");
        }
    }

    public final OrderParamValueHolder<OrderType> validateHolder(OrderParamValueHolder<OrderType> v) {
        return syncWithRange(v, getHolders(), getContext().isWorkingOrder());
    }

    @Override
    public int getFocusId() {
        return R.id.hidden_focus_requester;
    }

    /**
     * With no side chosen, setReadOnly(true) is applied, which makes the anchor view visible.
     */
    @Override
    public void onCreate() {
        setReadOnly(!getContext().hasSide());
    }

}
