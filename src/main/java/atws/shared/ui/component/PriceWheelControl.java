/*
 * Shows a price as a button-style wheel labelled with the formatted current value; a click parses
 * the clicked text into the value and reports apply or cancel to the set callback.
 */
package atws.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.wheeleditor.PriceWheelTextViewContainer;

import orders.editor2.WheelEditorDialog;

import utils.NumberUtils;

public class PriceWheelControl extends DoubleWheelControl {

    public WheelEditorDialog.WheelEditorListener m_callback;

    public PriceWheelControl(ViewGroup container) {
        super(container);
    }

    /** Pull the view back so the selected value stays centered when bounds clamp. */
    public RangeWheelAdapter[] adjustForCenter(int mid, RangeWheelAdapter[] wheelValues) {
        RangeWheelAdapter wa = wheelValues[0];
        // Example: mode 5 with index 10 starts the view at 8; with 9 entries the upper limit is 4,
        // so the index is clamped to 4.
        int newIndex = wa.getCurrentIndex() - mid / 2;
        if (newIndex >= 0) {
            newIndex = NumberUtils.clamp(newIndex, 0, wa.getCount() - mid);
            wa.setCurrentIndex(newIndex);
        } else if (wa.getMinValue() > 0) {
            wa.setCurrentIndex(0);
        }
        return wheelValues;
    }

    @Override
    public WheelView createWheel() {
        return createButton(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onViewClicked(v);
                    }
                },
                getWheelValues()[0].formatValue(getCurrentValue()));
    }

    public WheelView createButton(View.OnClickListener onClickListener, String value) {
        return new SelectableWheelView(getContainer(), onClickListener, value);
    }

    public void setCallback(WheelEditorDialog.WheelEditorListener callback) {
        m_callback = callback;
    }

    public void onViewClicked(View view) {
        TextView tv = null;
        if (view instanceof PriceWheelTextViewContainer) {
            tv = ((PriceWheelTextViewContainer) view).getPriceView();
        } else if (view instanceof TextView) {
            tv = (TextView) view;
        }
        // Anything other than a text view or price container cancels; m_callback must be set
        // before any click.
        if (tv != null) {
            applyText(tv.getText().toString());
        } else {
            m_callback.onCancel();
        }
    }

    public void applyText(String text) {
        // Unparsable text keeps the current value, and apply is still reported.
        double price = parseInput(text, getCurrentValue());
        setCurrentValue(price);
        m_callback.onApply();
    }

    @Override
    public RangeWheelAdapter[] buildWheelValues(TickSizeRules tsr) {
        RangeWheelAdapter[] rwa = super.buildWheelValues(tsr);
        return adjustForCenter(tsr.getMode(), rwa);
    }

}
