/*
 * Adapts an order-edit fragment to the OrderEditAdapter callbacks, forwarding nearly every call to
 * the fragment or to its subscription. Reads of the data holder and subscription return null when
 * either is absent, while orderTypeItems and onRecordChanged go through getOrCreateSubscription
 * instead. Preview data is posted through BaseTwsPlatform and reaches the fragment later only if
 * its activity still exists. Preview reset and request calls with no subscription are logged and
 * otherwise ignored.
 */
package app.lorrevik;

import account.AccountNotice;
import account.AllocationAccount;

import android.view.ViewGroup;

import app.remote.CqeServiceResponse;

import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.BuyingPowerInfo;
import atws.shared.activity.orders.OrderEditAdapter;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.app.BaseTwsPlatform;

import control.Record;

import feedback.state.OrderPreview;

import java.util.Collection;

import messages.InvalidDataException;

import orders.OrderRequest2;
import orders.OrderType;

import utils.CommonUtils2;

public class OrderEditProvider extends OrderEditAdapter<OrderEditSubscription> {

    public final OrderEditFragment fragment2;

    public OrderEditProvider(OrderEditFragment f) {
        super(f);
        fragment2 = f;
    }

    @Override public OrderEditSubscription getSubscription() {
        return fragment2.getSubscription();
    }

    @Override public Collection<OrderType> orderTypeItems() {
        // Uses getOrCreateSubscription, so asking for the order types creates the subscription
        // when none exists.
        return fragment2.getOrCreateSubscription().getOrderTypeItems();
    }

    /** The display name of the order type chosen on the ticket; none before one is chosen. */
    @Override
    public String getOrderTypeName() {
        BaseOrderEntryDataHolder holder = fragment2.dataHolder();
        OrderType orderType = holder != null ? holder.getOrderType() : null;
        // Also null when the fragment has no data holder or the order type has no token.
        return orderType != null && orderType.getToken() != null ? orderType.getToken().getDisplayName() : null;
    }

    @Override public void cashQuantityAdShown(boolean b) {
        fragment2.cashQuantityAdShown(b);
    }

    @Override public boolean cashQuantityAdShown() {
        return fragment2.cashQuantityAdShown();
    }

    @Override
    public void onAccountsListChanged() {
        fragment2.onAccountsListChanged();
    }

    @Override
    public void checkButtons() {
        fragment2.checkButtons();
    }

    /**
     * The disclaimer hook is empty, so a service response passed to it has no effect.
     */
    @Override
    public void showHSBCOrderDisclaimer(CqeServiceResponse response) {
    }

    @Override
    public void resetOrderPreview() {

        // Uses locateSubscription, unlike the getters that call getSubscription; a missing
        // subscription is only logged.
        final OrderEditSubscription subscription = fragment2.locateSubscription();
        if ( subscription != null) {
            subscription.resetPreview();
        } else {
            CommonUtils2.logErrorMessage("OrderEditProvider: failed to reset Order Preview data since no order subscription available.");
        }
    }

    @Override
    public ViewGroup contentView() {
        // No content view is supplied, so callers get null.
        return null; 
    }

    @Override
    public void clearFailedOrderState() {
        fragment2.clearFailedOrderState();
    }

    @Override
    public OrderRequest2 createOrderRequest(boolean interpretAuctionPrice) throws InvalidDataException {
        return fragment2.createOrderRequest(interpretAuctionPrice);
    }

    /**
     * Failure text is ignored; nothing is shown or logged.
     */
    @Override
    public void orderRequestFailed(String str) {

    }

    @Override
    public void updateSnapshotButton() {
        fragment2.updateSnapshotButton();
    }

    @Override
    public void invokeMidPriceHelpDialog() {
        fragment2.invokeMidPriceHelpDialog();
    }

    @Override
    public void setPricePanelVisibility(boolean visible) {
        fragment2.setPricePanelVisibility(visible);
    }

    @Override
    public void setFundsOnHold(String str, AccountNotice accountNotice) {
        fragment2.setFundsOnHold(str, accountNotice);
    }

    @Override
    public void setBuyingPowerAvailableFunds(BuyingPowerInfo info) {
        fragment2.setBuyingPowerAvailableFunds(info);
    }

    @Override
    public void updateFractionsAd() {
        fragment2.updateFractionsAd();
    }

    @Override
    public void showFractionalSharesHelp() {
        fragment2.showFractionalSharesHelpDialog();
    }

    @Override
    public void syncPageConfigMenu() {
        fragment2.syncPageConfigMenu();
    }

    @Override
    public void sharesAdShown(boolean b) {
        fragment2.sharesAdShown(b);
    }

    @Override
    public boolean sharesAdShown() {
        return fragment2.sharesAdShown();
    }

    @Override
    public void resetSliders() {
        fragment2.resetSliders();
    }

    @Override
    public void showPresetInfo() {
        fragment2.showPresetInfo();
    }

    @Override
    public void openTradingSettingsActivity(boolean clearStack) {
        fragment2.openTradingSettingsActivity(clearStack);
    }

    @Override
    public void showMidPriceHelpDialog() {
        fragment2.showMidPriceHelpDialog();
    }

    @Override
    public void switchOvernightTrading(boolean enable) {
        fragment2.switchOvernightTrading(enable);
    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        return fragment2.allowOvernightTradingSwitch();
    }

    @Override
    public void setMessageState(String msg) {
        fragment2.setMessageState(msg);
    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {
        fragment2.openTradingSettingsOnDecisionMakerPage();
    }

    @Override
    public void requestClarification() {
        fragment2.requestClarification();
    }

    @Override
    public void requestScrollToBottom() {
        // The scroll request is dropped while the fragment has no data holder.
        OrderEntryDataHolder dataHolder = fragment2.dataHolder();
        if (dataHolder != null) {
            dataHolder.scrollToBottom();
        }
    }

    @Override
    public void onRecordChanged(Record record, String key) {
        // A record update can create the subscription if the fragment has none yet.
        fragment2.getOrCreateSubscription().handleRecordUpdate(record, key);
    }

    @Override
    public void onQuantityChanged(Double doubleValue) {
        fragment2.onQuantityChanged(doubleValue);
    }

    @Override
    public void onAccountSelected(AllocationAccount allocationAccount) {
        // The account is stored only when a subscription exists, but the buttons are rechecked
        // either way.
        OrderEditSubscription subscription = fragment2.getSubscription();
        if ( subscription != null ) {
            subscription.setAccount(allocationAccount);
        }
        fragment2.checkButtons();
    }

    @Override public String getAlgoName() {
        OrderEntryDataHolder holder = fragment2.dataHolder();
        // This getter and getSelectedAccount both return null without a data holder.
        return holder != null ? holder.getIbAlgoStrategy() : null;
    }

    @Override public AllocationAccount getSelectedAccount() {
        OrderEntryDataHolder holder = fragment2.dataHolder();
        return holder != null ? holder.getAccount() : null;
    }

    @Override public String orderRouting() {
        // Returns null while the fragment has no subscription.
        OrderEditSubscription subscription = fragment2.getSubscription();
        return subscription != null ? subscription.getOrderRouting() : null;
    }

    @Override public void requestOrderPreview() {

        // Same lookup as resetOrderPreview; without a subscription the request is logged and not
        // sent.
        final OrderEditSubscription subscription = fragment2.locateSubscription();
        if ( subscription != null) {
            subscription.requestOrderPreview();
        } else {
            CommonUtils2.logErrorMessage("OrderEditProvider: failed to request Order Preview since no order subscription available.");
        }
    }

    @Override
    public void onOrderPreviewData(final OrderPreview.OrderPreviewResponse previewData) {
        // The response is not handled on the calling thread. It is posted through
        // BaseTwsPlatform.post and delivered later, by which time the fragment may have lost its
        // activity.
        BaseTwsPlatform.post(() -> deliverOrderPreview(previewData));
    }

    private void deliverOrderPreview(final OrderPreview.OrderPreviewResponse previewData) {

        // A null from getActivityIfSafe means the activity is gone, so the data is logged and
        // dropped instead of reaching the fragment.
        if (fragment2.getActivityIfSafe() != null) {
            fragment2.onOrderPreviewData(previewData);
        } else {
            CommonUtils2.logErrorMessage("OrderPreviewData ignored: activity already destroyed: " + fragment2);
        }
    }

    @Override
    public void collapseOrderPreview() {

        fragment2.collapseOrderPreview();
    }

    @Override
    public void showManualOrderTimeWarningDialog(AllocationAccount account) {

        fragment2.showManualOrderTimeWarningDialog(account);
    }

    @Override
    public void updateMainOrderFromOrderData() {
        fragment2.updateMainOrderFromOrderData();
    }

    @Override
    public boolean hasChildOrders() {
        return fragment2.hasChildOrders();
    }
}
