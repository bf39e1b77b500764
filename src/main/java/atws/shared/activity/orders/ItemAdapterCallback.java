package atws.shared.activity.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Popup controller of a drop-down order parameter: keeps the selected item, shows the items of the
 * adapter in a list dialog under the header and reports the picked item.
 */
public class ItemAdapterCallback<T> extends OrderPreviewHeaderBase {

    public final ItemCallbacks<T> callbacks;
    public T selectedItem;
    public int selectedPosition = -1;
    public boolean collapsed;
    private final TextPaint measurePaint = new TextPaint();

    /**
     * What the drop-down owner provides to its popup controller.
     */
    public interface ItemCallbacks<T> extends OrderPreviewHeaderBase.HeaderHost {
        void onDropDownModeChanged(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode);

        void openIBot();

        void openDecisionMaker();

        float measureItem(TextPaint paint, T item);

        Rect getLargePadding();

        T createItem(String value);

        String formatItem(T item);

        TextView getLabelView();

        boolean isActive();

        ArrayAdapter<T> getAdapter();

        void openPresetEditor();

        void openIbAlgoHelp();

        String getPresetName();
    }

    public ItemAdapterCallback(ItemCallbacks<T> callbacks) {
        super(callbacks);
        this.callbacks = callbacks;
    }

    public ItemCallbacks<T> getCallbacks() {
        return callbacks;
    }

    public ArrayAdapter<T> getAdapter() {
        return callbacks.getAdapter();
    }

    /**
     * The paint the items are measured with: the label's, which shows the selected item, or a
     * default text paint when there is no label.
     */
    public TextPaint getPaint() {
        TextView label = callbacks.getLabelView();
        return label != null ? label.getPaint() : measurePaint;
    }

    /**
     * The width the drop-down needs to show its widest item, rounded up; 0 without items.
     */
    public int getPreferredWidth() {
        ArrayAdapter<T> adapter = getAdapter();
        float width = 0;
        if (adapter != null) {
            TextPaint paint = getPaint();
            for (int i = 0; i < adapter.getCount(); i++) {
                width = Math.max(width, adapter instanceof DropDownAdapterBase ? ((DropDownAdapterBase<T>) adapter).measureItemWidth(paint, i) : callbacks.measureItem(paint, adapter.getItem(i)));
            }
        }
        return (int) Math.ceil(width);
    }

    public void initialize() {
        updateTouchDelegate();
        refreshViews();
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void selectItem(T item) {
        ArrayAdapter<T> adapter = getAdapter();
        selectedPosition = adapter != null && item != null ? adapter.getPosition(item) : -1;
        setSelected(item);
    }

    /**
     * A position outside the adapter clears the selection.
     */
    public void selectPosition(int position) {
        ArrayAdapter<T> adapter = getAdapter();
        boolean inRange = adapter != null && position >= 0 && position < adapter.getCount();
        selectedPosition = inRange ? position : -1;
        setSelected(inRange ? adapter.getItem(position) : null);
    }

    private void setSelected(T item) {
        T old = selectedItem;
        selectedItem = item;
        if (old != item && (old == null || !old.equals(item))) {
            onItemChanged(item);
        }
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void dismiss() {
        if (getDialog() != null) {
            dismissDialog();
            onSelectionChanged(false);
        }
    }

    /**
     * Shows the selected item in the label of the drop-down.
     */
    public void refreshViews() {
        TextView label = callbacks.getLabelView();
        if (label != null) {
            label.setText(callbacks.formatItem(selectedItem));
        }
    }

    public void refreshItems() {
        ArrayAdapter<T> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onBound() {
        updateTouchDelegate();
    }

    public void onItemChanged(T item) {
        refreshViews();
    }

    public void onItemSelected(T oldVal, T newVal) {
        refreshViews();
    }

    /**
     * @param selected true while the popup is open
     */
    public void onSelectionChanged(boolean selected) {
        View header = getHeaderView();
        if (header != null) {
            header.setActivated(selected);
        }
    }

    @Override
    public void openDialog(Activity context, View view) {
        onShow(context, view);
    }

    public void onShow(Activity context, View headerView) {
        Dialog popup = new AlertDialog.Builder(context)
                .setAdapter(getAdapter(), dialogClickListener)
                .create();
        attachDialog(popup);
        // a cancelled popup (back, outside tap) picks nothing
        popup.setOnCancelListener(d -> onSelectionChanged(false));
        popup.show();
        onSelectionChanged(true);
    }

    @Override
    public void onDialogOptionSelected(int position) {
        T old = selectedItem;
        selectPosition(position);
        onSelectionChanged(false);
        onItemSelected(old, selectedItem);
    }

    public String getEditPresetName() {
        return callbacks.getPresetName();
    }

    public void onIbotKeyClick() {
        dismiss();
        callbacks.openIBot();
    }

    public void onEditPresetClick() {
        dismiss();
        callbacks.openPresetEditor();
    }

    public void onDropDownModeSelected(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        callbacks.onDropDownModeChanged(mode);
        refreshItems();
    }

    public void onIbAlgoHelpClick() {
        dismiss();
        callbacks.openIbAlgoHelp();
    }

    /**
     * Adapter of the popup list: each row shows the text its drop-down formats for the item, and the
     * row type comes from that text (see {@link DropDownRowType}).
     */
    public static class DropDownAdapterBase<T> extends ArrayAdapter<T> {
        public final int resource;
        public final ItemAdapterCallback<T> itemCallback;

        public DropDownAdapterBase(Context context, int resource, List<T> items, ItemAdapterCallback<T> itemCallback) {
            super(context, resource, items);
            this.resource = resource;
            this.itemCallback = itemCallback;
        }

        public ItemAdapterCallback<T> getItemCallback() {
            return itemCallback;
        }

        public LayoutInflater getInflater() {
            return LayoutInflater.from(getContext());
        }

        public String getItemText(int position) {
            return itemCallback.getCallbacks().formatItem(getItem(position));
        }

        public float measureItemWidth(TextPaint paint, int position) {
            return itemCallback.getCallbacks().measureItem(paint, getItem(position));
        }

        @Override
        public int getViewTypeCount() {
            return DropDownRowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return DropDownRowType.getByDisplayName(itemCallback.getCallbacks().formatItem(getItem(position))).id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : getInflater().inflate(resource, parent, false);
            bindItemView(position, view, true);
            return view;
        }

        /**
         * @param markSelected whether the row of the selected item is shown activated
         */
        public void bindItemView(int position, View view, boolean markSelected) {
            TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
            if (text != null) {
                text.setText(getItemText(position));
            }
            view.setActivated(markSelected && position == itemCallback.getSelectedPosition());
        }
    }
}
