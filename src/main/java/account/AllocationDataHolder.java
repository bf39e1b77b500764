/*
 * Holds the allocation data a session receives: a list of allocation sets
 * (AllocationDetailsHolder), the allowed allocation types, a flat list of account-type accounts,
 * the user's selected accounts, and a default and a primary account. The message constructor turns
 * one message into sets, either from repeating groups or from flat account fields. update then
 * folds such a freshly parsed holder into the long-lived holder that Control keeps: it fills that
 * holder when it is empty, and otherwise merges sets or attaches sub-allocations according to the
 * message's display name. The static lookup helpers read the holder through Control.getInstance(),
 * so they see the merged data and not the instance they are called near. The lists are
 * CopyOnWriteArrayList, so iterators work on a snapshot while updates append, and performCleanUp
 * empties them.
 */
package account;

import account.AllocationDetailsHolder.SearchBy;

import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.BackgroundWorker;

import app.message.FixFieldMap;
import app.message.FixParser;
import app.message.FixToken;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import app.text.tags.StringTag;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;
import control.Control;
import control.UserAccountTypes;

import common.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.CommonUtils2;

/**
 * Encapsulate all data posted for allocation completion:
 * List of sets of allocations, the set of allowed types to activated, the list of allocations and the default allocation.
 */
public class AllocationDataHolder {
    /**
     * Account codes are always split on this separator; account ids are split on it only when
     * getAccountSeparator selects it.
     */
    public static final String codeSeparator = FixUtils.RS_STRING;

    /**
     * Walks the sets in order and returns the first default that findDefault reports; returns null
     * when Control has no holder or no set has a default.
     */
    public static AllocationAccount getFirstAccount() {
        AllocationDataHolder adh = getControlInstance().getAllocationDataHolder();
        if (adh == null) {
            return null;
        }
        for (AllocationDetailsHolder holder : adh.getAllocationDetails()) {
            AllocationAccount account = holder.findDefault();
            if (account != null) {
                return account;
            }
        }
        return null;
    }

    /**
     * A null trade-account list means every base list below is taken unfiltered.
     */
    public static List<AllocationAccount> getAccountsByFlags(long filterFlags) {
        return getFilteredAccounts(filterFlags, null);
    }

    /**
     * Builds a fresh list each call. The base list is chosen by the first matching bit, checked in
     * the order 2, 4, 8, 0x100, with getAccountsByCodes as the fallback. Bits 0x10, 0x80 and 0x40
     * then apply in that order, so the marker comes before any appended account-type accounts.
     * Example: flags 0x82 take getAccountsFor(tradeAccounts) and then append
     * AllocationAccount.allAccount if the list is non-empty.
     */
    public static List<AllocationAccount> getFilteredAccounts(long filterFlags, List<String> tradeAccounts) {
        AllocationDataHolder allocationDataHolder = getControlInstance().getAllocationDataHolder();
        List<AllocationAccount> accounts = new ArrayList<>();
        // the flag bits select the base account list, then optional removals and additions
        if ((filterFlags & 2L) == 2L) {
            accounts.addAll(allocationDataHolder.getAccountsFor(tradeAccounts));
        } else if ((filterFlags & 4L) == 4L) {
            accounts.addAll(allocationDataHolder.getGroupAccounts(tradeAccounts));
        } else if ((filterFlags & 8L) == 8L) {
            accounts.addAll(allocationDataHolder.getNonGroupAccounts(tradeAccounts));
        } else if ((filterFlags & 0x100L) == 0x100L) {
            accounts.addAll(allocationDataHolder.getAccountAndModelAccounts(tradeAccounts));
        } else {
            accounts.addAll(allocationDataHolder.getAccountsByCodes(tradeAccounts));
        }

        if ((filterFlags & 0x10L) == 0x10L) {
            removeFlaggedAccount(accounts);
        }

        if ((filterFlags & 0x80L) == 0x80L) {
            addAllAccountMarker(accounts);
        }

        if ((filterFlags & 0x40L) == 0x40L) {
            addAccountAllocationAccounts(accounts, tradeAccounts);
        }

        return accounts;
    }

    /**
     * Collects all descendants of a parent: first the direct account sub-accounts, then for each
     * of them its full subtree (which includes that child's own models), and finally the parent's
     * model sub-accounts. Example: P has subs A and B, and A has A1; the result is [A, B, A1, …A's
     * models, …B's subtree, …P's models]. The recursion ends only when the sub-account links
     * contain no cycle.
     */
    public static List<AllocationAccount> getAllSubAccounts(AllocationAccount parent) {
        AllocationDataHolder adh = getControlInstance().getAllocationDataHolder();
        List<AllocationAccount> res = new ArrayList<>();
        // Copying into tempAccs lets the loop iterate a fixed snapshot while res keeps growing.
        List<AllocationAccount> tempAccs = new ArrayList<>(adh.getSubAccounts(parent));
        res.addAll(tempAccs);
        for (AllocationAccount tempAcc : tempAccs) {
            res.addAll(getAllSubAccounts(tempAcc));
        }

        List<AllocationAccount> models = adh.getModelSubAccounts(parent);
        if (!CommonUtils2.isEmptyCollection(models)) {
            res.addAll(models);
        }

        return res;
    }

    /**
     * A null current account gives an empty list, because getSubAllocationsOfType returns early
     * for a null parent.
     */
    public static List<AllocationAccount> getAllSubAccountsOfCurrent() {
        return getAllSubAccounts(getControlInstance().getAccount());
    }

    /**
     * CLEAN_ON_LOGOUT also clears the request listeners and the selected accounts in
     * performCleanUp; CLEAN_ON_DISCONNECT keeps them.
     */
    public enum CleanUpCommand {
        CLEAN_ON_LOGOUT, CLEAN_ON_DISCONNECT;
    }

    /**
     * Read from the message, and null for the no-arg holder; update uses the incoming holder's
     * value to choose how to merge it.
     */
    public final String displayName;

    /**
     * Used by update as the parent id when sub-allocations arrive on demand; null for the no-arg
     * holder.
     */
    public final String allocationId;

    /**
     * Resolved by alias from the primary-account field in the constructor; update copies it only
     * when it first fills an empty holder.
     */
    public AllocationAccount primaryAccount;

    /**
     * This is the first account of the first set that has accounts, subject to the Financial
     * Advisor rule in the constructor; the single-account checks inspect its sub-allocations.
     */
    public AllocationAccount defaultAccount;

    /**
     * Null for holders parsed from a message and non-null for the no-arg holder, so update
     * notifies listeners only through the long-lived holder.
     */
    public final AllocationDataRequestManager requestManager;

    /**
     * The list of allocation sets.
     */
    public final List<AllocationDetailsHolder> allocations = new CopyOnWriteArrayList<>();

    /**
     * The allocation types that are allowed to be activated.
     */
    public final List<AllocationDetailsHolder.AllocationType> allowedAllocationTypes = new CopyOnWriteArrayList<>();

    /**
     * Filled from the first ACCOUNT-type set; isLoaded, hasMultipleAccounts and getAccounts read
     * this list directly.
     */
    public final List<AllocationAccount> accounts = new CopyOnWriteArrayList<>();

    /**
     * Filled by setSelectedAccounts; performCleanUp keeps it on disconnect and clears it on
     * logout.
     */
    public final List<AllocationAccount> selectedAccounts = new CopyOnWriteArrayList<>();

    /**
     * Turns one repeating group's tokens into a field map, so that AllocationDetailsHolder can
     * read a group as if it were a whole message.
     */
    public static FixFieldMap buildTagMessage(List<FixToken> fields) {
        FixFieldMap fieldMap = new FixFieldMap();
        for (FixToken token : fields) {
            fieldMap.setObject(token.getTag(), token.getValue());
        }

        return fieldMap;
    }

    /**
     * Appends to the caller's list the accounts of the first ACCOUNT-type set in Control's holder.
     * A null or empty selection adds all of them. Otherwise only accounts whose display id is in
     * the selection are added, using exact, case-sensitive String equality. Example: selection
     * ["U2"] with set accounts U1 and U2 adds only U2. Accounts already in the list are not
     * skipped.
     */
    public static void addAccountAllocationAccounts(List<AllocationAccount> accounts, List<String> selectedAccounts) {
        List<AllocationDetailsHolder> accountsAllocation = getControlInstance().getAllocationDataHolder().getAllocationsOfType(AllocationDetailsHolder.AllocationType.ACCOUNT);

        AllocationDetailsHolder accountAllocationsHolder = !CommonUtils2.isEmptyCollection(accountsAllocation) ? accountsAllocation.get(0) : null;
        List<AllocationAccount> accountAllocationAccounts = accountAllocationsHolder != null ? accountAllocationsHolder.getAccounts() : null;

        if (!CommonUtils2.isEmptyCollection(accountAllocationAccounts)) {
            if (CommonUtils2.isEmptyCollection(selectedAccounts)) {
                accounts.addAll(accountAllocationAccounts);
            } else {
                for (AllocationAccount allocationAccount : accountAllocationAccounts) {
                    if (selectedAccounts.contains(allocationAccount.getDisplayId())) {
                        accounts.add(allocationAccount);
                    }
                }
            }
        }
    }

    /**
     * Splits the id at its first slash into a display name and an alias: "U1/Main" gives display
     * "U1" and alias "Main", while an id with no slash uses the whole id for both, and a leading
     * slash gives an empty display name. The account is marked master when its allocation id
     * contains the parent id as a substring, so "P1-2" with parent "P1" counts.
     */
    public static AllocationAccount createAccount(String accountId, String allocationId, String parentAllocationId, String accountCode) {
        String displayName;
        final int nameStartPos = accountId.indexOf('/');

        displayName = nameStartPos == -1 ? accountId : accountId.substring(0, nameStartPos);
        String alias = nameStartPos != -1 ? accountId.substring(nameStartPos + 1) : accountId;

        AllocationAccount result = new AllocationAccount(displayName, alias, allocationId, accountCode);

        if (BaseUtils.isNotEmptyText(allocationId) && BaseUtils.isNotEmptyText(parentAllocationId) && allocationId.contains(parentAllocationId)) {
            result.setMaster(true);
        }
        return result;
    }

    /**
     * Entries are split on ';', codes on the RS separator, and allocation ids on
     * getAccountSeparator(). Codes are dropped with a logged error when their count differs from
     * the entry count. Because String.split discards trailing empty strings, "U1;U2;" yields two
     * accounts. Empty input returns a new empty list, never null.
     */
    public static CopyOnWriteArrayList<AllocationAccount> parseAccounts(String accountsStr, String allocationIdsStr, String parentAllocationId, String accountCodesStr) {
        if (BaseUtils.isEmpty(accountsStr)) {
            return new CopyOnWriteArrayList<>();
        }

        CopyOnWriteArrayList<AllocationAccount> accountList = new CopyOnWriteArrayList<>();
        String[] accounts = accountsStr.split(";");
        String[] accountCodes = BaseUtils.isNotEmptyText(accountCodesStr) ? accountCodesStr.split(codeSeparator) : null;
        if (accountCodes != null && accounts.length != accountCodes.length) {
            CommonUtils2.logErrorMessage("AllocationDataHolder.parseAccounts: accounts and account codes sizes don't match. Codes for accounts will not set");
            accountCodes = null;
        }

        String[] allocationIds = BaseUtils.isNotEmptyText(allocationIdsStr) ? allocationIdsStr.split(getAccountSeparator()) : null;

        for (int i = 0; i < accounts.length; i++) {
            AllocationAccount account = createAccount(accounts[i], allocationIds != null ? allocationIds[i] : null, parentAllocationId, accountCodes != null ? accountCodes[i] : null);

            accountList.add(account);
        }

        return accountList;
    }

    /**
     * The marker is added only to a non-empty list that lacks it. It is returned in every case,
     * even when the list is left unchanged.
     */
    public static AllocationAccount addAllAccountMarker(List<AllocationAccount> accounts) {
        if (!CommonUtils2.isEmptyCollection(accounts) && !accounts.contains(AllocationAccount.allAccount)) {
            accounts.add(AllocationAccount.allAccount);
        }
        return AllocationAccount.allAccount;
    }

    /**
     * The same feature switch decides whether cleanUp runs on disconnect.
     */
    public static String getAccountSeparator() {
        return getControlInstance().getAllowedFeatures().usesRsSeparator() ? codeSeparator : ";";
    }

    /**
     * Every static helper that needs the shared holder, features or request queue goes through
     * this accessor.
     */
    public static Control getControlInstance() {
        return Control.getInstance();
    }

    /**
     * Removes only the first account that reports hasAllCode. The list is left as is when it is
     * empty or when the contract request queue is idle.
     */
    public static void removeFlaggedAccount(List<AllocationAccount> accounts) {
        if (CommonUtils2.isEmptyCollection(accounts) || getControlInstance().getContractRequestQueue().isIdle()) {
            return;
        }

        AllocationAccount flaggedAccount = null;

        for (AllocationAccount account : accounts) {
            if (account.hasAllCode()) {
                flaggedAccount = account;
                break;
            }
        }
        if (flaggedAccount != null) {
            accounts.remove(flaggedAccount);
        }
    }

    /**
     * The all-accounts marker is matched first, by a case-insensitive compare on its allocation
     * id. After that, each set is tried in order with find, and with findSub only when find misses
     * and the set has sub-allocations, so the first hit in set order wins. A null or empty name
     * returns null.
     */
    public static AllocationAccount findAccount(String name, SearchBy searchBy) {
        if (BaseUtils.isEmpty(name)) {
            return null;
        }

        AllocationAccount allAccount = AllocationAccount.allAccount;

        if (CommonUtils2.equalsIgnoreCaseNullable(allAccount.getAllocationId(), name)) {
            return allAccount;
        }

        AllocationDataHolder adh = getControlInstance().getAllocationDataHolder();

        for (AllocationDetailsHolder holder : adh.getAllocationDetails()) {
            AllocationAccount account = holder.find(name, searchBy);
            if (account != null) {
                return account;
            } else if (holder.hasSubAllocations()) {
                account = holder.findSub(name, searchBy);
                if (account != null) {
                    return account;
                }
            }
        }

        return null;
    }

    /**
     * Looks up an account by alias across all allocation sets.
     */
    public static AllocationAccount findAccountInAllocations(String accountId) {
        // Uses Control's holder rather than this class's fields, and returns null when there is no
        // holder or no set has that alias.
        AllocationDataHolder adh = getControlInstance().getAllocationDataHolder();

        if (adh == null) {
            return null;
        }

        AllocationAccount account = null;

        for (AllocationDetailsHolder holder : adh.getAllocationDetails()) {
            account = holder.findByAlias(accountId);
            if (account != null) {
                break;
            }
        }

        return account;
    }

    /**
     * Whether ids or names are compared depends on the usesAccountIds feature.
     */
    public static AllocationAccount findAccountByIdOrName(String name) {
        return findAccount(name, getControlInstance().getAllowedFeatures().usesAccountIds() ? SearchBy.ID : SearchBy.NAME);
    }

    /**
     * Uses the same id-or-name switch as findAccountByIdOrName, but falls back to creating an
     * account.
     */
    public static AllocationAccount getOrCreateAccountByIdOrName(String name) {
        return getOrCreateAccountBy(name, getControlInstance().getAllowedFeatures().usesAccountIds() ? SearchBy.ID : SearchBy.NAME);
    }

    public static AllocationAccount findAccountByName(String name) {
        return findAccount(name, SearchBy.NAME);
    }

    /**
     * For a non-empty name this never returns null. When no stored account matches, it builds new
     * AllocationAccount(name, name); that object is not added to any list, so repeated calls
     * return distinct objects.
     */
    public static AllocationAccount getOrCreateAccountBy(final String name, SearchBy searchBy) {
        if (BaseUtils.isEmpty(name)) {
            return null;
        }

        AllocationAccount allAccount = AllocationAccount.allAccount;

        if (CommonUtils2.equalsIgnoreCaseNullable(allAccount.getAllocationId(), name)) {
            return allAccount;
        }

        AllocationAccount accountToReturn = findAccount(name, searchBy);
        if (accountToReturn != null) {
            return accountToReturn;
        }

        return new AllocationAccount(name, name);
    }

    /**
     * Only sub-accounts of sets that have sub-allocations are searched, with a case-insensitive
     * compare on the display id; top-level accounts are not checked.
     */
    public static AllocationAccount findSubAccountByCode(final String accountCode) {
        AllocationDataHolder adh = getControlInstance().getAllocationDataHolder();

        for (AllocationDetailsHolder holder : adh.getAllocationDetails()) {
            if (holder.hasSubAllocations()) {
                for (AllocationAccount account : holder.getAllSubAccounts()) {
                    if (CommonUtils2.equalsIgnoreCaseNullable(account.getDisplayId(), accountCode)) {
                        return account;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Parses one allocation message into a standalone holder with no request manager. The holder
     * is meant to be passed to update on the shared holder.
     */
    public AllocationDataHolder(MessageProxy message) {
        requestManager = null;

        FixFieldMap map = message.getParsedMessage();
        displayName = StringTag.readString(map, 35);
        allocationId = FixTags.ALLOCATION_ID.readFrom2(map);

        // Only the first character of each comma-separated entry is used, so "A,M" yields two
        // types. Unknown codes are logged and skipped.
        String typesStr = map.getString(FixTags.ALLOCATION_TYPES.getId());
        if (!BaseUtils.isEmpty(typesStr)) {
            String[] typesArr = typesStr.split(",");

            for (String type : typesArr) {
                AllocationDetailsHolder.AllocationType allocationType = AllocationDetailsHolder.AllocationType.getByShortCode(type.charAt(0));
                if (allocationType != null) {
                    allowedAllocationTypes.add(allocationType);
                } else {
                    CommonUtils2.logErrorMessage("AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + type);
                }
            }

        } else {
            // no types given: all allocation types are allowed
            allowedAllocationTypes.add(AllocationDetailsHolder.AllocationType.ALL);
        }

        // Splits the raw message into repeating groups at each group tag; each group becomes one
        // allocation set.
        List<List<FixToken>> groupsList = FixParser.splitGroupsByTags(new int[]{FixTags.GROUP_TAG.getId()}, message.getMessage(), false);
        AllocationAccount defAccount = null;

        String parentAllocationId = FixTags.PARENT_ALLOCATION_ID.readFrom2(map);
        // The account types are needed only for the Financial Advisor check on the default account
        // below.
        UserAccountTypes accountTypes = new UserAccountTypes();
        accountTypes.parse(FixTags.ACCOUNT_TYPES.readFrom2(message.getParsedMessage()));
        if (!groupsList.isEmpty()) {
            for (List<FixToken> fields : groupsList) {
                FixFieldMap fieldMap = buildTagMessage(fields);
                AllocationDetailsHolder holder = new AllocationDetailsHolder(fieldMap, parentAllocationId);

                // Only the first set with accounts is considered. If its first account is skipped
                // by the rule below, a later set's first account can still become the default.
                if (defAccount == null && !CommonUtils2.isEmptyCollection(holder.getAccounts())) {
                    AllocationAccount firstAcc = holder.getAccounts().get(0);
                    // for a Financial Advisor, a first account of NONE type is not used as the default account
                    if (AllowedFeatures.isImpact() && accountTypes.isFinancialAdvisor() && !firstAcc.isAccountAllocationType()) {
                        CommonUtils2.logWarning(String.format("AllocationDataHolder() ignored default acc %s since NONE-account type.", firstAcc));
                    } else {
                        defAccount = firstAcc;
                    }
                }

                allocations.add(holder);
            }

        } else {
            // Without groups, a single set is built from the flat fields. Codes are attached only
            // to regular accounts, model accounts get none, and properties are applied to regular
            // accounts only.
            final CopyOnWriteArrayList<AllocationAccount> accs = parseAccounts(FixTags.ACCOUNTS.readFrom2(map), null, parentAllocationId, FixTags.ACCOUNT_CODES.readFrom2(map));
            final CopyOnWriteArrayList<AllocationAccount> modelAccs = parseAccounts(FixTags.MODEL_ACCOUNTS.readFrom2(map), null, parentAllocationId, null);
            String properties = FixTags.ALLOCATION_PROPERTIES.readFrom2(map);
            if (!BaseUtils.isEmpty(properties)) {
                AllocationProperties.applyAllocationProperties(accs, properties, null);
            }

            Character method = FixTags.ALLOCATION_METHOD.readValue(map);
            allocations.add(new AllocationDetailsHolder(accs, modelAccs, method != null ? method.toString() : null));

            if (defAccount == null && !CommonUtils2.isEmptyCollection(accs)) {
                defAccount = accs.get(0);
            }
        }

        // Snapshots the first ACCOUNT-type set's accounts into the flat list; it stays empty when
        // there is no such set.
        accounts.addAll(getAccountAllocationAccounts(null));
        defaultAccount = defAccount;
        String primaryStr = FixTags.PRIMARY_ACCOUNT.readFrom2(map);
        if (!BaseUtils.isEmpty(primaryStr)) {
            // Primary account lookup is by alias and runs after the sets are built, since it
            // searches them (not the Control's holder, which this message has not reached yet);
            // it stays null when no set has that alias.
            for (int i = 0; i < allocations.size() && primaryAccount == null; i++) {
                primaryAccount = allocations.get(i).findByAlias(primaryStr);
            }
        } else {
            primaryAccount = null;
        }
    }

    public String getAllocationId() {
        return allocationId;
    }

    /**
     * Hands the id to parsePending of the first ACCOUNT-type set and returns a new list, which is
     * empty (with a logged error) when no such set exists.
     */
    public List<AllocationAccount> getAccountsFromAllocation(String allocationId) {
        List<AllocationDetailsHolder> holderList = getAllocationsOfType(AllocationDetailsHolder.AllocationType.ACCOUNT);
        List<AllocationAccount> accountsList = new ArrayList<>(1);
        if (!CommonUtils2.isEmptyCollection(holderList)) {
            accountsList.addAll(holderList.get(0).parsePending(allocationId));
        } else {
            CommonUtils2.logErrorMessage("Control.parseAndUpdatePendingAccounts: no Account type allocations found.");
        }
        return accountsList;
    }

    public List<AllocationAccount> getSelectedAccounts() {
        return selectedAccounts;
    }

    /**
     * Does nothing when there are no accounts, so an earlier selection is kept. Otherwise it
     * replaces the selection, resolving each code by alias through Control's holder. Codes that
     * cannot be found are logged and skipped.
     */
    public void setSelectedAccounts(List<String> accountCodes) {
        if (!getAccounts().isEmpty()) {
            selectedAccounts.clear();
            for (String accountCode : accountCodes) {
                AllocationAccount allocationAccount = findAccountInAllocations(accountCode);
                if (allocationAccount != null) {
                    selectedAccounts.add(allocationAccount);
                } else {
                    CommonUtils2.logErrorWithCause("Can't find account by code", new Exception("Can't find account with code " + accountCode + " accounts: " + getAccounts()));
                }
            }
        }
    }

    public AllocationAccount getPrimaryAccount() {
        return primaryAccount;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * A null filter makes getAccountsFor return the accounts field itself, not a copy.
     */
    public List<AllocationAccount> getAccounts() {
        return getAccountsFor(null);
    }

    /**
     * The settings reach Control only when the field is non-empty, so a message without them
     * leaves the earlier settings in place.
     */
    public final void saveAccountSettings(FixFieldMap map) {
        String settings = FixTags.ACCOUNT_SETTINGS.readFrom2(map);
        if (BaseUtils.isNotEmptyText(settings)) {
            Control.getInstance().setAccountSettings(settings);
        }
    }

    /**
     * An empty or null filter returns the live accounts field. A non-empty filter returns the
     * first ACCOUNT-type set filtered by names.
     */
    public List<AllocationAccount> getAccountsFor(List<String> accountsFilter) {
        return CommonUtils2.isEmptyCollection(accountsFilter) ? this.accounts : getAccountAllocationAccounts(accountsFilter);
    }

    /**
     * With an empty filter, any sub-account or model of the default account is enough to allow
     * expansion.
     */
    public boolean canExpandAccounts(ExpandableAllocationDisplayMode expandMode) {
        return canExpandAccountsFor(expandMode, Collections.<String>emptyList());
    }

    /**
     * For each incoming set, the first existing set of the same type receives the accounts it
     * lacks, compared with equals; when no set of that type exists, the incoming set is appended
     * whole. The flat accounts field is not changed here.
     */
    public final void mergeAllocations(AllocationDataHolder adh) {
        for (AllocationDetailsHolder alDetail : adh.allocations) {
            List<AllocationDetailsHolder> oldHolderList = getAllocationsOfType(alDetail.getType());
            if (!CommonUtils2.isEmptyCollection(oldHolderList)) {
                List<AllocationAccount> oldList = oldHolderList.get(0).getAccounts();
                for (int i = 0; i < alDetail.getAccounts().size(); i++) {
                    AllocationAccount account = alDetail.getAccounts().get(i);
                    if (!oldList.contains(account)) {
                        oldList.add(account);
                    }
                }

            } else {
                allocations.add(alDetail);
            }
        }
    }

    /**
     * Returns true if there is more than a single account, otherwise depending on #expandMode
     * returns true if there are sub-accounts or models.
     */
    public boolean canExpandAccountsFor(ExpandableAllocationDisplayMode expandMode, List<String> accountsFilter) {
        if (!isSingleAccount()) {
            return true;
        }

        if (!expandMode.displaySubAccounts()) {
            return false;
        }

        // A null default account contributes no sub-accounts, because getSubAllocationsOfType
        // returns an empty list for a null parent.
        List<AllocationAccount> subAccs = new ArrayList<>(getSubAccounts(defaultAccount));
        subAccs.addAll(getModelSubAccounts(defaultAccount));

        if (CommonUtils2.isEmptyCollection(accountsFilter) &&
                !CommonUtils2.isEmptyCollection(subAccs)) {
            return true;
        }

        // Example: filter ["U2"] with sub-accounts whose display ids are U1 and U2 returns true on
        // U2.
        for (AllocationAccount acc : subAccs) {
            // if it contains at least one account from the main filter, then it can be expanded
            if (accountsFilter.contains(acc.getDisplayId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the holder has a single account and its default account has at least one
     * MODEL sub-allocation.
     */
    public boolean hasModelsForSingleAccount() {
        if (!isSingleAccount()) {
            return false;
        }

        AllocationAccount defaultAccount = this.defaultAccount;
        if (defaultAccount == null) {
            CommonUtils2.logErrorMessage("account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null.");
            return false;
        }

        List<AllocationAccount> subAllocs = getSubAllocationsOfType(defaultAccount, AllocationDetailsHolder.AllocationType.MODEL);

        return !CommonUtils2.isEmptyCollection(subAllocs);
    }

    /**
     * Counts only the flat account-type list, not models or groups.
     */
    public boolean hasMultipleAccounts() {
        return accounts.size() > 1;
    }

    /**
     * Checks if the account has sub-allocations of account type.
     *
     * @param account
     * @return false if account is null
     */
    public boolean hasSubAccounts(AllocationAccount account) {
        return hasSubAllocationsOfType(account, AllocationDetailsHolder.AllocationType.ACCOUNT);
    }

    /**
     * Counts only returned accounts whose own type matches and that are not the account itself, so
     * a set that lists an account under itself does not make it expandable. A null account returns
     * false.
     */
    public final boolean hasSubAllocationsOfType(AllocationAccount account, AllocationDetailsHolder.AllocationType allocationType) {
        if (account == null) {
            return false;
        }

        for (AllocationDetailsHolder holder : allocations) {
            List<AllocationAccount> subAcc = holder.getSubAllocations(allocationType, account);
            if (!CommonUtils2.isEmptyCollection(subAcc)) {

                for (AllocationAccount acc : subAcc) {
                    if (acc.getAllocationType() == allocationType && !BaseUtils.equalObjects(account, acc)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks if the account has sub-allocations of model type.
     *
     * @return false if account is null
     */
    public boolean hasModelSubAccounts(AllocationAccount account) {
        return hasSubAllocationsOfType(account, AllocationDetailsHolder.AllocationType.MODEL);
    }

    /**
     * Returns a new list of the parent's ACCOUNT-type sub-allocations gathered from all sets; it
     * is empty for a null parent.
     */
    public List<AllocationAccount> getSubAccounts(AllocationAccount parent) {
        return getSubAllocationsOfType(parent, AllocationDetailsHolder.AllocationType.ACCOUNT);
    }

    public List<AllocationAccount> getModelSubAccounts(AllocationAccount modelAccount) {
        return getSubAllocationsOfType(modelAccount, AllocationDetailsHolder.AllocationType.MODEL);
    }

    /**
     * ALL permits anything, even a null account. Otherwise the account's own type must be in the
     * allowed list, so a null account is allowed only under ALL.
     */
    public boolean getAllocationsOfTypeAllowed(AllocationAccount account) {
        AllocationDetailsHolder.AllocationType accountAllocType = account != null ? account.getAllocationType() : null;

        return allowedAllocationTypes.contains(AllocationDetailsHolder.AllocationType.ALL)
                || (accountAllocType != null && allowedAllocationTypes.contains(accountAllocType));
    }

    /**
     * Creates the long-lived holder. Its lists start empty and are filled by update, and it owns
     * the request manager that update notifies.
     */
    public AllocationDataHolder() {
        displayName = null;
        allocationId = null;
        requestManager = new AllocationDataRequestManager();
    }

    public AllocationDataRequestManager getRequestManager() {
        return requestManager;
    }

    /**
     * Zero accounts also counts as single. getAllAccounts can add models or other set types: with
     * usesAccountIds and MODEL allowed, accounts [U1] plus two models gives a size of 3, which is
     * not single.
     */
    public boolean isSingleAccount() {
        return !hasMultipleAccounts() && getAllAccounts().size() <= 1 && accounts.size() <= 1;
    }

    /** Applies the server's pending ids to every allocation set; returns the accounts whose state changed. */
    public List<AllocationAccount> parsePending(String pending) {
        List<AllocationAccount> changed = new ArrayList<>();
        for (AllocationDetailsHolder holder : allocations) {
            changed.addAll(holder.parsePending(pending));
        }
        return changed;
    }

    /** Allocation data arrived: at least one account is known. */
    public boolean isLoaded() {
        return !accounts.isEmpty();
    }

    /** Allocation sets were received for the session. */
    public boolean isEnabled() {
        return !allocations.isEmpty();
    }

    /** A single account has nothing to choose from. */
    public boolean isAccountSelectionDisabled() {
        return isSingleAccount();
    }

    /**
     * Requires both the swap feature and at least one loaded account.
     */
    public boolean isSwapAvailable() {
        return AllowedFeatures.isSwapAllowed() && isLoaded();
    }

    /** Swap holdings replace the multi-account list when swap is available for a single account. */
    public boolean isSwapMode() {
        return isSwapAvailable() && isSingleAccount();
    }

    /**
     * Returns true only for a single account whose default account has no ACCOUNT-type
     * sub-allocations and is profile-linked. A null default is logged and gives false.
     */
    public boolean isSingleAccountWithSubAccounts() {
        if (!isSingleAccount()) {
            return false;
        }

        AllocationAccount defaultAccount = this.defaultAccount;
        if (defaultAccount == null) {
            CommonUtils2.logErrorMessage("account.AllocationDataHolder.singleAccountWithoutSubAccWithSubAllocMarker: default account is null.");
            return false;
        }

        List<AllocationAccount> subAllocs = getSubAllocationsOfType(defaultAccount, AllocationDetailsHolder.AllocationType.ACCOUNT);
        return CommonUtils2.isEmptyCollection(subAllocs) && defaultAccount.isProfileLinked();
    }

    public List<AllocationDetailsHolder> getAllocationDetails() {
        return allocations;
    }

    /**
     * The value is parsed as a decimal long into the flags. An empty or null value sets the flags
     * to 0, and non-numeric text throws NumberFormatException. Accounts without allocation details
     * are left unchanged.
     */
    public final void applyAccountValue(AllocationAccount acc, String val) {
        AllocationProperties props = acc.getAllocationDetails();
        if (props != null) {
            props.setFlags(BaseUtils.isNotEmptyText(val) ? Long.parseLong(val) : 0L);
        }
    }

    /**
     * Proceeds on logout, or on disconnect when the RS separator is in use; a disconnect without
     * it clears nothing. Otherwise, when a background worker exists and is not running, the
     * cleanup is queued on it; in every other case it runs on the calling thread.
     */
    public void cleanUp(CleanUpCommand type) {
        boolean forceImmediateCleanUp = true;

        if (!getControlInstance().getAllowedFeatures().usesRsSeparator() && type != CleanUpCommand.CLEAN_ON_LOGOUT) {
            forceImmediateCleanUp = false;
        }

        if (!forceImmediateCleanUp) {
            return;
        }

        BackgroundWorker bgWorker = BackgroundWorker.getInstance();
        if (bgWorker != null && !bgWorker.isRunning()) {
            bgWorker.enqueue(() -> cleanUpCallback(type));
        } else {
            performCleanUp(type);
        }
    }

    private void cleanUpCallback(CleanUpCommand type) {
        performCleanUp(type);
    }

    /**
     * Aliases and values are paired by position in the first ACCOUNT-type set, and a missing value
     * becomes "", which means flags 0. Example: aliases [X, Y] with values ["5"] set X to 5 and Y
     * to 0. Aliases not found are skipped.
     */
    public final void applyAccountValues(List<String> accounts, String[] accountValues) {
        List<AllocationDetailsHolder> accountsAllocation = getAllocationsOfType(AllocationDetailsHolder.AllocationType.ACCOUNT);

        AllocationDetailsHolder accountAllocationsHolder = !CommonUtils2.isEmptyCollection(accountsAllocation) ? accountsAllocation.get(0) : null;

        if (accountAllocationsHolder != null) {
            for (int i = 0; i < accounts.size(); i++) {
                AllocationAccount acc = accountAllocationsHolder.findByAlias(accounts.get(i));
                if (acc != null) {
                    applyAccountValue(acc, accountValues.length > i ? accountValues[i] : "");
                }
            }
        }
    }

    /**
     * Empties everything rebuilt from messages. Listeners and the selection survive a disconnect
     * and are cleared only on logout.
     */
    public final void performCleanUp(CleanUpCommand type) {
        allocations.clear();
        accounts.clear();
        allowedAllocationTypes.clear();
        defaultAccount = null;
        primaryAccount = null;

        if (type == CleanUpCommand.CLEAN_ON_LOGOUT) {
            requestManager.clearListeners();
            selectedAccounts.clear();
        }

        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage("AllocationDataHolder.cleanup");
        }
    }

    /**
     * Values are comma-separated. When a parent id is present, the first value goes to the first
     * account of Control's holder and the rest are paired with the codes. Example: values "5,7,9"
     * with codes [X, Y] give the first account 5, X 7 and Y 9. With a single value, the coded
     * accounts are left untouched.
     */
    public void updateFromMessage(MessageProxy messageProxy) {
        FixFieldMap message = messageProxy.getParsedMessage();
        saveAccountSettings(message);
        String parentAccountUsed = FixTags.PARENT_ALLOCATION_ID.readFrom2(message);

        String labeledValuesStr = FixTags.ACCOUNT_CODES.readFrom2(message);

        List<String> labeledAccs = !BaseUtils.isEmpty(labeledValuesStr) ? new ArrayList<>(Arrays.asList(labeledValuesStr.split(FixUtils.RS_STRING))) : new ArrayList<String>();

        String[] accountValuesStr = FixTags.ACCOUNT_VALUES.readFrom2(message).split(",");

        if (!BaseUtils.isEmpty(parentAccountUsed)) {
            AllocationAccount parent = getFirstAccount();

            if (parent != null) {
                applyAccountValue(parent, accountValuesStr[0]);
            }

            if (accountValuesStr.length > 1) {
                accountValuesStr = Arrays.copyOfRange(accountValuesStr, 1, accountValuesStr.length);

                applyAccountValues(labeledAccs, accountValuesStr);
            }

        } else {

            applyAccountValues(labeledAccs, accountValuesStr);
        }
    }

    /**
     * The first message fills an empty holder wholesale and returns early, so the allowed-type
     * merge at the end is skipped there because the types were just copied.
     */
    public void update(AllocationDataHolder adh) {
        if (CommonUtils2.isEmptyCollection(allocations)) {
            allocations.addAll(adh.allocations);
            if (!CommonUtils2.isEmptyCollection(adh.allowedAllocationTypes)) {
                allowedAllocationTypes.addAll(adh.allowedAllocationTypes);
            }
            if (!CommonUtils2.isEmptyCollection(adh.accounts)) {
                accounts.addAll(adh.accounts);
            }
            this.defaultAccount = adh.defaultAccount;
            if (requestManager != null) {
                requestManager.onAccountDataUpdated(adh);
            }
            primaryAccount = adh.primaryAccount;
            return;
        } else if (!adh.allocations.isEmpty()) {

            String displayName = adh.getDisplayName();
            String parentId = adh.getAllocationId();

            // These display names (an exact "A" ignoring case, an account-group key, or a master
            // key without a parent id) mean the incoming sets are merged into the existing ones.
            if (CommonUtils2.equalsIgnoreCaseNullable(displayName, "A")
                    || AccountOnDemandGroup.isAccountGroupKey(displayName)
                    || (AccountOnDemandItem.isMasterKey(displayName) && BaseUtils.isEmpty(parentId))) {
                mergeAllocations(adh);

            } else if (AccountOnDemandItem.isOnDemandKey(displayName)) {

                if (!BaseUtils.isEmpty(parentId)) {

                    AllocationAccount parent;
                    if ((parent = findAccountByIdOrName(parentId)) == null) {
                        // the parent may be given by its account code
                        parent = findSubAccountByCode(parentId);
                    }

                    if (parent != null) {
                        List<AllocationDetailsHolder> holderList = getAllocationsOfType(AllocationDetailsHolder.AllocationType.ACCOUNT);

                        AllocationDetailsHolder finalAllocation = holderList.size() > 0 ? holderList.get(0) : null;

                        if (finalAllocation != null) {
                            for (AllocationDetailsHolder iholder : adh.getAllocationDetails()) {
                                finalAllocation.addSubAllocations(parent, iholder.getAccounts());
                            }
                        }
                    } else {
                        CommonUtils2.logErrorMessage(String.format("AllocationDataHolder.updateAllocations: didn't find locally parent allocation ID=\"%s\", ignoring \"%s\"", parentId, adh));
                    }
                } else {
                    CommonUtils2.logErrorMessage(String.format("AllocationDataHolder.updateAllocations: parent allocation is missing, ignoring update \"%s\"", adh));
                }
            } else {
                CommonUtils2.logErrorMessage(String.format("AllocationDataHolder.updateAllocations: unknown \"%s\" request, ignoring update \"%s\"", displayName, adh));
            }

            // Listeners are notified even when the update was logged and ignored above.
            if (requestManager != null) {
                requestManager.onAccountDataUpdated(adh);
            }
        }

        // Runs even when the incoming holder has no sets. It adds each new allowed type once,
        // keeping the existing order.
        List<AllocationDetailsHolder.AllocationType> allowedAllocationTypes = adh.allowedAllocationTypes;

        if (!CommonUtils2.isEmptyCollection(allowedAllocationTypes)) {
            for (AllocationDetailsHolder.AllocationType allowedType : allowedAllocationTypes) {
                if (!this.allowedAllocationTypes.contains(allowedType)) {
                    this.allowedAllocationTypes.add(allowedType);
                }
            }
        }
    }

    /**
     * With display ids, it returns filtered copies of every set, whatever its type, keeping only
     * non-empty ones. Without them, it returns the sets whose type is allowed, or every set when
     * ALL is allowed. It iterates a copy of the sets.
     */
    public List<AllocationDetailsHolder> getAllocationDetailsFor(List<String> displayIds) {
        List<AllocationDetailsHolder> details = new ArrayList<>();
        List<AllocationDetailsHolder> curDetails = new ArrayList<>(allocations);
        for (AllocationDetailsHolder holder : curDetails) {
            if (!CommonUtils2.isEmptyCollection(displayIds)) {
                AllocationDetailsHolder filtered = holder.filterByNames(displayIds);
                if (!CommonUtils2.isEmptyCollection(filtered.getAccounts())) {
                    details.add(filtered);
                }
            } else if (allowedAllocationTypes.contains(holder.getType()) || allowedAllocationTypes.contains(AllocationDetailsHolder.AllocationType.ALL)) {
                details.add(holder);
            }

        }
        return details;
    }

    /**
     * An empty list means no name filter, so the allowed-type rule in getAccountsByCodes decides.
     */
    public List<AllocationAccount> getAllAccounts() {
        return getAccountsByCodes(Collections.<String>emptyList());
    }

    /**
     * With account ids in use, each set is filtered by the selection, or, with no selection, taken
     * whole when its exact type is listed as allowed. ALL alone matches no set here unless a set's
     * own type is ALL. Without account ids, the selection is ignored and a copy of the flat
     * accounts is returned.
     */
    public final List<AllocationAccount> getAccountsByCodes(List<String> selectedAccounts) {
        final List<AllocationAccount> subAccounts = new ArrayList<>();
        if (getControlInstance().getAllowedFeatures().usesAccountIds()) {
            List<AllocationDetailsHolder> allocationDetails = new ArrayList<>(allocations);
            for (AllocationDetailsHolder holder : allocationDetails) {
                if (!CommonUtils2.isEmptyCollection(selectedAccounts)) {
                    AllocationDetailsHolder filteredHolder = holder.filterByNames(selectedAccounts);
                    if (!CommonUtils2.isEmptyCollection(filteredHolder.getAccounts())) {
                        subAccounts.addAll(filteredHolder.getAccounts());
                    }
                } else {
                    if (allowedAllocationTypes.contains(holder.getType())) {
                        subAccounts.addAll(holder.getAccounts());
                    }
                }
            }
        } else {
            subAccounts.addAll(accounts);
        }
        return subAccounts;
    }

    /**
     * Builds at most one ACCOUNT-type set from the current account's sub-accounts followed by its
     * parents. The list is empty when there is no current account or that set would be empty.
     */
    public List<AllocationDetailsHolder> getCurrentAccountAllocations() {
        List<AllocationDetailsHolder> details = new ArrayList<>();
        AllocationAccount parentAcc = Control.getInstance().getAccount();
        if (parentAcc != null) {
            List<AllocationAccount> accountList = new ArrayList<>();
            if (!CommonUtils2.isEmptyCollection(parentAcc.getSubAccounts())) {
                accountList.addAll(parentAcc.getSubAccounts());
            }
            List<AllocationAccount> parents = parentAcc.getParentAccounts();
            if (!CommonUtils2.isEmptyCollection(parents)) {
                accountList.addAll(parents);
            }
            AllocationDetailsHolder holder = AllocationDetailsHolder.fromAccounts(accountList, AllocationDetailsHolder.AllocationType.ACCOUNT);
            if (!CommonUtils2.isEmptyCollection(holder.getAccounts())) {
                details.add(holder);
            }
        }
        return details;
    }

    public AllocationAccount getDefaultAccount() {
        return defaultAccount;
    }

    /**
     * Returns a new list in set order, so callers that take element 0 get the earliest set of that
     * type.
     */
    public List<AllocationDetailsHolder> getAllocationsOfType(AllocationDetailsHolder.AllocationType allocationType) {
        List<AllocationDetailsHolder> resHolders = new ArrayList<>();

        for (AllocationDetailsHolder holder : allocations) {
            if (holder.getType() == allocationType) {
                resHolders.add(holder);
            }
        }

        return resHolders;
    }

    /**
     * Works like hasSubAllocationsOfType but collects the matches. An account returned by several
     * sets appears once per set.
     */
    public final List<AllocationAccount> getSubAllocationsOfType(AllocationAccount parent, AllocationDetailsHolder.AllocationType allocationType) {
        List<AllocationAccount> accounts = new ArrayList<>(1);

        if (parent == null) {
            return accounts;
        }

        for (AllocationDetailsHolder holder : allocations) {
            List<AllocationAccount> accs = holder.getSubAllocations(allocationType, parent);
            if (CommonUtils2.isEmptyCollection(accs)) {
                continue;
            }

            for (AllocationAccount acc : accs) {
                if (acc.getAllocationType() == allocationType && !BaseUtils.equalObjects(parent, acc)) {
                    accounts.add(acc);
                }
            }
        }

        return accounts;
    }

    /**
     * Only the first ACCOUNT-type set is used; more than one is logged and the rest are ignored.
     * With none, an immutable empty list is returned, so callers must not add to it.
     */
    public final List<AllocationAccount> getAccountAllocationAccounts(List<String> selectedAccounts) {
        List<AllocationDetailsHolder> accountAllocations = getAllocationsOfType(AllocationDetailsHolder.AllocationType.ACCOUNT);
        if (CommonUtils2.isEmptyCollection(accountAllocations)) {
            return Collections.emptyList();
        }
        if (accountAllocations.size() > 1) {
            CommonUtils2.logErrorMessage("Control.parseAllocationsList: received more than one Account Allocations list" + accountAllocations);
        }

        AllocationDetailsHolder accountAllocationsHolder = accountAllocations.get(0);
        return accountAllocationsHolder.filterByNames(selectedAccounts).getAccounts();
    }

    /**
     * Concatenates filtered ACCOUNT and MODEL sets in set order, without removing duplicates.
     */
    public final List<AllocationAccount> getAccountAndModelAccounts(final List<String> selectedAccounts) {
        final List<AllocationAccount> subAccounts = new ArrayList<>();
        List<AllocationDetailsHolder> allocationDetails = allocations;
        for (AllocationDetailsHolder holder : allocationDetails) {
            if (holder.getType() == AllocationDetailsHolder.AllocationType.ACCOUNT || holder.getType() == AllocationDetailsHolder.AllocationType.MODEL) {
                AllocationDetailsHolder filteredHolder = holder.filterByNames(selectedAccounts);
                subAccounts.addAll(filteredHolder.getAccounts());
            }
        }
        return subAccounts;
    }


    /**
     * Every set type except GROUP is included.
     */
    public final List<AllocationAccount> getNonGroupAccounts(final List<String> selectedAccounts) {
        final List<AllocationAccount> subAccounts = new ArrayList<>();
        List<AllocationDetailsHolder> allocationDetails = allocations;
        for (AllocationDetailsHolder holder : allocationDetails) {
            if (holder.getType() != AllocationDetailsHolder.AllocationType.GROUP) {
                AllocationDetailsHolder filteredHolder = holder.filterByNames(selectedAccounts);
                subAccounts.addAll(filteredHolder.getAccounts());
            }
        }
        return subAccounts;
    }

    /**
     * Starts from a copy of the flat accounts, which the selection does not filter. It puts the
     * first group-allocation account found in the filtered GROUP sets at the front and returns at
     * once. When no such account exists, the copy is returned unchanged.
     */
    public final List<AllocationAccount> getGroupAccounts(final List<String> selectedAccounts) {
        final List<AllocationAccount> subAccounts = new ArrayList<>(accounts);
        List<AllocationDetailsHolder> groupAllocationDetails = getAllocationsOfType(AllocationDetailsHolder.AllocationType.GROUP);
        for (AllocationDetailsHolder holder : groupAllocationDetails) {
            AllocationDetailsHolder filteredHolder = holder.filterByNames(selectedAccounts);
            for (AllocationAccount account : filteredHolder.getAccounts()) {
                if (account.isGroupAllocation()) {
                    subAccounts.add(0, account);
                    return subAccounts;
                }
            }
        }
        return subAccounts;
    }

    @Override
    public String toString() {
        // The header is written first, so the builder is never empty and each set starts on its
        // own line; the allowed types follow on a final line.
        StringBuilder sb = new StringBuilder(
                String.format("Allocation Details %s {", !BaseUtils.isEmpty(displayName) ? displayName : ""));

        for (AllocationDetailsHolder ad : allocations) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            sb.append(ad);
        }

        if (!CommonUtils2.isEmptyCollection(allowedAllocationTypes)) {
            sb.append("\n").append("Allowed To Activated:").append(allowedAllocationTypes);
        }

        return sb.append("}").toString();
    }
}
