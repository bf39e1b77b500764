/*
 * Holds the rows of an order entry screen as a list of order parameter controls, together with the
 * state they share. That state is the current order, the order rules, the side, the stage, and the
 * submit, modify and visibility flags. applyRules pushes one rules response into every row.
 * checkVisibility, resetRowStates and beginSubmit likewise loop over all rows to refresh, hide or
 * re-enable them. UI work goes through postToHandler on the scroll view's handler, which runs
 * immediately when the view has none. Subclasses supply the account, order type, JSON building,
 * validation and the buy and sell styling.
 */
package atws.shared.activity.orders;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.NestedScrollView;

import atws.shared.ui.component.TwsSlider;
import atws.shared.util.Action;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import control.AllowedFeatures;
import control.ColumnDataSource;
import control.OrderSide;
import control.PriceRule;

import account.AllocationAccount;

import app.contract3.SecType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ids.StringIds;
import app.ids.ViewIds;

import messages.InvalidDataException;

import utils.CommonUtils2;

import orders.ExchangeCapabilities;
import orders.FieldKey;

import orders.IndexedValue;
import orders.Order;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;

import org.json.JSONObject;

import common.BaseUtils;

/**
 * The holder is itself the list of rows, so every loop over this walks each row in insertion
 * order.
 */
abstract public class BaseOrderEntryDataHolder extends ArrayList<OrderParamBase<?>> implements Action {

  public static final FieldKey ORDER_TYPE_KEY = new FieldKey(Order.ORDER_TYPE);
  public static final FieldKey TRAILING_UNIT_KEY = new FieldKey(Order.TRAILING_UNIT);
  public static final FieldKey TARGET_PRICE_KEY = new FieldKey(Order.TARGET_PRICE);
  public static final FieldKey STOP_PRICE_KEY = new FieldKey(Order.STOP_PRICE);
  public static final FieldKey STOP_TYPE_KEY = new FieldKey(Order.STOP_TYPE);
  public static final FieldKey STOP_LIMIT_PRICE_KEY = new FieldKey(Order.STOP_LIMIT_PRICE);
  public static final FieldKey PROFIT_TAKER_TIF_KEY = new FieldKey(Order.PROFIT_TAKER_TIF);
  public static final FieldKey STOP_LOSS_TIF_KEY = new FieldKey(Order.STOP_LOSS_TIF);
  public static final IndexedValue dropDownType0 = new IndexedValue(0, "");
  public static final IndexedValue dropDownType1 = new IndexedValue(1, AndroidResources.getString(StringIds.drop_down_type_1));
  public static final IndexedValue dropDownType2 = new IndexedValue(2, AndroidResources.getString(StringIds.drop_down_type_2));
  public static final IndexedValue dropDownType3 = new IndexedValue(3, AndroidResources.getString(StringIds.drop_down_type_3));
  public static final IndexedValue dropDownType4 = new IndexedValue(4, AndroidResources.getString(StringIds.drop_down_type_4));
  public static final IndexedValue dropDownType5 = new IndexedValue(5, AndroidResources.getString(StringIds.drop_down_type_5));
  public static final IndexedValue dropDownType18 = new IndexedValue(18, AndroidResources.getString(StringIds.drop_down_type_18));
  public static final IndexedValue dropDownType19 = new IndexedValue(19, AndroidResources.getString(StringIds.drop_down_type_19));
  public static final IndexedValue dropDownType6 = new IndexedValue(6, AndroidResources.getString(StringIds.drop_down_type_6));
  public static final IndexedValue dropDownType7 = new IndexedValue(7, AndroidResources.getString(StringIds.drop_down_type_7));
  public static final IndexedValue dropDownType8 = new IndexedValue(8, AndroidResources.getString(StringIds.time_in_force));
  public static final IndexedValue dropDownType21 = new IndexedValue(21, AndroidResources.getString(StringIds.time_in_force));
  /**
   * The algo price's order type, matched against the rules' invalid-field numbers; its index (22,
   * the next free one) is a placeholder until the server's is known.
   */
  public static final IndexedValue algoOrderType = new IndexedValue(22, AndroidResources.getString(StringIds.algo_label));
  public static final IndexedValue dropDownType20 = new IndexedValue(20, AndroidResources.getString(StringIds.drop_down_type_20));
  public static final IndexedValue dropDownType9 = new IndexedValue(9, AndroidResources.getString(StringIds.drop_down_type_9));
  public static final IndexedValue dropDownType10 = new IndexedValue(10, AndroidResources.getString(StringIds.drop_down_type_10));
  public static final IndexedValue dropDownType11 = new IndexedValue(11, AndroidResources.getString(StringIds.drop_down_type_11));
  public static final IndexedValue dropDownType12 = new IndexedValue(12, AndroidResources.getString(StringIds.drop_down_type_12));
  public static final IndexedValue dropDownType13 = new IndexedValue(13, AndroidResources.getString(StringIds.drop_down_type_13));
  public static final IndexedValue dropDownType14 = new IndexedValue(14, AndroidResources.getString(StringIds.time_in_force));
  public static final IndexedValue dropDownType15 = new IndexedValue(15, AndroidResources.getString(StringIds.time_in_force));
  public static final IndexedValue dropDownType16 = new IndexedValue(16, AndroidResources.getString(StringIds.drop_down_type_16));
  public static final IndexedValue dropDownType17 = new IndexedValue(17, "");
  public static final String multipleOrdersHeader = AndroidResources.getString(StringIds.multiple_orders_header);
  public static final String errorPrefix = AndroidResources.getString(StringIds.error_prefix);

  public final SecType orderRecord;
  /**
   * Starts at 1; beginModify sets 2 and beginSubmit sets 3.
   */
  public int stage = 1;
  public Order currentOrder;
  /**
   * The same flag is read by isPreview and written by setOvernight.
   */
  public final AtomicBoolean busy = new AtomicBoolean(false);
  public boolean submitted;
  /** Whether the order reached a final status. */
  public boolean orderDone;
  public char orderSide;
  public OrderRulesResponse rulesResponse;
  public OrderTypeDropDownMode dropDownMode = OrderTypeDropDownMode.BasicMode;
  public boolean rulesLoaded;
  public ControlType controlType;
  public PriceRule orderRuleSet;
  /**
   * Static, so one delay applies to every holder's checkVisibility posts.
   */
  public static long checkDelayMs = 0;
  public final NestedScrollView scrollView;
  public boolean visible;

  public enum OrderTypeDropDownMode {
    BasicMode,
    IbAlgoModeLimit,
    IbAlgoModeMarket;

    public boolean basic() {
      return this == BasicMode;
    }

    public boolean ibAlgo() {
      return this == IbAlgoModeLimit || this == IbAlgoModeMarket;
    }

    public boolean isAlgoMarket() {
      return this == IbAlgoModeMarket;
    }
  }

  public enum ControlType {
    AMOUNT,
    QUANTITY,
    ESTIMATED,
    NOT_MODIFIED
  }

  public BaseOrderEntryDataHolder(OrderActivityListener orderActivity) {
    // The scroll view must exist in the activity layout, since posting, invalidation and
    // visibility all go through it.
    scrollView = (NestedScrollView) orderActivity.findViewById(ViewIds.order_scroll_view);
    ColumnDataSource snapshot = orderActivity.getRecordOrSnapshot();
    // With no record or snapshot, a null code is passed to SecType.fromCode.
    orderRecord = SecType.fromCode(snapshot != null ? snapshot.getSecType() : null);
  }

  /**
   * Accepts a token as is, takes an OrderType's token, or parses any other value through its
   * string form.
   */
  public static OrderTypeToken toTypeToken(Object rawType) {
    return rawType instanceof OrderTypeToken ? (OrderTypeToken)rawType
        : rawType instanceof OrderType ? ((OrderType) rawType).getToken()
        : OrderTypeToken.fromCode(CommonUtils2.toStringSafe(rawType));
  }

  public boolean isRulesEnabled() {
    OrderRulesResponse orderRules = getRulesResponse();
    return orderRules != null && orderRules.hasOptAccountsAndPrice();
  }

  abstract public boolean isModifiable();

  public void resetRows() {
    for (OrderParamBase<?> rowHolder : this) {
      rowHolder.refreshValidity();
    }
  }

  public boolean hasValidCurrentOrder() {
    return getCurrentOrder() != null && getCurrentOrder().isValid();
  }

  public void checkVisibility() {
    if (checkDelayMs != 0) {
      BaseUtils.debug("OrderEntryDataHolder.checkVisibility() is posted with " + checkDelayMs + "ms delay.");
    }
    // Row refresh is deferred through the handler so it runs after pending view work, delayed by
    // checkDelayMs when that is non-zero.
    postToHandler(this::refreshRows, checkDelayMs);
  }

  private void refreshRows() {
    for (OrderParamBase<?> rowHolder : this) {
      rowHolder.onCreate();
    }
    // Invalidating the scroll view redraws the rows after each has re-run onCreate.
    scrollView.invalidate();
  }

  public void applyOrder(Order order) {
    applyOrderInternal(order, false, null);
  }

  /**
   * Both applyOrder and setOrderSilently end in setCurrentOrder; in this class that only stores
   * the order.
   */
  public void applyOrderInternal(Order prevOrder, boolean applyLastDefaultsIfNone, OrderRulesType orderRulesType) {
    setCurrentOrder(prevOrder, this, applyLastDefaultsIfNone, orderRulesType);
  }

  /**
   * Empty input is returned unchanged, so no default time-in-force entries are added to an empty
   * list. Otherwise the result is a new list with each DAY_GTC entry appended, entry i getting
   * index i after the given capabilities.
   */
  public static List<ExchangeCapabilities> withDefaultCapabilities(List<ExchangeCapabilities> capabilities) {
    if (BaseUtils.isEmpty(capabilities)) {
      return capabilities;
    }
    List<ExchangeCapabilities> result = new ArrayList<>(capabilities);
    for (int i = 0; i < TimeInForce.DAY_GTC.length; i++) {
      TimeInForce tff = TimeInForce.DAY_GTC[i];
      result.add(new ExchangeCapabilities(tff.getCode(), i));
    }
    return result;
  }

  /**
   * The side and response are stored before the rows are updated, and rulesResponse must be
   * non-null because its price rules are read after the loop.
   */
  public void applyRules(OrderRulesResponse rulesResponse, char side) {
    this.orderSide = side;
    this.rulesResponse = rulesResponse;
    for (OrderParamBase rowHolder : this) {
      rowHolder.setOrderRules(rulesResponse);
    }
    rulesLoaded = true;
    orderRuleSet = rulesResponse.getPriceRules();
  }

  /**
   * Any one of the four conditions makes the holder restricted.
   */
  public boolean isRestricted() {
    return AllowedFeatures.isRestrictedMode() || isReadOnlyAccount() || isRecordBlocked() || OrderRulesResponse.isCashQtyAllowed(getRulesResponse());
  }

  public abstract void setDisplaySubtitle(String subtitle);

  public void setOrderSilently(final Order silentOrder) {
    setCurrentOrder(silentOrder, this, false, null);
  }

  /**
   * With one failing row the message is its display warning, or the formatted field error built
   * from its text when that warning is empty. With several failing rows the message is the header
   * line followed by each row's text on its own line, e.g. header, then 10, then abc. Rows without
   * a view listener are skipped, and no failing rows give an empty builder.
   */
  public StringBuilder collectErrors() {
    StringBuilder errorMsg = new StringBuilder();
    final List<OrderParamBase> editableRows = getEditableRows();
    if (!editableRows.isEmpty()) {
      final int editableNum = editableRows.size();
      if (editableNum == 1) {  // only one control is shown, show its text
        OrderParamBase orderParamBase = editableRows.get(0);
        OrderFieldsPanel.FieldView vl = orderParamBase.getViewListener();
        if (vl != null) {
          String helpText = orderParamBase.getDisplayWarning();
          if (CommonUtils2.isEmptyText(helpText)) {
            errorMsg.append(AndroidResources.getFormattedString(StringIds.field_error_format, decorateValue(orderParamBase, vl.getText())));
          } else {
            errorMsg.append(helpText);
          }
        }
      } else if (editableNum > 1) {
        errorMsg.append(multipleOrdersHeader).append("\n");
        StringBuilder valuesSB = new StringBuilder();
        for (OrderParamBase editableRow : editableRows) {
          OrderFieldsPanel.FieldView vl = editableRow.getViewListener();
          if (vl != null) {
            BaseUIUtil.appendSeparator(valuesSB, "\n");
            valuesSB.append(decorateValue(editableRow, vl.getText()));
          }
        }
        errorMsg.append(valuesSB);
      }
    }
    return errorMsg;
  }

  public abstract JSONObject buildJson(OrderRulesType forceRulesType, boolean withClientData);

  /**
   * Base implementation returns the text unchanged; subclasses may wrap it per row.
   */
  public CharSequence decorateValue(OrderParamBase tag, CharSequence value) {
    return value;
  }

  /**
   * Collects the shown, editable rows whose current value fails validation. An empty result
   * leaves collectErrors empty.
   */
  public final List<OrderParamBase> getEditableRows() {
    final List<OrderParamBase> editableRows = new ArrayList<>();
    for (final OrderParamBase rowHolder : this) {
      if (rowHolder.isVisible() && !rowHolder.isReadOnly() && !rowHolder.isValueValid(rowHolder.readValue())) {
        editableRows.add(rowHolder);
      }
    }
    return editableRows;
  }

  public ControlType getControlType() {
    return controlType;
  }

  /**
   * Both failures can end up in one message, the order-type part first; nothing is thrown when
   * neither applies.
   */
  public void validateOrderType(OrderType orderType, ExchangeCapabilities etmType) throws InvalidDataException {
    StringBuilder builder = new StringBuilder();
    if (OrderType.isDefault(orderType)) {
      builder.append(errorPrefix).append(" ").append(AndroidResources.getString(StringIds.order_type));
    }
    if (etmType == null) {
      BaseUIUtil.appendSeparator(builder, ", ");
      builder.append(errorPrefix).append(" ").append(AndroidResources.getString(StringIds.time_in_force));
    }
    if (builder.length() > 0) {
      throw new InvalidDataException(builder.toString());
    }
  }

  /**
   * Validates as a plain submit: not a modify, no acknowledged warning, no preview.
   */
  public boolean isValidForSubmit() {
    return validateFields(false, false, false);
  }

  public abstract boolean validateFields(boolean modify, boolean acknowledgeWarning, boolean preview);

  public abstract AllocationAccount getAccount();

  public abstract OrderType getOrderType();

  public OrderTypeToken getOrderTypeToken() {
    // A new order (one without an id) gives null; otherwise a current order must be set, as its
    // token value is read.
    return hasNewOrder() ? null : toTypeToken(getCurrentOrder().getTokenValue());
  }

  abstract public void setDisplayTitle(String title);

  public boolean isReadOnlyAccount() {
    // A ready session returns true before the crypto check is reached.
    if (SecType.isSessionReady()) {
      return true;
    }
    return SecType.isCrypto(orderRecord);
  }

  public final boolean isRecordBlocked() {
    // Blocked when the host's record carries a non-empty block reason, so the host must return a
    // record here.
    return CommonUtils2.isNotEmpty(getOrderHost().getRecordOrSnapshot().blockReason());
  }

  public boolean isOrderModifiable() {
    return getCurrentOrder() != null && getCurrentOrder().isEditable();
  }

  public boolean isCurrentOrderActive() {
    Order order = currentOrder;
    return order != null && order.isActive();
  }

  public boolean needsRefresh() {
    // Any one of these makes a refresh necessary: not modifiable, already submitted, rules not yet
    // loaded, no current order, or an order that can no longer be edited.
    return !isModifiable() || getSubmitted() || !getRulesLoaded() || getCurrentOrder() == null || !getCurrentOrder().isEditable();
  }

  public boolean hasLimitFields() {
    return getCurrentOrder() != null && getCurrentOrder().hasLimit();
  }

  public boolean getRulesLoaded() {
    return rulesLoaded;
  }

  public boolean getVisible() {
    return visible;
  }

  public Order getCurrentOrder() {
    return currentOrder;
  }

  public OrderPresets getRulesInfo() {
    OrderRulesResponse rules = rulesResponse;
    // Yields null until rules have been applied.
    return rules != null ? rules.getIncrementRule() : null;
  }

  public OrderRulesResponse getRulesResponse() {
    return rulesResponse;
  }

  public SecType getTable() {
    return orderRecord;
  }

  public int getStage() {
    return stage;
  }

  public void setStage(int stage) {
    this.stage = stage;
  }

  public boolean allowOvernightTradingSwitch() {
    return getOrderHost().allowOvernightTradingSwitch();
  }

  /**
   * @return true when the user changed any row; the flags let subclasses leave out rows they know
   */
  public boolean hasUserChanges(boolean ignoreOrderType, boolean ignoreQuantity, boolean unused) {
    for (OrderParamBase<?> rowHolder : this) {
      if (rowHolder.isModified()) {
        return true;
      }
    }
    return false;
  }

  public void destroy() {
    for (OrderParamBase<?> rowHolder : this) {
      rowHolder.destroy();
    }
  }

  public void resetModifications() {
    // Rows are hidden and unbound first, then the control type returns to NOT_MODIFIED.
    resetRowStates();
    setControlType(ControlType.NOT_MODIFIED);
  }

  public boolean isPreview() {
    return busy.get();
  }

  public boolean getSubmitted() {
    return submitted;
  }

  public boolean isOrderDone() {
    return orderDone;
  }

  public void markOrderDone() {
    orderDone = true;
  }

  public String getCurrentOrderKey() {
    Order order = getCurrentOrder();
    if (order == null) {
      return null;
    }
    Object orderKey = order.getOrderId();
    // Null when there is no order or no order id; otherwise the id's string form.
    return orderKey != null ? orderKey.toString() : null;
  }

  public OrderTypeDropDownMode getDropDownMode() {
    return dropDownMode;
  }

  public void setDropDownMode(OrderTypeDropDownMode dropDownMode) {
    this.dropDownMode = dropDownMode;
  }

  public void setOvernight(boolean overnight) {
    busy.set(overnight);
  }

  public void postNow(Runnable action) {
    postToHandler(action, 0L);
  }

  public boolean isNewOrder() {
    // True only for an editable order that has no id yet.
    return isOrderModifiable() && hasNewOrder();
  }

  public void setCurrentOrder(Order newOrder, List<OrderParamBase<?>> allParams, boolean applyLastDefaultsIfNone, OrderRulesType newRulesType) {
    currentOrder = newOrder;
  }

  /**
   * With no handler the action runs at once on the calling thread and the delay is ignored.
   */
  public void postToHandler(Runnable action, long delay) {
    Handler handler = scrollView.getHandler();
    if (handler != null) {
      handler.postDelayed(action, delay);
    } else {
      action.run();
    }
  }

  public void resetRowStates() {
    for (OrderParamBase<?> rowHolder : this) {
      rowHolder.setVisible(false);
      rowHolder.onUnbind();
    }
  }

  public NestedScrollView getScrollView() {
    return scrollView;
  }

  public PriceRule getOrderRuleSet() {
    return orderRuleSet;
  }

  public boolean isCrypto() {
    String key = getCurrentOrderKey();
    // True only when the current order key is non-empty and differs from "Inactive".
    return CommonUtils2.isNotEmpty(key) && !CommonUtils2.equalStrings("Inactive", key);
  }

  public boolean hasSide() {
    // Depends on orderSide, which applyRules or setOrderSide must have set.
    return OrderSide.fromChar(side()).isValid();
  }

  public void setControlType(ControlType controlType) {
    this.controlType = controlType;
  }

  public boolean hasNewOrder() {
    // A current order without an order id counts as new.
    return getCurrentOrder() != null && !getCurrentOrder().hasOrderId();
  }

  abstract public OrderEntryCallbacks getOrderHost();

  public abstract void updateUi();

  /** Puts the values saved with the screen back into the controls; the plain holder saves none. */
  public void restoreFromSavedState(OrderDataParcelable savedState) {
  }

  public void beginSubmit() {
    // The flag is set before the order is re-applied, so needsRefresh already reports true during
    // that step.
    submitted = true;
    for (final OrderParamBase<?> rowHolder : this) {
      rowHolder.setEnabled(true);
      rowHolder.dismissDialog();
    }
    applyOrder(getCurrentOrder());
    setStage(3);
  }

  public void beginModify() {
    for (final OrderParamBase rowHolder : this) {
      // Marking each row modified makes hasUserChanges return true for any non-empty list.
      rowHolder.setModified(true);
    }
    stage = 2;
  }

  public OrderTypeToken getTypeToken() {
    OrderType orderType = getOrderType();
    return orderType != null ? orderType.getToken() : OrderTypeToken.noneToken;
  }

  public void onValueChanged(Object value, boolean fromUserAction) {
    // nop
  }

  abstract public int getSellColor();

  abstract public int getSellValue();

  abstract public int getBuyValue();

  public void applySliderStyle(TwsSlider slider) {
    // Only 'B' counts as buy; any other side, including an unset one, gets the sell icon, colour
    // and text colour.
    final boolean isBuy = 'B' == orderSide;
    final int sliderIcon = isBuy ? getBuyIconRes() : getSellIconRes();
    slider.setEndBackground(AppCompatResources.getDrawable(slider.getContext(), sliderIcon));
    slider.setSelectedBackground(new ColorDrawable(isBuy ? getBuyColor() : getSellColor()));
    slider.setEndTextColor(isBuy ? getBuyValue() : getSellValue());
  }

  abstract public int getBuyColor();

  abstract public int getSellIconRes();

  public abstract int getBuyIconRes();

  public char side() {
    return orderSide;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
    // The flag and the scroll view's visibility are changed together, so getVisible matches what
    // is shown.
    BaseUIUtil.setVisible(scrollView, visible);
  }

  public void setOrderSide(char orderSide) {
    this.orderSide = orderSide;
  }
}
