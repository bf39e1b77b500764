package orders.editor2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.orders.QuantityEntryField;
import atws.shared.ui.component.NumericLabelAxis;
import atws.shared.ui.component.PickerPanel;
import atws.shared.ui.component.RangeWheelAdapter;
import atws.shared.ui.component.SelectableWheelView;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.ui.component.WheelView;

import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ViewIds;

import app.resources.AndroidResources;

import utils.CommonUtils2;

/**
 * A wheel editor variation comprising a fixed line of alternate values resolving directly to primary states, such as zero and empty
 * (override the current primary).
 */
public class OrderPriceDialog extends NumericEditorDialog {

  public final QuantityEntryField order;
  public SelectableWheelView labelView;

  public OrderPriceDialog(final Activity context, final Intent intent, final ResultListener listener, final ViewGroup container, final QuantityEntryField order, final View hostPanel) {
    super(context, intent, listener, container, hostPanel);
    final NumericLabelAxis wheelControl = (NumericLabelAxis) getEditor();
    wheelControl.setStep(order.getStep());

    // The trimmed text is compared against the special zero and empty labels below.
    final String initialText = CommonUtils2.nullToEmpty(order.getValueText()).trim();
    // labelView is set while the wheel is created, so it is null if the editor never built a
    // selectable wheel.
    if (labelView != null) {
      labelView.setSelectedValue(initialText);
    }
    this.order = order;

    final View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // the clicked button's label is taken as the result
        final Double result = order.parseValue(((TextView) view).getText().toString());
        listener.onResult(OrderPriceDialog.this, result == null ? null : result);
      }
    };

    final PickerPanel<Double> editor = getEditor();

    // bind button listeners
    final View firstButton = editor.findChildView(ViewIds.zero_value_button);
    firstButton.setOnClickListener(clickListener);

    final View secondButton = editor.findChildView(ViewIds.empty_value_button);
    secondButton.setOnClickListener(clickListener);

    // Highlights whichever special button matches the current value, if either does.
    if (CommonUtils2.equalStrings(initialText, QuantityEntryField.zeroValueText)) {
      firstButton.setBackgroundDrawable(AndroidResources.getDrawable(DrawableIds.selected_value_background));
    } else if (CommonUtils2.equalStrings(initialText, QuantityEntryField.emptyValueText)) {
      secondButton.setBackgroundDrawable(AndroidResources.getDrawable(DrawableIds.selected_value_background));
    }
  }

  @Override
  public ViewGroup createContentView(Context context) {
    ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds2.price_wheel_dialog, null);
    return view;
  }

  @Override
  public void bindEditor(final ViewGroup contentView) {
    setEditor(new NumericLabelAxis(contentView, 1.0) {
      @Override
      public double parseInput(final CharSequence text, final double defaultFallbackValue) {
        final String value = text.toString();
        // Only text that is not empty is passed to the order's parser; empty text returns the fallback.
        // Results are truncated to an integer, and a null parse becomes Double.MAX_VALUE.
        final Double primaryValue = CommonUtils2.isNotEmpty(value) ? order.parseValue(value) : defaultFallbackValue;
        return primaryValue != null ? primaryValue.intValue() : Double.MAX_VALUE;
      }

      @Override
      public WheelView createWheel() {
        final SelectableWheelView wheelView = (SelectableWheelView) super.createWheel();
        OrderPriceDialog.this.labelView = wheelView;
        return wheelView;
      }

      @Override
      public RangeWheelAdapter[] buildWheelValues(final TickSizeRules pricer) {
        final RangeWheelAdapter[] values = new RangeWheelAdapter[]{
            new RangeWheelAdapter(pricer) {
              // The column width must fit the longest of the numeric labels and the two special
              // labels.
              @Override
              public int getFixedTextLength() {
                // wide enough for the special labels as well
                return Math.max(
                    Math.max(super.getFixedTextLength(), QuantityEntryField.emptyValueText.trim().length()),
                    QuantityEntryField.zeroValueText.trim().length()
                );
              }
            }
        };
        adjustForCenter(pricer.getMode(), values);
        return values;
      }

      @Override
      public void bindSpec(TickSizeRules pricer) {
        // lower the mode by two and use the step as the minimum value
        pricer.setMode(pricer.getMode() - 2);
        pricer.setMinValue(pricer.getStep());

        super.bindSpec(pricer);
      }
    });
  }

  @Override
  public int getHeightLimit(final Intent intent) {
    // subtract the padding on both sides
    return super.getHeightLimit(intent) - AndroidResources.getDimensionPixels(getPadding()) * 2;
  }
}
