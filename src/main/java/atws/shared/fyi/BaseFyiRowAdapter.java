package atws.shared.fyi;

import android.view.View;
import android.widget.TextView;

import app.ids.ViewIds;
import app.model.BaseRow;
import app.resources.AndroidResources;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.util.BaseUIUtil;
import fyi.NotificationItem;

/**
 * Makes the row holders of an FYI list; subclasses choose the holder class.
 */
public abstract class BaseFyiRowAdapter {
    private final BaseFyiListLogic m_logic;

    public BaseFyiRowAdapter(BaseFyiListLogic logic) {
        m_logic = logic;
    }

    public BaseFyiListLogic logic() {
        return m_logic;
    }

    public abstract FyiRowViewHolder createRowHolder(View view, FyiSubscriptionBase<?> subscription);

    /**
     * Holder of one FYI row: the placeholder row shows its message only; a notification row shows
     * its text, time and read state, and opens on a click.
     */
    public static class FyiRowViewHolder extends ColumnHolder {
        private final View m_rowView;
        private final FyiSubscriptionBase<?> m_subscription;
        private final TextView m_titleView;
        private final TextView m_subtitleView;
        private final View m_statusView;
        private final LinkTextView m_linkView;
        protected final TextView m_disclaimerText;

        public FyiRowViewHolder(View view, FyiSubscriptionBase<?> subscription) {
            super(view);
            m_rowView = view;
            m_subscription = subscription;
            m_titleView = view.findViewById(ViewIds.title);
            m_subtitleView = view.findViewById(ViewIds.subtitle);
            m_statusView = view.findViewById(ViewIds.status);
            m_linkView = view.findViewById(ViewIds.link_text);
            m_disclaimerText = view.findViewById(ViewIds.disclaimer);
        }

        public TextView getTitleView() {
            return m_titleView;
        }

        public TextView getSubtitleView() {
            return m_subtitleView;
        }

        public View getStatusView() {
            return m_statusView;
        }

        public LinkTextView getLinkView() {
            return m_linkView;
        }

        @Override
        public void bindRow(BaseRow baseRow) {
            FyiTableRow row = (FyiTableRow) baseRow;
            applyRowState(row);
            if (row.getNotificationData() == null) {
                bindSummary(row);
            } else {
                bindFullDetails(row);
                bindClickListeners(row);
            }
        }

        /** The text shows for every row; a null row is the empty state. */
        public void applyRowState(FyiTableRow row) {
            BaseUIUtil.setVisible(m_linkView, row != null);
        }

        public void bindClickListeners(FyiTableRow row) {
            m_rowView.setOnClickListener(createRowClickListener(row));
        }

        /** A click opens or closes the row, through the disclaimer check of the subscription. */
        public View.OnClickListener createRowClickListener(final FyiTableRow row) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_subscription.processDisclaimer(BaseFyiTableModelAdapter.Origin.ROW_CLICK, row.getNotificationId());
                }
            };
        }

        /** The placeholder row: its message as the title, nothing else. */
        public void bindSummary(FyiTableRow row) {
            m_titleView.setText(row != null ? AndroidResources.getString(row.colorId) : "");
            m_subtitleView.setText("");
            m_linkView.setText("");
            BaseUIUtil.setInvisible(m_statusView, false);
            m_rowView.setOnClickListener(null);
        }

        public void bindFullDetails(FyiTableRow row) {
            NotificationItem data = row.getNotificationData();
            m_titleView.setText(row.getTitleText());
            m_subtitleView.setText(row.getTimeLabel());
            m_linkView.setText(row.getTitleText());
            m_disclaimerText.setText(data.getDetails());
            // The status marks an unread notification.
            BaseUIUtil.setInvisible(m_statusView, !data.getNotification().isRead());
        }
    }
}
