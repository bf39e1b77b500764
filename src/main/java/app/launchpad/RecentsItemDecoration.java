package app.launchpad;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

/**
 * Gives every recent item the launchpad item margin on both sides, as the recents grid sizes its
 * items by.
 */
public class RecentsItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int margin = parent.getResources().getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin);
        outRect.left = margin;
        outRect.right = margin;
    }
}
