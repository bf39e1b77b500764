/*
 * Sizes the indent gap of an order row from the row's position. Position 0 hides the gap; any
 * other position sets its width to position times the child order indent dimension and shows it. A
 * layout without the gap view logs an error at construction, and then bindGap does nothing.
 */
package app.jaltavio;

import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.table.ColumnHolder;

import app.ids.ResourceIds;
import app.ids.ViewIds;
import logic.BaseOrderRow;
import app.model.BaseRow;
import app.resources.AndroidResources;

import utils.CommonUtils2;

public class OrderGapHolder extends ColumnHolder {
    /**
     * Read once when the class is loaded and kept for its lifetime.
     */
    public static final int GAP_WIDTH_PX = AndroidResources.getDimensionPixels(ResourceIds.childOrderIndent);

    public final View gapView;

    public OrderGapHolder(View view) {
        super(view);
        gapView = view.findViewById(ViewIds.orderChildGap);
        if (gapView == null)
            CommonUtils2.logErrorMessage("Unable to find order child gap view");
    }

    /**
     * Convert position to gap width in pixels.
     */
    public static int toPixels(int position) {
        // For example, position 2 with a 12-pixel indent gives 24 pixels.
        return (position * GAP_WIDTH_PX);
    }

    @Override
    public void bindRow(BaseRow baseRow) {
        if (!(baseRow instanceof BaseOrderRow))
            return;

        bindGap((BaseOrderRow) baseRow);
    }

    public void bindGap(BaseOrderRow orderRow) {
        if (gapView == null)
            return;

        int position = orderRow.getPosition();
        if (position == 0) {
            // Position 0 hides the view rather than setting its width to 0.
            gapView.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams params = gapView.getLayoutParams();
            params.width = toPixels(position);
            gapView.setLayoutParams(params);
            gapView.setVisibility(View.VISIBLE);
        }
    }
}
