/*
 * An adapter base in which each view holder binds one data item. onBindViewHolder first lets
 * SelectableAdapter do its own binding, then hands the holder the item at that position through
 * bindItem. The constructors pass the selection limits to the base class; the two-argument form
 * also passes false for clearing the selection on data change.
 */
package atws.shared.ui;

import android.view.View;

public abstract class ViewHolderAdapter<VH extends ViewHolderAdapter.ViewHolder<D>, D> extends SelectableAdapter<VH, D> {
    public ViewHolderAdapter() {
    }

    public ViewHolderAdapter(int selectedItemsMin, int selectedItemsMax) {
        super(selectedItemsMin, selectedItemsMax, false);
    }

    public ViewHolderAdapter(int selectedItemsMin, int selectedItemsMax, boolean clearSelectionOnDataChange) {
        super(selectedItemsMin, selectedItemsMax, clearSelectionOnDataChange);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);
        // Runs after the base class binding, so a subclass's bindItem can override what that
        // binding set on the views.
        holder.bindItem(getItem(position));
    }

    public static abstract class ViewHolder<D> extends SelectableAdapter.SelectableViewHolder {
        public ViewHolder(View itemView, SelectableAdapter adapter) {
            super(itemView, adapter);
        }

        public ViewHolder(View selectableItemView, View itemView, SelectableAdapter adapter) {
            super(selectableItemView, itemView, adapter);
        }

        /**
         * Called on each bind with the item at the holder's position, so a recycled holder must
         * reset every view it changes.
         */
        public abstract void bindItem(D item);
    }
}
