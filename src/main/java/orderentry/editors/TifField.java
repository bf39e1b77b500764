/*
 * Edits an order's time in force. The options are the rules' TIFs filtered by a TifDataSource and
 * wrapped in holders. Holders are rebuilt whenever rules arrive, and built lazily when an order is
 * applied while none exist. Incoming values are mapped to matching holder instances before they
 * are set or shown. Validity and the warning both depend on whether the chosen TIF permits the
 * current order type's token.
 */
package orderentry.editors;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.activity.orders.RegularTifOrderEntry;
import atws.shared.activity.orders.TifDataSource;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.resources.AndroidResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import common.BaseUtils;

import impact.orderentry.ImpactOrderEntryDataHolder;

import orders.ExchangeCapabilities;
import orders.IndexedValue;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.CommonUtils2;
import utils.ListFilter;

public class TifField extends AbstractOrderEditor<OrderParamValueHolder<ExchangeCapabilities>> {
  /**
   * Filter applied to the rules' TIFs in getOptions.
   */
  public final TifDataSource tifDataSource;
  public static List<TimeInForce> defaultTifs = Arrays.asList(TimeInForce.DAY_GTC);

  public TifField(ImpactOrderEntryDataHolder holder, OrderFieldsBuilder<OrderParamValueHolder<ExchangeCapabilities>> builder) {
    super(holder, builder);
    tifDataSource = new TifDataSource(holder);
  }

  @Override
  public OrderFieldsPanel<OrderParamValueHolder<ExchangeCapabilities>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<ExchangeCapabilities>> builder) {
    return new TextViewEditor<>(Oe2EditorType.TIF, this, builder);
  }

  @Override
  public List<ExchangeCapabilities> getOptions() {
    List<ExchangeCapabilities> timeInForces = getOrderRules().getTimesInForce();
    // An empty or missing TIF list from the rules gives an empty option list.
    return !CommonUtils2.isEmptyCollection(timeInForces)
        ? ListFilter.filter(timeInForces, tifDataSource)
        : Collections.<ExchangeCapabilities>emptyList();
  }

  @Override
  public String getDisplayWarning() {
    OrderParamValueHolder<ExchangeCapabilities> holder = readValue();
    ExchangeCapabilities tifOrderCaps = holder != null ? holder.getValue() : null;
    TimeInForce timeInForce = tifOrderCaps != null ? tifOrderCaps.getExchange() : null;
    List<OrderTypeToken> allowedOrderTypes = tifOrderCaps != null ? tifOrderCaps.getOrderTypeTokens() : null;
    final OrderType type = getContext().getOrderType();
    OrderTypeToken orderType = type != null ? type.getToken() : null;

    // A warning appears only when both the TIF and the order type are known and the TIF does not
    // permit that type; otherwise the result is null.
    if (timeInForce != null && orderType != null && !RegularTifOrderEntry.isTokenAllowed(allowedOrderTypes, orderType)) {
      return AndroidResources.getFormattedString(
          R.string.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR, timeInForce.getLabel(),
          timeInForce.getCode(), orderType.getLabel(), orderType.getDisplayName());
    }

    return null;
  }

  @Override
  public IndexedValue getDefaultType() {
    return BaseOrderEntryDataHolder.dropDownType8;
  }

  @Override
  public void setHolders(List<OrderParamValueHolder<ExchangeCapabilities>> holders) {
    super.setHolders(holders);
    CommonUtils2.logMessage("ImpactOrderParamTimeInForce.setData:" + holders);
  }

  @Override
  public void applyOrderParam(Order order) {
    // Holders are built only if none exist yet and the options are not empty.
    if (CommonUtils2.isEmptyCollection(getHolders())) {
      List<OrderParamValueHolder<ExchangeCapabilities>> holders = buildTifHolders();
      if (!CommonUtils2.isEmptyCollection(holders)) {
        setHolders(holders);
      }
    }

    Object tifValue = order.getTimeInForce();
    if (tifValue instanceof ExchangeCapabilities) {
      // Capability objects are matched to a holder; any other value is resolved from its string
      // form.
      setValue(findMatchingHolder(new OrderParamValueHolder<>((ExchangeCapabilities)tifValue), getHolders()));
    } else {
      setValue(resolveTif(BaseUtils.toStringSafe(tifValue), getHolders(), getContext().isCrypto()));
    }
  }

  public void resetToDefault() {
    // The value changes only when the rules force a TIF; otherwise the current value stays.
    ExchangeCapabilities forceSelectedTifOrder = RegularTifOrderEntry.getForceSelectedTifOrder(
        getOrderRules(), getSelectedTifs(), getContext().isNewOrder(), getContext().getTypeToken());
    if (forceSelectedTifOrder != null) {
      setValue(new OrderParamValueHolder<>(forceSelectedTifOrder));
    }
  }

  public final List<OrderParamValueHolder<ExchangeCapabilities>> buildTifHolders() {
    List<OrderParamValueHolder<ExchangeCapabilities>> valueHolders = new ArrayList<>();
    // Creates one holder per filtered option, in option order.
    for (ExchangeCapabilities tifOrderCaps : getOptions()) {
      valueHolders.add(new OrderParamValueHolder<>(tifOrderCaps));
    }
    return valueHolders;
  }

  @Override
  public String formatValue(OrderParamValueHolder<ExchangeCapabilities> value) {
    // Expects a holder whose value and TIF are not null.
    return value.getValue().getExchange().getLabel();
  }

  public final List<ExchangeCapabilities> getSelectedTifs() {
    // Collects the value of every current holder; the result is empty when there are none.
    List<ExchangeCapabilities> selectedTifs = new ArrayList<>();
    List<OrderParamValueHolder<ExchangeCapabilities>> holders = getHolders();
    if (CommonUtils2.isNotEmptyCollection(holders)) {
      for (OrderParamValueHolder<ExchangeCapabilities> entryHolder : holders) {
        selectedTifs.add(entryHolder.getValue());
      }
    }
    return  selectedTifs;
  }

  public final boolean isTifAllowed(ExchangeCapabilities capabilities) {
    TimeInForce timeInForce = capabilities != null ? capabilities.getExchange() : null;
    // A null TIF or NONE is never allowed. Otherwise the TIF's tokens are checked against the
    // current order type's token, which is null when no type is set.
    if (timeInForce != null && !BaseUtils.equalObjects(timeInForce, TimeInForce.NONE)) {
      OrderType orderType = getContext().getOrderType();
      return RegularTifOrderEntry.isTokenAllowed(capabilities.getOrderTypeTokens(), orderType != null ? orderType.getToken() : null);
    }
    return false;
  }

  @Override
  public boolean isValueValid(OrderParamValueHolder<ExchangeCapabilities> valueHolder) {
    final ExchangeCapabilities exchangeCapabilities = valueHolder != null ? valueHolder.getValue() : null;
    return isTifAllowed(exchangeCapabilities);
  }

  @Override
  public void applyValueToView(OrderParamValueHolder<ExchangeCapabilities> tif) {
    // Displays the matching holder instance, so the view and the option list refer to the same
    // entry.
    OrderParamValueHolder<ExchangeCapabilities> value = findMatchingHolder(tif, getHolders());
    super.applyValueToView(value);
    ExchangeCapabilities valueObj = null;
    TimeInForce exchangeObj = null;
    if (value != null) {
      valueObj = value.getValue();
      exchangeObj = valueObj != null ? valueObj.getExchange() : null;
    }

    ImpactQuantityRow binder = getBinder();
    if (binder != null) {
      if (valueObj != null) {
        // NONE shows the select prompt, any other TIF shows its label, and a null value clears the
        // text.
        binder.setText(BaseUtils.equalObjects(exchangeObj, TimeInForce.NONE) ? AndroidResources.getString(R.string.SELECT) : exchangeObj.getLabel());
      } else {
        binder.setText("");

      }
    }
  }

  public void refreshTifs() {
    List<OrderParamValueHolder<ExchangeCapabilities>> holders = buildTifHolders();
    // Validity is refreshed after rebuilding, because the current value may no longer be among the
    // options.
    setHolders(holders);
    refreshValidity();
  }

  /**
   * Resolves by equality. A match among the holders returns that holder; otherwise a match in the
   * rules' full TIF list is wrapped in a new holder. If neither matches, the input is returned
   * unchanged, and null returns null.
   */
  public final OrderParamValueHolder<ExchangeCapabilities> findMatchingHolder(
      OrderParamValueHolder<ExchangeCapabilities> holder,
      List<OrderParamValueHolder<ExchangeCapabilities>> holders) {
    if (holder == null) {
      return holder;
    }
    
    int index = -1;
    if (!CommonUtils2.isEmptyCollection(holders)) {
      index = holders.indexOf(holder);
    }

    if (index >= 0) {
      return holders.get(index);
    }

    // not among the holders: look it up among all TIFs of the order rules
    List<ExchangeCapabilities> allTifs = getOrderRules().getTimesInForce();
    if (CommonUtils2.isNotEmptyCollection(allTifs)) {
      index = allTifs.indexOf(holder.getValue());
    }
    if (index >= 0) {
      // if the value was found in all tifs -- select item from this list
      holder = new OrderParamValueHolder<>(allTifs.get(index));
    }

    return holder;
  }

  public final OrderParamValueHolder<ExchangeCapabilities> resolveTif(String tifStr, List<OrderParamValueHolder<ExchangeCapabilities>> holders, boolean isCrypto) {
    // Looks in the holders first, then in the rules' full list when the first result is
    // order-only.
    OrderParamValueHolder<ExchangeCapabilities> value = OrderUtils.findFirstOrderParamValue(holders, tifStr);
    if (ExchangeCapabilities.isOrderOnly(value.getValue())) {
      value = OrderUtils.findOrderParamValue(getOrderRules().getTimesInForce(), tifStr);
    }
    // For crypto, a still order-only result with non-blank text becomes a new capability built
    // from the raw string.
    if (ExchangeCapabilities.isOrderOnly(value.getValue()) && isCrypto) {
      String unescapeTif = BaseUtils.notNull(tifStr.trim());
      if (BaseUtils.isNotEmpty(unescapeTif)) {
        value = new OrderParamValueHolder<>(new ExchangeCapabilities(tifStr, -1, true));
      }
    }
    return value;
  }

  @Override
  public void onCreate() {
    // Read-only whenever the editor state is not editable.
    setReadOnly(!getContext().isEditable());
  }

  @Override
  public void setOrderRules(OrderRulesResponse orderRules) {
    super.setOrderRules(orderRules);
    // The holders are rebuilt from the new rules' TIFs.
    setHolders(buildTifHolders());
  }

  @Override
  public int getFocusId() {
    return R.id.hidden_focus_requester_tif;
  }
}
