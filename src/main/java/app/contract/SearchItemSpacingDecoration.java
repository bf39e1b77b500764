/*
 * Adds a 3 dp gap above each section header row (view type 0) in the search list; other rows keep
 * the default offsets.
 */
package app.contract;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.util.BaseUIUtil;

public class SearchItemSpacingDecoration extends RecyclerView.ItemDecoration {
	public final int topSpacing;

	public SearchItemSpacingDecoration() {
		topSpacing = BaseUIUtil.dpToPx(3);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		// Null when the view isn't a child of this RecyclerView, and then no gap is added.
		RecyclerView.ViewHolder viewHolder = parent.findContainingViewHolder(view);
		// only section headers get the top spacing
		if (viewHolder != null && viewHolder.getItemViewType() == 0) {
			outRect.top = topSpacing;
		}
	}
}
