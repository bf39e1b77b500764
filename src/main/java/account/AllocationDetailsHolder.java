/*
 * Holds the accounts of one allocation type, together with sub-allocations grouped by parent
 * account, and answers lookups over both. Holders are built from message fields, from prepared
 * account lists, or as filtered copies. Unless a holder is marked initialized, init stamps its
 * type on each account, applies the allocation methods string and sets pending flags from
 * allocation ids. parsePending later reconciles pending flags against a new server list and
 * returns the accounts that flipped. The account objects are shared, so flags set here change them
 * wherever they are listed.
 */
package account;

import static common.BaseUtils.equalStrings;
import static common.BaseUtils.isNotEmpty;
import static common.BaseUtils.isEmptyMap;
import static common.BaseUtils.isEmpty;
import static utils.CommonUtils2.isEmptyCollection;

import control.Control;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import app.locale.LocalizedStrings;
import app.message.FixFieldMap;
import app.text.tags.FixTags;
import utils.CommonUtils2;

public class AllocationDetailsHolder {
	// Accounts
	public /*not final*/ CopyOnWriteArrayList<AllocationAccount> accounts;
	public AllocationType type;
    public enum AllocationType {
    	ALL		('0', "all"),
		ACCOUNT	('A', "accounts"),
		MODEL	('M', "models"),
		GROUP	('G', "groups"),
		PROFILE	('P', "profiles"),
		UNKNOWN	('-', "unknown");

    	private final char m_shortCode;
    	private final String m_fullCode;

    	AllocationType(Character shortCode, final String fullCode) {
    		this.m_shortCode = shortCode;
    		this.m_fullCode = fullCode;
    	}

    	/**
    	 * Only A, M, G and P map to types; '0' and every other character give UNKNOWN, so ALL is
    	 * not produced here.
    	 */
    	public static AllocationType getByShortCode( char code) {
    		switch (code) {
    			case 'A':
    				return ACCOUNT;
    			case 'M':
    				return MODEL;
    			case 'G':
    				return GROUP;
    			case 'P':
    				return PROFILE;
    			default:
    				return UNKNOWN;
    		}
    	}

    	/**
    	 * ALL falls into the default branch and shows the unknown text.
    	 */
    	public String displayName() {
    		switch (m_shortCode) {
    			case 'A':
    				return LocalizedStrings.translate( LocalizedStrings.account);
    			case 'M':
    				return LocalizedStrings.translate( LocalizedStrings.model);
    			case 'G':
    				return LocalizedStrings.translate( LocalizedStrings.group);
    			case 'P':
    				return LocalizedStrings.translate( LocalizedStrings.profile);
    			default:
    				return LocalizedStrings.translate( LocalizedStrings.unknown);
    		}
    	}

    	public String fullCode() {
    		return m_fullCode;
    	}

    	public char shortCode() {
    		return m_shortCode;
		}
    }

    public enum SearchBy {
    	ID, NAME, ACCOUNT_ID
    }

    /**
     * Maps a parent account to its sub-allocation list. It is filled by addSubAllocations, and
     * getSubAllocationMap hands out this live map.
     */
    public final Map<AllocationAccount, List<AllocationAccount>> subAllocations = new ConcurrentHashMap<AllocationAccount, List<AllocationAccount>>();

    /** parses allocation details from message fields */
    public AllocationDetailsHolder( FixFieldMap pairs, final String parentAllocationId) {
		// read allocations
		Character allocChar = FixTags.allocationType.readValue( pairs);
		// A missing type field is treated as UNKNOWN and logged, but parsing continues.
		AllocationType aType = allocChar == null ? AllocationType.UNKNOWN : AllocationType.getByShortCode( allocChar.charValue());
		if (aType == AllocationType.UNKNOWN) {
    		CommonUtils2.logErrorMessage("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + allocChar);
		}

		String allocationId = FixTags.allocationId.readFrom2( pairs);
	    CopyOnWriteArrayList<AllocationAccount> mAccounts = AllocationDataHolder.parseAccounts( FixTags.accountIds.readFrom2( pairs), allocationId, parentAllocationId, FixTags.accountName.readFrom2(pairs));
	    List<String> mPendigAllocationIds = new ArrayList<String>();
	    // Pending ids are kept as raw strings split on semicolons, e.g. "12;15" gives 12 and 15,
	    // and init matches them to account ids.
	    String pendingIds = FixTags.pendingIds.readFrom2( pairs);
		// Splitting runs only when isNotEmpty returns true for the pending string.
		if (isNotEmpty( pendingIds))
	    	for (String s : pendingIds.split( ";"))
	    		try {
	    			mPendigAllocationIds.add(s);
	    		} catch (Exception ex) {
	        		CommonUtils2.logErrorMessage("AllocationDetailsHolder.parseAllocationDetails: Alloc ID for Pending Account with wrong format=" + s);
	    		}
		// The group name is read only for GROUP holders. Initialized is false, so init tags the
		// accounts, applies the methods and marks pending accounts.
		init(aType, mAccounts, mPendigAllocationIds, FixTags.methods.readFrom2( pairs), aType == AllocationType.GROUP ? FixTags.groupName.readFrom2(pairs) : null, false);
	}

    /**
     * Stores type and list as given without init, so accounts are not re-tagged, no methods apply
     * and no pending flags change.
     */
    public AllocationDetailsHolder( AllocationType mType, CopyOnWriteArrayList<AllocationAccount> mAccounts) {
    	this.type = mType;
    	this.accounts = mAccounts;
	}

    /**
     * Builds an ACCOUNT holder with full init and pending marking.
     */
    public AllocationDetailsHolder( CopyOnWriteArrayList<AllocationAccount> mAccounts, List<AllocationAccount> pendingAccounts, String methods) {
		this( mAccounts, pendingAccounts, methods, AllocationType.ACCOUNT, false);
    }

	public AllocationDetailsHolder(CopyOnWriteArrayList<AllocationAccount> mAccounts, List<AllocationAccount> pendingAccounts, String methods, AllocationType type, boolean intialized) {
		init(type, mAccounts, new ArrayList<String>(), methods, null, intialized);

    	// Pending accounts are matched by equals on the account objects. Init received an empty id
    	// list, so it marked nothing itself.
    	if (!isEmptyCollection(pendingAccounts) && !intialized) {
			// fill pending/ready
    		for (AllocationAccount allocationAccount : mAccounts) {
				if (pendingAccounts.contains(allocationAccount)) {
					allocationAccount.setPending( true);
				}
			}
    	}
	}

    /**
     * Copies the list but runs no init, so the accounts keep their own types, methods and pending
     * flags.
     */
    public static AllocationDetailsHolder fromAccounts( List<AllocationAccount> accounts, AllocationType type) {
    	return new AllocationDetailsHolder( new CopyOnWriteArrayList<AllocationAccount>(accounts), null, null, type, true);
    }

	public final void init(AllocationType mType, CopyOnWriteArrayList<AllocationAccount> mAccounts, List<String> mPendigAllocationIds, String methods, String groupName, boolean initialized) {
		this.type = mType;
    	this.accounts = mAccounts;

    	// Initialized holders only take the type and the list.
    	if (initialized)
    		return;

    	// Every account is stamped with this holder's type, overwriting any earlier one.
    	for (AllocationAccount allocationAccount : accounts) {
			allocationAccount.setAllocationType(type);
		}

    	// assign allocation methods from methods
		if ( !isEmpty( methods)) {
			AllocationProperties.applyAllocations( accounts, methods, groupName);
		}

		// This only marks accounts pending and never clears a flag; accounts without an id stay as
		// they were.
		if (!isEmptyCollection( mPendigAllocationIds)) {
			for (AllocationAccount acc : accounts) {
				String allocationId = acc.getAllocationId();
				if (allocationId != null && mPendigAllocationIds.contains( allocationId))
					acc.setPending( true);
			}
		}
	}

	/**
	 * Scans in list order and returns the first account matching on the chosen field, or null.
	 */
	public static AllocationAccount search(String searchValue, SearchBy searchBy, List<AllocationAccount> smAccounts) {
    	for ( AllocationAccount account : smAccounts) {
   			String allocationId = account.getAllocationId();
   			// An ID match also needs isNotEmpty to hold for the id; NAME compares alias and
   			// ACCOUNT_ID compares account number, all ignoring case and null-tolerant.
   			if ( searchBy == SearchBy.ID && isNotEmpty(allocationId) && CommonUtils2.equalsIgnoreCaseNullable(allocationId, searchValue)
				|| searchBy == SearchBy.NAME && CommonUtils2.equalsIgnoreCaseNullable(account.getAlias(), searchValue)
				|| searchBy == SearchBy.ACCOUNT_ID && CommonUtils2.equalsIgnoreCaseNullable(account.getAccountNumber(), searchValue))
   				return account;
		}

    	return null;
    }

	public List<AllocationAccount> getAccounts() {
		return accounts;
	}

	/**
	 * Example of the replace: current [a, b, c] with incoming [b, d] becomes [a, c, b, d], so
	 * matched entries move to the end. A new parent gets its own copy of the incoming list.
	 */
	public void addSubAllocations(AllocationAccount account, List<AllocationAccount> subAllocations) {
		List<AllocationAccount> current = this.subAllocations.get(account);
		if (current != null) {
			// replace existing entries
			current.removeAll(subAllocations);
			current.addAll(subAllocations);
		} else {
			this.subAllocations.put(account, new CopyOnWriteArrayList<AllocationAccount>(subAllocations));
		}
	}

	/**
	 * The list of account can contain accounts without allocationIDs. Need to match their presence by name
	 */
	public AllocationDetailsHolder filterByNames(List<String> accountsNames) {
		// Null or empty names return this holder itself, not a copy.
		if (isEmptyCollection(accountsNames))
			return this;

		LinkedList<AllocationAccount> linkedList = new LinkedList<AllocationAccount>();
		for (int i = 0; i < accounts.size(); i++) {
			AllocationAccount allocationAccount = accounts.get(i);
			String accountId = allocationAccount.getAllocationId();
			// Accounts without an allocation id are matched by account number, e.g. an account
			// with no id and number X is kept when the names contain X.
			String name = isEmpty( accountId) ? allocationAccount.getAccountNumber() : accountId;
			if (accountsNames.contains(name)) {
				linkedList.add(allocationAccount);
			}
		}

		CopyOnWriteArrayList<AllocationAccount> mAccounts = new CopyOnWriteArrayList<AllocationAccount>(linkedList);
		// The copy keeps the type but no sub-allocations, and runs no init.
		return new AllocationDetailsHolder( type, mAccounts);
	}

	/**
	 * Compares the value with each account's getAccountCode and returns the first match; an empty
	 * value returns null.
	 */
	public AllocationAccount findByAlias(String alias) {
		if (isEmpty( alias))
			return null;
		for (AllocationAccount account : accounts) {
			if (equalStrings( account.getAccountCode(), alias))
				return account;
		}
		return null;
	}

	public AllocationAccount find( String searchValue, SearchBy searchBy) {
		return search( searchValue, searchBy, accounts);
	}

	/**
	 * Returns the first master account in list order, or null if there is none.
	 */
	public AllocationAccount findDefault() {
		for (AllocationAccount account : accounts) {
			if (account.isMaster())
				return account;
		}
		return null;
	}

	/**
	 * Parents are visited in the concurrent map's unspecified iteration order, so when several
	 * sub-lists match, which account is returned is not fixed.
	 */
	public AllocationAccount findSub( String searchValue, SearchBy searchBy) {
		for (AllocationAccount key : subAllocations.keySet()) {
			AllocationAccount found = search( searchValue, searchBy, subAllocations.get( key));
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * A null type makes getAllocationsOfType take every sub-list whole.
	 */
	public List<AllocationAccount> getAllSubAccounts() {
		return getAllocationsOfType( null);
	}

	/**
	 * Returns a new list, empty for a null or unknown parent, holding only that parent's
	 * sub-allocations whose type equals the given one.
	 */
	public List<AllocationAccount> getSubAllocations( AllocationType type, AllocationAccount parent) {
		List<AllocationAccount> result = new ArrayList<AllocationAccount>( 1);

		if (parent == null)
			return result;

		List<AllocationAccount> listFull = subAllocations.get( parent);
		if ( !isEmptyCollection( listFull)) {
			for (AllocationAccount allocationAccount : listFull) {
				if ( allocationAccount.getAllocationType() != type)
					continue;

				result.add( allocationAccount);
			}
		}
		return result;
	}

	/**
	 * Flattens all parents' lists in map order; an account listed under two parents appears twice.
	 */
	public List<AllocationAccount> getAllocationsOfType( AllocationType type) {
		List<AllocationAccount> result = new ArrayList<AllocationAccount>( 1);
		Collection<List<AllocationAccount>> allocations = subAllocations.values();
		for (List<AllocationAccount> list : allocations) {
			if (type == null) {
				result.addAll(list);
			} else {
				for (AllocationAccount allocationAccount : list) {
					if (allocationAccount.getAllocationType() == type)
						result.add(allocationAccount);
				}
			}
		}
		return result;
	}

	public boolean hasSubAllocations() {
		return !isEmptyMap( subAllocations);
	}

	/**
     * Updates Pending/Ready states of the accounts and returns the accounts whose state changed
     * @param recievedPending pending IDs string; its format depends on whether pending support is enabled
     */
	public List<AllocationAccount> parsePending(String recievedPending) {
		List<AllocationAccount> changedAccounts = new ArrayList<AllocationAccount>();

		// With pending support, each token must parse as an integer and is re-rendered, so "007"
		// matches an account id "7"; bad tokens are logged and skipped.
		if (Control.getInstance().getAllowedFeatures().isPendingSupported()) {
			// parse numeric IDs passed from server
			List<String> mPendigAllocationIds = new ArrayList<String>();
			for (String s : recievedPending.split(";")) {
				try {
					mPendigAllocationIds.add( String.valueOf( Integer.parseInt(s)));
				} catch (Exception e) {
					CommonUtils2.logErrorMessage("AllocationDetailsHolder.parseAlocationDetails: Alloc ID for Pending Account with wrong format=" + s);
				}
			}

			// A string with no valid number changes no flags in this mode.
			if (!isEmptyCollection( mPendigAllocationIds)) {
				// change pending flag
				for (AllocationAccount account : accounts) {
					// An account flips only when its flag disagrees with the list. Example: with 5
					// pending and 6 ready, a list holding 6 makes 5 ready and 6 pending, and both
					// are returned.
					if ( account.isPending() && !mPendigAllocationIds.contains( account.getAllocationId())) {
						CommonUtils2.logMessageWithFlag( String.format( "Account '%s' state changed: from PENDING to READY", account.getDisplayId()), true);
						account.setPending( false);
						changedAccounts.add( account);
					} else if ( !account.isPending() && mPendigAllocationIds.contains( account.getAllocationId())) {
						CommonUtils2.logErrorMessage( String.format( "Account '%s' state changed: from READY to PENDING", account.getDisplayId()));
						account.setPending( true);
						changedAccounts.add( account);
					}
				}
			}
		} else {
			// recievedPending here is a list of accounts to parse
			List<AllocationAccount> mPendigAccounts = AllocationDataHolder.parseAccounts( recievedPending, null, null, null);
			// update pending flags
			for (AllocationAccount account : accounts) {
				if ( account.isPending() && !mPendigAccounts.contains( account)) {
					CommonUtils2.logMessageWithFlag( String.format( "Account '%s' state changed: from PENDING to READY", account.getDisplayId()), true);
					account.setPending( false);
					changedAccounts.add( account);
				} else if ( !account.isPending() && mPendigAccounts.contains( account)) {
					CommonUtils2.logErrorMessage( String.format( "Account '%s' state changed: from READY to PENDING", account.getDisplayId()));
					account.setPending( true);
					changedAccounts.add( account);
				}
			}
		}
		return changedAccounts;
	}

	public Map<AllocationAccount, List<AllocationAccount>> getSubAllocationMap() {
		return subAllocations;
	}

	public AllocationType getType() {
		return type;
	}

	@Override
	public String toString() {
		// Prints the full type code and the account list, then one line per parent with its
		// sub-allocations.
		StringBuilder sb = new StringBuilder();
		sb.append("Type=").append(type.m_fullCode).append(":");

		if (!isEmptyCollection( accounts)) {
			// list of master accounts
			sb.append(accounts);
		}

		if (!isEmptyMap( subAllocations)) {
			// list of sub-accounts
			sb.append("\n").append(type.fullCode()).append("Sub-allocations:");
			for (AllocationAccount parentAccount : subAllocations.keySet()) {
				sb.append("\n").append(parentAccount).append("=").append(subAllocations.get(parentAccount));
			}
		}
		return sb.toString();
	}
}
