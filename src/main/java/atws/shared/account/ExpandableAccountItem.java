/*
 * Builds the tree row for one account. The row is expandable when the display mode allows showing
 * its sub-accounts or its parent accounts and at least one of them passes the account filter. The
 * constructor then adds those accounts as children one level deeper. Filtering keeps the accounts
 * whose display id is in the filter list, and an empty filter lets every account through.
 */
package atws.shared.account;

import account.AllocationAccount;

import app.resources.AndroidResources;

import app.ids.StringIds;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

/**
 * ExpandableAllocationItem for Single Account.
 */
public class ExpandableAccountItem extends ExpandableAllocationBaseItem {
    public final AllocationAccount account;
    
    public ExpandableAccountItem(AllocationAccount account, String currency, int level,
			ExpandableAllocationDisplayMode displayMode, List<String> accountFilter) {
        super(hasVisibleSubAccounts(account, displayMode, accountFilter) || hasVisibleSubModels(account, displayMode, accountFilter), level, displayMode);
        this.account = account;
        // A tracked account lists its filtered sub-accounts. A profile-linked one gets a single
        // child instead. Any other account gets no sub-account children even though the row was
        // marked expandable.
        if (hasVisibleSubAccounts(account, displayMode, accountFilter)) {
            if (account.isTracked()) {
                populateChildren(filterAccounts(account.getSubAccounts(), accountFilter), currency, level + 1, accountFilter);
            } else if (account.isProfileLinked()) {
            	setSingleChild(account, level + 1);
            }
        }
        if (hasVisibleSubModels(account, displayMode, accountFilter)) {
            populateChildren(filterAccounts(account.getParentAccounts(), accountFilter), currency, level + 1, accountFilter);
        }
    }
    
    public static boolean hasVisibleSubAccounts(AllocationAccount account, ExpandableAllocationDisplayMode displayMode, List<String> accountFilter ) {
    	return displayMode.displaySubAccounts() && account.needsSync()
    			&& anyAccountMatches(account.getSubAccounts(), accountFilter);
    }

    public static boolean hasVisibleSubModels(AllocationAccount account, ExpandableAllocationDisplayMode displayMode, List<String> accountFilter ) {
    	return displayMode.displaySubModels() && account.isOrphan()
    			&& anyAccountMatches(account.getParentAccounts(), accountFilter);
    }
		
	public static List<AllocationAccount> filterAccounts(List<AllocationAccount> accounts, List<String> accountFilter) {
		if (CommonUtils2.isEmptyCollection(accountFilter)) {
			return accounts;
		}
		// Keeps the input order. With filter ["U1"] and accounts U1, U2, only U1 is returned.
		List<AllocationAccount> filteredAccounts = new ArrayList<>(1);
		for (AllocationAccount account : accounts) {
			if (accountFilter.contains(account.getDisplayId())) {
				filteredAccounts.add(account);
			}
		}
		return filteredAccounts;
	}
    
	/**
	 * Decides expandability. An empty filter gives true even when accounts is empty.
	 */
	public static boolean anyAccountMatches(List<AllocationAccount> accounts, List<String> accountFilter) {
		if (CommonUtils2.isEmptyCollection(accountFilter)) {
			return true;
		}
		for (AllocationAccount account : accounts) {
			if (accountFilter.contains(account.getDisplayId())) {
				return true;
			}
		}
		return false;
	}
	
    @Override
    public String getTitle() {
        return account.getDisplayId();
    }

    @Override
    public ExpandableAllocationItemType getItemType() {
        // A row with no visible children is shown as a selectable child row rather than a group.
        return isExpandable() ? ExpandableAllocationItemType.EXPANDABLE : ExpandableAllocationItemType.CHILD;
    }
    
	public AllocationAccount getAccount() {
        return account;
    }
    
    @Override
    public String toString() {
        // When the allowed features hide the all-accounts alias and the account carries the all
        // code, a fixed label replaces the alias.
        return !Control.getInstance().getAllowedFeatures().showAllAccountAlias() && account.hasAllCode() ? AndroidResources.getString(StringIds.allAccounts) : account.getDisplayAlias();
    }
}
