/*
 * Keeps the account screen's subscription state: the shared AccountModel, the selected page type,
 * and a tree of sub-account and sub-model requests for the selected account. Subscribing activates
 * the model, listens for account changes on Control, and starts requests for the current account;
 * unsubscribing undoes these steps and cancels pending requests. Each SubAllocationRequest adds
 * itself to one of two maps keyed by account when it is built. When it finishes, it spawns child
 * requests and removes itself. Once both maps are empty, the fragment's sub-allocation chooser is
 * redrawn. While the fragment is bound, a second listener on its chooser moves the secondary
 * account and reloads data.
 */
package atws.activity.account;

import account.AccountSelectionListener;
import account.AllocationAccount;
import account.AllocationDataRequestManager;
import account.AllocationDetailsHolder;

import app.accountdata.AccountDataType;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.BaseSubscription;

import compliance.AccountModel;

import control.Control;

import java.util.HashMap;
import java.util.Map;

import app.platform.SubscriptionManager;


import utils.CommonUtils2;
import utils.Predicate2;
import utils.VectorList;

public class AccountSubscription extends BaseSubscription<BaseActivity> {

    /**
     * The model is shared with the pager adapter; it is activated in onSubscribe and deactivated
     * in onUnsubscribe.
     */
    private AccountModel model;

    /**
     * Maps each page type to a row label saved through setLabel; indexOfPageType uses it to find
     * that row again.
     */
    private HashMap<AccountDataType, String> pageTypeLabels = new HashMap<>();
    private AccountDataType selectedPageType;

    // AccountApp specific ivars
    private final Map<AllocationAccount, SubAllocationRequest> subAccountRequests = new HashMap<>();
    /**
     * Pending requests keyed by account: a request is added when built, and removed when it
     * completes, when its result is false, or when the maps are cleared.
     */
    private final Map<AllocationAccount, SubAllocationRequest> subModelRequests = new HashMap<>();
    /**
     * Listener registered on Control while subscribed: a new primary account rebuilds the request
     * tree, then the chooser is redrawn.
     */
    public final AccountSelectionListener accountSelectionListener = new AccountSelectionListener() {
        @Override
        public void accountSelected(final AllocationAccount account) {
            handleAccountSelection(account);
            notifyChooserChanged();
        }
    };

    // listener for the sub allocation chooser of the fragment
    private final AccountSelectionListener accountChangeListener;

    public AccountSubscription(BaseSubscription.SubscriptionKey key, AccountModel model) {
        super(key);
        accountChangeListener = new AccountSelectionListener() {
        @Override
        public void accountSelected(final AllocationAccount account) {
            onAccountSelected(account);
        }
        };    
        this.model = model;

        // The subscription registers itself with SubscriptionManager as soon as it is built,
        // before any subscribe call.
        SubscriptionManager.setSubscription(this);
    }

    @Override
    public void onFragmentBound(BaseActivityDelegate baseActivityDelegate) {
        AccountFragment frag = (AccountFragment) baseActivityDelegate;
        // The table is bound first, then the chooser listener is attached together with the
        // current secondary account.
        frag.bindTable();
        frag.addSubAllocationListener(accountChangeListener, getControl().getSecondaryAccountObject());
    }

    @Override
    public void onFragmentUnbound(BaseActivityDelegate baseActivityDelegate) {
        AccountFragment frag = (AccountFragment) baseActivityDelegate;
        frag.unbindTable();
    }

    @Override
    public void onActivityBound(BaseActivity baseActivity) {
    }

    @Override
    public void onActivityUnbound(BaseActivity baseActivity) {
    }

    @Override
    public void onSubscribe() {
        // The current account is handled right away, so the requests start without waiting for an
        // account change event.
        selectedPageType = model.getInitialType();
        model.activate();
        final Control control = getControl();
        control.addAccountListener(accountSelectionListener);

        handleAccountSelection(control.getAccount());
    }

    @Override
    public void onUnsubscribe() {
        model.deactivate();
        getControl().removeAccountListener(accountSelectionListener);
        clearSubAllocationRequests();
    }

    /**
     * Cancels any outstanding requests for sub allocations and removes the SubAllocationRequest objects from
     * the tables.  Note that even the cancel requests must be sent while connected.
     */
    private void clearSubAllocationRequests() {
        // note that we cannot do this if we are not connected
        if (getControl().getAllowedFeatures().isConnected()) {
            for (SubAllocationRequest request : subAccountRequests.values()) {
                request.cancel();
            }
            for (SubAllocationRequest request : subModelRequests.values()) {
                request.cancel();
            }
            // Clearing happens only inside the connected branch, so while disconnected both maps
            // keep their entries.
            subAccountRequests.clear();
            subModelRequests.clear();
        }
    }

    /**
     * Finds the row equal to the label stored for this type. Any result that is not positive
     * becomes 0, including no label, no rows, or no match. For example, a match at row 3 gives 3,
     * and -1 gives 0.
     */
    public int indexOfPageType(AccountDataType type) {
        final String label = getLabel(type);
        int index = 0;
        VectorList rows = model.getRows();
        if (rows != null && label != null) {
            index = rows.indexOfFiltered(new Predicate2() {
                @Override
                public boolean accept(Object element) {
                    return label.equals(element);
                }
            });
        }
        return index > 0 ? index : 0;
    }

    public String getLabel(AccountDataType type) {
        return pageTypeLabels.get(type);
    }

    /**
     * The label is stored under the model's current type, so this must be called while the
     * intended page type is current.
     */
    public void setLabel(String label) {
        pageTypeLabels.put(model.getCurrentType(), label);
    }

    public AccountModel getModel() {
        return model;
    }

    public void setSelectedPageType(AccountDataType selectedPageType) {
        // The types are compared by reference, and the model is updated only when the type really
        // changes.
        if (selectedPageType != this.selectedPageType) {
            this.selectedPageType = selectedPageType;
            model.setCurrentType(selectedPageType);
        }
    }

    /**
     * Builds a request that registers and sends itself on construction, so a bare "new" is enough
     * to start it. It passes itself to requestData as the Runnable, and run then spawns children
     * and unsubscribes. getRequestMap is called from this constructor before the subclass
     * constructor body runs; it works because subclasses return maps owned by the outer instance.
     */
    private abstract class SubAllocationRequest implements Runnable {

        protected final AllocationAccount account;

        protected SubAllocationRequest(AllocationAccount account) {
            this.account = account;
            getRequestMap().put(account, this);
            request();
        }

        @Override
        public String toString() {
            return "AccountSubscription.requestSubAllocations-" + account;
        }

        public void request() {
            if (account == null) {
                CommonUtils2.logErrorMessage(".AccountSubscription.requestSubAllocations failed since Account is null.");
                return;
            }
            getControl().getAllocationDataHolder().getRequestManager().requestData(getRequestType(), account, this, new AllocationDataRequestManager.ResultCallback() {
                @Override
                public void onResult(final boolean result) {
                    if (!result) {
                        // A failed result drops the entry, so the same account can be requested
                        // again later.
                        getRequestMap().remove(account);
                    }
                }
            });
        }

        public final void cancel() {
            getControl().getAllocationDataHolder().getRequestManager().unSubscribe(this);
        }

        @Override
        public void run() {
            // Children are spawned before this entry is removed, so both maps are never briefly
            // empty while the tree still has work; for example, account A with sub-accounts B and
            // C only redraws the chooser after the requests for B and C finish.
            spawnChildren();

            getRequestMap().remove(account);
            cancel();
            if (subAccountRequests.isEmpty() && subModelRequests.isEmpty()) {
                // we just cancelled the last request so
                // we want to redraw the allocation chooser
                notifyChooserChanged();
            }
        }

        abstract protected void spawnChildren();

        abstract protected Map<AllocationAccount, SubAllocationRequest> getRequestMap();

        abstract protected AllocationDataRequestManager.RequestType getRequestType();
    }//SubAllocationRequest

    private class SubAccountsRequest extends SubAllocationRequest {

        SubAccountsRequest(AllocationAccount account) {
            super(account);
        }

        @Override
        protected void spawnChildren() {
            for (AllocationAccount subAccount : getControl().getAllocationDataHolder().getSubAccounts(account)) {
                // The containsKey checks skip accounts already pending in that map; an account
                // whose request has finished is no longer in the map and is requested again.
                if (!subModelRequests.containsKey(subAccount)) {
                    new SubModelsRequest(subAccount);
                }
                if (!subAccountRequests.containsKey(subAccount)) {
                    new SubAccountsRequest(subAccount);
                }
            }
        }

        @Override
        protected Map<AllocationAccount, SubAllocationRequest> getRequestMap() {
            return subAccountRequests;
        }

        @Override
        protected AllocationDataRequestManager.RequestType getRequestType() {
            return AllocationDataRequestManager.RequestType.SUB_ACCOUNTS;
        }
    }//SubAccountsRequest

    private class SubModelsRequest extends SubAllocationRequest {

        SubModelsRequest(AllocationAccount account) {
            super(account);
        }

        /**
         * Model requests start no further requests, so they end each branch of the chain.
         */
        @Override
        protected void spawnChildren() {}

        @Override
        protected Map<AllocationAccount, SubAllocationRequest> getRequestMap() {
            return subModelRequests;
        }

        @Override
        protected AllocationDataRequestManager.RequestType getRequestType() {
            return AllocationDataRequestManager.RequestType.SUB_MODELS;
        }
    }//SubModelsRequest
    
    /**
     * Updates the secondary account only when it changes; data is reloaded only if a secondary
     * account was already set, so the first choice does not reload.
     */
    private void onAccountSelected(AllocationAccount account) {
        AllocationAccount prevAccount = getControl().getSecondaryAccountObject();
        if (!CommonUtils2.equalObjects(account, prevAccount)) {
            getControl().setSecondaryAccountObject(account);
            if (prevAccount != null) {
                reloadData();
            }
        }
    }
    void handleAccountSelection(AllocationAccount account) {
        // Make sure we have a non-null account object and
        // a connection to send the cancel and requests.
        if (account != null && getControl().getAllowedFeatures().isConnected()) {

            // Requests for the previous account are cancelled before new ones start, so results
            // from two accounts cannot mix in the maps.
            clearSubAllocationRequests();

            // We only request sub models and accounts if the account
            // is not a model.
            if (!account.getAllocationType().equals(AllocationDetailsHolder.AllocationType.MODEL)) {
                // Request the sub accounts/models within the account group.
                // Sub account requests chain further requests for the
                // sub accounts they return.
                new SubAccountsRequest(account);
                new SubModelsRequest(account);
            }
        }
    }

    public void notifyChooserChanged() {
        // With no fragment bound there is no chooser to redraw, and the call does nothing.
        BaseActivityDelegate activity = getFragment();
        if (null != activity) {
            AccountFragment accountFragment = (AccountFragment) activity;
            accountFragment.updateSubAllocationChooser();
        }
    }
    /**
     * Every call returns the Control singleton at that moment; no reference is cached.
     */
    private static Control getControl() { return Control.getInstance(); }

 }//AccountSubscription
