/*
 * Placeholder row at a given level for an account whose sub-accounts the adapter subscribes to
 * when the row is bound. It never expands, and its title and text are the fixed fetch-data label.
 */
package atws.shared.account;

import account.AllocationAccount;

import app.resources.AndroidResources;

import app.ids.StringIds;

public class FetchDataItem extends ExpandableAllocationBaseItem {
	public final AllocationAccount account;
	
	public FetchDataItem(AllocationAccount parentAccount, int level, ExpandableAllocationDisplayMode displayMode) {
		// Not expandable, and the adapter draws it with the fetch-data layout.
		super(false, level, displayMode);
		account = parentAccount;
	}

	@Override public String getTitle() {
		return toString();
	}

	@Override
	public ExpandableAllocationItemType getItemType() {
		return ExpandableAllocationItemType.FETCH_DATA;
	}
	
	
	public AllocationAccount getAccount() {
		return account;
	}

	@Override public String toString() {
		return AndroidResources.getString(StringIds.fetchData);
	}
}
