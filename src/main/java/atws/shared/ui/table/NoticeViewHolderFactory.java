package atws.shared.ui.table;

import android.view.View;

import app.belrelia.BelreLiaUi;
import app.ids.LayoutIds2;
import app.model.BaseRow;

import crypto.BelreLiaOrigin;

/**
 * Single column of the notice rows that tables insert among their rows: the clarification that the
 * row's label names, as resolved for positions, with the row's listener told when it is dismissed.
 */
public class NoticeViewHolderFactory extends TableColumn {

    /**
     * A row shown as a notice.
     */
    public interface NoticeRow {
        /** The clarification type shown. */
        String getLabel();

        /** Told when the user dismisses the notice. */
        BelreLiaUi.ClarificationDismissListener getDismissListener();
    }

    public NoticeViewHolderFactory() {
        setCellLayout(LayoutIds2.noticeRow);
    }

    @Override
    public ColumnHolder createHolder(View rowView) {
        return new NoticeViewHolder(rowView);
    }

    public static class NoticeViewHolder extends ColumnHolder {
        private final BelreLiaUi m_clarification;

        public NoticeViewHolder(View rowView) {
            super(rowView);
            m_clarification = new BelreLiaUi(rowView, -1);
        }

        /** A reused holder drops the notice of its previous row first. */
        @Override
        public void bindRow(BaseRow row) {
            m_clarification.unsubscribe();
            m_clarification.clear();
            if (row instanceof NoticeRow) {
                NoticeRow notice = (NoticeRow) row;
                m_clarification.setListener(notice.getDismissListener());
                m_clarification.addClarification(notice.getLabel(), BelreLiaOrigin.POSITION);
            }
        }
    }
}
