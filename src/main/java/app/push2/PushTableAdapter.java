/*
 * Table adapter for the push message list that renders rows through PushMessageViewFactory and
 * lets each row expand or collapse. Row clicks go through PushTableDelegate, which collapses all
 * rows when the base click handling does not take the click, and a click on a row's body text
 * toggles that row directly. The delegate needs a KeyParamHolder, which PushSubscriptionSettings
 * supplies with a constant key and empty answers, and changes the delegate reports are forwarded
 * to the adapter's notifyChange.
 */
package app.push2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.ids.LayoutIds2;
import app.ids.ViewIds;
import app.model.BaseRow;

import atws.shared.activity.base.KeyParamHolder;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.ExpandLogic;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;

import java.util.List;

/**
 * Custom adapter to support select/expand.
 */
public class PushTableAdapter extends TableAdapter2<PushMessageRow> {

    public PushTableAdapter(Activity activity, RowSelection rowSelection) {
        super(activity, rowSelection, LayoutIds2.push_message_row, new PushMessageViewFactory());
    }

    // Custom view for expand/collapse: clicking the detail text toggles the row.
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);

        final View detailView = view.findViewById(ViewIds.push_detail);
        // The listener is set again on every getView because views are reused; it captures this
        // call's position, replacing any listener left from an earlier position.
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling flags the row, and flagging a PushMessageRow marks its message read.
                toggleRow(position);
            }
        });

        return view;
    }

    @Override
    public ExpandLogic<PushMessageRow, ?, ?> createExpandLogic() {
        return new PushTableDelegate();
    }

    /**
     * This is only a place holder.
     */
    private static class PushSubscriptionSettings implements KeyParamHolder<String, String> {
        @Override
        public String getKey() {
            // A constant key; the other methods return null or do nothing.
            return "Push Subscription Key";
        }

        @Override
        public void removeKey(String key) {

        }

        @Override
        public String keyFromString(String key) {
            return null;
        }

        @Override
        public void doUnsubscribe(String serverId, boolean internal) {

        }

        @Override
        public String readParam(BaseRow<?, String> parentViewData) {
            return null;
        }

        @Override
        public void subscribe(String key, String param) {

        }
    }

    private class PushTableDelegate extends ExpandLogic<PushMessageRow, String, String> {

        @Override
        public ColumnHolder createRowHolder(View rowView, int position) {
            // Both factory methods build the same holder type as PushMessageViewFactory, so rows
            // made by the delegate look the same as the rest.
            return new PushMessageViewFactory.PushMessageViewHolder(rowView);
        }

        @Override
        public ColumnHolder createHolder(View rowView, PushMessageRow viewData) {
            return new PushMessageViewFactory.PushMessageViewHolder(rowView);
        }

        @Override
        public boolean onRowClick(int position, List<PushMessageRow> dataList) {
            boolean result = super.onRowClick(position, dataList);
            // When the base logic does not handle the click, every row is collapsed.
            if (!result) {
                collapseRows(dataList);
            }
            return result;
        }

        @Override
        public KeyParamHolder<String, String> createParamHolder() {
            return new PushSubscriptionSettings();
        }

        @Override
        public void onChanged() {
            // Redraws the outer adapter.
            PushTableAdapter.this.notifyChange();
        }
    }
}
