/*
 * Adapts an OptionChainActivity to the OptionChainHost interface, so the chain subscription logic
 * can call back into the screen through that interface. Nearly every method forwards to the
 * matching activity method. submitOrder goes to onLegClick, refreshAdapter notifies the current
 * adapter, and getActivity returns the wrapped activity itself. The class keeps no state beyond
 * the activity reference, and OptionChainPage makes a new one in its constructor and again in
 * beforeBind.
 */
package app.optionchain;

import android.app.Activity;
import android.view.View;

import atws.activity.combo.OptionChainActivity;
import atws.shared.activity.combo.OptionChainView;
import atws.shared.ui.PageFlipper;

import app.contract3.OptionRight;
import app.events.OptionChainHost;
import app.events.OptionChainPageTracker;
import chaindata.OptionContract;
import app.records.RecordUpdater;

import java.util.List;

import utils.StringList;

public class OptionChainActivityHost implements OptionChainHost {
    /**
     * Fixed at construction; when a page binds to another activity it gets a new host, and this
     * one is not updated.
     */
    public final OptionChainActivity activity;

    public OptionChainActivityHost(OptionChainActivity activity) {
        this.activity = activity;
    }

    @Override
    public OptionChainTableAdapter getCurrentAdapter() {
        return this.activity.getCurrentAdapter();
    }

    @Override
    public boolean submitOrder(OptionContract leg, OptionRight rightOverride, String exchangeOverride, boolean showCalls) {
        // Submitting a leg goes through the activity's leg-click handling, and its boolean result
        // is passed back unchanged.
        return this.activity.onLegClick(leg, rightOverride, exchangeOverride, showCalls);
    }

    @Override
    public RecordUpdater pricePanelListenable() {
        return this.activity.pricePanelListenable();
    }

    @Override
    public void swipeAnimationEnded() {
        this.activity.swipeAnimationEnded();
    }

    @Override
    public void onExpiriesLoaded(StringList calls, StringList puts, StringList callsChain, StringList putsChain) {
        this.activity.onExpiriesLoaded(calls, puts, callsChain, putsChain);
    }

    @Override
    public View findViewById(int target) {
        // Uses Activity.findViewById, which searches the activity's view hierarchy and returns
        // null when no view has that id.
        return this.activity.findViewById(target);
    }

    @Override
    public void refreshStockLegButton() {
        this.activity.refreshStockLegButton();
    }

    @Override
    public boolean onExchangeChanged(String newExchange) {
        return this.activity.onExchangeChanged(newExchange);
    }

    @Override
    public void onModeChanged(boolean combo) {
        this.activity.onModeChanged(combo);
    }

    @Override
    public void dismissComboLegsSelection() {
        this.activity.dismissComboLegsSelection();
    }

    @Override
    public void showComboLegsSelection() {
        this.activity.showComboLegsSelection();
    }

    @Override
    public void dismissComboOptionsSelection() {
        this.activity.dismissComboOptionsSelection();
    }

    @Override
    public void showComboOptionsSelection() {
        this.activity.showComboOptionsSelection();
    }

    @Override
    public void openDalbeDex(String exchange) {
        this.activity.openDalbeDex(exchange);
    }

    @Override
    public void onExchangeChoicesLoaded(StringList exchangeChoices) {
        this.activity.onExchangeChoicesLoaded(exchangeChoices);
    }

    @Override
    public RecordUpdater headerListenable() {
        return this.activity.headerListenable();
    }

    @Override
    public void onFail() {
        this.activity.onFail();
    }

    @Override
    public void refreshAdapter() {
        // The current adapter is looked up at call time, so the refresh reaches whichever adapter
        // the activity holds at that moment.
        this.activity.getCurrentAdapter().notifyDataSetChanged();
    }

    @Override
    public void subscribe() {
        this.activity.subscribe();
    }

    @Override
    public void onComboBuilder() {
        this.activity.onComboBuilder();
    }

    @Override
    public void runOnUiThread(Runnable task) {
        // Activity.runOnUiThread runs the task at once when the caller is already on the UI
        // thread; otherwise it posts the task to that thread.
        this.activity.runOnUiThread(task);
    }

    @Override
    public PageFlipper swiper() {
        return this.activity.swiper();
    }

    @Override
    public Activity getActivity() {
        // Returns the wrapped activity object itself.
        return this.activity;
    }

    @Override
    public OptionChainPageTracker pageTracker() {
        return this.activity.pageTracker();
    }

    @Override
    public OptionChainView getSubscription() {
        return this.activity.getSubscription();
    }

    @Override
    public void onSettingsChanged() {
        this.activity.onSettingsChanged();
    }

    @Override
    public void requestLegDetails(app.events.OptionChainPage page, List<String> conidls) {
        this.activity.requestLegDetails(page, conidls);
    }

    @Override
    public boolean targetActivityIsDefined() {
        return this.activity.targetActivityIsDefined();
    }

    @Override
    public void selectPage(String key) {
        this.activity.selectPage(key);
    }

    @Override
    public OptionChainTabs getPageIndicator() {
        return this.activity.getPageIndicator();
    }
}
