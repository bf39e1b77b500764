/*
 * Order-entry field for an Integer that can be typed, stepped up or down, or picked in a wheel
 * dialog. Subclasses supply the step through getCurrentValue, the upper limit through getMaxValue,
 * and the wheel's TickSizeRules through getEditorState. updateHint moves the current value to the
 * next step and caps it at the maximum. showEditor opens one PriceDialog at a time and writes its
 * result back through setValueWithLimit. Integer.MAX_VALUE works as an unbounded marker that
 * isValidAmount rejects.
 */
package orders.editor2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orders.AbstractOrderEntryField;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.ui.component.DoubleWheelControl;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;

import java.util.List;

import utils.CommonUtils2;

import utils.StringUtils;

/**
 * Order entry field for integer values, edited with a wheel dialog.
 */
public abstract class IntegerEditor extends AbstractOrderEntryField<Integer> {

  public final ViewGroup container;

  public Integer maxValue = Integer.MAX_VALUE;
  public Integer defaultValue = 100;

  public IntegerEditor(final ViewGroup container, final OrderEntryDataHolder dataHolder, final Activity activity, final List ValueWatchers, final View hostView, final int inputTextEditTextId,
                       final int wheelControlButtonId, final int quantityEntryFieldId, final int leftButtonId, final int rightButtonId, final int chartButtonId, final OrderParamBase.ValueListener parent) {
    super(dataHolder, activity, ValueWatchers, hostView, inputTextEditTextId, wheelControlButtonId, quantityEntryFieldId, leftButtonId, rightButtonId, chartButtonId, parent);
    this.container = container;
  }

  /**
   * Any text that Integer.parseInt rejects after normalization yields 0 rather than an exception.
   */
  public static Integer parseInteger(final String value) {
    try {
      return Integer.parseInt(StringUtils.normalizeNumber(CommonUtils2.nullToEmpty(value)));
    } catch (NumberFormatException ignored) {
      // something is wrong with input
      return 0;
    }
  }

  @Override
  public String formatValue(Integer value) {
    // A null value shows as an empty string.
    return value == null ? "" : BaseUIUtil.applyBidi(value.toString()).toString();
  }

  @Override
  public boolean isValidAmount(final Integer value) {
    // Only the Integer.MAX_VALUE marker is rejected; every other value counts as valid.
    return isBounded(value);
  }

  /**
   * Passed to floorToStep when stepping down; false here, and subclasses may override it.
   */
  public boolean allowsZero() {
    return false;
  }

  public static boolean isBounded(final Integer value) {
    return !CommonUtils2.equalObjects(Integer.MAX_VALUE, value);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void updateHint(final boolean ascending) {
    // A missing value is stepped from 0.
    final Integer value = getValue();
    int current = value != null
        ? value.intValue()
        : 0;
    final int currentStep = getCurrentValue();

    final int max = getMaxValue();

    // Ascending rounds up to the step and descending rounds down, so an off-step value first lands
    // on the grid.
    final double next = ascending
        ? DoubleWheelControl.ceilToStep(current, currentStep, currentStep)
        : DoubleWheelControl.floorToStep(current, currentStep, currentStep, allowsZero());
    // Results at or above the maximum become the maximum, e.g. 1200 with a maximum of 1000 gives
    // 1000; smaller results are rounded to the nearest int, e.g. 900.4 gives 900.
    setValueWithLimit(next < max ? (int) Math.round(next) : max);
  }

  @Override
  public void showEditor(final Activity activity, final View leftmostView) {
    // Returns while a dialog is bound, so a repeated tap cannot open a second one.
    if (getDialog() != null) {
      // the dialog is already bound
      return;
    }

    // "receive" result
    final PriceDialog.ResultListener valueListener = new PriceDialog.ResultListener() {
      @Override
      public void onResult(DialogInterface dialog, final Double result) {
        dialog.dismiss();
        // The cast truncates toward zero, so 12.9 becomes 12.
        setValueWithLimit((int) result.doubleValue());
      }
    };

    final Intent data = new Intent();
    TickSizeRules editorState = getEditorState();
    // Hands the subclass's wheel rules to the dialog under the extra key.
    data.putExtra("atws.activity.wheeleditor.init_info", editorState);

    final PriceDialog dialog = createEditorDialog(activity, data, valueListener, container, leftmostView);

    // Stored before show, so the guard above sees it on the next call.
    setDialog(dialog);
    dialog.show();
  }

  /** Sets the value and tells the listeners; subclasses narrow the value to their limits first. */
  public void setValueWithLimit(Integer value) {
    setValueAndNotify(value);
  }

  /**
   * Builds a WheelEditorDialog by default; subclasses can return another PriceDialog.
   */
  public PriceDialog createEditorDialog(Activity activity, Intent intent, PriceDialog.ResultListener resultListener, ViewGroup container, View disallowIntersectionWith) {
    return new WheelEditorDialog(activity, intent, resultListener, container, disallowIntersectionWith);
  }

  public abstract TickSizeRules getEditorState();

  public abstract Integer getCurrentValue();

  public abstract Integer getMaxValue();
}
