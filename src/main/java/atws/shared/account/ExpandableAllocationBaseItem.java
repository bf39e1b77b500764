package atws.shared.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.AllocationAccount;

/**
 * A row of the expandable allocation list: a group (expandable, with children one level deeper),
 * a selectable child, or a placeholder for data still being fetched.
 */
public abstract class ExpandableAllocationBaseItem {

    public enum ExpandableAllocationItemType {
        EXPANDABLE, CHILD, FETCH_DATA
    }

    private final boolean m_expandable;
    private final int m_level;
    private final ExpandableAllocationDisplayMode m_displayMode;
    private final List<ExpandableAllocationBaseItem> m_children = new ArrayList<>();
    private boolean m_expanded;

    protected ExpandableAllocationBaseItem(boolean expandable, int level, ExpandableAllocationDisplayMode displayMode) {
        m_expandable = expandable;
        m_level = level;
        m_displayMode = displayMode;
    }

    public abstract String getTitle();

    public abstract ExpandableAllocationItemType getItemType();

    public boolean isExpandable() {
        return m_expandable;
    }

    public int getLevel() {
        return m_level;
    }

    public ExpandableAllocationDisplayMode getDisplayMode() {
        return m_displayMode;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded) {
        m_expanded = expanded && m_expandable;
    }

    public List<ExpandableAllocationBaseItem> getChildren() {
        return Collections.unmodifiableList(m_children);
    }

    /** Adds an account row for each account, at the given level. */
    protected void populateChildren(List<AllocationAccount> accounts, String currency, int level, List<String> accountFilter) {
        if (accounts != null) {
            for (AllocationAccount account : accounts) {
                m_children.add(new ExpandableAccountItem(account, currency, level, m_displayMode, accountFilter));
            }
        }
    }

    /** The only child is a placeholder until the account's sub-accounts are fetched. */
    protected void setSingleChild(AllocationAccount account, int level) {
        m_children.clear();
        m_children.add(new FetchDataItem(account, level, m_displayMode));
    }
}
