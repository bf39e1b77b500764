/*
 * Contract between the option chain components and the screen that hosts them. The host exposes
 * the activity, views, page flipper, page tracker, expiry tabs and selected chain. It receives
 * load results such as expiries, exchange choices and failures, along with mode and exchange
 * changes. It also shows and hides the combo leg and option pickers.
 */
package app.events;

import android.app.Activity;
import android.view.View;

import atws.shared.activity.combo.OptionChainView;
import atws.shared.ui.PageFlipper;

import chaindata.OptionContract;

import app.contract3.OptionRight;
import app.optionchain.OptionChainTableAdapter;
import app.optionchain.OptionChainTabs;

import app.records.RecordUpdater;

import utils.StringList;

import java.util.List;

public interface OptionChainHost {
    OptionChainTableAdapter getCurrentAdapter();

    boolean submitOrder(OptionContract contract, OptionRight side, String exchange, boolean showCalls);

    RecordUpdater pricePanelListenable();

    void swipeAnimationEnded();

    void onExpiriesLoaded(StringList calls, StringList puts, StringList callsChain, StringList putsChain);

    View findViewById(int id);

    void refreshStockLegButton();

    boolean onExchangeChanged(String exchange);

    void onModeChanged(boolean combo);

    void dismissComboLegsSelection();

    void showComboLegsSelection();

    void dismissComboOptionsSelection();

    void showComboOptionsSelection();

    void openDalbeDex(String section);

    void onExchangeChoicesLoaded(StringList exchangeChoices);

    RecordUpdater headerListenable();

    void onFail();

    void refreshAdapter();

    void subscribe();

    void onComboBuilder();

    /**
     * SymbolHeaderHolder posts its record-driven text changes through this method so that they run
     * on the UI thread.
     */
    void runOnUiThread(Runnable runnable);

    PageFlipper swiper();

    Activity getActivity();

    OptionChainPageTracker pageTracker();

    OptionChainView getSubscription();

    void onSettingsChanged();

    void requestLegDetails(OptionChainPage page, List<String> conids);

    boolean targetActivityIsDefined();

    void selectPage(String expiry);

    /** The expiry tab row that shows which page of the chain is current. */
    OptionChainTabs getPageIndicator();

    /** The symbol header of the chain was clicked; by default nothing follows. */
    default void onHeaderClicked() {
    }
}
