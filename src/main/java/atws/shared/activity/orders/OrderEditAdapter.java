/*
 * A base for order-entry screens that implements OrderEntryCallbacks mostly by forwarding each
 * call to the BaseOrderEditFragment it is built with. Subclasses supply getSubscription, the order
 * editor that several methods ask for order types, preview validation, pending state and message
 * display. When there is no subscription, those methods return null or false or do nothing.
 * Display texts go to the fragment's data holder through a posted task. Account, error and
 * quantity-mode calls act only when that holder is an OrderEntryDataHolder. A few hooks are empty
 * or return null so subclasses can override them.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.records.RecordUpdater;

import atws.shared.app.BaseTwsPlatform;

import control.Record;

import feedback.state.FeedbackFlags;

import java.util.Collection;

import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderRulesType;

public abstract class OrderEditAdapter<T extends OrderEditBase> implements OrderEntryCallbacks {

    /**
     * The fragment every delegating method forwards to. It is set once in the constructor.
     */
    public final BaseOrderEditFragment<? extends OrderEditBase<?>, ? extends BaseOrderEntryDataHolder> fragment;

    public OrderEditAdapter(BaseOrderEditFragment<? extends OrderEditBase<?>, ? extends BaseOrderEntryDataHolder> fragment) {
        this.fragment = fragment;
    }

    public BaseOrderEditFragment getFragment() {
        return fragment;
    }

    /**
     * Empty by default, like the two hooks after it; a subclass overrides the ones its screen
     * supports.
     */
    public void resetOrderPreview() {
    }

    public void showFractionalSharesHelp() {
    }

    public void requestScrollToBottom() {
    }

    /**
     * Null by default, meaning no routing is given.
     */
    public String orderRouting() {
        return null;
    }

    @Override
    public Activity getActivity() {
        return fragment.getActivity();
    }

    @Override
    public Activity getActivityIfSafe() {
        return fragment.getActivityIfSafe();
    }

    @Override
    public Record getRecord() {
        return fragment.record();
    }

    @Override
    public View findViewById(int id) {
        return fragment.findViewById(id);
    }

    @Override
    public RecordUpdater snapshotListenable() {
        return fragment.snapshotListenable();
    }

    @Override
    public Record getRecordOrSnapshot() {
        return fragment.getRecordOrSnapshot();
    }

    @Override
    public RecordUpdater listenable() {
        // Returns the fragment itself as the updater, whereas snapshotListenable asks the fragment
        // for its own.
        return fragment;
    }

    @Override
    public boolean isClosePosition() {
        return fragment.isClosePosition();
    }

    @Override
    public boolean isOvernight() {
        return fragment.isOvernight();
    }

    @Override
    public void updatePrimaryText(String text) {
        // The update is queued through BaseTwsPlatform.post rather than applied in place, so the
        // data holder is looked up when the posted task runs.
        BaseTwsPlatform.post(() -> setPrimaryText(text));
    }

    @Override
    public void updateSecondaryText(String text) {
        BaseTwsPlatform.post(() -> setSecondaryText(text));
    }

    private void setPrimaryText(String text) {
        BaseOrderEntryDataHolder dataHolder = fragment.dataHolder();
        // Without a data holder the text is dropped.
        if (dataHolder != null) {
            dataHolder.setDisplayTitle(text);
        }
    }

    private void setSecondaryText(String text) {
        BaseOrderEntryDataHolder dataHolder = fragment.dataHolder();
        if (dataHolder != null) {
            dataHolder.setDisplaySubtitle(text);
        }
    }

    @Override
    public void onOrderSubmitted(Long delay) {
        fragment.onOrderSubmitted(delay);
    }

    @Override
    public void requestOrderPreviewWithIbkrEuCostReport() {
        fragment.requestOrderPreviewWithIbkrEuCostReport();
    }

    @Override
    public boolean isDataDelayed() {
        return fragment.isDataDelayed();
    }

    @Override
    public void requestSecondaryRules(OrderRulesType type) {
        // Always passes false as the second argument.
        fragment.requestSecondaryRules(type, false);
    }

    @Override
    public boolean isPending() {
        OrderEditBase<?> editor = fragment.getSubscription();
        // False when there is no subscription.
        return editor != null && editor.hasPendingOrder();
    }

    @Override
    public char side() {
        return fragment.side();
    }

    @Override
    public BaseOrderEditFragment.EUCostsDownloadManagerMediator downloadManagerMediator() {
        return fragment.downloadManagerMediator();
    }

    @Override
    public String orderOrigin() {
        return fragment.orderOrigin();
    }

    @Override
    public void processIbalgoConfig() {
        fragment.processIbalgoConfig();
    }

    public abstract T getSubscription();

    /**
     * Opens the parameters of the IB algo strategy for the record: they are requested for the
     * record's contract and, once they arrive, the fragment processes them.
     */
    @Override
    public void openIbAlgo(Record record, String strategy) {
        // A null record or an empty strategy requests nothing.
        if (record == null || utils.CommonUtils2.isEmptyText(strategy)) {
            return;
        }
        orders.AlgoParamCache.getInstance().requestAlgoParams(record.getContract(), record.getExchange(), strategy,
                new orders.AlgoParamCache.ParamCallback() {
                    @Override
                    public void onParams(Collection<orders.AlgoConfigs.AlgoConfig> paramData) {
                        // Both callbacks ignore the delivered configs and just have the fragment
                        // process the parameters again.
                        fragment.processIbalgoParameters();
                    }

                    @Override
                    public void onParam(orders.AlgoConfigs.AlgoConfig paramData) {
                        fragment.processIbalgoParameters();
                    }

                    @Override
                    public void onError(String message) {
                        // A failed request is only logged; the screen is not told.
                        utils.CommonUtils2.logErrorMessage("OrderEditAdapter.openIbAlgo failed for " + strategy + ": " + message);
                    }
                });
    }

    /** The order types the subscription offers for the order; none without a subscription. */
    public Collection<OrderType> orderTypeItems() {
        T subscription = getSubscription();
        return subscription != null ? subscription.getOrderTypeItems() : null;
    }

    @Override
    public void processIbalgoParameters() {
        fragment.processIbalgoParameters();
    }

    @Override
    public void processOrderRules(OrderRulesResponse orderRules, char side) {
        fragment.processOrderRules(orderRules, side);
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        // Unlike the other subscription calls, this one goes through getOrCreateSubscription() and
        // does not check for null.
        return fragment.getOrCreateSubscription().getOrderRules();
    }

    @Override
    public FeedbackFlags getPreviewValidation() {
        T subscription = getSubscription();
        // Null without a subscription.
        return subscription != null ? subscription.getPreviewValidation() : null;
    }

    @Override
    public boolean isCloseSide() {
        return fragment.isCloseSide();
    }

    /** After the submit state was reset the sliders go back to their start and the buttons are rechecked. */
    @Override
    public void onSubmitStateReset() {
        resetSliders();
        checkButtons();
    }

    /** A change of the order's state rechecks the screen's buttons. */
    @Override
    public void onStateChanged() {
        checkButtons();
    }

    /** The account row of the ticket shows the given title as its label. */
    @Override
    public void setAccountTitle(String title) {
        BaseOrderEntryDataHolder holder = fragment.dataHolder();
        // Only an OrderEntryDataHolder has an account control; any other holder ignores the title.
        if (holder instanceof OrderEntryDataHolder) {
            ((OrderEntryDataHolder) holder).accountControl.getViewListener().setText(title);
        }
    }

    /** Every control of the ticket is marked valid again. */
    @Override
    public void clearErrors() {
        BaseOrderEntryDataHolder holder = fragment.dataHolder();
        if (holder instanceof OrderEntryDataHolder) {
            ((OrderEntryDataHolder) holder).clearErrors();
        }
    }

    /** The order can be sent while nothing is pending and the ticket's order may be changed. */
    @Override
    public boolean isSubmitEnabled() {
        BaseOrderEntryDataHolder holder = fragment.dataHolder();
        // False also when the fragment has no data holder yet.
        return !isPending() && holder != null && holder.isOrderModifiable();
    }

    /** The message becomes the message state of the order subscription, which shows it. */
    @Override
    public void showErrorMessage(String message) {
        T subscription = getSubscription();
        // Without a subscription the message is dropped.
        if (subscription != null) {
            subscription.setMessageState(message);
        }
    }

    /**
     * The shares ad's action: the ticket's quantity leaves cash mode and is entered in shares
     * (fractions allowed) again.
     */
    @Override
    public void switchToSharesQuantity() {
        BaseOrderEntryDataHolder holder = fragment.dataHolder();
        // A holder of another type leaves the quantity mode unchanged.
        if (holder instanceof OrderEntryDataHolder) {
            ((OrderEntryDataHolder) holder).setCashQuantityMode(false);
        }
    }
}
