/*
 * Text cell holder for a web-app column. The constructor pads the text view horizontally by the
 * columnPadding dimension and centres it vertically when the column sets a gravity. It then builds
 * one view per descriptor field through createFieldViews, with the text view as the anchor.
 */
package atws.shared.columnchooser;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper;

import app.ids.DimenIds;

import app.resources.AndroidResources;

public class TextColumnViewHolder extends WebAppBasedViewHolder {

    public TextColumnViewHolder(WebAppColumn column, View view,
            int linesCount, int padding, boolean fieldsCombine) {
        super(column, view, linesCount, padding, fieldsCombine);

        TextView tv = getTextView();
        int paddingInDp = AndroidResources.getDimensionPixels(DimenIds.columnPadding);
        tv.setPadding(paddingInDp, 0, paddingInDp, 0);
        int gravity = column.getGravity();
        if (gravity != Integer.MAX_VALUE) {
            // OR-ing keeps the column's horizontal gravity and adds vertical centring, so START
            // becomes START|CENTER_VERTICAL.
            gravity = gravity | Gravity.CENTER_VERTICAL;
            tv.setGravity(gravity);
        }
        WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor = column.getDescriptor();
        descriptor.getDisplayRules();
        createFieldViews(view, descriptor.getFields(), tv, this.fieldsCombine, fieldsCombine, textViews);
    }
}
