/*
 * Sets a table text cell to a fixed share of the row width when its TextView is a
 * FixedColumnTextView. It passes the holder's text size and the measurable parent layout along,
 * and leaves any other TextView unchanged.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import utils.CommonUtils2;

public abstract class FixedLayoutHolder extends TableCellHolder {

    public FixedLayoutHolder(View layout, int id, int wiPrc) {
        super(layout, id);
        applyFixedWidth(layout, wiPrc, getTextSize(), getTextView());
    }

    public static void applyFixedWidth(View layout, int wiPrc, float textSize, TextView textView) {
        // An undefined percentage leaves the view measuring normally. Plain TextViews are never
        // touched.
        if (textView instanceof FixedColumnTextView && !CommonUtils2.isUndefined(wiPrc)) { //disable fixed layout width if width percentage is not specified
            FixedColumnTextView fixedColumnTextView = (FixedColumnTextView) textView;
            fixedColumnTextView.textSize(textSize);
            fixedColumnTextView.fieldWidthPercentage(wiPrc);
            if (layout instanceof MeasurableParent) {
                fixedColumnTextView.mesurableParent((MeasurableParent) layout);
            }
        }
    }

    /**
     * Sets an explicit width that only FixedColumnTextView uses; for other TextViews the call has
     * no effect.
     */
    public void setFixedLayoutWidth(int width) {
        TextView textView = getTextView();
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).fixedLayoutWidth(width);
        }
    }

}
