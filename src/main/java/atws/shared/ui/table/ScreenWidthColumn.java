/*
 * Defines a placeholder column whose only job is to stretch a full-width view to the display width
 * in pixels. The cell holder binds nothing, so the column adds layout width and no content.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.BaseUIUtil;

import app.ids.ViewIds;
import app.model.BaseRow;

public class ScreenWidthColumn extends ColumnBase {
    public ScreenWidthColumn() {
        // Declared with width 0 and start gravity, so the column itself takes no configured width.
        super("screen.width", 0, Gravity.START, ViewIds.fullWidthView);
    }

    @Override
    public CellHolderInterface createHolder(View container) {
        int screenWidth = BaseUIUtil.getDisplayMetricsForContext(container.getContext()).widthPixels;
        View view = container.findViewById(ViewIds.fullWidthView);
        // If the container has no full-width view, no width is set and the holder wraps a null
        // view.
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = screenWidth;
        }

        return new CellHolderInterface(view) {
            @Override
            public void bindRow(BaseRow row) {
            }
        };
    }
}
