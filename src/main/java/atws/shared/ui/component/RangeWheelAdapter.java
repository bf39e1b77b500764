/*
 * Maps wheel indexes to the values of a TickSizeRules model. The constructor rebuilds the model's
 * values, then caches its step count and widest digit count, so the count and width stay fixed for
 * the life of this adapter. It then selects the model's label value, which is why count has to be
 * assigned before setValue runs. getItem formats in-range values as quantity strings and returns
 * null for any other index; lookups by index or by value go straight to the model.
 */
package atws.shared.ui.component;

import atws.shared.activity.orders.OrderUtils;

public class RangeWheelAdapter extends AbstractIndexedValue {
    public final TickSizeRules model;
    public final int textLength;
    public final int count;

    public RangeWheelAdapter(TickSizeRules model) {
        this.model = model;
        model.rebuildValues();
        count = model.countSteps();
        textLength = model.maxDigitCount();
        setValue(model.getLabel());
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getFixedTextLength() {
        return textLength;
    }

    public double getCurrentValue() {
        return valueAt(getCurrentIndex());
    }

    public double valueAt(final int i) {
        return model.valueAt(i);
    }

    public int indexOf(final double value) {
        return model.indexOf(value);
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getCount()) {
            double val = valueAt(index);
            return formatValue(val);
        } else {
            return null;
        }

    }

    public double getMinValue() {
        return this.model.getMinValue();
    }

    public double getCurrentStep() {
        return this.model.incrementFor(getCurrentIndex());
    }

    public void setValue(double value) {
        // Only the upper end is clamped, so a value past the last step lands on the last index;
        // e.g. with count 10, an indexOf result of 12 becomes 9.
        int index = Math.min(count - 1, indexOf(value));
        setCurrentIndex(index);
    }

    public String formatValue(double value) {
        return OrderUtils.formatQuantityValue(value);
    }
}
