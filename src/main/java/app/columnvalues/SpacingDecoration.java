package app.columnvalues;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.util.BaseUIUtil;

/**
 * Puts a 4 dp gap around every cell of a market data grid, so neighbouring cells are 8 dp apart.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public SpacingDecoration() {
        spacing = BaseUIUtil.dpToPx(4);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
