/*
 * Backs the trades list. An embedded TradesDataModel fetches trades for the current SymbolKey
 * filter using the field set in fieldIds, and its change events go to the hosting TradesFragment.
 * Subscribing loads trades and unsubscribing stops the model, while setFilter stores a new key,
 * reloads or subscribes as asked, and clears the old trades. The model runs UI work on the
 * fragment's activity when there is one, and posts it through BaseTwsPlatform otherwise. A loading
 * LiveData lets views observe progress.
 */
package app.trades;

import amc.datamodel.trades.TradesDataModel;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.jaltavio.columns.FilterableOrdersActivity;
import app.quote.SymbolKey;
import utils.CommonUtils2;
import atws.activity.trades.TradesFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.ResultCallback;

import logic.NormalizedKey;

public
class TradesViewModel extends FilterableOrdersActivity {

    /**
     * Read by createRequestType on each request, so replaceFilter changes what the next request
     * asks for.
     */
    public FlagSet fieldIds = new FlagSet();
    /**
     * Shift for the default filter kind; with filterBit 3, a null key compares as
     * SymbolKey.ofKind(8).
     */
    public int filterBit;
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    public TradesDataModel dataModel = new TradesDataModel() {
        @Override
        public FlagSet createRequestType() {
            return fieldIds;
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
            // Falls back to BaseTwsPlatform.post when there is no host or the fragment has no
            // activity.
            Activity activity;
            if (getFragment() == null) {
                activity = null;
            } else {
                activity = getFragment().getFragment().getActivity();
            }
            if (activity == null) {
                BaseTwsPlatform.post(runnable);
            } else {
                activity.runOnUiThread(runnable);
            }
        }

        @Override
        public void showError(String message) {
            // Like runOnUiThread, this checks for a null host. The dialog is skipped
            // when there is no host or the fragment has no activity.
            FragmentActivity activity = getFragment() == null ? null : getFragment().getFragment().getActivity();
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.CLOSE, (dialog, which) -> { })
                        .create()
                        .show();
            }
        }
    };

    public
    TradesViewModel(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // Set in the constructor, so trade events reach onTradesChanged from the first load.
        ResultCallback<TradesDataModel.TradesUpdateEvents> callback = this::onTradesChanged;
        dataModel.setListener(callback);
    }

    private void onTradesChanged(TradesDataModel.TradesUpdateEvents data) {
        getLogger().log("TradesDataModel.TableChanged");
        final Fragment tradesFragment = getFragment() == null ? null : getFragment().getFragment();
        // Events are dropped, apart from the log line, unless the host fragment is a
        // TradesFragment.
        if (tradesFragment instanceof TradesFragment) {
            ((TradesFragment) tradesFragment).dataChanged(data);
        }
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // The base subscription runs first, then trades load for the filter current at that
        // moment.
        dataModel.loadTrades(getTradeFilter());
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        dataModel.unsubscribe();
    }

    @Override
    public void reloadData() {
        getLogger().log(" resubscribe");
        super.reloadData();
        final Fragment currentFragment = getFragment() == null ? null : getFragment().getFragment();
        // The fragment hears about the resubscription only after the base reload has run.
        if (currentFragment instanceof TradesFragment) {
            ((TradesFragment) currentFragment).resubscribed();
        }
    }

    public final void observeLoading(final LifecycleOwner owner, Observer<Boolean> observer) {
        loading.observe(owner, observer);
    }

    public TradesDataModel getDataModel() {
        return dataModel;
    }

    public SymbolKey getTradeFilter() {
        return (SymbolKey) super.getFilter();
    }

    public Boolean isLoading() {
        // A null LiveData value counts as not loading.
        return Boolean.TRUE.equals(loading.getValue());
    }

    public final void removeLoadingObserver(final Observer<Boolean> observer) {
        loading.removeObserver(observer);
    }

    public boolean setFilter(final NormalizedKey tk, final boolean resubscriptionNeeded) {
        getLogger().log("setFilter " + tk + " resubscribeIfNeeded = " + resubscriptionNeeded);
        final SymbolKey key = (SymbolKey) tk;
        // The comparison uses the default kind for a null key, but setFilter(key) stores the key
        // as passed.
        final SymbolKey currentSymbol = key == null ? SymbolKey.ofKind(1 << filterBit) : key;
        // An equal filter returns false with no reload and no clearing. Otherwise the new key is
        // stored. When resubscriptionNeeded is set, the data reloads if already subscribed, or
        // subscribes if not. The cached trades are cleared afterwards.
        if (!CommonUtils2.equalObjects(getTradeFilter(), currentSymbol)) {
            setFilter(key);
            if (resubscriptionNeeded) {
                if (isSubscribed()) {
                    reloadData();
                } else {
                    setSubscribed(true);
                }
            }
            dataModel.clearTrades();
            return true;
        }
        return false;
    }

    /**
     * The new set is stored in any case. The return value only says whether the old and new field
     * ids differ.
     */
    public boolean replaceFilter(final FlagSet flagSet) {
        final FlagSet oldFlagSet = fieldIds;
        // Nothing is reloaded here; the new set only applies to later requests.
        fieldIds = flagSet;
        return MarketField.fieldIdsDiffer(oldFlagSet, flagSet);
    }

    public void setLoading(final boolean isLoading) {
        // LiveData.setValue must run on the main thread, so this must be called from there.
        this.loading.setValue(isLoading);
    }

    public int getFilterBit() {
        return filterBit;
    }

    public void setFilterBit(final int filterBit) {
        this.filterBit = filterBit;
    }
}
