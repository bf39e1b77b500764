/*
 * Base logic for order-edit screens, delegating most work to the OrderEntrySubscription set
 * through setOrderPresenter. Until a handler is set, most delegating methods do nothing and
 * getters return null or false. The class also keeps a pending action and flags for a requested EU
 * cost report, navigation away and applied defaults. Two listeners post their work through
 * BaseTwsPlatform.post: account-list changes reach the handler, and loaded recurring investments
 * refresh the fragment's ads. subscribeAccountUpdates and unsubscribeAccountUpdates add and remove
 * the same account listener.
 */
package atws.shared.activity.orders;

import account.AccountSelectionAdapter;
import account.AllocationAccount;

import android.app.Activity;

import app.records.RecordRouter;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.torvitec.RecurringInvListener;

import control.Control;
import control.Record;

import feedback.state.FeedbackFlags;

import java.util.Collection;

import org.json.JSONObject;

import messages.InvalidDataException;

import orders.Order;
import orders.OrderMessage;
import orders.OrderRequest2;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusListener;
import orders.OrderType;

public abstract class OrderEditBase<T extends Activity> extends OrderSubscriptionLogic<T> {

    public OrderEntrySubscription orderHandler;
    public Runnable pendingAction;
    /**
     * Set while an EU cost report waits for the storage permission.
     */
    public boolean euCostReportRequested;
    /** Whether the screen is being left; false until the screen sets it. */
    public boolean navigatingAway;
    /** Whether the default order data was applied; false until a message carries it. */
    public boolean defaultsApplied;

    public final AccountSelectionAdapter accountListener = new AccountSelectionAdapter() {

        // The handler is checked when the posted task runs, so a handler cleared in the meantime
        // is skipped.
        private void notifyAccountsChanged() {
            if (getOrderHandler(OrderEditBase.this) != null) {
                getOrderHandler(OrderEditBase.this).notifyAccountsListChanged();
            }
        }

        @Override
        public void onDone() {
            BaseTwsPlatform.post(this::notifyAccountsChanged);
        }
    };

    public OrderEditBase(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public static OrderEntrySubscription getOrderHandler(OrderEditBase base) {
        return base.orderHandler;
    }

    public void onOrderSubmitted2() {
        if (orderHandler != null) {
            orderHandler.refreshInitialRules();
        }
    }

    public RecordRouter getCurrentPreview() {
        // The preview is the handler's status subscription; with no handler it is null.
        return orderHandler != null ? getOrderHandler(this).getStatusSubscription() : null;
    }

    public void setDataVisible(boolean visible) {
        if (orderHandler != null) {
            // The flag is forwarded to the handler's setCollapsePending.
            orderHandler.setCollapsePending(visible);
        }
    }

    /**
     * The hooks from here on do nothing here.
     */
    public void onConidChanged(Long conid, Long underlyingConid) {
    }

    public void onContractChanged(Long conid, Long underlyingConid, boolean flag) {
    }

    public void onOrderReceived(OrderMessage orderMessage) {
    }

    public boolean supportsChildOrders() {
        return false;
    }

    public void onActivityAttached(T activity) {
    }

    public void onActivityDetached(T activity) {
    }

    public void onClose() {
    }

    public abstract RecordRouter getOrderPreview();

    public abstract void setOrderPreview(RecordRouter messagesPack);

    public void setOrderPresenter(OrderEntrySubscription presenter) {
        orderHandler = presenter;
    }

    public boolean isNavigatingAway() {
        return navigatingAway;
    }

    public void setNavigatingAway(boolean navigatingAway) {
        this.navigatingAway = navigatingAway;
    }

    public boolean defaultsApplied() {
        return defaultsApplied;
    }

    public Runnable getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    public BuyingPowerInfo getOrderEntryData() {
        return orderHandler != null ? orderHandler.getBuyingPowerState() : null;
    }

    public OrderStatusListener getOrderSpec() {
        return orderHandler != null ? orderHandler.getOrderCallback() : null;
    }

    public Order getOrderContext() {
        return orderHandler != null ? orderHandler.getOrder() : null;
    }

    @Override
    public void resetTransmitLock() {
        if (orderHandler != null) {
            // Clears the same snapshot-pending flag that setLoadingVisible sets and
            // hasPendingOrder reads.
            orderHandler.setSnapshotPending(false);
        }
    }

    public Long getOrderId() {
        return orderHandler != null ? orderHandler.getOrderIdValue() : null;
    }

    public void setOrderPrice(double price) {
        if (orderHandler != null) {
            orderHandler.setPrice(price);
        }
    }

    public void handleRecordUpdate(Record record, String accountId) {
        if (orderHandler != null) {
            orderHandler.saveAndApply(record, accountId);
        }
    }

    public void refreshPreview() {
        if (orderHandler != null) {
            orderHandler.triggerOptionPreset();
        }
    }

    public void clearOrderPreview() {
        if (orderHandler != null) {
            orderHandler.triggerPriceCap();
        }
    }

    @Override
    public void onUnsubscribe() {
        // The pending action is dropped before the base unsubscribes, so it can't run after
        // unsubscribing.
        pendingAction = null;
        super.onUnsubscribe();
    }

    public void subscribeAccountUpdates() {
        Control.getInstance().addAccountListener(accountListener);
    }

    public void setLoadingVisible(boolean b) {
        // An attached activity is required as well as a handler; otherwise the loading state is
        // left as it is.
        if (activity() != null && orderHandler != null) {
            orderHandler.setSnapshotPending(b);
        }
    }

    public void onCancelStarted() {
        setLoadingVisible(true);
    }

    public boolean hasPendingOrder() {
        return orderHandler != null && orderHandler.isSnapshotPending();
    }

    public void submitOrder(OrderRequest2 req) {
        if (orderHandler != null) {
            // The submit callback from the base logic goes with the request.
            orderHandler.submitOrder(req, getSubmitCallback());
        }
    }

    public Collection<OrderType> getOrderTypeItems() {
        return orderHandler != null ? orderHandler.getOrderTypes() : null;
    }

    public void unsubscribeAccountUpdates() {
        Control.getInstance().removeAccountListener(accountListener);
    }

    public boolean isPreviewAllowed() {
        return orderHandler != null && orderHandler.isPreviewAvailable();
    }

    @Override
    public void clearFailedOrderState() {
        if (orderHandler != null) {
            // Sliders are reset before the failed state is cleared.
            orderHandler.resetSliders2();
            orderHandler.clearFailedState();
        }
    }

    public OrderRulesResponse getOrderRules() {
        return orderHandler != null ? orderHandler.getCurrentRules() : null;
    }

    public void requestSecondaryRules(OrderRulesType type, JSONObject presets) {
        if (orderHandler != null) {
            orderHandler.requestSecondaryRules(type, presets);
        }
    }

    public boolean euCostReportRequested() {
        return euCostReportRequested;
    }

    public void setEuCostReportRequested(boolean requested) {
        euCostReportRequested = requested;
    }

    public void setQuoteInfo(RecordRouter tickerState) {
        if (orderHandler != null) {
            orderHandler.setStatusSubscription(tickerState);
        }
    }

    public FeedbackFlags getPreviewValidation() {
        return orderHandler != null ? orderHandler.getCostReportStats() : null;
    }

    public void onClearMessage() {
        if (orderHandler != null) {
            orderHandler.requestInitialRules();
        }
    }

    @Override
    public OrderRequest2 createOrderRequest() throws InvalidDataException {
        // The request comes from the handler's view activity, called with false. It is null when
        // there is no handler or no view activity.
        OrderActivityListener encapsulator = orderHandler != null ? orderHandler.getViewActivity() : null;
        return encapsulator != null ? encapsulator.createOrderRequest(false) : null;
    }

    public void requestOrderPreviewWithIbkrEuCostReport() {
        // With no handler, the order context passed on is null.
        requestCostReportPreview(getOrderContext());
    }

    public void setAccount(AllocationAccount acct) {
        if (orderHandler != null) {
            orderHandler.changeAccount(acct);
        }
    }

    public RecurringInvListener torviTecListener = new RecurringInvListener() {

        private void refreshAds() {
            // The fragment is cast to BaseOrderEditFragment; when no fragment exists, the ads
            // aren't refreshed.
            BaseOrderEditFragment fragment = (BaseOrderEditFragment) getFragment();
            if (fragment != null) {
                fragment.updateTorviTecAds(getRecord());
            }
        }

        @Override
        public void onInvestmentsLoaded() {
            BaseTwsPlatform.post(this::refreshAds);
        }
    };

    @Override
    public void clearStateAndNotify(StateDialogSubscription<T>.State prevState) {
        // Sliders are reset only when the current state is a text dialog, before the base clears
        // it; buttons are refreshed after the base call.
        if (getCurrentState() instanceof StateDialogSubscription.TextDialogState) {
            if (orderHandler != null) {
                orderHandler.resetSliders2();
            }
        }
        super.clearStateAndNotify(prevState);

        if (orderHandler != null) {
            orderHandler.refreshButtonsLater();
        }
    }
}
