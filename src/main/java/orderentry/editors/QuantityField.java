/*
 * Edits an order's quantity, either as a share count or as a cash amount, with the context's
 * preview flag selecting amount mode. setOrderRules takes the size label as currency and
 * recomputes the increment and keyboard type. applyIncrement and getRange first refresh the shared
 * quantityRange through updateRangeConfig. roundToLot converts the current value between the two
 * modes using the context price. Many methods read the order rules without a null check, so they
 * rely on rules already being available.
 */
package orderentry.editors;

import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Range;
import android.widget.EditText;

import app.resources.AndroidResources;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.ui.component.NumericLabelAxis;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;

import orders.editor.OrderEditorState;

import control.ColumnDataSource;
import control.OrderSide;

import app.contract3.SecType;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UnknownFormatConversionException;

import common.BaseUtils;

import account.AllocationAccount;
import orders.IndexedValue;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderStatusChecker;
import orders.OrderType;

import utils.CommonUtils2;
import utils.NumberUtils;
import utils.StringUtils;

public class QuantityField extends AbstractOrderEditor<OrderParamValueHolder<Double>> {

  /**
   * Shared zero used as the start of the range and as the result when text cannot be parsed.
   */
  public static final Double ZERO = 0d;

  /**
   * Step for the +/- buttons. It is 0.01 only until updateIncrement replaces it with a value taken
   * from the rules or a fallback.
   */
  public Double increment = 0.01d;
  /**
   * Used only by parseValue to read typed text; it is configured in the constructor.
   */
  public final DecimalFormat formatter = NumberUtils.createFormat();
  /**
   * Size label from the last order rules, passed to formatAmount as the currency.
   */
  public String currency;
  /**
   * One range object reused for every step; updateRangeConfig reconfigures it before each use.
   */
  public final TickSizeRules quantityRange;
  public String label;
  public String hint;

  public QuantityField(OrderEditorState editorState, OrderFieldsBuilder<OrderParamValueHolder<Double>> builder) {
    super(editorState, builder);
    // Floor rounding, at least one integer digit, at least two fraction digits and no grouping
    // separators.
    formatter.setRoundingMode(RoundingMode.FLOOR);
    formatter.setMinimumIntegerDigits(1);
    formatter.setMinimumFractionDigits(2);
    formatter.setGroupingUsed(false);
    // The start of 0 and step of 0.01 are placeholders; updateRangeConfig sets the real step and
    // limits.
    quantityRange = new QuantityRange(ZERO, 0.01, editorState);
  }

  @Override
  public OrderFieldsPanel<OrderParamValueHolder<Double>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<Double>> builder) {
    return new QtyModeEditor(Oe2EditorType.QUANTITY, this, builder);
  }

  /**
   * Steps the value one increment up or down. A missing value counts as 0. When the range has
   * rules, the step comes from the range band that contains the current value. The value is first
   * aligned to that step and then moved by one step through the axis helpers, so each direction
   * gets its own clamping flags.
   */
  @Override
  public void applyIncrement(boolean increase) {
    final Double value = readValue().getValue();
    final Double currentValue = value != null ? value : ZERO;

    Double qtyIncrement = increment;
    updateRangeConfig();
    if (quantityRange.hasRules()) {
      // Feeds the current value and the base step into the range, so its bands are rebuilt around
      // the value before a step is chosen.
      quantityRange.setLabel(currentValue).setStep(qtyIncrement);
      quantityRange.rebuildValues();
      qtyIncrement = quantityRange.incrementForDirection(currentValue, increase);
    }

    final Double roundQty = OrderUtils.roundToIncrement(currentValue, qtyIncrement, increase);
    final double qty = increase
        ? NumericLabelAxis.clampedSum(roundQty, qtyIncrement, false, false)
        : NumericLabelAxis.clampedDifference(roundQty, qtyIncrement, false, true);

    applyValueToView(new OrderParamValueHolder<>(qty));

    // Announces the new value, labelled with the current mode's title, so screen readers hear the
    // change.
    getBinder().getEditView().announceForAccessibility(AndroidResources.getFormattedString(
        R.string.ACCESSIBILITY_VALUE_UPDATED, getDisplayText(getContext().isPreview()), qty));
  }

  @Override
  public IndexedValue getDefaultType() {
    return BaseOrderEntryDataHolder.dropDownType2;
  }

  @Override
  public void applyOrderParam(Order order) {
    Object qtyObj = order.getQuantity();
    // A Double is used directly; any other quantity object is parsed from its string form, so
    // unparsable text becomes 0.
    setValue(qtyObj instanceof Double ? new OrderParamValueHolder<>((Double) qtyObj) : parseValue(BaseUtils.toStringSafe(qtyObj)));
    // The field turns inactive only when it was modified, the order has an id, and the order's
    // status is final.
    setActive(!isModified() || order.getOrderId() == null || !OrderStatusChecker.isFinalStatus(order.getStatus() != null ? order.getStatus().toString() : null));
    Boolean isOvernightOrder = order.isOvernight();
    final OrderEditorState state = getContext();
    // A crypto display rule overrides the order's overnight flag with its amount-mode flag.
    CryptoDisplayRule cryptoDisplayRule = state.getCryptoDisplayRule();
    if (cryptoDisplayRule != null) {
      isOvernightOrder = cryptoDisplayRule.isAmountMode();
    }
    // When no flag is known, the state is left as it was; otherwise the value is pushed to the
    // control again so it is shown in the updated mode.
    if (isOvernightOrder != null) {
      state.setOvernight(isOvernightOrder);
      if (readValue() != null) {
        setControlValue(readValue());
      }
    }
  }

  /**
   * True in preview mode, otherwise when the required multiple is unset or below the increment.
   */
  public final boolean isMinimumMet() {
    if (getContext().isPreview()) {
      return true; // Skip checks for cash amount
    }
    final Integer requiredMultiple = getOrderRules().getRequiredMultiple();
    final Double minNotional = increment;
    final double minQuantity = minNotional != null ? minNotional : 0;
    // With a required multiple of 50 and an increment of 100 this returns true; with a multiple of
    // 200 it returns false.
    return CommonUtils2.isNullOrSpecialInt(requiredMultiple) || requiredMultiple < minQuantity;
  }

  /**
   * Label, increment and accessibility labels are refreshed first, so the increment matches the
   * current mode before the value is converted.
   */
  public void roundToLot(boolean isQuantityInMoneyMode) {
    updateDisplayText(isQuantityInMoneyMode);
    updateIncrement();
    getBinder().updateAccessibilityLabels(isQuantityInMoneyMode);

    final OrderParamValueHolder<Double> valueHolder = readValue();
    // An empty holder, a null value or Double.MAX_VALUE leaves the value unchanged.
    if (BaseUtils.isEmptyObject(valueHolder) || valueHolder.getValue() == null || valueHolder.getValue() == Double.MAX_VALUE) {
      return;
    }

    final Double value = valueHolder.getValue();
    final Double price = getContext().getPrice();
    // Without a usable price the factor is 1, so conversion keeps the number as it is.
    final double priceValue = CommonUtils2.isNullOrSpecialDouble(price) ? 1 : price;

    double newNotional;
    Double minNotional = null;
    if (!isQuantityInMoneyMode) {
      // Keep the fractional amount instead of flooring it when fractional input is allowed.
      final boolean allowFractionalInput = isFractional();
      // Amount to shares. For example, 1000 at price 30 gives 33.33, which becomes 33 when
      // fractions are not allowed.
      newNotional = value / priceValue;
      if (!allowFractionalInput) {
        newNotional = Math.floor(newNotional);
        minNotional = increment;
      }
    } else {
      final OrderRulesResponse orderRules = getOrderRules();
      // Shares to amount, with the rules' price precision as the rounding unit.
      newNotional = value * priceValue;
      final Integer orderSizeIncrement = orderRules != null ? orderRules.getPricePrecision() : null;
      if (orderSizeIncrement != null) {
        minNotional = orderSizeIncrement.doubleValue();
      }
    }

    // Values above the unit snap to its nearest multiple: 1234 with a unit of 100 gives
    // round(12.34) = 12, so 1200. Values at or below the unit are not snapped.
    if (minNotional != null && newNotional > minNotional) {
      newNotional = Math.round(newNotional / minNotional) * minNotional;
      newNotional = Math.max(newNotional, minNotional);
    }
    // A kept fractional share quantity is rounded to the rules' decimal places, not to a whole number.
    setValue(new OrderParamValueHolder<>(!isQuantityInMoneyMode && isFractional() ? getOrderRules().roundToDecimals(newNotional) : (double) Math.round(newNotional)));
    // The value may have changed between whole and fractional, which decides the keyboard type.
    updateInputType();
  }

  /**
   * Refreshes the range, then returns a new QuantityRange built from it rather than the field
   * itself.
   */
  public TickSizeRules getRange() {
    updateRangeConfig();
    return quantityRange.copy();
  }

  /**
   * Never for crypto. Otherwise allowed when already in preview or when cash quantity is allowed.
   */
  public boolean canUseAmountMode() {
    final OrderEditorState state = getContext();
    return !SecType.isCrypto(state.getTable()) && (state.isPreview() || hasPreviewQuantity());
  }

  public int getDigits() {
    if (!getContext().hasSide()) {
      // Without a side, no decimals are offered.
      return 0;
    }
    // A null decimal-places rule counts as 0.
    return CommonUtils2.intOrDefault(getOrderRules().getDecimalPlaces(), 0);
  }

  /**
   * Builds the amount-mode title by inserting the rules' amount label into a template. When the
   * mode toggle is shown, only the label's characters are tinted, found with indexOf. Without a
   * label, the plain quantity title is used.
   */
  public final CharSequence getDollarText() {
    final String amountLabel = getOrderRules().getAmountLabel();
    if (BaseUtils.isNotEmpty(amountLabel)) {
      String labelText = AndroidResources.getFormattedString(R.string.QTY_CURRENCY, amountLabel);
      CharSequence charTitle = labelText;
      if (((QtyModeEditor)getBinder()).isQtyModeToggleAvailable()) {
        int pos = labelText.indexOf(amountLabel);
        int currencyColor = BaseUIUtil.getColorForView(getTitleView());
        charTitle = new SpannableString(charTitle);
        ((SpannableString) charTitle).setSpan(new ForegroundColorSpan(currencyColor), pos, pos + amountLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      return charTitle;
    } else {
      return AndroidResources.getString(R.string.QTY_);
    }
  }

  public BaseOrderEntryDataHolder.ControlType getControlType() {
    return BaseOrderEntryDataHolder.ControlType.QUANTITY;
  }

  /**
   * Null gives an empty string. Crypto uses quantity formatting with the record's format; other
   * types use amount formatting with the currency and preview flag. A format conversion error
   * falls back to Double.toString.
   */
  public String formatValue(Double value, boolean forEditing) {
    try {
      if (value == null) {
        return "";
      }
      final OrderEditorState state = getContext();
      if (SecType.isCrypto(state.getTable())) {
        return OrderRulesResponse.formatQuantity(value, forEditing, state.getTable(),
            state.side(), OrderRulesResponse.QuantityDisplayMode.QUANTITY, state.record().getQuantityFormat(), "");
      }
      final OrderRulesResponse orderRules = getOrderRules();
      return OrderRulesResponse.formatAmount(value, forEditing, currency, state.getTable(),
          orderRules.getAmountLabel(), state.isPreview(), state.side(), true, orderRules.getSizeFormat());
    } catch (UnknownFormatConversionException e) {
      return value.toString();
    }
  }

  public final CharSequence getDisplayText(boolean isDollarMode) {
    final SecType secType = getContext().getTable();
    boolean isStaticName = SecType.isCrypto(secType) || SecType.isOption(secType) || SecType.isBag(secType);
    // Crypto, option and bag types always use the static quantity title, whatever the mode.
    return isStaticName ? AndroidResources.getString(R.string.QUANTITY) : (isDollarMode ? getDollarText() : getSharesText());
  }

  /**
   * Trims the text, removes bidi marks and non-numeric characters, then parses it. Any parse
   * failure yields a holder with 0, never a null holder, so a cleared field reads as zero.
   */
  @Override
  public OrderParamValueHolder<Double> parseValue(String textValue) {
    Double quantity = ZERO;
    try {
      final String tmp = BaseUtils.notNull(textValue).trim();
      textValue = BaseUIUtil.stripBidiMarks(tmp);
      quantity = formatter.parse(StringUtils.stripNonNumeric(textValue)).doubleValue();
    } catch (NumberFormatException | ParseException ignored) {
    }

    return new OrderParamValueHolder<>(quantity);
  }

  public final CharSequence getSharesText() {
    CharSequence charTitle = AndroidResources.getString(R.string.QUANTITY);
    // When the toggle is shown, the whole title is tinted with the title view's color.
    if (((QtyModeEditor)getBinder()).isQtyModeToggleAvailable()) {
      int currencyColor = BaseUIUtil.getColorForView(getTitleView());
      charTitle = new SpannableString(charTitle);
      ((SpannableString) charTitle).setSpan(new ForegroundColorSpan(currencyColor), 0, charTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return charTitle;
  }

  @Override
  public String formatValue(OrderParamValueHolder<Double> value) {
    // A null holder or null value is formatted as 0.
    return OrderRulesResponse.formatValue(value != null ? CommonUtils2.doubleOrDefault(value.getValue(), 0d) : 0d,
        getContext().getTable(),
        getContext().side(),
        getOrderRules().getSizeFormat());
  }

  public boolean hasPreviewQuantity() {
    final OrderEditorState state = getContext();
    ColumnDataSource secRec = state.getRecordOrSnapshot();
    // Uses the record or snapshot to get the security type; when both are missing, the type passed
    // is null.
    SecType secType = secRec != null ? SecType.fromCode(secRec.getSecType()) : null;
    return OrderUtils.isCashQuantityModeAllowed(state.getOrderType(), getOrderRules(), state.getAccount(), secType);
  }

  /**
   * Starts from the base class check, not this class's finite-value override. When rules exist,
   * the value passes only if isEditableFor, isRoundingNeeded and isCashAmountAllowed all return
   * false.
   */
  public final boolean isValidOrder() {
    OrderParamValueHolder valueHolder = readValue();
    if (valueHolder == null) {
      return false;
    }
    final Double value = (Double) valueHolder.getValue();
    boolean isValid = super.isValueValid(valueHolder);
    final OrderRulesResponse orderRules = getOrderRules();
    if (isValid && orderRules != null) {
      final OrderEditorState state = getContext();
      OrderType orderType = state.getOrderType();
      AllocationAccount account = state.getAccount();
      isValid = !orderRules.isEditableFor(orderType, value)
          && !orderRules.isRoundingNeeded(value)
          && !orderRules.isCashAmountAllowed(account, value, state.getTable());
    }

    return isValid;
  }

  @Override
  public boolean isValueValid(OrderParamValueHolder<Double> valueHolder) {
    // Valid only for a non-null finite value.
    final Double value = valueHolder != null ? valueHolder.getValue() : null;
    return OrderUtils.isFiniteValue(value);
  }

  public String getHint() {
    return hint;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public String getLabel() { return label; }

  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public void setOrderRules(OrderRulesResponse orderRules) {
    super.setOrderRules(orderRules);
    // Currency, increment and input type all derive from the new rules, so they are recomputed
    // here.
    currency = orderRules.getSizeLabel();
    updateIncrement();
    updateInputType();
  }

  @Override
  public void applyValueToView(OrderParamValueHolder<Double> qty) {
    super.applyValueToView(qty);
    ImpactQuantityRow binder = getBinder();
    if (binder != null) {
      // Shows the editing form while the field has focus and the display form otherwise.
      binder.setText(formatValue(qty.getValue(), binder.getEditView().hasFocus()));
    }
  }

  @Override
  public void refreshState() {
    super.refreshState();
    // Keeps the title in step with the preview mode after every state refresh.
    updateDisplayText(getContext().isPreview());
  }

  public void updateInputType() {
    final EditText textView = (EditText) getContentView();
    final OrderEditorState state = getContext();
    final SecType secType = state.record() != null ? SecType.fromCode(state.record().getSecType()) : SecType.UNKNOWN;
    final Double price = readValue() != null ? readValue().getValue() : null;
    // Decimal input is allowed for fractional side and type combinations, amount-only fields, or
    // when the current value already holds a fraction. A missing record counts as UNKNOWN.
    boolean decimalAllowed = OrderUtils.isFractionalQuantityType(state.side(), secType) || isAmountOnly() || TickSizeRules.isFractional(price);
    if (decimalAllowed) {
      textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else {
      textView.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
  }

  public void updateDisplayText(boolean isDollarMode) {
    final boolean isFund = SecType.isFund(getContext().getTable());
    // Funds ignore the mode: buys show the amount title and sells show the shares title.
    CharSequence text = isFund
        ? (OrderSide.fromCode(getContext().side()).isBuy() ? getDollarText() : getSharesText())
        : getDisplayText(isDollarMode);
    getBinder().getValueField().setText(text);
  }

  /**
   * Amount mode uses 500, or the price precision for crypto; shares mode uses the rules' size
   * increment. A null or special result falls back to 100; for example, shares mode without a size
   * increment gives 100.
   */
  public final void updateIncrement() {
    final OrderRulesResponse orderRules = getOrderRules();
    final boolean isDollarMode = getContext().isPreview();

    Integer defaultQtyIncrement = 500;
    if (SecType.isCrypto(getContext().getTable())) {
      defaultQtyIncrement = orderRules.getPricePrecision();
    }

    Integer qtyIncrement = isDollarMode ? defaultQtyIncrement : orderRules.getSizeIncrement();
    if (CommonUtils2.isNullOrSpecialInt(qtyIncrement)) {
      qtyIncrement = 100; // fallback to hardcoded value
    }

    CommonUtils2.logMessage(String.format("ImpactOrderParamQty.setupIncrement: %s-> increment=%s", isDollarMode ? "Dollar QTY " : "Shares QTY", qtyIncrement));
    increment = qtyIncrement.doubleValue();
  }

  public final void updateVisibility() {
    final OrderEditorState state = getContext();
    final boolean isDollarMode = state.isPreview();
    // In amount mode the field is valid only when cash quantity is allowed; in both modes the
    // order must also pass isValidOrder.
    final boolean shouldBeVisible = isDollarMode
        ? hasPreviewQuantity()
        : true;

    setValidity(shouldBeVisible && isValidOrder());
  }

  public boolean isAmountOnly() {
    // Fractional rules plus either crypto or shares mode.
    return isFractional() &&
        (SecType.isCrypto(getContext().getTable()) || !getContext().isPreview());
  }

  /**
   * Determines if user can select a fractional quantity - both whole and fractional units.
   */
  public final boolean isFractional() {
    final OrderEditorState state = getContext();
    return OrderUtils.isQuantityEditable(getOrderRules(), state.getAccount(), state.getOrderType(), state.getTable());
  }

  public final void updateRangeConfig() {
    // The lower bound is the increment, except in non-crypto amount mode, where it is 1000.
    final double minIncrement = SecType.isCrypto(getContext().getTable())
        ? increment
        : getContext().isPreview() ? 1000.0 : increment;
    quantityRange
        .setLabel(readValue().getValue())
        .setStep(increment)
        .setMinValue(minIncrement)
        .setLowPriceMode(isMinimumMet())
        .setDecimals(getDigits())
        .setPriceType(getOrderRules().getRequiredMultiple());
  }

  /**
   * Returns null without rules or a value; otherwise returns OrderUtils' quantity message for the
   * text shown in the current focus state.
   */
  public String buildPreview() {
    final OrderRulesResponse orderRules = getOrderRules();
    final OrderParamValueHolder<Double> entryHolder = readValue();
    if (orderRules == null || entryHolder == null) {
      return null;
    }

    OrderFieldsPanel<OrderParamValueHolder<Double>> binder = getBinder();
    boolean hasFocus = binder != null && binder.getEditView().hasFocus();
    Double quantity = entryHolder.getValue();
    String text = formatValue(quantity, hasFocus);
    OrderEditorState state = getContext();
    return OrderUtils.getQuantityErrorMessage(quantity, text,
        state.getAccount(),
        state.getOrderType(),
        orderRules,
        state.isPreview(),
        null,
        state.getTable());
  }

  @Override
  public void refreshValidity() {
    super.refreshValidity();
    // After the base refresh, validity is recomputed from the mode and the order rules.
    updateVisibility();
  }

  @Override
  public int getFocusId() {
    return R.id.hidden_focus_requester_qty;
  }

  /**
   * Range that keeps the editor state so the preview and crypto checks can be made when the bands
   * are built; the copy shares that same state object.
   */
  public static class QuantityRange extends TickSizeRules {
    public final OrderEditorState state;

    public QuantityRange(Double initValue, double step, OrderEditorState state) {
      super(initValue, step);
      this.state = state;
    }

    public QuantityRange(QuantityRange range) {
      super(range);
      state = range.state;
    }

    @Override
    public TickSizeRules copy() {
      return new QuantityRange(this);
    }

    @Override
    public List<Pair<Range<Double>, Double>> buildFractionRanges(double step) {
      // Non-crypto amount mode replaces the computed bands with a fixed list of five range and
      // step pairs, built anew on each call.
      if (state.isPreview() && !SecType.isCrypto(state.getTable())) {
        final List<Pair<Range<Double>, Double>> rangeMap = new ArrayList<>();
        rangeMap.add(new Pair<>(new Range<>(1d, 2d), 9d));
        rangeMap.add(new Pair<>(new Range<>(10d, 11d), 10d));
        rangeMap.add(new Pair<>(new Range<>(20d, 21d), 30d));
        rangeMap.add(new Pair<>(new Range<>(50d, 51d), 50d));
        rangeMap.add(new Pair<>(new Range<>(100d, 901d), 100d));
        return rangeMap;
      }

      return super.buildFractionRanges(step);
    }
  }
}
