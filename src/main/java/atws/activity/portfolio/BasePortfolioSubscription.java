/*
 * Ties a portfolio table to a subscription's lifecycle. Subscribing starts the table's own
 * subscription and clears the loading indicator; unsubscribing stops the table and drops the web
 * fragment reference. Binding and unbinding a fragment call BasePortfolioFragment's bindTable and
 * unbindTable, so any delegate bound here must be of that type. Adapters reach the shared loading
 * indicator through PortfolioSubscription, and the indicator's callback finishes the bound
 * activity. The constructor registers the instance with SubscriptionManager.
 */
package atws.activity.portfolio;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import app.contract3.ComboContract;
import app.contract3.ContractDetailsLauncher;

import app.currency.AvailableCurrenciesDataManager;
import app.currency.CurrencyPair;

import app.platform.SubscriptionManager;

import portfolio.Position;

import portfoliodata.ItemInfo;

import java.util.List;

/**
 * Base class for Portfolio subscription logic
 */
public abstract class BasePortfolioSubscription<PA extends Activity, PM extends BasePortfolioTable> extends AbstractActivityLogic<PA, ComboContract, ItemInfo> implements PortfolioSubscription {
    public PM portfolio;
    /**
     * Shared loading indicator handed out by getLoadingIndicator. Its callback is finishActivity,
     * which finishes the bound activity when there is one and does nothing otherwise.
     */
    public final StateDialogSubscription.ProgressState loadingIndicator = new StateDialogSubscription.ProgressState(true, this::finishActivity);
    public PortfolioWebFragment portfolioFragment;

    public BasePortfolioSubscription(PM portfolio, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // Registration happens before the table is assigned, so portfolio is still null at the
        // moment SubscriptionManager receives this instance.
        SubscriptionManager.setSubscription(this);
        this.portfolio = portfolio;
    }

    @Override
    public void onUnbindActivity(PA activity) {
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate activity) {
        // The cast throws ClassCastException for any delegate that is not a BasePortfolioFragment.
        // The table is unbound before the base class runs its own unbinding.
        BasePortfolioFragment fragment = (BasePortfolioFragment) activity;
        fragment.unbindTable();
        super.onUnbindSubscription(activity);
    }

    @Override
    public void beforeBind(PA activity) {

    }

    @Override
    public void onSubscribe() {
        // The table's subscription starts first, and only then is the loading indicator cleared
        // through refreshLoadingState.
        portfolio.subscribe();
        refreshLoadingState();
        getLogger().log(".onSubscribe", true);
        // Both callbacks ignore the outcome, so neither success nor error changes anything in this
        // subscription.
        AvailableCurrenciesDataManager.instance.requestBaseCurrencyPairs(new AvailableCurrenciesDataManager.PairsCallback() {
            @Override
            public void onSuccess(List<CurrencyPair> pairs) {
                // do nothing
            }

            @Override
            public void onError(String error) {
                // do nothing
            }
        });
        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        // The base class unsubscribes first, then the table stops and the web fragment reference
        // is dropped, so the fragment is not held past unsubscribe.
        super.onUnsubscribe();
        portfolio.unsubscribe();
        portfolioFragment = null;
        this.refreshLoadingState();
        getLogger().log(".onUnsubscribe", true);
    }

    /**
     * Called before UI elements bind to subscription
     */
    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
        BasePortfolioFragment fragment1 = (BasePortfolioFragment) fragment;
        // The fragment binds its table before the base class's pre-bind step runs; the cast throws
        // for any other delegate type.
        fragment1.bindTable();
        super.beforeSubscriptionBind(fragment);
    }

    /**
     * Requests the subscription itself when no active fragment is bound, then reloads.
     */
    @Override
    public void reloadData() {
        BaseActivityDelegate fragment2 = getFragment();

        if (fragment2 == null) {
            getLogger().log("BasePortfolioFragmentSubscription.resubscribe: ignoreSubscribeRequest since no bound fragment", true);
            requestSubscribe();
        } else if (fragment2.getActivityIfSafe() == null) {
            getLogger().log("BasePortfolioFragmentSubscription.resubscribe: ignoreSubscribeRequest since fragment is not active", true);
            requestSubscribe();
        }
        super.reloadData();
    }

    @Override
    public void refreshLoadingState() {
        // Clears the indicator's state and notifies listeners. It is called after both subscribe
        // and unsubscribe, so the progress is not left showing after either.
        clearStateAndNotify(loadingIndicator);
    }

    public PM getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(PM portfolio) {
        this.portfolio = portfolio;
    }

    public void openContractDetails(Position pos, Runnable onCompletion) {
        // Contract details need a FragmentActivity. Any other activity, including null, only logs
        // an error, and onCompletion is then not run.
        PA activity = activity();
        if (activity instanceof FragmentActivity) {
            new ContractDetailsLauncher()
                    .openForPosition(new ActionProgressState(), (FragmentActivity) activity, pos, onCompletion);
        } else {
            getLogger().err(".openContractDetails" + " can't open contract details. Activity is not instance of FragmentActivity. Activity: " + activity);
        }
    }

    public PortfolioWebFragment getPortfolioFragment() {
        return portfolioFragment;
    }

    public void setPortfolioFragment(PortfolioWebFragment fragment) {
        this.portfolioFragment = fragment;
    }

    @Override
    public void onFragmentDestroyed(BaseActivityDelegate fragment) {
        // The table unsubscribes as soon as the fragment is destroyed, independently of
        // onUnsubscribe, before the base class handles the destruction.
        portfolio.unsubscribe();
        super.onFragmentDestroyed(fragment);
    }

    @Override
    public StateDialogSubscription<PA>.ProgressState getLoadingIndicator() {
        return loadingIndicator;
    }

    private void finishActivity() {
        PA activity = activity();
        // Without a bound activity the indicator's callback does nothing.
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public ExpandedRowSubscription getSubscriptionHandler() {
        // The helper is cast, so this throws if the helper is not an ExpandedRowSubscription.
        return (ExpandedRowSubscription) getHelper();
    }
}
