/*
 * Presents Integer.MAX_VALUE rows of prices in tick-size steps, with zero at the center and
 * negatives below it when the rule allows them, and zero at the bottom otherwise. getPosition
 * parses text through the PriceRule and stores any off-tick remainder. valueAt then uses that
 * remainder to shift the grid, so the typed price is itself a row.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import atws.shared.util.BaseUIUtil;

import control.PriceValue;
import control.PriceRule;

import app.ids.LayoutIds2;

import utils.CommonUtils2;

/**
 * Lists prices in steps of the tick size.
 */
public class PriceEditorAdapter extends InflatedItemAdapter {
    public final PriceRule priceFormat;
    public final double tickSize;
    /**
     * Formats that can't be handled as a number get an infinite tolerance, so every remainder
     * counts as zero; the others allow 5% of a tick.
     */
    public final double tolerance;
    public double remainder = 0.0;

    public final int inputType;

    public PriceEditorAdapter(Context context, PriceRule priceFormat, double tickSize) {
        super(context, LayoutIds2.editor_spinner_item);
        this.priceFormat = priceFormat;
        this.tickSize = tickSize;

        int inType;
        if (priceFormat.isFractional() || priceFormat.hasDigitsInLastPosition()) { // the value can't be handled as a number
            tolerance = Double.MAX_VALUE;
            inType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else {
            tolerance = tickSize * 0.05;
            inType = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
        }

        if (priceFormat.allowsNegative()) {
            inType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }

        this.inputType = inType;
    }


    @Override
    public Double getItem(int i) {
        return valueAt(i);
    }

    /**
     * Turns the row into a distance from zero plus a sign; when negatives are allowed, rows after
     * the center are negative.
     */
    public final double valueAt(int index) {
        int sign;
        int itemsCount = getCount();
        if (priceFormat.allowsNegative()) { // positive values above the center, negative below
            int center = (itemsCount - 1) / 2;
            sign = (index > center) ? -1 : 1;
            index = Math.abs(index - center);
        } else {
            sign = 1;
            index = (itemsCount - 1) - index;
        }

        // A remainder moves every distance but 0 off the grid: tick 0.25 and remainder 0.1 give 0,
        // 0.1, 0.35, and so on, up to 1.1 at distance 5.
        if (remainder > 0) { // remainder is positive
            if (index == 0) {
                return 0.0;
            }
            return (tickSize * (index - 1) + remainder) * sign;
        } else {
            return (tickSize * index) * sign;
        }
    }

    @Override
    public int getPosition(CharSequence text) {
        PriceValue value = priceFormat.parse(BaseUIUtil.stripBidiMarks(text.toString()));
        if (value == null) {
            return -1;
        }

        double dbl = value.getValue();
        // Nearest whole number of ticks from zero.
        int valueAtIndex = (int) Math.floor(Math.abs(dbl) / tickSize + 0.5d);
        boolean isNegative = dbl < 0;
        int switchIndex = (getCount() - 1) / 2;
        int maxP = getCount() / 2;
        if (priceFormat.allowsNegative() && ((valueAtIndex > switchIndex && dbl > 0) || (valueAtIndex > maxP && dbl < 0))) {
            valueAtIndex = isNegative ? maxP : switchIndex;
        } else if (valueAtIndex == Integer.MAX_VALUE) {
            valueAtIndex--;
            remainder = 0.0; // pretend that the price value is a multiple of tickSize
            CommonUtils2.logErrorMessage("Value at Price Editor Adapter : " + dbl + " >= Integer.MAX_VALUE * " + tickSize);
        } else {
            // Off-tick prices keep the part past a tick. With tick 0.25, 1.1 gives 4 ticks and 0.1
            // left over, so distance 5; 1.2 rounds to 5 ticks with -0.05 left over, which becomes
            // 0.2 at the same distance.
            remainder = Math.abs(dbl) - valueAtIndex * tickSize;
            if (Math.abs(remainder) < tolerance) {
                remainder = 0.0;
            } else if (remainder > 0) {
                valueAtIndex++;
            } else {
                remainder += tickSize;
            }
        }

        if (priceFormat.allowsNegative()) {
            switchIndex = (getCount() - 1) / 2;
            // Maps the distance back to a row, mirroring valueAt.
            return isNegative ? switchIndex + valueAtIndex : switchIndex - valueAtIndex;
        } else {
            return (getCount() - 1) - valueAtIndex;
        }
    }

    @Override
    public CharSequence formatItem(int index) {
        return BaseUIUtil.applyBidi(priceFormat.toPriceValue(valueAt(index)).toString());

    }

    @Override
    public int getInputType() {
        return inputType;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }
}
