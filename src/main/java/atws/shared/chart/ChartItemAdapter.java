/*
 * Base for selectable chart-option lists whose items come from a string list through the subclass
 * hook buildItems. Each item's tag is the selection key used by getItem and indexOfItem, while its
 * text and description fill a single TextView per row.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.ui.SelectableAdapter;

import app.ids.LayoutIds2;

import utils.StringList;

public abstract class ChartItemAdapter extends SelectableAdapter<ChartItemAdapter.ItemViewHolder, String> {

    public final ChartItem[] items;
    public final LayoutInflater inflater;
    public final int layoutRes;

    public ChartItemAdapter(StringList periods, Context c) {
        this(periods, c, LayoutIds2.chartItemLayout);
    }

    public ChartItemAdapter(StringList periods, Context c, int itemLayout) {
        ChartItem[] tmp = buildItems(periods);
        // A null result from buildItems becomes an empty array, so getItemCount returns 0 and the
        // lookups below never dereference a null array.
        items = tmp == null ? new ChartItem[0] : tmp;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes = itemLayout;
    }

    /**
     * The constructor calls this before subclass field initializers have run, so an implementation
     * should rely only on the periods argument. Returning null yields an empty list.
     */
    public abstract ChartItem[] buildItems(StringList periods);

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public String getItem(int item) {
        // The position must lie within items; an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        return items[item].tag();
    }

    @Override
    public int indexOfItem(String period) {
        // This is a linear scan by tag; with duplicate tags the first match wins, and the method
        // returns -1 when nothing matches.
        for (int i = 0; i < items.length; i++) {
            if (items[i].tag().equals(period)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder h, int p) {
        // The superclass bind runs first so its selection state is applied before the label text
        // is set.
        super.onBindViewHolder(h, p);

        ChartItem item = items[p];
        h.label.setText(item.getText());
        h.label.setContentDescription(item.getDescription());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The row layout's root must itself be a TextView, because it is cast directly and used as
        // the holder's label.
        final TextView label = (TextView) inflater.inflate(layoutRes, parent, false);
        return new ItemViewHolder(label, this);
    }

    public static class ItemViewHolder extends SelectableAdapter.SelectableViewHolder {

        public final TextView label;

        /**
         * The label is the item view itself, so text and content description are set on the whole
         * row.
         */
        public ItemViewHolder(TextView v, ChartItemAdapter adapter) {
            super(v, adapter);
            label = v;
        }
    }

    public interface ChartItem {
        public String tag();

        public CharSequence getText();

        public CharSequence getDescription();
    }
}
