/*
 * Builds the per-field line views for a text column cell, with one difference from
 * WebAppBasedViewHolder.createFieldViews: extra lines are inflated from plain_column_line, and no
 * odd or even row text sizing or bolding is applied for option-chain combines. The first field
 * always reuses the given first-line view, and only fraction columns get extra lines.
 */
package atws.shared.columnchooser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.ids.LayoutIds2;

import column.WebAppColumnsDescriptorWrapper;

import java.util.List;
import java.util.Map;

public class PlainViewHolder extends TextColumnViewHolder {

    public PlainViewHolder(WebAppColumn column, View itemView, int moreLineHeight, int balloonWidth, boolean isFractionColumn) {
        super(column, itemView, moreLineHeight, balloonWidth, isFractionColumn);
    }

    @Override
    public void createFieldViews(View view, List<WebAppColumnsDescriptorWrapper.FieldDescriptor> fields, TextView firstLineView, FieldsCombine fieldsCombine, boolean isFraction, Map<Integer, TextView> textViews) {
        final boolean fractionColumn = isFraction;
        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        int i = 0;
        for (WebAppColumnsDescriptorWrapper.FieldDescriptor fieldDescriptor : fields) {
            // The first field reuses the existing first-line view. Later fields get a freshly
            // inflated line only in fraction columns and otherwise null, so non-fraction columns
            // map just the first field.
            TextView tv = i == 0 ? firstLineView :
                    (fractionColumn ? (TextView) (LayoutInflater.from(view.getContext()).inflate(LayoutIds2.plain_column_line, null)) : null);
            if (i != 0 && fractionColumn) {
                // Whether an extra line shows depends on whether the combine mode is a two-row
                // mode.
                BaseUIUtil.setInvisible(tv, FieldsCombine.isTwoRowCombine(fieldsCombine));
                ((LinearLayout) view).addView(tv);
            }
            if (tv != null) {
                textViews.put(fieldDescriptor.getFixTag(), tv);
                final ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The counter advances only when a view was mapped. A null view can occur only
                // after the first field, so once null it stays null for the rest of the loop.
                i++;
            }
        }
    }
}
