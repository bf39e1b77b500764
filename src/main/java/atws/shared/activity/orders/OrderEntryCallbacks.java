package atws.shared.activity.orders;

import account.AccountNotice;

import account.AllocationAccount;

import app.records.RecordUpdater;

import app.remote.CqeServiceResponse;

import control.Record;

import feedback.state.FeedbackFlags;

import java.util.ArrayList;
import java.util.Collection;

import orders.IbAlgos;
import orders.OrderNotice;

import orders.OrderRulesResponse;
import orders.OrderRulesType;

/**
 * Callbacks the order entry screen exposes to its fields and helpers; it joins the view and
 * activity-listener contracts so a single host serves both.
 */
public interface OrderEntryCallbacks extends OrderEntryView, OrderActivityListener {

    BaseOrderEditFragment.EUCostsDownloadManagerMediator downloadManagerMediator();

    RecordUpdater listenable();

    void requestSecondaryRules(OrderRulesType type);

    /**
     * The first and second message lines of the order entry (account info and error).
     */
    void updatePrimaryText(String text);

    void updateSecondaryText(String text);

    boolean isPending();

    RecordUpdater snapshotListenable();

    /**
     * No fallback updater unless an implementation supplies one, so callers must handle null.
     */
    default RecordUpdater getFallbackRecordUpdater() {
        return null;
    }

    void onSubmitStateReset();

    void onStateChanged();

    void setAccountTitle(String title);

    void clearErrors();

    boolean allowOvernightTradingSwitch();

    void openTradingSettingsActivity(boolean showRoot);

    void openTradingSettingsOnDecisionMakerPage();

    boolean isSubmitEnabled();

    /**
     * Optional order notices, none by default.
     */
    default Collection<OrderNotice> getOrderNotices() {

        // Returns null rather than an empty collection, so callers must check for null before
        // iterating.
        return null;
    }

    void cashQuantityAdShown(boolean isCashQuantityAdShown);

    boolean cashQuantityAdShown();

    void checkButtons();

    void clearFailedOrderState();

    void collapseOrderPreview();

    void invokeMidPriceHelpDialog();

    boolean isClosePosition();

    boolean isCloseSide();

    void onQuantityChanged(Double quantity);

    void onAccountsListChanged();

    void setPricePanelVisibility(boolean shown);

    void resetSliders();

    void setBuyingPowerAvailableFunds(BuyingPowerInfo buyingPowerInfo);

    void setFundsOnHold(String fundsOnHold, AccountNotice errorMessage);

    void setMessageState(String messageState);

    void sharesAdShown(boolean isSharesAdShown);

    boolean sharesAdShown();

    void requestOrderPreviewWithIbkrEuCostReport();

    void showMidPriceHelpDialog();

    Record getRecord();

    boolean isOvernight();

    void syncPageConfigMenu();

    void showHSBCOrderDisclaimer(CqeServiceResponse response);

    void switchOvernightTrading(boolean isChecked);

    void showManualOrderTimeWarningDialog(AllocationAccount account);

    void updateSnapshotButton();

    void updateFractionsAd();

    void showErrorMessage(String message);

    boolean isDataDelayed();

    AllocationAccount getSelectedAccount();

    /**
     * No-op by default; only hosts that track record or account changes override it.
     */
    default void onRecordChanged(Record record, String accountId) {
    }

    FeedbackFlags getPreviewValidation();

    /**
     * Null by default, so callers must be ready for a missing title.
     */
    default String getOrderTitle() {
        return null;
    }

    String getOrderTypeName();

    String orderOrigin();

    @Override
    void onAccountSelected(AllocationAccount account);

    void requestOrderPreview();

    boolean hasChildOrders();

    /**
     * Side is a single char; the meaning of each value is set by the callers.
     */
    char side();

    void showPresetInfo();

    OrderRulesResponse getOrderRules();

    /**
     * The algo strategies of the current order rules; none while no rules have come.
     */
    default Collection<IbAlgos.Strategy> getIbAlgoStrategies() {
        OrderRulesResponse rules = getOrderRules();
        return rules != null ? rules.getIbAlgoStrategies() : new ArrayList<IbAlgos.Strategy>();
    }


    void requestClarification();

    /**
     * No order preview shown unless an implementation reports one.
     */
    default boolean hasPreview() {
        return false;
    }

    /**
     * The cash value text the host shows next to the quantity; null when it shows none.
     */
    default String getCashValueText() {
        return null;
    }

    /**
     * No-op by default; hosts that react to the preview section override these.
     */
    default void onPreviewClosed() {
    }

    default void onPreviewImpactAvailable() {
    }

    /**
     * Null by default: the host has no algo of its own.
     */
    default String getAlgoName() {
        return null;
    }

    void switchToSharesQuantity();

    void openIbAlgo(Record record, String strategy);
}
