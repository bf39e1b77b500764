/*
 * Lists every integer from maxValue at row 0 down to minValue at the last row, and maps typed text
 * back to its row, clamped into the list; text that doesn't parse gives -1.
 */
package atws.shared.ui.editor;

import android.content.Context;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

public class IntegerEditorAdapter extends InflatedItemAdapter {
    public final int minValue;
    public final int maxValue;

    public IntegerEditorAdapter(Context context, int minValue, int maxValue) {
        super(context, android.R.layout.simple_spinner_dropdown_item);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Equals maxValue - index, so row 0 shows maxValue.
     */
    public int indexToValue(int index) {
        return minValue + getCount() - 1 - index;
    }

    @Override
    public int getPosition(CharSequence s) {
        String sValue = BaseUIUtil.stripBidiMarks(s.toString());
        try {
            int val = Integer.parseInt(sValue);
            // The row is maxValue - val: with 1 to 99, typing 5 gives row 94, and typing 150 gives
            // -51, clamped to row 0.
            int pos = minValue + getCount() - 1 - val;
            return Math.min(Math.max(pos, 0), getCount() - 1);
        } catch (NumberFormatException e) {
            CommonUtils2.logErrorMessage("Value at Integer Editor : " + e.getMessage());
        }
        return -1;
    }

    @Override
    public int getInputType() {
        return android.text.InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public CharSequence formatItem(int index) {
        int number = indexToValue(index);
        return BaseUIUtil.applyBidi(Integer.toString(number));
    }

    @Override
    public int getCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public Object getItem(int i) {
        return indexToValue(i);
    }
}
