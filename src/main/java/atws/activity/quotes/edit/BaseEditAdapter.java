/*
 * Backs a reorderable, selectable RecyclerView list over an ArrayList of ExpandableHolder rows.
 * ItemTouchCallback reports drag steps, swipes and highlight changes to the adapter through
 * RowTouchListener, and each drag step reorders the list and notifies the view. Each RowViewHolder
 * binds one row and toggles that row's selection on tap, reporting the change to the AdapterHost.
 * It also asks the host to start a drag when its rearrange handle is touched. Subclasses create
 * the holders and may react to swipes or checks.
 */
package atws.activity.quotes.edit;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.ui.table.ExpandableHolder;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;

import utils.ViewJsonUtils;

/**
 * The constructor keeps the list reference it is given, so code that changes getRows() in place
 * must notify the adapter itself.
 */
public abstract class BaseEditAdapter<T extends ExpandableHolder> extends RecyclerView.Adapter<BaseEditAdapter.RowViewHolder> implements ItemTouchCallback.RowTouchListener {
    public final AdapterHost host;
    public ArrayList<T> rows;

    public BaseEditAdapter(ArrayList<T> rows, AdapterHost host) {
        this.rows = rows;
        this.host = host;
    }

    @Override
    public void highlightRow(BaseEditAdapter.RowViewHolder holder) {
        // Called when a drag or swipe starts on this row; clearHighlight undoes it when the touch
        // helper releases the row.
        holder.setHighlighted(true);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /** A swiped row goes to onRowMoved(position, holder), where the adapters that take swipes hear it. */
    @Override
    public void onRowSwiped(int position, BaseEditAdapter.RowViewHolder holder) {
        onRowMoved(position, holder);
    }

    /** The row at the position, held by the holder, was swiped; nothing by default. */
    public void onRowMoved(int position, RowViewHolder holder) {
    }

    /** The row at the position, held by the holder, was checked (tapped, its selection flipped); nothing by default. */
    public void onRowChecked(int position, BaseEditAdapter.RowViewHolder holder) {
    }

    @Override
    public void onRowMoved(int source, int target) {
        // Runs once for each step of a drag with the current and target positions. The list is
        // changed first and the view notified second, so the adapter and the screen stay in the
        // same order.
        ViewJsonUtils.moveElement(rows, source, target);
        notifyItemMoved(source, target);
    }

    @Override
    public void clearHighlight(BaseEditAdapter.RowViewHolder holder) {
        holder.setHighlighted(false);
    }

    public final int rowCount() {
        return rows.size();
    }

    public T getRow2(int index) {
        return rows.get(index);
    }

    public AdapterHost getHost() {
        return host;
    }

    /**
     * A null row is ignored. The host is told after the flag flips, so it sees the new selection
     * state.
     */
    public void toggleSelection(T row) {
        if (row != null) {
            row.setSelected(!row.isSelected());
            if (host != null) {
                host.signalRowSelection();
            }
        }
    }

    public ArrayList<T> getRows() {
        return rows;
    }

    /**
     * Implemented by the screen that owns the adapter. updateAdapter and saveAdapter default to
     * no-ops, so a host must supply only the selection signal and drag start.
     */
    public interface AdapterHost {

        void signalRowSelection();

        void requestDrag(RecyclerView.ViewHolder holder);

        default void updateAdapter() {
            // NOP.
        }

        default void saveAdapter() {
            // NOP.
        }
    }

    /**
     * Holder for rows that can be neither tapped nor dragged: bindRow then sets no click listener,
     * and it hides the rearrange handle if the layout has one.
     */
    public class PassiveRowViewHolder extends RowViewHolder {

        public PassiveRowViewHolder(View v, AdapterHost host) {
            super(v, host);
        }

        @Override
        public boolean isClickable(T row) {
            return false;
        }

        @Override
        public boolean isDraggable(T row) {
            return false;
        }
    }

    public class RowViewHolder extends RecyclerView.ViewHolder {
        public final int backgroundColor;
        public final View rearrangeHandle;
        public final View rowView;
        public final AdapterHost host;

        public RowViewHolder(View v, AdapterHost h) {
            super(v);
            rowView = v;
            // Null when the row layout has no rearrange button; bindRow checks for that.
            rearrangeHandle = v.findViewById(R.id.ImageButtonRearrange);
            // The theme's window background colour, used as the fill while the row is highlighted.
            backgroundColor = BaseUIUtil.getThemeColorForView(v, android.R.attr.windowBackground);
            host = h;
        }


        private void onRowClicked(ExpandableHolder item, View view) {
            toggleSelection((T) item);
        }

        /**
         * Asks for a drag on touch-down only and returns false, so the touch is not consumed.
         * ItemTouchCallback turns long-press drag off, so this request is how a drag begins.
         */
        private boolean onRearrangeTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                host.requestDrag(this);
            }
            return false;
        }

        /**
         * The click listener is set only for clickable rows. A non-draggable row gets its handle
         * hidden rather than a touch listener.
         */
        public void bindRow(T row) {
            if (isClickable(row)) {
                rowView.setOnClickListener(v -> RowViewHolder.this.onRowClicked(row, v));
            }
            if (rearrangeHandle != null) {
                if (isDraggable(row)) {
                    rearrangeHandle.setOnTouchListener((v, event) -> RowViewHolder.this.onRearrangeTouch(v, event));
                } else {
                    BaseUIUtil.setVisible(rearrangeHandle, false);
                }
            }
        }

        public void toggleSelection(T row) {
            BaseEditAdapter.this.toggleSelection(row);
            // Runs after the model flip, so onRowChecked sees the row already in its new state.
            onRowChecked(getAdapterPosition(), this);
        }


        public void setHighlighted(boolean highlighted) {
            // A null background removes the highlight and leaves the row's own layout background
            // unset.
            rowView.setBackground(highlighted ? new ColorDrawable(backgroundColor) : null);
        }

        public boolean isClickable(T item) {
            return true;
        }

        public boolean isDraggable(T item) {
            return true;
        }
    }
}
