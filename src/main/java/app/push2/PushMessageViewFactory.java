/*
 * Supplies the table column that builds row holders for push message rows. Each holder looks up
 * its views once, keeps the subtitle and extra views hidden, and on every bind writes title, date
 * and body before reapplying the expanded or collapsed look, because holders are reused across
 * rows.
 */
package app.push2;

import portfoliodata.Descriptor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import app.ids.ViewIds;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import com.raltara.service.PushMessage;

/**
 * View factory for the list of all Push Messages; uses PushMessageRow as model.
 */
public class PushMessageViewFactory extends TableColumn<PushMessageRow> {
    @Override
    public ColumnHolder createHolder(View view) {
        return new PushMessageViewHolder(view);
    }

    public static class PushMessageViewHolder extends ColumnHolder<PushMessageRow, Descriptor> {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView dateView;
        private final TextView detailView;
        private final ChevronView chevronView;
        private final TextView extraView;
        private final View separatorView;

        public PushMessageViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(ViewIds.push_title);
            subtitleView = (TextView) view.findViewById(ViewIds.push_subtitle);
            dateView = (TextView) view.findViewById(ViewIds.push_date);
            detailView = (TextView) view.findViewById(ViewIds.push_detail);
            chevronView = (ChevronView) view.findViewById(ViewIds.push_chevron);
            extraView = (TextView) view.findViewById(ViewIds.push_extra);
            separatorView = view.findViewById(ViewIds.push_separator);

            // These two views stay hidden; bindRow never writes to them.
            subtitleView.setVisibility(View.GONE);
            extraView.setVisibility(View.GONE);
            // A null row gives the collapsed look with a bold date, the same as an unread,
            // collapsed entry.
            setExpanded(null);
        }

        private void setExpanded(PushMessageRow viewData) {
            // Expanded only when a row is bound and flagged; PushMessageRow.setFlagged sets that
            // flag.
            boolean expanded = viewData != null && viewData.isFlagged();
            // The chevron points up while the body is open and down while it is closed.
            chevronView.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
            detailView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // The separator's visibility follows the expanded flag through BaseUIUtil.
            BaseUIUtil.setInvisible(separatorView, expanded);
            int style = Typeface.BOLD;
            // A bold date marks unread; expanding a row marks its message read, so the next bind
            // draws the date normal. Example: an unread collapsed row shows bold, and after
            // expansion and rebind it shows normal.
            if (viewData != null && !viewData.getMessage().isUnread()) {
                style = Typeface.NORMAL;
            }
            dateView.setTypeface(Typeface.SERIF, style);
        }

        @Override
        public void bindRow(PushMessageRow viewData) {
            PushMessage message = viewData.getMessage();
            titleView.setText(message.getTitle());
            dateView.setText(message.getDateText());
            detailView.setText(message.getBody());
            // Must run after the texts are set and on every bind, since a reused holder still
            // carries the previous row's look.
            setExpanded(viewData);
        }
    }
}
