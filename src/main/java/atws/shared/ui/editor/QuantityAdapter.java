package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import app.ids.LayoutIds2;

import utils.CommonUtils2;

/*
 * Auxiliary adapter to provide quantities to TwsSpinnerEditor
 * and automatically determine nearest to item to selectd item position
 * for a given value.
 * Quantity of presented items = <bigNumber> still quite big.
 * The get(pos) returns Integer
 */
public class QuantityAdapter extends InflatedItemAdapter {
    /**
     * Number of steps that fit in a positive int; with step 1 this is Integer.MAX_VALUE, with step
     * 10 it is 214748365.
     */
    public final int count;
    /**
     * should be 0 or 1
     */
    public final int startOffset;
    public final int step;
    /**
     * Always NORMAL, so the RELATIVE branch of valueAt is never reached through this field.
     */
    public final Mode mode = Mode.NORMAL;
    // index (counted from the end) of the item at or above the last looked up value
    public int quotient;
    /**
     * Zero means the last looked up value was a multiple of step, so every item is a plain
     * multiple.
     */
    public int remainder = 0;

    /**
     * @param positiveOnly - whether 0 is left out of the offered values
     * @param step - difference between neighbouring values
     */
    public QuantityAdapter(Context context, boolean positiveOnly, int step) {
        super(context, LayoutIds2.quantity_item);
        startOffset = positiveOnly ? 1 : 0;
        this.step = step;

        // Subtracting 1 before dividing keeps the sum from overflowing; step must be positive or
        // this divides by zero or goes negative.
        count = (Integer.MAX_VALUE - 1) / step + 1;
    }

    /**
     * Positions run backwards: position 0 holds the largest value and the last position holds the
     * smallest, so the list reads from high to low.
     */
    public final int valueAt(int pos) {
        pos = getCount() - 1 - pos;
        if (mode == Mode.NORMAL) {
            // When the looked up value lies between two multiples, it is inserted as its own item
            // and every smaller-indexed item shifts down one step. Example: step 10, startOffset
            // 0, value 25 gives quotient 3, remainder 5; items from the end read 0, 10, 25, 30,
            // 40.
            if (remainder != 0 && pos >= quotient) { // value is not divisible by step positive integer
                if (pos == quotient) {
                    // The inserted item is the odd value itself: remainder plus the multiple just
                    // below it.
                    return remainder + (step * (pos - 1 + startOffset));
                } else {
                    return step * (pos - 1 + startOffset);
                }
            } else {
                return step * (pos + startOffset);
            }
        } else if (mode == Mode.RELATIVE) {
            if (remainder == 0) {
                return step * (pos + startOffset);
            } else if (pos + startOffset == 0) {
                return 0;
            } else { // special case negative remainder
                return remainder + step * (pos - 1 + startOffset);
            }
        }
        CommonUtils2
                .logErrorMessage("Unsupported mode = " + mode + "in QuantityAdapter");
        return -1;
    }

    /**
     * Parses through double so text like "12.0" is accepted; the fraction is truncated toward
     * zero.
     */
    @Override
    public int getPosition(CharSequence value) {
        try {
            int v = Double.valueOf(Double.parseDouble(value.toString()))
                    .intValue();

            // Values below startOffset (negative, or 0 when positiveOnly) cannot be placed, so -1
            // is returned.
            if (v - startOffset < 0) {
                if (startOffset == 0) {
                    CommonUtils2.logErrorMessage(
                            "QuantityAdapter handles 0 and positive integers, not " +
                                    v);
                } else {
                    CommonUtils2
                            .logErrorMessage("QuantityAdapter handles positive integers, not " + v);
                }
                return -1;
            }
            // quotient and remainder are kept in fields so later valueAt calls can show the exact
            // typed value as an item.
            quotient = v / step;
            remainder = v - step * quotient;

            // A non-multiple sits one slot above the multiple below it, so its reverse index moves
            // up by one.
            if (remainder > 0) {
                quotient++;
            }
            // With positiveOnly the list starts at step, not 0, so every index shifts down by one.
            quotient -= startOffset;

            // Converts the index counted from the smallest value into the adapter position, which
            // counts from the largest.
            return getCount() - 1 - quotient;
        } catch (NumberFormatException nfe) {
            CommonUtils2
                    .logErrorMessage("Value for QuantityAdapter : " + nfe.getMessage());
            return -1;
        }
    }

    @Override
    public CharSequence formatItem(int itemId) {
        return Integer.toString(valueAt(itemId));
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int pos) {
        return Integer.valueOf(valueAt(pos));
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    public enum Mode {
        NORMAL, RELATIVE;
    }
}
