package app.bottomsheet;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.util.BaseUIUtil;

/**
 * Separates the buttons of a horizontal row by 8 dp; the first button gets no leading gap.
 */
public class ButtonsDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public ButtonsDecoration() {
        spacing = BaseUIUtil.dpToPx(8);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = spacing;
        }
    }
}
