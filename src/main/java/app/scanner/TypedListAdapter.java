/*
 * Base adapter that shows a list as single auto-scaled text rows; subclasses supply only the label
 * for a position through getItemLabel. getView inflates a row once, keeps an ItemViewHolder in its
 * tag and reuses recycled rows, so each bind only resets size, rescales and sets the label.
 */
package app.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

import atws.shared.util.BaseUIUtil;

import java.util.List;

/**
 * Common Base Adapter for a typed List.
 */
public abstract class TypedListAdapter<T extends List> extends BaseAdapter {

    public final LayoutInflater inflater;
    /**
     * Rows scale text to 90% of display width, in integer math: 1080 px gives 972.
     */
    public final int pageWidth = 90 * BaseUIUtil.getDisplayMetrics().widthPixels / 100;

    public T items;

    public static class ItemViewHolder {
        public final TextView textView;
        public final float textSize;
        public final int maxWidth;

        public ItemViewHolder(View row, int maxWidth) {
            textView = BaseUIUtil.findTextView(row, ViewIds.Rh);
            textSize = textView.getTextSize();
            this.maxWidth = maxWidth;
        }


        public void bindText(String text) {
            // Restores the size captured when the holder was made before scaling, since a recycled
            // row may have been shrunk for a longer label.
            textView.getPaint().setTextSize(textSize);
            BaseUIUtil.setTextAutoScaled(textView, text, maxWidth);
            textView.setText(text);
        }
    }

    public TypedListAdapter(T items, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public T getItems() {
        return items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return getItems() != null ? getItems().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public abstract String getItemLabel(T items, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(LayoutIds2.z2, parent, false);
            // New rows get a holder stored in their tag; recycled rows reuse it below.
            holder = new ItemViewHolder(row, pageWidth);
            row.setTag(holder);
        } else {
            holder = (ItemViewHolder) row.getTag();
        }
        String item = getItemLabel(getItems(), position);
        holder.bindText(item);
        return row;
    }

}
