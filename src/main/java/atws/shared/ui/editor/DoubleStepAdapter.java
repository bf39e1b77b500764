/*
 * Lists decimals from max down to min on a grid of multiples of step, and adds one extra row when
 * a typed value falls between grid points. getPosition parses the text and stores offset,
 * hasExtraItem and selectedIndex. valueAt and getCount then read that state, so getPosition must
 * run before the rows for that value are drawn. Values are rounded half-up to scale decimal
 * places.
 */
package atws.shared.ui.editor;

import android.content.Context;

import atws.shared.util.BaseUIUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import app.ids.LayoutIds2;

import utils.NumberUtils;
import utils.CommonUtils2;

/**
 * Lists values from max down to min in steps of the given size.
 */
public class DoubleStepAdapter extends InflatedItemAdapter {

    public final DecimalFormat decimalFormat = NumberUtils.createPatternFormat("0");

    public final double step;
    public final int scale;

    public double minValue;
    public double maxValue;
    public double offset = 0;
    public int selectedIndex;
    public int itemCount;
    public double baseOffset;
    public boolean hasExtraItem = false;

    public DoubleStepAdapter(Context context, double min, double max, double step, int scale) {
        super(context, LayoutIds2.editor_spinner_item);
        decimalFormat.setMaximumFractionDigits(scale);
        this.minValue = min;
        this.maxValue = max;
        this.step = step;
        this.scale = scale;
        itemCount = computeCount();
        // A range too wide for an int count is replaced by (Integer.MAX_VALUE - 1) / 2 steps on
        // each side of zero.
        if (itemCount == Integer.MAX_VALUE) {
            maxValue = (itemCount - 1) / 2 * step;
            minValue = -((itemCount - 1) / 2) * step;
            itemCount = computeCount();
        }
        // Shifts the inner rows onto multiples of step. With max 10.3, step 1 and scale 1, the
        // remainder is 0.3 and baseOffset is 0.7, so row 1 is 10.0. A max already on the grid
        // gives step, which is reset to 0 below.
        baseOffset = step - roundToScale(maxValue % step, scale);
        if (Math.abs(baseOffset) == this.step) {
            baseOffset = 0;
        }
    }

    /**
     * Counts the steps above zero plus the steps below it, each rounded up, plus one: min 0, max
     * 10 and step 2.5 give 4 + 0 + 1 = 5 rows.
     */
    public int computeCount() {
        return (int) Math.min((Math.ceil(maxValue / step) + Math.ceil(-minValue / step)) + 1.0d, Integer.MAX_VALUE);
    }

    /**
     * The first and last rows are the exact ends. The selected row adds offset, and with an extra
     * row every later row falls back one step: with max 10, step 1 and 4.5 at row 6, rows 5 to 7
     * are 5, 4.5 and 4.
     */
    public final Double valueAt(int position) {
        if (position == 0) {
            return maxValue;
        }
        if (position == getCount() - 1) {
            return minValue;
        }
        if (position == selectedIndex) {
            return roundToScale(maxValue + baseOffset - (position * step) + offset, scale);
        }
        if (position > selectedIndex && hasExtraItem) {
            return roundToScale(maxValue + baseOffset - ((position - 1) * step), scale);
        }
        return roundToScale(maxValue + baseOffset - (position * step), scale);
    }

    public final double roundToScale(double value, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(scale, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    @Override
    public int getPosition(CharSequence s) {
        try {
            double dValue = Double.parseDouble(BaseUIUtil.stripBidiMarks(s.toString()));
            if (dValue > maxValue || dValue < minValue) {
                return -1;
            }
            offset = roundToScale(dValue % step, scale);

            if (Math.abs(offset) == step) {
                offset = 0;
            }
            // Java's % keeps the sign of the dividend, so -2.3 % 1 gives -0.3, which is moved up
            // to 0.7.
            if (offset < 0) {
                offset = roundToScale(offset + step, scale);
            }

            // The ends, zero and multiples of step already have a row; only other values get an
            // extra row carrying offset.
            hasExtraItem = !(dValue == maxValue || dValue == minValue || dValue == 0 || offset == 0);
            if (!hasExtraItem) {
                offset = 0;
            }
            // The row is the distance below max in steps: 4.5 with offset 0.5, max 10 and step 1
            // gives (4.5 - 0.5 - 10) / -1 = 6.
            selectedIndex = dValue == maxValue ? 0 : (int) roundToScale((dValue - offset - maxValue - baseOffset) / -step, 0);
            return selectedIndex;
        } catch (NumberFormatException e) {
            CommonUtils2.logErrorMessage("Value at Double Editor : " + e.getMessage());
        }
        return -1;
    }

    @Override
    public int getInputType() {
        return android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public CharSequence formatItem(int position) {
        return BaseUIUtil.applyBidi(decimalFormat.format(valueAt(position)));
    }

    @Override
    public int getCount() {
        // No extra row is added at the cap, where one more would overflow int.
        if (hasExtraItem && (itemCount < Integer.MAX_VALUE)) {
            return itemCount + 1;
        } else {
            return itemCount;
        }
    }

    @Override
    public Object getItem(int i) {
        return valueAt(i);
    }

}
