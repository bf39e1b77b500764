/*
 * Keeps the process-wide recurring investment state: the accounts loaded from the server, the
 * listeners to tell when they change, and flags that stop overlapping requests. refresh either
 * reloads investments for the accounts already chosen, storing them and notifying
 * RecurringInvListener, or, when none are chosen, asks the server which accounts are eligible,
 * selects those and notifies AccountRefreshListener so that a later refresh can load them. Query
 * methods read the cached accounts, filtering by the current account and contract id, and static
 * helpers launch single sign-on actions carrying the account plus a contract or investment id.
 */
package atws.shared.torvitec;

import account.AccountRefreshListener;
import account.AllocationAccount;
import account.AllocationDataHolder;

import android.content.Context;

import app.alerts.SsoAuthenticator;
import app.ids.StringIds;
import app.resources.AndroidResources;
import app.text.AuthError;
import app.text.Logger;

import atws.shared.web.WebRequests;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;

import ssoserver.SsoAction;

import utils.Callback;
import utils.CommonUtils2;
import utils.DateFormats;
import utils.ForEachList;

public class TorviTecManager {
    /**
     * Created lazily by getInstance on first use and then returned to every later caller.
     */
    public static TorviTecManager instance;
    public final Logger logger = new utils.Logger("TorviTecManager");
    public final ForEachList<AccountRefreshListener> accountListeners = new ForEachList<>();
    public final ForEachList<RecurringInvListener> listeners = new ForEachList<>();
    /**
     * Replaced wholesale on each load: loadAccounts clears it when a request starts and the
     * reloadAccounts success handler adds the new list; the copy-on-write list lets query methods
     * iterate a snapshot while that happens.
     */
    public final CopyOnWriteArrayList<RecurringInvAccount> accounts = new CopyOnWriteArrayList<>();
    /**
     * Set while an accounts request is outstanding; loadAccounts uses it to drop a second request,
     * and isLoading reports it.
     */
    public final AtomicBoolean loadingAccounts = new AtomicBoolean(false);
    /**
     * Set while fetchInvestmentId waits for its reply; further calls in that time do nothing.
     */
    public final AtomicBoolean loadingInvestments = new AtomicBoolean(false);
    // When set, returned instead of the counted investments
    public static Integer sCachedCount = null;
    // When set, every allocation-type account counts as eligible
    public static final AtomicBoolean sAccountsFlag = new AtomicBoolean(false);
    /** Whether the user dismissed the recurring investment ad; no message of the code carries it yet. */
    public boolean dismissed;

    public static TorviTecManager getInstance() {
        if (instance == null) {
            instance = new TorviTecManager();
        }
        return instance;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public final Logger getLogger() {
        return logger;
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    /**
     * addIfAbsent keeps one entry per listener, and the count is logged only when an entry was
     * really added, whereas the remove methods always log.
     */
    public void addAccountListener(AccountRefreshListener listener) {
        if (accountListeners.addIfAbsent(listener)) {
            getLogger().log("RecurringInvestmentsAccountListeners count(add):" + accountListeners.size() + ":" + listener, true);
        }
    }

    public void removeAccountListener(AccountRefreshListener listener) {
        accountListeners.remove(listener);
        getLogger().log("RecurringInvestmentsAccountListeners count(remove):" + accountListeners.size() + ":" + listener, true);
    }

    public void addListener(RecurringInvListener listener) {
        if (listeners.addIfAbsent(listener)) {
            getLogger().log("RecurringInvestmentsListeners count(add):" + listeners.size() + ":" + listener, true);
        }
    }

    public void removeListener(RecurringInvListener listener) {
        listeners.remove(listener);
        getLogger().log("RecurringInvestmentsListeners count(remove):" + listeners.size() + ":" + listener, true);
    }

    public void clearAccounts() {
        accounts.clear();
    }

    public void reloadAccounts(Context context) {
        // Runs only when accounts are already known; the reply's accounts are appended to the list
        // that loadAccounts cleared, then each RecurringInvListener is told.
        if (AllowedFeatures.isRecurringInvestments() && hasAccounts()) {
            loadAccounts(context, getAccountIds(), new Callback<List<RecurringInvAccount>>() {
                @Override
                public void onSuccess(List<RecurringInvAccount> data) {
                    accounts.addAll(data);
                    listeners.forEachItem(RecurringInvListener::onInvestmentsLoaded);
                }

                @Override
                public void onError(String error) {
                    getLogger().err("RecurringInvestmentsRemoteAPI accounts request failed: " + error);
                }
            });
        }
    }

    public void refreshAccounts(Context context) {
        // Runs only when no account is known yet: asks about the accounts returned for flag value
        // 2 and selects those the server marks eligible. If at least one is selected, hasAccounts
        // becomes true and the next refresh goes through reloadAccounts instead. The parsed
        // accounts are not stored in accounts here.
        if (AllowedFeatures.isRecurringInvestments() && !hasAccounts()) {
            loadAccounts(context, AllocationDataHolder.getAccountsByFlags(2L)
                            .stream()
                            .map(AllocationAccount::getDisplayCode)
                            .collect(Collectors.toList()),
                    new Callback<List<RecurringInvAccount>>() {
                        @Override
                        public void onSuccess(List<RecurringInvAccount> data) {
                            List<String> accountIds = new ArrayList<>();
                            for (RecurringInvAccount acc : data) {
                                if (acc.isEligible()) {
                                    accountIds.add(acc.getAccountNumber());
                                }
                            }
                            getControl().getAllocationDataHolder().setSelectedAccounts(accountIds);
                            accountListeners.forEachItem(AccountRefreshListener::onRefresh);
                        }

                        @Override
                        public void onError(String error) {
                            getLogger().err("RecurringInvestmentsRemoteAPI accounts request failed: " + error);
                        }
                    });
        }
    }

    /**
     * Brings the recurring investments up to date: reloads them when the accounts are known,
     * otherwise first finds the eligible accounts.
     */
    public void refresh(Context context) {
        // The two calls test hasAccounts in opposite ways, so usually just one of them starts a
        // request, and loadAccounts ignores the second while the first is outstanding.
        reloadAccounts(context);
        refreshAccounts(context);
    }

    public boolean isLoading() {
        return loadingAccounts.get();
    }

    public final void loadAccounts(Context context, List<String> accountsIds, final Callback<List<RecurringInvAccount>> callback) {
        // getAndSet checks and claims the flag in one atomic step, so a concurrent second call
        // returns here and its callback is never invoked.
        if (loadingAccounts.getAndSet(true)) {
            return;
        }
        // Cleared before the request so that isEmptyOrLoading and the query methods see no stale
        // accounts until the reply arrives.
        accounts.clear();
        WebRequests.requestRecurringInvAccounts(context, accountsIds, new Callback<String>() {
            @Override
            public void onSuccess(String data) {
                // The flag is released before parsing, so a failed parse does not leave loading
                // stuck on.
                loadingAccounts.set(false);
                try {
                    if (getLogger().extLogEnabled()) {
                        getLogger().log("RecurringInvestmentsRemoteAPI data: " + data);
                    }
                    JSONArray jsonArray = new JSONArray(data);
                    if (data != null) {
                        // This local list shadows the accounts field; it only goes to the
                        // callback, and the caller decides whether to store it.
                        List<RecurringInvAccount> accounts = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // One malformed account makes RecurringInvAccount throw, which aborts
                            // the whole reply and reaches callback.onError, so no partial list is
                            // delivered.
                            accounts.add(new RecurringInvAccount(jsonArray.getJSONObject(i)));
                        }
                        callback.onSuccess(accounts);
                    }
                } catch (JSONException e) {
                    getLogger().err(new AuthError(e.getMessage(), "RecurringInvestmentsRemoteAPI"));
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                loadingAccounts.set(false);
                getLogger().err(new AuthError(error, "RecurringInvestmentsRemoteAPI"));
                callback.onError(error);
            }
        });
    }


    /**
     * Among the current account's investments in this contract, returns the active one with the
     * smallest next maturity date, or null if none is active. Ties keep the earlier entry because
     * the comparison is strict: dates 300, 100, 100 give the first investment dated 100.
     */
    public TorviTec getEarliestInvestment(int conId) {
        TorviTec earliest = null;
        for (TorviTec inv : getInvestmentsForConId(conId)) {
            if (inv.isActive() && inv.getNextMaturityDate() != null) {
                if (earliest == null || CommonUtils2.longOrDefault(inv.getNextMaturityDate(), 0L) < CommonUtils2.longOrDefault(earliest.getNextMaturityDate(), 0L)) {
                    earliest = inv;
                }
            }
        }
        return earliest;
    }

    public void fetchInvestmentId(Context context, String accountId, final Callback<Integer> callback) {
        // When any condition fails, nothing is sent and the callback is never called, so callers
        // cannot wait on it.
        if (AllowedFeatures.isRecurringInvestments() && isCurrentAccountEligible() && !loadingInvestments.get()) {
            loadingInvestments.set(true);
            WebRequests.requestRecurringInvId(context, accountId, new Callback<String>() {
                @Override
                public void onSuccess(String data) {
                    loadingInvestments.set(false);
                    // The reply body is expected to be a bare integer: "42" gives 42, while text
                    // that Integer.parseInt rejects or an empty body goes to onError.
                    if (utils.CommonUtils2.isNotEmpty(data)) {
                        try {
                            callback.onSuccess(Integer.parseInt(data));
                        } catch (Exception e) {
                            callback.onError("Can't parse Recurring Investment ID");
                        }
                    } else {
                        callback.onError("Recurring Investment ID is empty");
                    }
                }

                @Override
                public void onError(String error) {
                    loadingInvestments.set(false);
                    getLogger().err(new AuthError(error, "RecurringInvestmentsRemoteAPI"));
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Collects the investments of every loaded account whose number equals the current account's
     * display code; with no current account the result is empty.
     */
    public List<TorviTec> getInvestments() {
        List<TorviTec> investments = new ArrayList<>();
        if (getCurrentAccountId() != null) {
            for (RecurringInvAccount acc : accounts) {
                if (app.text.CommonUtils2.equalStrings(acc.getAccountNumber(), getCurrentAccountId())) {
                    investments.addAll(acc.getInvestments());
                }
            }
        }
        return investments;
    }

    /**
     * Same account filter as getInvestments, further narrowed to one contract id.
     */
    public List<TorviTec> getInvestmentsForConId(int conId) {
        List<TorviTec> investments = new ArrayList<>();
        for (RecurringInvAccount account : accounts) {
            if (app.text.CommonUtils2.equalStrings(account.getAccountNumber(), getCurrentAccountId())) {
                for (TorviTec inv : account.getInvestments()) {
                    if (inv.getConId() == conId) {
                        investments.add(inv);
                    }
                }
            }
        }
        return investments;
    }

    /**
     * Unlike the two methods above, this one and the next ignore the current account and span
     * every loaded account.
     */
    public List<TorviTec> getAllInvestments() {
        List<TorviTec> investments = new ArrayList<>();
        for (RecurringInvAccount account : accounts) {
            investments.addAll(account.getInvestments());
        }
        return investments;
    }

    public List<TorviTec> getAllInvestmentsForConId(int conId) {
        List<TorviTec> investments = new ArrayList<>();
        for (RecurringInvAccount account : accounts) {
            for (TorviTec inv : account.getInvestments()) {
                if (inv.getConId() == conId) {
                    investments.add(inv);
                }
            }
        }
        return investments;
    }

    /**
     * The cached count wins when set; otherwise investments are summed over all loaded accounts,
     * not just the current one, so accounts holding 2 and 3 investments give 5.
     */
    public int getInvestmentCount() {
        Integer cachedCount = sCachedCount;
        if (cachedCount != null) {
            return cachedCount;
        }

        int count = 0;
        for (RecurringInvAccount acc : accounts) {
            count += acc.getInvestments().size();
        }
        return count;
    }

    public static String getCurrentAccountId() {
        final AllocationAccount account = getControl().getAccount();
        return account != null
                ? account.getDisplayCode()
                : null;
    }

    /**
     * A primary account, when present, is the sole id; otherwise the display codes of all selected
     * accounts are returned, possibly none.
     */
    public List<String> getAccountIds() {
        AllocationDataHolder handler = getControl().getAllocationDataHolder();
        return handler.getPrimaryAccount() != null ?
                Collections.singletonList(handler.getPrimaryAccount().getDisplayCode())
                : handler.getSelectedAccounts().stream().map(AllocationAccount::getDisplayCode).collect(Collectors.toList());
    }

    public static void sendConIdRequest(Context context, int conid) {
        sendConIdRequestForAccount(context, conid, getCurrentAccountId());
    }

    /**
     * Both send methods build on createAccountRequest, so each launched action carries accountId
     * plus one id of its own: conId here, torviTecId below.
     */
    public static void sendConIdRequestForAccount(Context context, int conid, String account) {
        SsoAction action = createAccountRequest(account);
        action.getParams().put("conId", String.valueOf(conid));
        SsoAuthenticator.launchSsoDefault(context, action);
    }

    public static void sendInvestmentIdRequest(Context context, int invId, String account) {
        SsoAction action = createAccountRequest(account);
        action.getParams().put("torviTecId", String.valueOf(invId));
        SsoAuthenticator.launchSsoDefault(context, action);
    }

    public static SsoAction createRequest() {
        return SsoAction.recurrInv.copy();
    }

    public static SsoAction createAccountRequest(String accountId) {
        SsoAction action = createRequest();
        action.getParams().put("accountId", accountId);
        return action;
    }

    /**
     * Returns null when there is no investment or no date; otherwise the date is formatted with
     * DateFormats.DATE_FORMAT and placed into the NEXT_MATURITY_DATE_FORMAT string.
     */
    public static String formatNextMaturityDate(TorviTec inv) {
        return (inv != null && inv.getNextMaturityDate() != null)
                ? AndroidResources.getFormattedString(StringIds.NEXT_MATURITY_DATE_FORMAT, DateFormats.DATE_FORMAT.format(inv.getNextMaturityDate()))
                : null;
    }

    /**
     * An account qualifies only if it is of allocation type and is either among getAccountIds or
     * sAccountsFlag is set; null is never eligible.
     */
    public boolean isEligibleAccount(AllocationAccount account) {
        return account != null && account.isAccountAllocationType() && (getAccountIds().contains(account.getDisplayCode()) || sAccountsFlag.get());
    }

    public boolean isCurrentAccountEligible() {
        return isEligibleAccount(getControl().getAccount());
    }

    /**
     * True when a primary account exists, any account is selected or sAccountsFlag is set; this is
     * what decides between reloadAccounts and refreshAccounts.
     */
    public boolean hasAccounts() {
        final AllocationDataHolder handler = getControl().getAllocationDataHolder();
        return handler.getPrimaryAccount() != null
                || !handler.getSelectedAccounts().isEmpty()
                || sAccountsFlag.get();
    }

    /**
     * True while a load is pending, and also whenever nothing is stored, such as after a reply
     * with no accounts or after refreshAccounts, which does not keep what it loads.
     */
    public boolean isEmptyOrLoading() {
        return isLoading() || accounts.isEmpty();
    }
}
