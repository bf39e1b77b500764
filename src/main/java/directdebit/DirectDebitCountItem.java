package directdebit;

import atws.shared.ui.TreeAdapter;

/**
 * Closing row of an account without transactions, showing the filter's empty text.
 */
public class DirectDebitCountItem extends TreeAdapter.DefaultTreeNode implements DirectDebitListItem {

    public final int m_textId;

    public DirectDebitCountItem(int textId) {
        m_textId = textId;
    }

    public int getTextId() {
        return m_textId;
    }

    @Override
    public int getViewType() {
        return 7;
    }
}
