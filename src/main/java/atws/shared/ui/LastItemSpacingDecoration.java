/*
 * Adds bottom spacing, in pixels, under the last item of a RecyclerView; the size comes either
 * from a dimension resource or from a raw pixel value.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LastItemSpacingDecoration extends RecyclerView.ItemDecoration {

  public final int bottomSpacing;

  public LastItemSpacingDecoration(Context context, int spacingResId) {
    this(context.getResources().getDimensionPixelSize(spacingResId));
  }

  public LastItemSpacingDecoration(int spacing) {
    // A negative spacing is clamped to 0.
    bottomSpacing = Math.max(spacing, 0);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    final int itemPosition = parent.getChildLayoutPosition(view);
    // With 5 items, only position 4 gets the spacing. A one-item list gets none because of
    // itemPosition <= 0, and so does NO_POSITION (-1).
    if (parent.getAdapter() == null || itemPosition != parent.getAdapter().getItemCount() - 1 || itemPosition <= 0) {
      return;
    }
    outRect.set(0, 0, 0, bottomSpacing);
  }
}
