/*
 * Base spinner adapter that inflates one layout for each new row, applies an optional fixed
 * height, and fills the row with the text a subclass returns from formatItem; each item id is its
 * position.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class InflatedItemAdapter extends BaseAdapter implements TwsSpinnerEditor.Adapter {

    public final LayoutInflater inflater;
    public final int layoutResId;

    // -3 keeps the height from the inflated layout
    public int itemHeight = -3;

    public InflatedItemAdapter(Context context, int layoutResId) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
            // The height is applied only at inflation, so a recycled view keeps the height it was
            // given then.
            if (itemHeight != -3) {
                view.getLayoutParams().height = itemHeight;
            }
        }
        CharSequence text = formatItem(position);
        // The inflated layout's root must be a TextView for this cast.
        TextView textView = (TextView) view;
        textView.setText(text);

        return textView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
