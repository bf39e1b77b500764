package atws.shared.ui.component;

import android.view.View;

import app.ids.ViewIds;

import defaults.ConditionsModel.SeekRange;

/**
 * Range of an alert condition: a low and a high bound, each picked on its own seek bar row of the
 * stepper view. Both rows share the range, the format and the prefix/suffix of the label.
 */
public class ConditionHost {

    public final SeekBarAdapter lowValue;
    public final SeekBarAdapter highValue;

    public ConditionHost(View root, int stepperId, SeekBarAdapter.ValueChangeListener listener) {
        this(root, stepperId, 1, listener);
    }

    /**
     * @param displayScale the labels show the values divided by it (1000 with the suffix "K")
     */
    public ConditionHost(View root, int stepperId, int displayScale, SeekBarAdapter.ValueChangeListener listener) {
        View stepper = root.findViewById(stepperId);
        lowValue = new SeekBarAdapter(stepper.findViewById(ViewIds.low_values_row), ViewIds.seek_bar, ViewIds.seek_bar_label, true, listener, -1);
        highValue = new SeekBarAdapter(stepper.findViewById(ViewIds.high_values_row), ViewIds.seek_bar, ViewIds.seek_bar_label, true, listener, -1);
        lowValue.displayScale = displayScale;
        highValue.displayScale = displayScale;
    }

    public void setFractionDigits(int digits) {
        lowValue.setDecimalPlaces(digits);
        highValue.setDecimalPlaces(digits);
    }

    public void setPrefix(String prefix) {
        lowValue.setPrefix(prefix);
        highValue.setPrefix(prefix);
    }

    public void setSuffix(String suffix) {
        lowValue.setSuffix(suffix);
        highValue.setSuffix(suffix);
    }

    public void setRange(float min, float max, float step) {
        lowValue.setRange(min, max, step);
        highValue.setRange(min, max, step);
    }

    public void setRangeFrom(SeekRange range) {
        lowValue.setRangeFrom(range);
        highValue.setRangeFrom(range);
    }

    public float getLowValue() {
        return lowValue.getValue();
    }

    public void setLowValue(float value) {
        lowValue.setValue(value);
    }

    public float getHighValue() {
        return highValue.getValue();
    }

    public void setHighValue(float value) {
        highValue.setValue(value);
    }

    public void setValues(float low, float high) {
        setLowValue(low);
        setHighValue(high);
    }

    /** Widens the range to the values if needed and redraws both labels. */
    public void refresh() {
        lowValue.adjustRange();
        highValue.adjustRange();
    }
}
