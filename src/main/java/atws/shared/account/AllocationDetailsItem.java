/*
 * Wraps one allocation holder as a top-level row of the allocation tree. The constructor builds
 * the child rows from the holder's accounts, one level down, and passes along the currency code
 * and the account filter. The title and the display text both come from the holder's allocation
 * type.
 */
package atws.shared.account;

import account.AllocationDetailsHolder;

import app.resources.AndroidResources;

import app.ids.StringIds;

import java.util.List;

/**
 * Expandable item, representing Model, Profile, Group or Account.
 */
public class AllocationDetailsItem extends ExpandableAllocationBaseItem {
	public final AllocationDetailsHolder details;
	
	public AllocationDetailsItem(AllocationDetailsHolder details, 
	        ExpandableAllocationDisplayMode displayMode, List<String> accountFilter) {
		// With no currency code, it delegates with a null currency.
		this(details, null, displayMode, accountFilter);
	}
	
	public AllocationDetailsItem(AllocationDetailsHolder details, String currencyCode, 
	        ExpandableAllocationDisplayMode displayMode, List<String> accountFilter) {
	    // Always expandable and placed at level 0, so the holder's accounts start at level 1.
	    super(true, 0, displayMode);
	    this.details = details;
	    populateChildren(details.getAccounts(), currencyCode, 1, accountFilter);
	}

	@Override public String getTitle() {
		// The title is the type's short code converted to text.
		return String.valueOf(details.getType().shortCode());
	}
	
	@Override
	public ExpandableAllocationItemType getItemType() {
		return  ExpandableAllocationItemType.EXPANDABLE;
	}
	
	public AllocationDetailsHolder getDetails() {
		return details;
	}

	@Override public String toString() {
		AllocationDetailsHolder.AllocationType type = details.getType();
		if (type == AllocationDetailsHolder.AllocationType.MODEL) {
			return AndroidResources.getString(StringIds.model);
		} else if (type == AllocationDetailsHolder.AllocationType.GROUP) { 
			return AndroidResources.getString(StringIds.group);
		} else if (type == AllocationDetailsHolder.AllocationType.PROFILE) { 
			return AndroidResources.getString(StringIds.profile);
		} else if (type == AllocationDetailsHolder.AllocationType.ACCOUNT) { 
			return AndroidResources.getString(StringIds.account);
		} else {
			return AndroidResources.getString(StringIds.allocation);
		}
	}
}
