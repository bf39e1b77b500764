package orders.editor2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.shared.activity.orders.AbstractOrderEntryField;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.component.NumericLabelAxis;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;

import app.ids.ViewIds;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

import utils.NumberUtils;

/**
 * The implementation of the policies for price-related value editor access.
 */
public class PriceEditor extends AbstractOrderEntryField<Double> {

  public static final Double ZERO = 0d;
  public final ViewGroup container;

  /**
   * Formatter to convert between string input and numbers.
   */
  public DecimalFormat format;
  public OrderRulesResponse rules;
  public Double step = 0.01;
  public final TickSizeRules pricer;
  /** Whether the value is typed on the keyboard instead of picked on the wheel; false until set. */
  public boolean keyboardMode;
  /** Whether the wheel is turned off; false until set. */
  public boolean wheelDisabled;

  public PriceEditor(final ViewGroup container, final OrderEntryDataHolder dataHolder, final Activity activity, final ArrayList ValueWatchers, final View hostView, final int inputTextEditTextId, final int wheelControlButtonId, final int ibBoxDialogButtonId, final int leftDecrementButtonId,
                     final int rightIncrementButtonId, final int chartDialogButtonId, final OrderParamBase.ValueListener valueListener) {
    super(dataHolder, activity, ValueWatchers, hostView, inputTextEditTextId, wheelControlButtonId,
        ibBoxDialogButtonId, leftDecrementButtonId, rightIncrementButtonId, chartDialogButtonId, valueListener);
    this.container = container;

    // FLOOR rounding with at least "0.00" output and no grouping, so 1234.567 formats as
    // "1234.56".
    format = NumberUtils.createFormat();
    format.setRoundingMode(RoundingMode.FLOOR);
    format.setMinimumIntegerDigits(1);
    format.setMinimumFractionDigits(2);
    format.setGroupingUsed(false);

    final EditText editText = getEditText();
    if (editText != null) {
      configureInput(editText);
    }

    pricer = new TickSizeRules(ZERO, step.doubleValue());
  }

  public void configureInput(EditText input) {
    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
  }

  public TickSizeRules getPricer() {
    return pricer;
  }

  /**
   * Steps the value by one increment in the given direction, using tick-size rules when they
   * exist, after rounding to the increment; a null value starts from zero.
   */
  @Override
  public void updateHint(final boolean ascending) {
    Double label = getValue();
    if (label == null) {
      label = ZERO;
    }
    Double increment = step;

    applyState(label);
    if (pricer.hasRules()) {
      pricer.setLabel(label)
          .setStep(increment);
      pricer.rebuildValues();

      increment = pricer.incrementForDirection(label, ascending);
    }
    label = OrderUtils.roundToIncrement(label.doubleValue(), increment, ascending);

    final double delta = increment;
    final boolean lowPrice = isRounded();
    final boolean useRules = allowsExtendedRange();
    label = ascending
        ? NumericLabelAxis.clampedSum(label.doubleValue(), delta, lowPrice, useRules)
        : NumericLabelAxis.clampedDifference(label.doubleValue(), delta, lowPrice, useRules);
    setValueWithLimit(label);
  }

  @Override
  public int getInputResId() {
    return ViewIds.price_input;
  }

  @Override
  public void applyEditValue(final String s) {
    final Double defaultValue = getValue();
    final Double filterBase = defaultValue == null ? step : defaultValue;
    // Parsing falls back to the current value, or to step when no value is set.
    final Double filteredValue = NumericLabelAxis.parseOrDefault(s, filterBase, null);
    setValueWithLimit(filteredValue);
  }

  /**
   * Unparseable input becomes zero rather than null, so callers never see a null from here.
   */
  @Override
  public Double parseValue(final String value) {
    try {
      final Number result = format.parse(BaseUIUtil.stripBidiMarks(CommonUtils2.nullToEmpty(value).trim()));
      return result.doubleValue();
    } catch (NumberFormatException | ParseException ignored) {
      // silently fallback to zero
      return ZERO;
    }
  }

  @Override
  public String formatValue(Double value) {
    return value == null ? "" : BaseUIUtil.applyBidi(format.format(value)).toString();
  }

  @Override
  public boolean isValidAmount(Double value) {
    return OrderUtils.isFiniteValue(value);
  }

  @Override
  public void onExternalValue(Object value) {
  }

  @Override
  public OrderRulesResponse getOrderRules() {
    return rules;
  }

  @Override
  public void setOrderRules(final OrderRulesResponse rules) {
    this.rules = rules;
  }

  /** Leaving the edit mode applies the text typed so far. */
  @Override
  public void setEditing(boolean editing) {
    if (!editing && getEditText() != null) {
      applyEditValue(getTextValue());
    }
  }

  /** Sets the value and tells the listeners; subclasses narrow the value to their limits first. */
  public void setValueWithLimit(Double value) {
    setValueAndNotify(value);
  }

  @Override
  public void showEditor(final Activity activity, final View disallowIntersectionWith) {

    // Only one editor dialog may be open at a time.
    if (getDialog() != null) {
      // dialog presently active
      return;
    }

    // "receive" result
    final NumericEditorDialog.ValueListener valueListener = new NumericEditorDialog.ValueListener() {
      @Override
      public void onResult(DialogInterface dialog, final Double result) {
        dialog.dismiss();
        setValueWithLimit(result);
      }
    };

    final Double currentValue = readValue();
    final Intent data = new Intent();
    TickSizeRules editorState = applyState(currentValue);
    data.putExtra("atws.activity.wheeleditor.init_info", editorState);

    final Dialog dialog = createEditorDialog(activity, data, new PriceDialog.ResultListener() {
      @Override
      public void onResult(final DialogInterface dialog, final Double result) {
        // pass to value receiver
        dialog.dismiss();
        valueListener.onResult(dialog, result == null
            ? null
            : result.doubleValue());
        onClose();
      }
    }, container, disallowIntersectionWith);

    // show the dialog after a short delay
    activity.getWindow().getDecorView().postDelayed(new Runnable() {
      @Override
      public void run() {
        dialog.show();
        onShow();
      }
    }, 110L);

    setDialog(dialog);
  }

  public NumericEditorDialog createEditorDialog(Activity activity, Intent intent, PriceDialog.ResultListener resultListener, ViewGroup container, View disallowIntersectionWith) {
    return new NumericEditorDialog(activity, intent, resultListener, this.container, disallowIntersectionWith) {
      @Override
      public void bindEditor(final ViewGroup contentView) {
        final NumericLabelAxis wheelControl = new NumericLabelAxis(contentView, PriceEditor.this.step.doubleValue());
        wheelControl.setFormat(PriceEditor.this.format);
        wheelControl.setStart(0.0);
        wheelControl.setEnd(Double.MAX_VALUE);
        setEditor(wheelControl);
      }
    };
  }

  /**
   * Applies the current value, step and settings to the pricer.
   */
  public TickSizeRules applyState(final Double current) {
    pricer.setLabel(current)
        .setStep(step)
        .setMinValue(step);
    pricer.setLowPriceMode(usesLegacyRounding());
    pricer.setDecimals(getPrecision());
    pricer.setPriceType(getMaxQuantity());
    return pricer;
  }

  public DecimalFormat getFormat() {
    return format;
  }

  /**
   * Passed to the clamping of stepped values.
   *
   * @return <tt>true</tt> by default
   */
  public boolean isRounded() {
    return true;
  }

  public boolean usesLegacyRounding() {
    return false;
  }

  public boolean allowsExtendedRange() {
    return true;
  }

  /**
   * @return the decimals passed to the pricer.
   */
  public int getPrecision() {
    return 0;
  }

  /**
   * @return the value passed to the pricer, or <tt>null</tt> by default.
   */
  public Integer getMaxQuantity() {
    return null;
  }

  /**
   * @return the current step
   */
  public Double getStep() {
    return step;
  }

  public void setStep(Double step) {
    this.step = step;
  }

  public boolean isKeyboardMode() {
    return keyboardMode;
  }

  public void setKeyboardMode(boolean keyboardMode) {
    this.keyboardMode = keyboardMode;
  }

  public boolean isWheelDisabled() {
    return wheelDisabled;
  }

  public void setWheelDisabled(boolean wheelDisabled) {
    this.wheelDisabled = wheelDisabled;
  }

  /** The editor was shown or hidden; the plain editor does nothing more. */
  public void setEditorVisible(boolean visible) {
  }

  /** The editor's value changed; the plain editor does nothing more. */
  public void onEditorUpdated() {
  }

  /** Attaches the field's extra view to the given root; the plain editor has none. */
  public void attachView(Activity activity, View view) {
  }

  /** The editor dialog was shown; the plain editor does nothing more. */
  public void onShow() {
  }

  /** The editor dialog was closed with a result; the plain editor does nothing more. */
  public void onClose() {
  }
}
