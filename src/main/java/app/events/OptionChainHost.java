package app.events;

import android.app.Activity;
import android.view.View;

import atws.shared.activity.combo.OptionChainView;
import atws.shared.ui.PageFlipper;

import chaindata.OptionContract;

import app.contract3.OptionRight;

import app.records.RecordUpdater;

import utils.StringList;

import java.util.List;

/**
 * Contract between the option chain pages and the screen hosting them.
 */
public interface OptionChainHost {
    void refreshView();

    void setExpiries(StringList list);

    void clearChain();

    boolean isCurrentExpiry(String str);

    void showLoading();

    void hideLoading();

    View findViewById(int id);

    void showStrikes();

    Activity getActivity();

    OptionChainView getSubscription();

    void setChainData(StringList list, StringList list2, StringList list3, StringList list4);

    RecordUpdater underlyingUpdater();

    void onPageChanged();

    void onHeaderClicked();

    PageFlipper pageFlipper();

    DragPayload getPayload();

    void selectExpiry(String str);

    RecordUpdater chainUpdater();

    void requestChain();

    OptionChainPageTracker pageTracker();

    void showMessage(String str);

    void resetChain();

    void runOnUiThread(Runnable runnable);

    void scrollToCurrent();

    void onPageLoaded(OptionChainPage page, List<String> list);

    boolean isActive();

    void release();

    void setPaused(boolean z);

    /**
     * Returns whether the order was accepted for submission.
     */
    boolean submitOrder(OptionContract contract, OptionRight side, String quantity, boolean flag);
}
