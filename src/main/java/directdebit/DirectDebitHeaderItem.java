package directdebit;

import atws.shared.ui.TreeAdapter;

/**
 * Closing row of an account that has transactions; a tap loads more of them.
 */
public class DirectDebitHeaderItem extends TreeAdapter.DefaultTreeNode implements DirectDebitListItem {

    @Override
    public int getViewType() {
        return 6;
    }
}
