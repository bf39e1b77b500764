package atws.shared.ui.component;

import android.text.method.DigitsKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;

import utils.CommonUtils2;

/** Numeric value picker built from a single wheel view plus an editable text field. */
public class DoubleWheelControl extends PickerPanel<Double> {

    public double value = 100;
    public int step;
    public RangeWheelAdapter[] wheelValues;

    public DoubleWheelControl(ViewGroup container) {
        super(container);
    }

    /** Build the wheel values used to populate the wheel. */
    public RangeWheelAdapter[] buildWheelValues(TickSizeRules tsr) {
        // An unbounded maximum is capped at one million so the wheel gets a finite range.
        double max = tsr.getMaxValue() == Double.MAX_VALUE ? 1_000_000 : tsr.getMaxValue();
        // Double.MIN_VALUE is the smallest positive double, not the most negative one. That value
        // is treated as "no minimum" and mapped to minus one million.
        double min = tsr.getMinValue() == Double.MIN_VALUE ? -1_000_000 : tsr.getMinValue();

        TickSizeRules tsr2 = tsr.copy()
                .setMaxValue(max)
                .setMinValue(min);
        return new RangeWheelAdapter[]{new RangeWheelAdapter(tsr2)};
    }

    public RangeWheelAdapter[] getWheelValues() {
        return wheelValues;
    }

    /** Floor the value to the lower step boundary, clamped by {@code min}. */
    public static double floorToStep(double value, double step, double min, boolean zeroFallbacksToMin) {
        double rem = value % step;
        return clampToMin(value - (rem != 0 ? rem : step), min, zeroFallbacksToMin);
    }

    public static double floorToStepMin(double value, double step, double min) {
        return floorToStep(value, step, min, false);
    }

    /** Increase the value by one step, clamped by the minimum. */
    public static double ceilToStep(double value, double step, double min) {
        return snapToStep(clampToMin(value + step, min, false), step);
    }

    public double parseInput(CharSequence text, double orValue) {
        return parseDoubleOr(text, orValue);
    }

    /**
     * Falls back to orValue on empty, blank or unparsable input. The text itself must not be null.
     */
    public static double parseDoubleOr(CharSequence text, double orValue) {
        String input = text.toString().trim();
        double value;
        if (CommonUtils2.isNotEmpty(input)) {
            try {
                value = Double.parseDouble(input);
            } catch (NumberFormatException nfe) {
                value = orValue;
            }
        } else {
            value = orValue;
        }
        return value;
    }

    /**
     * When zeroFallbacksToMin is set, zero is kept as it is instead of being raised to min.
     */
    public static double clampToMin(double val, double min, boolean zeroFallbacksToMin) {
        double value;
        if (val == 0 && zeroFallbacksToMin) {
            value = val;
        } else {
            value = Math.max(val, min);
        }
        return value;
    }

    public static double snapToStep(double value, double step) {
        return Math.floor(value / step) * step;
    }

    public double getCurrentValue() {
        return value;
    }

    public void setCurrentValue(double value) {
        this.value = value;
    }

    public void appendValue(StringBuffer sb, double value) {
        sb.append(value);
    }

    /**
     * Cancel steps the value down by one step, and confirm steps it up.
     */
    @Override
    public void onCancel() {
        // Uses the wheel's current step as the lower bound of the clamp.
        double decrement = floorToStepMin(getCurrentValue(), step, wheelValues[0].getCurrentStep());
        setCurrentValue(decrement);
        refreshText();
        pushValue();
    }

    public void refreshText() {
        StringBuffer sb = getBuffer();
        sb.setLength(0);
        appendValue(sb, getCurrentValue());
        setInputText(sb);
    }

    public void pushValue() {
        wheelValues[0].setValue(getCurrentValue());
        refreshWheels();
    }

    @Override
    public void onWheelChanged() {
        double val = wheelValues[0].getCurrentValue();
        setCurrentValue(val);
        refreshText();
    }

    @Override
    public void onConfirm() {
        double increment = ceilToStep(getCurrentValue(), step, wheelValues[0].getCurrentStep());
        setCurrentValue(increment);
        refreshText();
        pushValue();
    }

    @Override
    public void onSubmit(CharSequence s) {
        double val = parseInput(s, getCurrentValue());
        setCurrentValue(val);
        refreshText();
        pushValue();
    }

    /** Keep the field numeric-only regardless of host input type. */
    @Override
    public void detachEditText(EditText editText) {
        // Installs a signed, decimal digit listener, so signs and decimal points can be typed.
        if (editText != null) {
            editText.setKeyListener(new DigitsKeyListener(true, true));
        }
    }

    @Override
    public Double getResult() {
        return value;
    }

    public void bindSpec(TickSizeRules tsr) {
        double max = tsr.getMaxValue();
        double min = tsr.getMinValue();
        double label = tsr.getLabel();
        if (max == Double.MAX_VALUE) {
            // An unbounded maximum is capped at one million only while the label is below it.
            max = label < 1_000_000 ? 1_000_000 : Double.MAX_VALUE;
        }
        if (min == Double.MIN_VALUE) {
            // An unbounded minimum becomes minus one million while the label is above it; otherwise
            // the no-minimum marker is kept, as for the maximum, and buildWheelValues maps it.
            min = label > -1_000_000 ? -1_000_000 : Double.MIN_VALUE;
        }
        TickSizeRules tsr2 = tsr.copy();
        tsr2.setMaxValue(max).setMinValue(min);
        wheelValues = buildWheelValues(tsr2);
        // The button step is ten ticks stored as an int, and at least 1 when truncation would
        // give 0.
        this.step = Math.max(1, (int) (10 * tsr.getStep()));
        setCurrentValue(tsr.getLabel());

        int wheelCount = wheelValues[0].getCount();
        int mid = tsr2.getMode();
        // Shows at most getMode() rows, and fewer when the wheel has fewer values.
        int wheelSize = wheelCount >= mid ? mid : wheelCount;
        super.setupWheels(new PickerPanel.PickerConfig("-" + step, "+" + step, wheelSize), wheelValues);
        refreshText();
    }
}
