package account;

import app.locale.LocalizedStrings;
import control.AllowedFeatures;
import control.Control;
import java.util.Collections;
import java.util.List;

import utils.CommonUtils2;

/**
 * Account as used for allocation; hashCode uses only accountNumber, which keeps it consistent with
 * equals.
 */
public class AllocationAccount {

	/**
	 * Sentinel meaning "all accounts"; its allocation id is Integer.MAX_VALUE as text, so equals
	 * tells it apart from real accounts with the same number.
	 */
	public static final AllocationAccount allAccount;

	static {
		// Only the label differs by feature: without isImpact the text is wrapped in angle
		// brackets.
		if (AllowedFeatures.isImpact()) {
			allAccount = new AllocationAccount(LocalizedStrings.translate(LocalizedStrings.selectAccount)
					.toUpperCase(), String.valueOf(Integer.MAX_VALUE));
		} else {
			allAccount = new AllocationAccount("<" + LocalizedStrings.translate(LocalizedStrings.selectAccount)
					.toUpperCase() + ">", String.valueOf(Integer.MAX_VALUE));
		}
	}

	public AllocationDetailsHolder.AllocationType allocationType = AllocationDetailsHolder.AllocationType.UNKNOWN;

	public boolean master;
	public final String accountNumber;
	public final String alias;
	public final String allocationId;
	public AllocationProperties allocationDetails;
	public final String accountCode;
	public boolean pending;
	/** Whether the account belongs to the user's own advisor; no message in the code carries it yet. */
	public boolean ourFa;
	/** Whether the account's allocation is fixed; no message in the code carries it yet. */
	public boolean fixed;
	/** Whether the account may trade fractional quantities; no message in the code carries it yet. */
	public boolean fractionsAllowed;
	/** Whether the account's name is hidden for privacy; no message in the code carries it yet. */
	public boolean hidden;
	/** Whether the account may place alerts; no message in the code carries it yet. */
	public boolean alertsAllowed;
	/** Whether the account may place MTA alerts; no message in the code carries it yet. */
	public boolean mtaAlertsAllowed;
	/** Whether the account is an FX account; no message in the code carries it yet. */
	public boolean fxAccount;

	// the account number also serves as the alias
	public AllocationAccount(String accountNumber, String allocId) {
		this(accountNumber, accountNumber, allocId, null);
	}

	/**
	 * An empty or null accountCode falls back to accountNumber, so accountCode is null only when
	 * accountNumber is.
	 */
	public AllocationAccount(String accountNumber, String alias, String allocId, String accountCode) {
		this.accountNumber = accountNumber;
		this.alias = alias;
		this.allocationId = allocId;
		if (CommonUtils2.isEmptyText(accountCode)) {
			this.accountCode = accountNumber;
		} else {
			this.accountCode = accountCode;
		}
	}

	/**
	 * These accounts keep their own identity; any other account is swapped for the first account,
	 * or kept when there is none.
	 */
	public static AllocationAccount fallbackToMaster(final AllocationAccount account) {
		if (account == null) return null;
		if (account.isAccountAllocationType()) return account;
		if (isAllAccount(account)) return account;
		if (account.isManaged()) return account;
		if (account.isMaster()) return account;

		final AllocationAccount master = AllocationDataHolder.getFirstAccount();
		if (master != null) return master;
		return account;
	}

	/**
	 * Masters, non-aggregates and managed aggregates resolve to themselves; null and unmanaged
	 * aggregates resolve to the first account, which may also be null.
	 */
	public static AllocationAccount resolveAccount(final AllocationAccount account) {
		if (account != null && account.isMaster()) {
			return account;
		}

		// aggregates which are not managed resolve to the first account
		if (account != null && (!account.isAggregate() || account.isManaged())) {
			return account;
		}
		return AllocationDataHolder.getFirstAccount();
	}

	public static boolean isSelectableByName(final String fullName) {
		final AllocationAccount account = findAccount(fullName);
		return account != null && account.isSelectable();
	}

	public static boolean isFallbackSelectable(final AllocationAccount account) {
		final AllocationAccount resolved = fallbackToMaster(account);
		return resolved != null && resolved.isSelectable();
	}

	public static boolean isManualOrderTimeAccountSelectable(final String accountName) {
		final AllocationAccount account = getManualOrderTimeAccount(accountName);
		return account != null && account.isSelectable();
	}

	/** Orders for the account must state the manual order time (OATS reporting). */
	public static boolean supportsManualOrderTime(final AllocationAccount account) {
		return account != null && account.isEnabled();
	}

	public static boolean isResolvedSelectable(final AllocationAccount account) {
		final AllocationAccount resolved = resolveAccount(account);
		return resolved != null && resolved.isSelectable();
	}

	/** An account that names a real account number. */
	public static boolean isValidAccount(final AllocationAccount account) {
		return account != null && !CommonUtils2.isEmptyText(account.getAccountNumber());
	}

	/**
	 * One account is chosen, neither none nor all accounts: what FinancialPermissions.isTradingWithoutAccount's
	 * callers ask of it (the account menu's Convert shows with one, the converter's sheet asks for one without it).
	 */
	public static boolean isMissing(final AllocationAccount account) {
		return !isNullOrAllAccount(account);
	}

	public static boolean isNullOrAllAccount(final AllocationAccount account) {
		return account == null || isAllAccount(account);
	}

	public static boolean isAllAccount(final AllocationAccount account) {
		return account != null && CommonUtils2.equalObjects(account, allAccount);
	}

	/**
	 * An empty name means the currently selected account in Control rather than a lookup.
	 */
	public static AllocationAccount findAccount(final String accountName) {
		return CommonUtils2.isEmptyText(accountName)
				? Control.getInstance().getAccount()
				: resolveAccount(AllocationDataHolder.findAccountByIdOrName(accountName));
	}

	/**
	 * The first account stands in when the name is unknown, and the result then still goes through
	 * fallbackToMaster.
	 */
	public static AllocationAccount getManualOrderTimeAccount(final String accountName) {
		AllocationAccount account = AllocationDataHolder.findAccountByIdOrName(accountName);
		if (account == null) {
			account = AllocationDataHolder.getFirstAccount();
			if (account != null) {
				CommonUtils2.logMessage(String.format("Account.getManualOrderTimeAccount: didn't find %s ,using master  %s", accountName, account));
			} else {
				CommonUtils2.logMessage(String.format("Account.getManualOrderTimeAccount: didn't find %s", accountName));
			}
		}
		return fallbackToMaster(account);
	}

	/**
	 * @return true if account type is Account
	 */
	public boolean isAccountAllocationType() {
		return allocationType == AllocationDetailsHolder.AllocationType.ACCOUNT;
	}

	/**
	 * @param detailsHolder properties of given account (or other details) to attach
	 */
	public void setAllocationDetails(final AllocationProperties detailsHolder) {
		this.allocationDetails = detailsHolder;
	}

	public boolean isLinked() {
		return allocationDetails != null && allocationDetails.hasFlagBit4();
	}

	/** An account is read-only while the session is: until the server grants the session read-write. */
	public boolean isReadOnly() {
		return Control.getInstance().getAllowedFeatures().isReadOnly();
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * @return true while the given account is still pending (its data is not ready yet)
	 */
	public static boolean isLoading(final AllocationAccount account) {
		return account != null && account.isPending();
	}

	public boolean isOurFa() {
		return ourFa;
	}

	public boolean isFixed() {
		return fixed;
	}

	public boolean allowsFractions() {
		return fractionsAllowed;
	}

	public boolean isHidden() {
		return hidden;
	}

	public static boolean allowsAlerts(final AllocationAccount account) {
		return account != null && account.alertsAllowed;
	}

	public static boolean allowsMtaAlerts(final AllocationAccount account) {
		return account != null && account.mtaAlertsAllowed;
	}

	public static boolean isFxAccount(final AllocationAccount account) {
		return account != null && account.fxAccount;
	}

	/**
	 * @return true if flag 1 is set or OATS accounts are enforced
	 */
	public boolean isEnabled() {
		// && binds tighter than ||, so the ENFORCE_OATS_ACCOUNTS feature enables every account,
		// even one without details.
		return allocationDetails != null && allocationDetails.hasFlagBit1() || AllowedFeatures.ENFORCE_OATS_ACCOUNTS.isAllowed();
	}

	public boolean isRestricted() {
		return allocationDetails != null && allocationDetails.hasFlagBit2();
	}

	/**
	 * return account is selectable or not
	 * @return boolean value
	 */
	public boolean isSelectable() {
		return isEnabled() && !isRestricted();
	}

	public boolean isInactive() {
		return allocationDetails != null && allocationDetails.hasPropertyBit16();
	}

	public boolean isFlagged() {
		return allocationDetails != null && allocationDetails.hasFlagBits(8);
	}

	public boolean isSupervised() {
		// When the feature is off, every account counts as supervised.
		if (AllowedFeatures.isIgnoreFxPortfolio()) {
			return allocationDetails != null && allocationDetails.hasFlagBit16();
		}
		return true;
	}

	public void setMaster(final boolean master) {
		this.master = master;
	}

	public boolean isManaged() {
		return allocationDetails != null && (allocationDetails.hasFlagBit1() || allocationDetails.hasFlagBit2());
	}

	public boolean isMaster() {
		return master;
	}

	public AllocationDetailsHolder.AllocationType getAllocationType() {
		return this.allocationType;
	}

	public void setAllocationType(final AllocationDetailsHolder.AllocationType allocationType) {
		this.allocationType = allocationType;
	}

	/**
	 * Only a GROUP whose alias is "ALL" (any case) counts as a group allocation.
	 */
	public boolean isGroupAllocation() {
		return allocationType == AllocationDetailsHolder.AllocationType.GROUP
				&& hasAllCode(); // check only for GROUP type
	}

	public boolean isAggregate() {
		return allocationType == AllocationDetailsHolder.AllocationType.GROUP
				|| allocationType == AllocationDetailsHolder.AllocationType.MODEL;
	}

	public boolean hasAllCode() {
		return isAllAccountCode(alias);
	}

	public static boolean isAllAccountCode(final String accountCode) {
		return CommonUtils2.equalsIgnoreCaseNullable(accountCode, "ALL");
	}

	public List<AllocationAccount> getSubAccounts() {
		final AllocationDataHolder allocationDataHolder = Control.getInstance().getAllocationDataHolder();
		return allocationDataHolder != null
				? allocationDataHolder.getSubAccounts(this)
				: Collections.emptyList();
	}

	public List<AllocationAccount> getParentAccounts() {
		final AllocationDataHolder allocationDataHolder = Control.getInstance().getAllocationDataHolder();
		return allocationDataHolder != null
				? allocationDataHolder.getModelSubAccounts(this)
				: Collections.emptyList();
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getAlias() {
		return this.alias;
	}

	public String getDisplayAlias() {
		return isGroupAllocation()
				?  LocalizedStrings.translate(LocalizedStrings.allAccounts)
				: getAlias();
	}

	public String getDisplayCode() {
		return !CommonUtils2.isEmptyText(this.accountCode) ? this.accountCode : this.accountNumber;
	}

	public String getAllocationId() {
		return allocationId;
	}

	public String getDisplayId() {
		return !CommonUtils2.isEmptyText(this.allocationId) ? this.allocationId : this.accountNumber;
	}

	public String getAccountCode() {
		return accountCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AllocationAccount that = (AllocationAccount) o;

		// A null allocationId on this side skips the id check, so equals can be asymmetric when
		// only the other side has an id.
		if (allocationId != null &&
				!CommonUtils2.equalStrings(allocationId, that.allocationId)) return false;
		return CommonUtils2.equalStrings(accountNumber, that.accountNumber);
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when accountNumber is null.
		return accountNumber.hashCode();
	}

	public static boolean isAccountTypeAllocation(final AllocationAccount allocationAcc) {
		return allocationAcc != null && allocationAcc.isAccountAllocationType();
	}

	public static boolean isGroupAllocationAccount(final AllocationAccount allocationAcc) {
		return allocationAcc != null && allocationAcc.isGroupAllocation();
	}

	/**
	 * Example: number "U1" with alias "Main" gives "U1/Main"; with alias "U1" it gives just "U1".
	 */
	public String getFullName() {
		return accountNumber.equals(alias) ? alias : (accountNumber + "/" + alias);
	}

	public boolean isProfileLinked() {
		return allocationDetails != null && allocationDetails.hasPropertyBit2();
	}

	public boolean needsSync() {
		return Control.getInstance().getAllowedFeatures().isActive()
				&& (isTracked() || isProfileLinked());
	}

	public boolean isTracked() {
		final AllocationDataHolder allocationDataHolder = Control.getInstance().getAllocationDataHolder();
		return allocationDataHolder != null && allocationDataHolder.hasSubAccounts(this);
	}

	public boolean isOrphan() {
		final AllocationDataHolder allocationDataHolder = Control.getInstance().getAllocationDataHolder();
		return allocationDataHolder != null && allocationDataHolder.hasModelSubAccounts(this);
	}

	public AllocationProperties getAllocationDetails() {
		return allocationDetails;
	}

	public boolean isGroupOrAll() {
		return isGroupAllocation() || hasAllCode();
	}

	public void setPending(boolean b) {
		this.pending = b;
	}

	@Override
	public String toString() {
		// allocationType must not be null here, or shortCode() throws.
		return "Account[" + getFullName()
				+ (pending ? ", PENDING" : "")
				+ (allocationId != null ? ", alloc ID=" + allocationId : "")
				+ "," + allocationType.shortCode()
				+ " , account Code=" + accountCode
				+ ']';
	}
}
