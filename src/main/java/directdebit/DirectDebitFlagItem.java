package directdebit;

import atws.shared.ui.TreeAdapter;

/**
 * Row above the accounts inviting to enable direct debit; a tap opens the configuration.
 */
public class DirectDebitFlagItem extends TreeAdapter.DefaultTreeNode implements DirectDebitListItem {

    /**
     * True when exactly one listed account can still enroll, for the singular wording.
     */
    public final boolean m_singleAccount;

    public DirectDebitFlagItem(boolean singleAccount) {
        m_singleAccount = singleAccount;
    }

    public boolean isSingleAccount() {
        return m_singleAccount;
    }

    @Override
    public int getViewType() {
        return 5;
    }
}
