/*
 * Turns ItemTouchHelper gestures into calls on a RowTouchListener, normally a BaseEditAdapter.
 * Vertical drags reorder rows through onRowMoved. Horizontal swipes reach onRowSwiped only when
 * swipes are enabled. The dragged or swiped row is highlighted while active and cleared when the
 * helper releases it. Drags must be started explicitly, since long-press drag is off.
 */
package atws.activity.quotes.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
    public final RowTouchListener host;
    public final boolean swipeEnabled;

    /**
     * Swipes are off with this constructor.
     */
    public ItemTouchCallback(RowTouchListener host) {
        this(host, false);
    }

    public ItemTouchCallback(RowTouchListener host, boolean swipeEnabled) {
        this.host = host;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Only rows held by a RowViewHolder get highlighting; other holders are left alone.
        if (viewHolder instanceof BaseEditAdapter.RowViewHolder) {
            BaseEditAdapter.RowViewHolder holder = ((BaseEditAdapter.RowViewHolder) viewHolder);
            host.clearHighlight(holder);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Declares up/down drag and left/right swipe; isItemViewSwipeEnabled still decides whether
        // swipes actually run.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Called for each step of a drag. Returning true tells the helper the move was applied, so
        // it carries on from the new positions.
        host.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Highlights the row on drag or swipe start. The idle state, reported on release, is
        // skipped here; clearView removes the highlight.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof BaseEditAdapter.RowViewHolder) {
                BaseEditAdapter.RowViewHolder holder = ((BaseEditAdapter.RowViewHolder) viewHolder);
                host.highlightRow(holder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (viewHolder instanceof BaseEditAdapter.RowViewHolder) {
            BaseEditAdapter.RowViewHolder holder = ((BaseEditAdapter.RowViewHolder) viewHolder);
            host.onRowSwiped(viewHolder.getAdapterPosition(), holder);
        }
    }

    public interface RowTouchListener {

        void clearHighlight(BaseEditAdapter.RowViewHolder holder);

        void highlightRow(BaseEditAdapter.RowViewHolder holder);

        void onRowSwiped(int position, BaseEditAdapter.RowViewHolder holder);

        void onRowMoved(int source, int target);
    }
}
