/*
 * Declares what an option chain screen offers the logic that fills it: strike lookup, chain page
 * requests and subscription updates, row listener registration, call or put side queries, the
 * selected row and price model, loading and message display, and the action to take when a
 * subscription fails.
 */
package atws.shared.activity.combo;

import android.app.Activity;

import app.contract3.OptionRight;
import app.events.OptionChainPage;
import app.events.OptionChainPageTracker;
import app.records.RecordRouter;

import chaindata.ChainPageModel;
import chaindata.OptionContract;

import utils.VectorList;

public interface OptionChainView {
    boolean hasStrike(String strike);
    void requestChainData(OptionChainPage page, VectorList strikes);
    void showMessage(String msg);
    OptionChainPageTracker pageTracker();
    void updateSubscription(OptionChainPage chainPage);
    void addRowListener(RecordRouter recordRouter);
    void removeRowListener(RecordRouter recordRouter);
    RecordRouter getRowListener();
    RecordRouter getSelectionModel();
    boolean isSubscribed2();
    boolean isShowingCalls();
    boolean isRefreshing();
    boolean isReady();
    boolean isCallSide(boolean isCall);
    boolean subscribeRow(OptionContract rowModel, OptionRight right,
                         String strike, boolean refresh);
    OptionChainRow getSelectedRow();
    ChainPageModel getPriceModel();
    String getUnderlyingSymbol();
    void setLoading(boolean tf);
    OptionChainSubscriptionLogic.OnFailAction getOnFailAction();
    /**
     * The activity bound to the screen, or null while none is.
     */
    Activity activity();
}
