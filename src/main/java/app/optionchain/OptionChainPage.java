/*
 * Ties one option chain screen's subscription to its activity. The page is a
 * StateDialogSubscription keyed by the activity, and it passes nearly every OptionChainView call
 * to a single OptionChainSubscriptionLogic built in the constructor. The anonymous logic subclass
 * sends timing messages to OptionChainProfiler and handles loaded contracts: it either hands them
 * to a waiting controller and closes the activity, or offers them for adding to watchlists. The
 * lifecycle hooks connect the logic to the activity: beforeBind installs a new host and binds,
 * onUnbindActivity unbinds, and onSubscribe and onUnsubscribe start and stop the subscription.
 */
package app.optionchain;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import atws.activity.combo.OptionChainActivity;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.activity.combo.OptionChainSubscriptionLogic;
import atws.shared.activity.combo.OptionChainView;

import app.contract3.OptionRight;
import app.contract3.SecType;
import app.events.OptionChainPageTracker;
import app.navigation.AppPlatformHolder;
import chaindata.ChainPageModel;
import chaindata.OptionContract;
import app.orders.Contract;
import app.orders.Controller;
import app.records.RecordRouter;

import control.Record;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import utils.VectorList;

public class OptionChainPage extends StateDialogSubscription<OptionChainActivity> implements OptionChainView {
    /**
     * Created once in the constructor and never replaced; on rebind only its host is swapped.
     */
    public final OptionChainSubscriptionLogic subscriptionLogic;

    public OptionChainPage(OptionChainActivity activity, String underlyingSymbol, String notBeforeExp, String notAfterExp, Record data) {
        super(activity.createSubscriptionKey());
        // The logic receives this page as its view and a host for the activity that built the
        // page; beforeBind replaces that host later.
        this.subscriptionLogic = new OptionChainSubscriptionLogic(this, new OptionChainActivityHost(activity), underlyingSymbol, notBeforeExp, notAfterExp, data) {
            @Override
            public void onTimingLog(String msg) {
                // Timing lines are written only while OptionChainProfiler.enabled is true.
                OptionChainProfiler.logIfEnabled(msg);
            }

            @Override
            public void onContractsLoaded(Contract[] result) {
                // selectedKeys is cleared and then refilled with the contract key of each contract
                // in this result, in result order.
                this.selectedKeys.clear();
                for (int i = 0; i < result.length; i++) {
                    this.selectedKeys.add(result[i].getContractKey());
                }
                Activity activity2 = this.owner.activity();
                // With no activity, nothing happens. With an activity and a defined target
                // activity, the contracts go to the controller registered under the intent's
                // counter. Otherwise, or when no controller is found, the user is shown the
                // add-to-watchlists sheet.
                if (activity2 != null && this.host.targetActivityIsDefined()) {
                    Intent intent = activity2.getIntent();
                    // When the intent carries no counter, the value falls back to -1, and
                    // getColumnModel is then asked for -1.
                    int counter = intent.getIntExtra("atws.intent.counter", -1);
                    Controller controller = AppPlatformHolder.getSubscriptionManager().getColumnModel(counter);
                    if (controller != null) {
                        // Exactly one contract counts as a final selection; zero contracts or
                        // several contracts go to onExitContracts.
                        if (result.length == 1) {
                            controller.finalContractSelected(result[0]);
                        } else {
                            controller.onExitContracts(result);
                        }
                        // Result code -1 equals Activity.RESULT_OK; after that the activity
                        // finishes and control returns to whatever started it.
                        activity2.setResult(-1);
                        activity2.finish();
                    } else {
                        // Uses the page's own bound activity, which is checked for null before the
                        // sheet is shown.
                        FragmentActivity activity3 = OptionChainPage.this.activity();
                        if (activity3 != null) {
                            // Each contract's quote item becomes one entry in the list passed to
                            // the watchlist sheet.
                            List keys = Arrays.stream(result).map(Contract::getQuoteItem).collect(Collectors.toList());
                            AddToWatchlistsBottomSheetDialogFragment.Companion.showForQuotes(keys, activity3.getSupportFragmentManager(), null);
                        }
                    }
                } else if (activity2 != null) {
                    FragmentActivity activity4 = OptionChainPage.this.activity();
                    if (activity4 != null) {
                        List keys2 = Arrays.stream(result).map(Contract::getQuoteItem).collect(Collectors.toList());
                        AddToWatchlistsBottomSheetDialogFragment.Companion.showForQuotes(keys2, activity4.getSupportFragmentManager(), null);
                    }
                }
            }
        };
    }

    @Override
    public boolean isSubscribed2() {
        // True only when the logic's security type name equals SecType.FUTURES converted to a
        // string.
        return this.subscriptionLogic.getSecTypeName().equals(SecType.FUTURES.toString());
    }

    @Override
    public OptionChainActivity activity() {
        return super.activity();
    }

    public void clearLegs() {
        this.subscriptionLogic.clearLegs();
    }

    public void addLegsToWatchlist() {
        this.subscriptionLogic.addLegsToWatchlist();
    }

    @Override
    public ChainPageModel getPriceModel() {
        return this.subscriptionLogic.getModel();
    }

    @Override
    public void onUnbindActivity(OptionChainActivity activity) {
        this.subscriptionLogic.unbindActivity(activity);
    }

    @Override
    public void updateSubscription(app.events.OptionChainPage page) {
        this.subscriptionLogic.updateSubscription(page);
    }

    @Override
    public OptionChainRow getSelectedRow() {
        return this.subscriptionLogic.getSelectedRow();
    }

    public void refreshData() {
        this.subscriptionLogic.refreshData();
    }

    public void pauseUpdates() {
        this.subscriptionLogic.pause();
    }

    public String getSelectedExchange() {
        return this.subscriptionLogic.getExchange();
    }

    public boolean applyExchange(String newExchange) {
        return this.subscriptionLogic.applyExchange(newExchange);
    }

    public void resumeUpdates() {
        this.subscriptionLogic.resume();
    }

    public void refreshSubscription() {
        this.subscriptionLogic.refresh();
    }

    @Override
    public void requestChainData(app.events.OptionChainPage requester, VectorList ids) {
        this.subscriptionLogic.requestChainData(requester, ids);
    }

    @Override
    public boolean isCallSide(boolean call) {
        return this.subscriptionLogic.isCallSide(call);
    }

    @Override
    public RecordRouter getRowListener() {
        return this.subscriptionLogic.getRowListener();
    }

    @Override
    public boolean isShowingCalls() {
        // Returns the logic's combo-mode flag, the same value that isComboMode returns.
        return this.subscriptionLogic.isComboMode();
    }

    @Override
    public void showMessage(String message) {
        this.subscriptionLogic.showMessage(message);
    }

    @Override
    public boolean isRefreshing() {
        return this.subscriptionLogic.isRefreshing();
    }

    @Override
    public OptionChainSubscriptionLogic.OnFailAction getOnFailAction() {
        return this.subscriptionLogic.getFailAction();
    }

    @Override
    public RecordRouter getSelectionModel() {
        return this.subscriptionLogic.getSelectionRouter();
    }

    public boolean isComboMode() {
        return this.subscriptionLogic.isComboMode();
    }

    public void stopUpdates() {
        // Sets the logic's updating flag to false; pauseUpdates and resumeUpdates use the logic's
        // pause and resume instead.
        this.subscriptionLogic.setUpdating(false);
    }

    @Override
    public void setLoading(boolean loading) {
        this.subscriptionLogic.setLoading(loading);
    }

    @Override
    public boolean subscribeRow(OptionContract leg, OptionRight rightOverride, String exchangeOverride, boolean showCalls) {
        return this.subscriptionLogic.subscribeLeg(leg, rightOverride, exchangeOverride, showCalls);
    }

    @Override
    public void addRowListener(RecordRouter listener) {
        this.subscriptionLogic.addListener(listener);
    }

    @Override
    public void removeRowListener(RecordRouter router) {
        this.subscriptionLogic.removeListener(router);
    }

    @Override
    public OptionChainPageTracker pageTracker() {
        return this.subscriptionLogic.getPageTracker();
    }

    @Override
    public String getUnderlyingSymbol() {
        return this.subscriptionLogic.getUnderlyingSymbol();
    }

    public boolean isReady() {
        return this.subscriptionLogic.isReady();
    }

    @Override
    public boolean hasStrike(String strike) {
        return this.subscriptionLogic.hasStrike(strike);
    }

    @Override
    public void onSubscribe() {
        this.subscriptionLogic.startSubscription();
    }

    @Override
    public void beforeBind(OptionChainActivity activity) {
        // The host is swapped before bindActivity, so anything that binding triggers through the
        // host already reaches the new activity.
        this.subscriptionLogic.setHost(new OptionChainActivityHost(activity));
        this.subscriptionLogic.bindActivity(activity);
    }

    @Override
    public void reloadData() {
        // The base class reloads first, and then the logic reloads its chain data.
        super.reloadData();
        this.subscriptionLogic.reload();
    }

    @Override
    public void onUnsubscribe() {
        this.subscriptionLogic.stopSubscription();
    }
}
