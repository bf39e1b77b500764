package atws.shared.ui.table;

import android.content.Context;
import android.view.View;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import atws.shared.util.BaseUIUtil;

import portfoliodata.Descriptor;

/**
 * Base for per-column cell holders.
 */
public abstract class ColumnHolder<A extends BaseRow<T, ?>, T extends Descriptor> {

    public final Context context;
    public static final int DEFAULT_BACKGROUND_COLOR = AndroidResources.getColor(ColorIds.default_background);
    public final int width;

    public ColumnHolder(View rowView) {
        if (rowView != null) {
            // The width field holds a theme color from the row view, or a fallback color resource
            // when there is no view; the context is then null.
            this.width = BaseUIUtil.getThemeColorForView(rowView, AttrIds.holder_color);
            this.context = rowView.getContext();
        } else {
            this.width = AndroidResources.getColor(ColorIds.fallback_color);
            this.context = null;
        }
    }

    public Context getContext() {
        return context;
    }

    public int getBackgroundColor() {
        return DEFAULT_BACKGROUND_COLOR;
    }

    /** The text color of the cells of this holder, from the theme of the row view. */
    public int getDefaultTextColor() {
        return width;
    }

    /**
     * rowPosition is ignored by default.
     */
    public void bind(int rowPosition, A row) {
        bindRow(row);
    }

    public abstract void bindRow(A row);

    public void setClickListener(View.OnClickListener listener) {
    }

    public View getHeaderView(View container, BaseRow row) {
        return null;
    }

    public View getFooterView(View container, int footerHeight) {
        return null;
    }

    public View getOverlayView(View container, BaseRow row) {
        return null;
    }

    /** The view of this cell that shows the given row inside the row view; null for none. */
    public View findRowView(View row, BaseRow baseRow) {
        return null;
    }

    /** The view of this cell that spans the row width in rows of the view type; null for none. */
    public View createView(View container, int viewType) {
        return null;
    }
}
