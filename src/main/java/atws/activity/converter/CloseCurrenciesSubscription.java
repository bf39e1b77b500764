/*
 * Holds the cash balances shown on the close-currencies screen and keeps them in step with the
 * selected account. onSubscribe registers the account listener and refreshes the bound fragment's
 * views. For allocation accounts it also fetches positions through CashPositionsDataManager into
 * allCurrencies. Results reach the fragment only through the CurrencyDataCallback it supplies when
 * bound, so every notification is skipped while no fragment is attached. An account change clears
 * the selected currencies, tells the callback, then reloads.
 */
package atws.activity.converter;

import account.AccountSelectionListener;
import account.AllocationAccount;

import androidx.fragment.app.Fragment;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.BaseSubscription;

import control.Control;

import app.currency.CashBalance;
import app.currency.CashPositionsDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;

public class CloseCurrenciesSubscription extends BaseSubscription<BaseCloseCurrenciesActivity> {
    /**
     * Selected subset, set from outside through setCurrencies; reset to null on account change and
     * on fragment destruction, so readers must handle null.
     */
    public List<CashBalance> currencies;
    /**
     * Starts empty and is replaced as a whole on each successful positions response, never merged;
     * a failed request leaves the previous list in place.
     */
    public List<CashBalance> allCurrencies = new ArrayList<>();
    /**
     * Set in onFragmentBound and cleared in onFragmentUnbound, which is why every use is
     * null-checked: positions responses can arrive while no fragment is bound.
     */
    public CurrencyDataCallback callback;

    public final AccountSelectionListener accountListener = new AccountSelectionListener() {
        @Override
        public void accountSelected(AllocationAccount account) {
            // The selection is dropped before notifying and reloading so currencies picked under
            // the previous account are not carried over.
            currencies = null;

            if (callback != null) {
                callback.onAccountSelected(account);
            }
            reloadData();
        }
    };

    public CloseCurrenciesSubscription(BaseSubscription.SubscriptionKey key) {
        super(key, true);
    }

    @Override
    public void onSubscribe() {
        Control.getInstance().addAccountListener(accountListener); // register for account changes

        AllocationAccount acc = Control.getInstance().getAccount();
        BaseActivityDelegate order = getFragment();
        if (order != null) {
            Fragment order_frag = order.getFragment();
            if (order_frag instanceof BaseCloseCurrenciesFragment) {
                ((BaseCloseCurrenciesFragment) order_frag).refreshViewsVisibility();
            }
        }

        // Positions are fetched only for allocation-type accounts; for any other account
        // allCurrencies keeps whatever it held before.
        if (acc != null && acc.isAccountAllocationType()) {
            showDialogIfNeeded(acc);

            if (callback != null) {
                // Loading is switched on before the request, and both onSuccess and onError switch
                // it off, so the fragment's indicator is always cleared on either outcome.
                callback.onLoadingChanged(true);
            }
            CashPositionsDataManager.INSTANCE.request(new CashPositionsDataManager.PositionsCallback() {
                @Override
                public void onSuccess(Map<String, CashBalance> positions) {
                    allCurrencies = new ArrayList<>(positions.values());
                    if (callback != null) {
                        callback.onDataReady();
                        callback.onLoadingChanged(false);
                    }
                }

                @Override
                public void onError(String reason) {
                    CommonUtils2.logErrorMessage("currency data failed to retrieve");
                    if (callback != null) {
                        callback.onLoadingChanged(false);
                    }
                }
            });
        }
    }

    @Override
    public void onFragmentBound(BaseActivityDelegate order) {
        BaseCloseCurrenciesFragment fragment = (BaseCloseCurrenciesFragment) order.getFragment();
        callback = fragment.dataCallback();

        // A fragment bound after subscription has missed any earlier onDataReady, so it is told to
        // read the current data at once.
        if (isSubscribed()) {
            callback.onDataReady();
        }
    }

    @Override
    public void onActivityBound(BaseCloseCurrenciesActivity activity) {
        // Not used
    }

    @Override
    public void onUnsubscribe() {
        Control.getInstance().removeAccountListener(accountListener);
        // Alongside removing the listener, the shared positions manager is refreshed when the
        // screen stops listening.
        CashPositionsDataManager.INSTANCE.refresh();
    }

    @Override
    public void onActivityUnbound(BaseCloseCurrenciesActivity activity) {
        // Not used
    }

    @Override
    public void onFragmentUnbound(BaseActivityDelegate order) {
        callback = null;
    }

    @Override
    public void onFragmentDestroyed(BaseActivityDelegate order) {
        currencies = null;
        super.onFragmentDestroyed(order);
    }

    public List<CashBalance> getAllCurrencies() {
        return allCurrencies;
    }

    public List<CashBalance> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(List<CashBalance> currencies) {
        this.currencies = currencies;
    }

    public interface CurrencyDataCallback {
        void onDataReady();

        void onLoadingChanged(boolean loading);

        void onAccountSelected(AllocationAccount account);
    }
}
