/*
 * Backs the order edit screen by delegating almost everything to one OrderEntrySubscription
 * (orderHandler), built in the constructor from an OrderRequestBuilder holding the ticket's
 * opening values. The subscription lifecycle drives it: onSubscribe starts account updates, the
 * child orders model, the handler and the TorviTec listener. onUnsubscribe stops them, clearing
 * the handler first and calling the base class last. Binding to a fragment hands the handler a
 * fresh OrderEditProvider and binds the fragment's table when it has an adapter. A child orders
 * model is created lazily once allowed features are ready, it is started and stopped with the
 * subscription, and account changes are passed on to the child orders fragment.
 */
package app.lorrevik;

import account.AllocationAccount;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails.ContractOrdersModel;
import atws.activity.orders.ContractJaltaVioFragment;
import atws.activity.orders.BaseOrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderEditBase;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntrySubscription;
import atws.shared.activity.orders.OrderRequestBuilder;
import atws.shared.activity.orders.PriceCapFields;
import atws.shared.activity.orders.OrderStatusListener;
import atws.shared.activity.orders.PriceCapGetPresetResponse;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import app.platform.SubscriptionManager;
import control.Control;
import control.OrderEntryTelemetryManager;
import control.Record;
import app.contract3.SecType;
import app.records.RecordRouter;
import app.columnids.MarketField;
import orders.OrderMessage;
import orders.OrderRulesType;
import orders.OrderSubmitMessage;
import orders.OrderTypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderEditSubscription extends OrderEditBase<BaseOrderEditActivity<OrderEditSubscription, ? extends OrderEditFragment>> implements OrderStatusListener {

    /**
     * Columns of the child orders table; each model gets its own ArrayList copy instead of this
     * fixed-size shared list.
     */
    public static final List<Integer> CHILD_ORDER_FIELDS = Arrays.asList(
            MarketField.SIDE,
            MarketField.QUANTITY,
            MarketField.ORDER_TYPE,
            MarketField.PRICE,
            MarketField.STATUS,
            MarketField.FILL_PRICE,
            MarketField.DESCRIPTION
    );
    public final OrderEntrySubscription orderHandler;
    /**
     * Null until createChildOrdersModel runs with allowed features ready; the bind, unbind and
     * unbind-activity paths check for null.
     */
    public ContractOrdersModel childOrdersModel;
    /**
     * Fragment that setAccount keeps informed of account changes; may be null.
     */
    public ContractJaltaVioFragment childOrdersListener;
    /** The screen was opened again for the record it already showed ("atws.activity.orders.sameRecord"). */
    public boolean sameRecord;
    /** Whether the child orders list navigates on its own. */
    public boolean childNavigation;

    /**
     * Registers itself with SubscriptionManager first. It then builds the request with itself in
     * both of the builder's first two slots and an OrderEditProvider over the given fragment,
     * which the handler also receives.
     */
    public OrderEditSubscription(BaseSubscription.SubscriptionKey key, OrderEditFragment fragment, Record record, char shortcut, boolean outsideRth, boolean hidden, String note, OrderTypeToken orderType, Double price, String exchangeName) {
        super(key);
        SubscriptionManager.setSubscription(this);
        OrderEditProvider editProvider = new OrderEditProvider(fragment);
        OrderRequestBuilder build = new OrderRequestBuilder(this, this, editProvider);
        build.setRecord(record).setShortcut(shortcut).setOutisdeRth(outsideRth).setHidden(hidden).setNote(note).setPrice(price).setOrderType(orderType).setExchangeName(exchangeName);
        orderHandler = new OrderEntrySubscription(build, editProvider);
        setOrderPresenter(orderHandler);
    }

    /**
     * Starts in this order: account updates, the child orders model if one exists, all handler
     * subscriptions, then the TorviTec listener.
     */
    @Override
    public void onSubscribe() {
        subscribeAccountUpdates();
        bindChildOrdersIfNeeded();
        orderHandler.subscribeAll();
        getLogger().log(".onSubscribe", true);
        TorviTecManager.getInstance().addListener(torviTecListener);
    }

    /**
     * Stops the handler's requests before anything else, then the child model, account updates and
     * the TorviTec listener, with the base class last.
     */
    @Override
    public void onUnsubscribe() {
        orderHandler.clearRequests();
        unbindChildOrdersIfNeeded();
        unsubscribeAccountUpdates();
        getLogger().log(".onUnsubscribe", true);
        TorviTecManager.getInstance().removeListener(torviTecListener);
        super.onUnsubscribe();
    }

    @Override
    public void onConidChanged(Long conid, Long uconId) {
        orderHandler.updateRange(conid, uconId);
    }

    @Override
    public void onContractChanged(Long conid, Long uconId, boolean flag) {
        orderHandler.updateContract(conid, uconId, flag);
    }

    public boolean isSameRecord() {
        return sameRecord;
    }

    public void setSameRecord(boolean sameRecord) {
        this.sameRecord = sameRecord;
    }

    public boolean isChildNavigation() {
        return childNavigation;
    }

    public void setChildNavigation(boolean childNavigation) {
        this.childNavigation = childNavigation;
    }

    /**
     * Starts the model only if it exists and is not yet subscribed, so the calls from onSubscribe
     * and rebindFragment never start it twice.
     */
    public final void bindChildOrdersIfNeeded() {
        if ((childOrdersModel != null) && (!childOrdersModel.isSubscribed())) {
            childOrdersModel.onStart();
        }
    }

    /**
     * After the base class handles a received order, the handler's outstanding requests are
     * cleared.
     */
    @Override
    public void onOrderReceived(OrderMessage orderMessage) {
        super.onOrderReceived(orderMessage);
        orderHandler.clearRequests();
    }

    @Override
    public boolean supportsChildOrders() {
        return true;
    }

    /**
     * The preview router is stored as the handler's parent subscription; setOrderPreview writes
     * the same slot.
     */
    @Override
    public RecordRouter getOrderPreview() {
        return orderHandler.getParentSubscription();
    }

    public void requestRules(Record record, char c, OrderRulesType type) {
        orderHandler.requestRulesForRecord(record, c, type);
    }

    /**
     * Unbinding is skipped when the fragment has no adapter, matching bindTable.
     */
    public final void unbindTable(OrderEditFragment activity) {
        if (activity.adapter() != null) {
            activity.unbindTable();
        }
    }

    /**
     * Stops the model only if it exists and is subscribed, so repeated calls stop it only once.
     */
    public final void unbindChildOrdersIfNeeded() {
        if ((childOrdersModel != null) && (childOrdersModel.isSubscribed())) {
            childOrdersModel.onStop();
        }
    }

    /**
     * A rules change becomes a secondary rules request for the same rules type and JSON.
     */
    @Override
    public void onOrderRulesChanged(OrderRulesType orderRulesType, JSONObject object) {
        orderHandler.requestSecondaryRules(orderRulesType, object);
    }

    /**
     * Clears the child rows but keeps the model, so a later bind can restart it without rebuilding
     * it.
     */
    @Override
    public void onUnbindActivity(BaseOrderEditActivity<OrderEditSubscription, ? extends OrderEditFragment> orderEditActivity) {
        ContractOrdersModel model = childOrdersModel;
        if (model != null) {
            model.clearRows();
        }
        super.onUnbindActivity(orderEditActivity);
    }

    /**
     * Creates the model at most once, and only when allowed features are ready; otherwise the
     * field keeps its value, possibly null. The anonymous subclass fixes the model's name and the
     * "oe" source tag.
     */
    public final void createChildOrdersModel(Long conid) {
        if (Control.getInstance().getAllowedFeatures().isReady() && childOrdersModel == null) {
            childOrdersModel = new ContractOrdersModel(conid, new ArrayList<>(CHILD_ORDER_FIELDS)) {

                @Override
                public String getName() {
                    return "OrderSubscription.ChildOrdersTableModel";
                }

                @Override
                public String getSourceTag() {
                    return "oe";
                }
            };
            // Auto refresh is switched off on the inner model.
            childOrdersModel.getModel().setAutoRefresh(false);
        }
    }

    /**
     * Each call gives the handler a new provider around the fragment, replacing the one from the
     * constructor.
     */
    public void attachFragment(OrderEditFragment fragment) {
        orderHandler.setPanel(new OrderEditProvider(fragment));
    }

    @Override
    public void setOrderPreview(RecordRouter router) {
        orderHandler.setParentSubscription(router);
    }

    /**
     * Before the fragment binds, the handler gets a provider for it and is bound to it, then the
     * fragment's table is bound.
     */
    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
        OrderEditFragment activity = (OrderEditFragment) fragment;
        attachFragment(activity);
        orderHandler.bindFragment(activity);
        bindTable(activity);
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate fragment) {
        super.onUnbindSubscription(fragment);
        unbindTable((OrderEditFragment) fragment);
    }

    public final void bindTable(OrderEditFragment activity) {
        if (activity.adapter() != null) {
            activity.bindTable();
        }
    }

    /**
     * Returns null when allowed features were not ready at this call or any earlier one.
     */
    public ContractOrdersModel getOrCreateChildOrdersModel(Long conid) {
        createChildOrdersModel(conid);
        return childOrdersModel;
    }

    public void rebindFragment(OrderEditFragment tablesActivity) {
        bindChildOrdersIfNeeded();
        bindTable(tablesActivity);
    }

    /**
     * The handler subscribes the child orders first; the model is only created here and is started
     * later through bindChildOrdersIfNeeded.
     */
    public void subscribeChildOrders(Long conid, boolean parentOrder) {
        orderHandler.subscribeChild(conid, parentOrder);
        createChildOrdersModel(conid);
    }

    public ContractOrdersModel getChildOrdersModel() {
        return childOrdersModel;
    }

    /**
     * Forwards to the handler's sendTelemetry with the same three values.
     */
    public void applyQuote(SecType secType, boolean selectedTab, boolean flag) {
        orderHandler.sendTelemetry(secType, selectedTab, flag);
    }

    /**
     * Records a limit touch of this kind; clearTouch below records a size touch instead.
     */
    public void recordTouch(OrderEntryTelemetryManager.TouchedBy touchedBy) {
        orderHandler.recordLimitTouch(touchedBy);
    }

    public PriceCapGetPresetResponse getTradeState() {
        return orderHandler.getPriceCapPreset();
    }

    public ContractJaltaVioFragment getOrderListener() {
        return childOrdersListener;
    }

    /**
     * Resubscribes the selected account, then pushes buying power and funds on hold, in that
     * order.
     */
    public void refreshAccountData() {
        orderHandler.resubscribeSelectedAccount();
        orderHandler.pushBuyingPowerState();
        orderHandler.pushFundsOnHold();
    }

    @Override
    public AllocationAccount getAccount() {
        return orderHandler.getEffectiveAccount();
    }

    /**
     * The new default character is set before the reload so the reload uses it.
     */
    public void applyOrderKey(char orderKey) {
        orderHandler.setDefaultChar(orderKey);
        orderHandler.reloadWithAccount();
    }

    /**
     * Stores the fragment so setAccount reaches it, then hands it the current account.
     */
    public void setChildOrdersListener(ContractJaltaVioFragment fragment) {
        childOrdersListener = fragment;
        addAccountListener(fragment);
    }

    /**
     * Lets the fragment follow the ticket's account: it is given the account now, and setAccount
     * passes it each later change.
     */
    public void addAccountListener(ContractJaltaVioFragment fragment) {
        AllocationAccount account = getAccount();
        if (account != null) {
            fragment.setAccount(account);
        }
    }

    /**
     * The order edit screen itself shows the child orders: the child orders model is subscribed and
     * bound to its table.
     */
    public void setChildOrdersListener(OrderEditFragment fragment) {
        rebindFragment(fragment);
    }

    public void clearTouch(OrderEntryTelemetryManager.TouchedBy touchedBy) {
        orderHandler.recordSizeTouch(touchedBy);
    }

    @Override
    public void onActivityAttached(BaseOrderEditActivity<OrderEditSubscription, ? extends OrderEditFragment> orderEditActivity) {
        // Attaching binds the handler and the table to the attached activity's fragment.
        orderHandler.bindFragment(orderEditActivity.fragment());
        bindTable(orderEditActivity.fragment());
    }

    @Override
    public void onActivityDetached(BaseOrderEditActivity<OrderEditSubscription, ? extends OrderEditFragment> orderEditActivity) {
        // Detaching calls the handler's pause path and unbinds the table of the detached
        // activity's fragment.
        orderHandler.onActivityPause(orderEditActivity);
        unbindTable(orderEditActivity.fragment());
    }

    /**
     * Sends the price cap change with false; setOrderRequest also saves the preset and sends with
     * true.
     */
    public void setOrderState(PriceCapFields orderState) {
        orderHandler.sendPriceCapChange(orderState, false);
    }

    /**
     * A read-only edit is passed on as the handler's submit-pending state.
     */
    public void setReadOnly(boolean editReadOnly) {
        orderHandler.setSubmitPending(editReadOnly);
    }

    public void refreshOrderData() {
        orderHandler.refreshSubscription();
    }

    /**
     * Once an order round is over, the order handler rechecks the screen's buttons.
     */
    @Override
    public void refreshState() {
        orderHandler.refreshButtonsLater();
    }

    /**
     * Once the order's warnings are passed, the handler's submit task runs with the order and
     * parent ids.
     */
    @Override
    public void onWarningsPassed(Long orderId, Long parentOrderId) {
        orderHandler.updateSubmitIds(orderId, parentOrderId);
    }

    /**
     * The warnings themselves are shown by the warning state; the edit screen does nothing more.
     */
    @Override
    public void onWarningsReceived(Long orderId, Long parentOrderId, boolean carbonCopy) {
    }

    /**
     * Rules warnings go straight to showWarnings with the proceed and confirm ids.
     */
    @Override
    public void onRulesLoaded(Map<String, OrderSubmitMessage.OrderWarning> entries, Long proceedOrderId, Long confirmOrderId, String msg) {
        showWarnings(entries, proceedOrderId, confirmOrderId, msg);
    }

    public void switchToSnapshot() {
        orderHandler.refreshAndSubscribe();
    }

    public void requestOrderPreview() {
        orderHandler.requestPreviewIfNeeded(getOrderContext());
    }

    public void setPreviewVisible(boolean visible) {
        orderHandler.setTelemetryEnabled(visible);
    }

    @Override
    public void setMessageState(String prepareErrorPanel) {
        super.setMessageState(prepareErrorPanel);
    }

    public void resetPreview() {
        orderHandler.clearOrderPreviewData();
    }

    public void setOrderRequest(PriceCapFields value) {
        orderHandler.savePriceCapPreset(value);
        orderHandler.sendPriceCapChange(value, true);
    }

    public void startOrderEdit() {
        orderHandler.requestPriceCapPreset();
    }

    /**
     * Handler requests are cleared before the base class closes.
     */
    @Override
    public void onClose() {
        orderHandler.clearRequests();
        super.onClose();
    }

    public boolean requestSnapshot() {
        return orderHandler.subscribeStatusIfValid();
    }

    /**
     * The base class records the account first, then the child orders fragment, if set, gets the
     * same account.
     */
    @Override
    public void setAccount(AllocationAccount allocationAccount) {
        super.setAccount(allocationAccount);
        ContractJaltaVioFragment listener = childOrdersListener;
        if (listener != null) {
            listener.setAccount(allocationAccount);
        }
    }

    @Override
    public Record getRecord() {
        return orderHandler.getRecord();
    }

    public void setPreviewEnabled(boolean enabled) {
        orderHandler.setShowPreview(enabled);
    }

    public String getOrderRouting() {
        return orderHandler.getBuyingPowerText();
    }

    /**
     * With the mid price web app enabled, the ticket's mid price help is the mid price page: the
     * link that the help sheet's "learn more" requests ("mid_price_more") is fetched and opened.
     */
    public void showMidPriceWebApp() {
        requestLink("mid_price_more", LinksUtils.getHelpUrl(), new LinksUtils.UrlFetchCallback() {
            @Override
            public void onSuccess(String url) {
                BaseUIUtil.openUrl(url);
            }
        });
    }

    /**
     * The ticket's order as its data holder builds it for the rules requests (quantity, order type,
     * prices, time in force), for pages that take the order over (the event trader's "order"
     * parameter). Empty when no ticket is bound or its order type is not valid.
     */
    public JSONObject getOrderPayload() {
        BaseActivityDelegate fragment = getFragment();
        // A null fragment, or one of another type, fails the instanceof check and yields no
        // holder.
        OrderEntryDataHolder holder = fragment instanceof OrderEditFragment ? ((OrderEditFragment) fragment).dataHolder() : null;
        JSONObject payload = holder != null ? holder.buildJson(null, false) : null;
        // Never returns null: a missing holder or null JSON gives an empty object.
        return payload != null ? payload : new JSONObject();
    }

    /**
     * An account whose orders must state the manual order time gets the manual order time warning.
     */
    public void showManualOrderTimeWarning(AllocationAccount account) {
        // Only accounts for which supportsManualOrderTime is true change the message state.
        if (AllocationAccount.supportsManualOrderTime(account)) {
            setMessageState(OrderEntryDataHolder.MANUAL_ORDER_TIME_WARNING);
        }
    }
}
