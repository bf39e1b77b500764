/*
 * Drives one order entry screen: it loads the order rules for a record, picks the account and
 * builds the Order the screen edits. It also keeps the market data, snapshot, order status,
 * account message and funds subscriptions in step with the attached panel. subscribeAll starts
 * entry and then reaches loadOrderRules, either through the optional preset chooser or directly;
 * onRulesReceived then either updates an order followed by status or builds a new one in
 * processOrderRules. The selected account, buying power, pending messages and snapshot timer are
 * kept here so that applyDisplayStateWith can push them to the panel on resume.
 * collapsePreviewAndUnsubscribe stops order entry, the snapshot, the waiting rules request and the
 * funds subscription again.
 */
package atws.shared.activity.orders;

import account.AccountNotice;
import account.AllocationAccount;
import account.AllocationDataHolder;
import account.AllocationDataListener;

import alerts.AlertsUtility;

import android.app.Activity;
import android.widget.Toast;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.DefaultAccountManager;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import common.BaseUtils;

import app.contract3.SecType;

import control.AllowedFeatures;
import control.Control;
import control.MarketDataAvailability;
import control.OrderEntryTelemetryManager;
import control.Record;
import control.RecordSource;

import app.columnids.FlagSet;

import app.message.FixMessage;
import app.text.tags.FixTags;
import orders.Order;
import orders.OrderAccountListener;
import orders.OrderErrorResponse;
import orders.OrderPlacementListener;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusChecker;
import orders.OrderStatusListener;
import orders.OrderType;
import orders.OrderTypeToken;

import app.navigation.AppPlatformHolder;

import app.lorrevik.OrderEditProvider;
import app.records.RecordRouter;

import app.remote.CqeManager;
import app.remote.CqeServiceResponse;

import app.ids.StringIds;

import utils.Callback;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.Optional2;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderEntrySubscription extends BaseOrderSubscriptionLogic {

    /**
     * The order being edited; null until processOrderRules, subscribeStatus, its status callback
     * or onPreviewStarted sets one.
     */
    public Order order;
    /**
     * Set through setSnapshotPending, which also queues a button check, and read through
     * isSnapshotPending.
     */
    public final AtomicBoolean snapshotPending = new AtomicBoolean(false);
    /**
     * True while a refresh timer is scheduled and has not fired. scheduleSnapshotRefresh starts a
     * timer only after winning the false-to-true swap, and both the timer task and onActivityPause
     * set the flag back to false.
     */
    public final AtomicBoolean timerPending = new AtomicBoolean(false);

    /**
     * Wires the helper states to the host taken from the builder and seeds orderParams with the
     * builder's price and outside-RTH value. The preset chooser exists only when the decision
     * maker is enabled, and subscribeAll checks it for null.
     */
    public OrderEntrySubscription(OrderRequestBuilder requestBuilder, OrderEntryCallbacks panel) {
        super(requestBuilder);
        host = requestBuilder.getSubscription();
        this.panel = panel;
        optionPresetTask = host.new DefaultProgressState();
        priceCapTask = new AlertsUtility.MtaAlertPresenter(host);
        // A null order type token leaves orderType null, and it is passed to Order.NewOrder as it
        // is.
        orderType = requestBuilder.getOrderType() != null ? requestBuilder.getOrderType().getCode() : null;

        // Double.MAX_VALUE is the order entry's "no price" (BaseOrderEditFragment): the rules' limit then stays.
        if (requestBuilder.getPrice() != null && CommonUtils2.isValidDouble(requestBuilder.getPrice())) {
            orderParams.put(Order.LIMIT_PRICE, requestBuilder.getPrice());
        }
        if (requestBuilder.getOutsideRth() != null) {
            orderParams.put(Order.OUTSIDE_RTH, requestBuilder.getOutsideRth());
        }
        if (Control.getInstance().getUserSettings().isDecisionMakerEnabled()) {
            presetChooser = new OrderRulesFetchTask(this, host);
        }
        awaitState = host.new AwaitState();
        subscriptionKey = requestBuilder.getSubscriptionKey();
        orderTypeToken = requestBuilder.getOrderType();
        // The host is registered here and again at the end of loadOrderRules.
        AppPlatformHolder.getSubscriptionManager().addSubscription(host);
    }

    /**
     * chooseDefaultAccount treats an account code in this list like a cost report or preview
     * request, so the default-account override is skipped.
     */
    public static final List<String> optionRollTypes = Arrays.asList("MobileOptionRoll");

    /**
     * Order callback
     */
    public final OrderStatusListener orderCancelListener = new OrderStatusListener() {
        // Result of a cancel request: a non-empty message from the response becomes the host's
        // message state, otherwise the state is cleared. A failed cancel is logged and its error
        // is shown the same way.
        @Override
        public void onOrder(OrderErrorResponse response) {
            String msg = response.getMessage();
            String logMsg = "requestCancelOrder OK: " + msg + ", failureList=" + response.getFailureList();
            if (CommonUtils2.isDebugEnabled()) {
                CommonUtils2.logDebug(logMsg);
            }
            if (BaseUtils.isNotNull(msg)) {
                host.setMessageState(msg);
            } else {
                host.clearStateAndNotify(null);
            }
        }

        @Override
        public void onError(String errorMsg) {
            String logMsg = "Order cancel failed: " + errorMsg;
            CommonUtils2.logWarning(logMsg);
            host.setMessageState(errorMsg);
        }
    };

    /**
     * Read by collapsePreviewAndUnsubscribe to choose how market data is dropped; collapsePending
     * and showPreview are reset there after each use.
     */
    public boolean submitPending;
    public boolean collapsePending;
    public boolean showPreview;

    public final String subscriptionKey;
    public final OrderTypeToken orderTypeToken;
    public AllocationAccount selectedAccount;
    /**
     * Snapshot listener that subscribeStatusIfValid subscribes with the conid key.
     */
    public RecordSubscriber recordListener = new RecordSubscriber();
    /**
     * Router for streaming record data, bound to the panel's listenable when preview is not
     * supported. applyDisplayStateWith and onActivityPause dereference it without a null check, so
     * it has to be set before either runs.
     */
    public RecordRouter statusSubscription;
    /**
     * Router fed by recordListener and bound to the panel's snapshot listenable on exchanges that
     * support preview. Pause handling and the record listener allow it to be null, but
     * applyDisplayStateWith needs it whenever preview is available.
     */
    public RecordRouter parentSubscription;
    /**
     * Allocation-data listener that is waiting to request rules; cancelPendingRequest unsubscribes
     * it and clears the field.
     */
    public AllocationDataListener pendingRulesRequest;
    /**
     * Timer of the current snapshot refresh. It is replaced rather than reused, because a
     * cancelled java.util.Timer cannot schedule again.
     */
    public Timer refreshTimer;
    public CqeServiceResponse hsbcDisclaimer;
    /**
     * Code of the builder's order type; the token itself is kept in orderTypeToken.
     */
    public String orderType;
    // the order values the screen was opened with, put into the new order
    public final HashMap<String, Object> orderParams = new HashMap<>();
    public PriceCapGetPresetResponse priceCapPreset;
    public StateDialogSubscription.ProgressState optionPresetTask;
    public AlertsUtility.MtaAlertPresenter priceCapTask;
    public StateDialogSubscription.ProgressState presetChooser;
    /**
     * True only inside reloadWithAccount's UI task. While it is set, refreshSubscription skips the
     * snapshot subscription and collapse keeps the snapshot.
     */
    public boolean refreshing;
    public StateDialogSubscription.AwaitState awaitState;
    public final OrderSubscriptionLogic host;
    public OrderEntryCallbacks panel;
    /**
     * Last texts from the account listener's onError, shown again by applyDisplayStateWith on
     * resume and cleared by onInfo.
     */
    public String pendingMessage1 = null;
    public String pendingMessage2 = null;
    /**
     * Whether a funds subscription is held. subscribeAccountChange takes at most one until
     * releaseAccountSubscription drops it.
     */
    public boolean accountSubscribed = false;
    /**
     * Receives funds updates and mirrors them into buyingPowerState, fundsOnHoldText and
     * fundsOnHoldInfo, which the panel then shows.
     */
    public OrderPlacementListener fundsListener = new OrderPlacementListener() {
        @Override
        public void onError(String msg) {
            // On error every shown funds value is blanked, the same reset that changeAccount
            // performs.
            buyingPowerState.setNonCashValue("");
            buyingPowerState.setCashValue("");
            buyingPowerState.setCashBased(false);
            buyingPowerState.setHighlight(null);
            buyingPowerState.setRawValue(null);
            fundsOnHoldText = "";
            fundsOnHoldInfo = null;

            panel.setBuyingPowerAvailableFunds(buyingPowerState);
            panel.setFundsOnHold(fundsOnHoldText, fundsOnHoldInfo);
        }

        @Override
        public void onOrderPlaced(HashMap<String, String> updatedTags, String selectedAccount, Boolean cashBased,
                AccountNotice fundsOnHoldInfo, String rawBuyingPower, Boolean highlightCashBased) {
            AllocationAccount currentAccount = OrderEntrySubscription.this.selectedAccount;
            // A null account name applies the update to whatever account is selected. A named
            // update is dropped unless it matches the selected account's number, which also covers
            // having no account selected.
            if (selectedAccount != null && (currentAccount == null ||
                    !BaseUtils.equalStrings(currentAccount.getAccountNumber(), selectedAccount))) {
                return;
            }
            String buyingPower = updatedTags.get("BuyingPower");
            String availableFunds = updatedTags.get("AvailableFunds");
            String fundsOnHold = updatedTags.get("DepositOnCreditHold");
            // A value is overwritten only when it is present. An update that carries only
            // BuyingPower, say "1000", changes the non-cash value and keeps the earlier cash value
            // and funds on hold.
            if (cashBased != null) {
                buyingPowerState.setCashBased(cashBased);
            }
            if (BaseUtils.isNotNull(buyingPower)) {
                buyingPowerState.setNonCashValue(buyingPower);
            }
            if (BaseUtils.isNotNull(availableFunds)) {
                buyingPowerState.setCashValue(availableFunds);
            }
            if (fundsOnHoldInfo != null) {
                OrderEntrySubscription.this.fundsOnHoldInfo = fundsOnHoldInfo;
            }
            if (BaseUtils.isNotNull(fundsOnHold)) {
                OrderEntrySubscription.this.fundsOnHoldText = fundsOnHold;
            }
            if (BaseUtils.isNotNull(rawBuyingPower)) {
                buyingPowerState.setRawValue(rawBuyingPower);
            }
            if (highlightCashBased != null) {
                buyingPowerState.setHighlight(highlightCashBased);
            }
            panel.setFundsOnHold(fundsOnHoldText, OrderEntrySubscription.this.fundsOnHoldInfo);
            panel.setBuyingPowerAvailableFunds(buyingPowerState);
        }
    };
    /**
     * Buying power shown on the panel: filled by fundsListener and reset on errors and account
     * changes.
     */
    public final BuyingPowerInfo buyingPowerState = new BuyingPowerInfo(false);
    public String fundsOnHoldText = "";
    public AccountNotice fundsOnHoldInfo = null;

    // Selects the account for the received order rules and creates the order from them.
    public final void processOrderRules() {
        AllocationAccount contextAccount = BaseOrderSubscriptionLogic.getControl().getAccount();

        OrderRulesResponse rules = getCurrentRules();
        // The default-account manager's choice for these rules, or null when there is no manager.
        // chooseDefaultAccount lets it win unless a cost report, preview or option roll is
        // requested.
        AllocationAccount t1Account = DefaultAccountManager.getInstance()
                .map(manager -> createAccountSelection(rules, manager))
                .map(DefaultAccountManager.DefaultAccountState::getAccount)
                .orElse(null);

        List<AllocationAccount> accountsToUse = mapAccountsForResponse(rules);
        AllocationAccount selected = chooseDefaultAccount(accountsToUse, contextAccount, t1Account,
                isCostReportRequested(), isPreviewRequested(), getAccountCode());
        // A change from the context account is only logged; the order still uses the chosen
        // account.
        if (!BaseUtils.equalObjects(contextAccount, selected)) {
            CommonUtils2.logMessageWithFlag(String.format("OrderSubscriptionLogic.processOrderRules: ignoring default account %s since " +
                    "is of range %s, selecting %s", contextAccount, accountsToUse, selected), true);
        }

        showErrorDialog();

        // orderParams carries the opening price, outside-RTH value and size into the new order.
        setOrder(new Order.NewOrder(rules, orderParams, getDefaultChar(), isCostReportRequested(), selected, orderType));
    }

    /**
     * Renews record data, then subscribes either a snapshot (on exchanges that support preview) or
     * the streaming record. The snapshot step is skipped while reloadWithAccount runs, and
     * otherwise subscribes only when the current snapshot has expired.
     */
    public void refreshSubscription() {
        resubscribeRecord();
        if (isPreviewAvailable()) {
            if (!refreshing) {
                subscribeStatusIfValid();
            }
        } else {
            subscribeRecord();
        }
    }

    public RecordRouter getStatusSubscription() {
        return statusSubscription;
    }

    public void setStatusSubscription(RecordRouter statusSubscription) {
        this.statusSubscription = statusSubscription;
    }

    /**
     * Asks CqeManager for the disclaimer only when AllowedFeatures allows it and an activity is
     * attached. The response is stored and shown on the UI thread through BaseTwsPlatform.post; a
     * failure is only logged.
     */
    public void requestHsbcDisclaimer() {
        if (AllowedFeatures.isHsbcGlobalTraderOnly()) {
            Activity activity = panel.getActivity();
            if (activity != null) {
                CqeManager.getInstance().request(activity, "hsbc_disclaimer", null, null, null, new Callback<CqeServiceResponse>() {
                    @Override
                    public void onSuccess(final CqeServiceResponse result) {
                        BaseTwsPlatform.post(() -> {
                            if (CommonUtils2.isTraceEnabled()) {
                                CommonUtils2.trace("Received HSBC Disclaimer: " + result.getText());
                            }
                            hsbcDisclaimer = result;
                            panel.showHSBCOrderDisclaimer(hsbcDisclaimer);
                        });
                    }

                    @Override
                    public void onError(String error) {
                        CommonUtils2.logWarning("HSBC Order Disclaimer request fail: " + error);
                    }
                });
            }
        }
    }

    /**
     * Subscribes account messages under subscriptionKey, or under the record key when none was
     * given, and shows them as the panel's primary and secondary texts.
     */
    public final void subscribeAccount(AllocationAccount account) {
        Control.getInstance().subscribeAccountMessages(subscriptionKey == null ? getRecord().getKey() : subscriptionKey,
                account, new OrderAccountListener() {
            @Override
            public void onInfo(String msg) {
                // An info message clears both texts and the messages kept for resume.
                panel.updatePrimaryText(null);
                panel.updateSecondaryText(null);

                pendingMessage1 = null;
                pendingMessage2 = null;

            }

            @Override
            public void onError(String errorMsg, String error2, String requestAllocationId) {
                final AllocationAccount currentAccount = selectedAccount;
                final String myAllocationId = currentAccount != null ? currentAccount.getAccountNumber() : null;
                // ignore messages that are for accounts other than the one requested for this specific window
                final boolean bySameSubscription = requestAllocationId == null
                        || BaseUtils.equalStrings(myAllocationId, requestAllocationId);

                // A null request id in the message counts as this window's own.
                if (!bySameSubscription) {
                    return;
                }

                if (BaseUtils.isNotNull(errorMsg)) {
                    // Kept in pendingMessage1 and pendingMessage2 so applyDisplayStateWith can
                    // show them again after resume; an empty part leaves the earlier text as it
                    // was.
                    panel.updatePrimaryText(errorMsg);
                    pendingMessage1 = errorMsg;
                }
                if (BaseUtils.isNotNull(error2)) {
                    panel.updateSecondaryText(error2);
                    pendingMessage2 = error2;
                }
            }
        });
    }

    /**
     * A preset fetched once is cached, and the help dialog is shown from it. Otherwise the await
     * state shows progress while the preset for this contract is requested.
     */
    public void requestPriceCapPreset() {
        if (priceCapPreset != null) {
            panel.showMidPriceHelpDialog();
        } else {
            try {
                awaitState.startAction();
                PriceCapGetPresetRequest request = new PriceCapGetPresetRequest(getRecord().getConId(), getDefaultChar());
                Control.getInstance().sendMessage(request, new PriceCapGetPresetCallback(new Callback<PriceCapGetPresetResponse>() {
                    @Override
                    public void onSuccess(final PriceCapGetPresetResponse preset) {
                        // A reply that arrives after the await state has finished is dropped.
                        // Otherwise the state is cleared, and the preset is stored and shown on
                        // the UI thread.
                        if (!awaitState.isAwaitDone()) {
                            host.clearStateAndNotify(awaitState);
                            BaseTwsPlatform.post(new Runnable() {
                                @Override
                                public void run() {
                                    priceCapPreset = preset;
                                    panel.showMidPriceHelpDialog();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String errMsg) {
                        // On error the wait ends and no dialog is shown.
                        host.clearStateAndNotify(awaitState);
                    }
                }));
            } catch (JSONException e) {
                // Building the request can throw JSONException; it is logged and a short toast
                // reports the failed request.
                CommonUtils2.logErrorWithCause("Error creating PriceCapGetPresetRequest: " + e.getMessage(), e);
                Toast.makeText(AppPlatformHolder.getApplicationHolder().getApplication(), StringIds.requestFailed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Expired only when the age is strictly above the ping timeout: with a timeout of 30000 ms, an
     * age of 30000 is still fresh and 30001 is expired.
     */
    public static boolean isSnapshotExpired(Record record) {
        long age = record.getPassedFromSnapshot();
        long timeout = BaseOrderSubscriptionLogic.getControl().getPingTimeout();
        return age > timeout;
    }

    /**
     * Returns false and does nothing while the stored snapshot is fresh. Otherwise it subscribes a
     * snapshot and marks recordListener, so the first update refreshes the snapshot button. The
     * age is read from the record the control holds (currentRecord), which can be another object
     * than getRecord().
     */
    public boolean subscribeStatusIfValid() {
        Record r = getRecord();
        String key = r.getConidEx();

        Record cRecord = currentRecord();
        if (!isSnapshotExpired(cRecord)) {
            return false;
        }

        recordListener.markPending();
        Control.getInstance().subscribeMarketData(key, recordListener, MarketDataAvailability.SNAPSHOT);
        refreshPanelIfAttached();
        return true;
    }

    @Override
    public void startStatusSubscription(Long orderId, Long parentId, boolean refresh) {
        // Before any status exists, a distinct parent id wins: orderId 12 with parentId 10 follows
        // 10, while an equal or null parent id keeps 12.
        if (getOrderStatus() == null && parentId != null && !BaseUtils.equalObjects(parentId, orderId)) {
            CommonUtils2.logMessageWithFlag("Status Subscription is starting with Parent ID=" + parentId + " instead of Order ID=" + orderId, true);
            orderId = parentId;
        }
        subscribeStatus(orderId, refresh);
    }

    /** The status subscription of the one order followed; null until one is subscribed. */
    public orders.OrderStatusSubscription orderStatusSubscription;

    /**
     * Subscribes to the status of the order of the given id. The order already followed is not
     * subscribed again unless a refresh is asked for; another order replaces it.
     */
    public void subscribeStatus(Long orderId, boolean refresh) {
        // A null id subscribes nothing and keeps the current subscription.
        if (orderId == null) {
            return;
        }
        if (orderStatusSubscription != null) {
            if (!refresh && BaseUtils.equalObjects(orderStatusSubscription.m_orderId, orderId)) {
                return;
            }
            // The old subscription is cancelled before it is replaced, so one order is followed at
            // a time.
            orderStatusSubscription.cancelSubscription();
        }
        orderStatusSubscription = new orders.OrderStatusSubscription(orderId);
        // The order followed is the one edited: its settings come with each status.
        this.orderId = orderId;
        // Until the first status arrives, the order holds a message that carries only the order
        // id.
        setOrder(new Order.OrderSettings(getCurrentRules(), new FixMessage("m").addField(FixTags.ORDER_ID.create(orderId))));
        orderStatusSubscription.subscribe(new orders.OrderStatusCallback() {
            @Override
            public void onStatusUpdated() {
                // Each status rebuilds the order from the current rules and the latest status; the
                // panel then rereads the order and refreshes its snapshot button.
                setOrder(new Order.OrderSettings(getCurrentRules(), orderStatusSubscription.m_orderStatus));
                panel.updateMainOrderFromOrderData();
                refreshPanelIfAttached();
            }

            @Override
            public void onWarnings(java.util.Map<String, orders.OrderSubmitMessage.OrderWarning> warnings, Long orderIdAfterRequote,
                    Long timestampAfterRequote, String orderReplyId) {
                // Warnings, with the requote id, timestamp and reply id, are passed to the params
                // listener as loaded rules.
                params.getListener().onRulesLoaded(warnings, orderIdAfterRequote, timestampAfterRequote, orderReplyId);
            }

            @Override
            public void onError(String errorMsg) {
                host.setMessageState(errorMsg);
            }

            @Override
            public void onTimeout() {
                // A timeout is only logged, and the subscription is left in place.
                CommonUtils2.logWarning("Order status subscription timed out: orderId=" + orderStatusSubscription.m_orderId);
            }
        }, true, -1);
    }

    /**
     * A null response filters null allocations; filterAccountsBasic does the same with another
     * flag value.
     */
    public static List<AllocationAccount> filterAccounts(OrderRulesResponse response) {
        return AllocationDataHolder.getFilteredAccounts(209L,
                (response == null) ? null : response.getAllocations());
    }

    public static List<AllocationAccount> filterAccountsBasic(OrderRulesResponse response) {
        return AllocationDataHolder.getFilteredAccounts(2L, (response == null) ? null : response.getAllocations());
    }

    // Unless a cost report, a preview or an option roll is requested, the default-account override wins;
    // otherwise the context account is kept if it is allowed, else the preferred account is returned.
    public static AllocationAccount chooseDefaultAccount(List<AllocationAccount> accounts, AllocationAccount contextAccount,
            AllocationAccount t1Account, boolean reportRequested, boolean showPreview, String accountCode) {
        AllocationAccount result = contextAccount;
        if (result == null) {
            result = getPreferredAccount(accounts);
        }

        // && binds tighter than ||, so the account code matters only when it is non-empty and in
        // optionRollTypes.
        if (reportRequested || showPreview || BaseUtils.isNotNull(accountCode) && optionRollTypes.contains(accountCode)) {
            // Here the default-account override is ignored. If neither the context account nor the
            // last-used one is in the list, getPreferredAccount yields allAccount even when the
            // list lacks it.
            if (accounts.contains(result)) {
                return result;
            } else {
                return getPreferredAccount(accounts);
            }
        }

        // Example: context A, override B, accounts [A, C] and no report, preview or roll: B is
        // returned even though it is not in the list. With no override, A is kept because the list
        // holds it.
        if (t1Account != null) {
            return t1Account;
        } else if (accounts.contains(result)) {
            return result;
        } else {
            return getPreferredAccount(accounts);
        }
    }

    public void setSubmitPending(boolean submitPending) {
        this.submitPending = submitPending;
    }

    /**
     * Saves the preset for this contract and default char, and PriceCapSavePresetCallback handles
     * the reply. JSON build failures are logged and toasted, and the cached priceCapPreset is not
     * updated here.
     */
    public void savePriceCapPreset(PriceCapFields preset) {
        try {
            PriceCapSavePresetRequest request = new PriceCapSavePresetRequest(preset, getRecord().getConId(), getDefaultChar());
            Control.getInstance().sendMessage(request, new PriceCapSavePresetCallback());
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppPlatformHolder.getApplicationHolder().getApplication(), StringIds.requestFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the option preset progress state built in the constructor.
     */
    public void triggerOptionPreset() {
        optionPresetTask.startAction();
    }

    @Override
    public void onPreviewStarted() {
        // A started preview replaces the order with one the preview task builds from the current
        // rules.
        setOrder(getOrderPreviewTask().buildOrder(getCurrentRules()));
    }

    public void setTelemetryEnabled(boolean enabled) {
        OrderEntryTelemetryManager.INSTANCE.setEnabled(enabled);
    }

    /**
     * Both the base view and this field are updated, so the later callbacks reach the new panel.
     */
    public void setPanel(OrderEntryCallbacks panel) {
        setView2(panel);
        this.panel = panel;
    }

    /**
     * Unlike refreshSubscription, it tries the snapshot regardless of the refreshing flag and of
     * preview support; subscribeStatusIfValid still skips a fresh snapshot.
     */
    public void refreshAndSubscribe() {
        resubscribeRecord();
        subscribeStatusIfValid();
    }

    public void triggerPriceCap() {
        priceCapTask.startAction();
    }

    @Override
    public void onOrderPreviewCleared() {
        // Runs on the UI thread and checks buttons only while the host still has an activity.
        host.runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                if (host.activity() != null) {
                    panel.checkButtons();
                }
            }
        });
    }

    /**
     * Falls back to the control's account while none has been selected.
     */
    public AllocationAccount getEffectiveAccount() {
        return (selectedAccount != null) ? selectedAccount : BaseOrderSubscriptionLogic.getControl().getAccount();
    }

    public void pushBuyingPowerState() {
        panel.setBuyingPowerAvailableFunds(buyingPowerState);
    }

    /**
     * An order followed by status keeps its identity and only takes the new rules. Any other case,
     * including having no order, builds a new order through processOrderRules.
     */
    @Override
    public void onRulesReceived(OrderRulesResponse rules) {
        Order order = getOrder();
        if (order instanceof Order.OrderSettings) {
            ((Order.OrderSettings) order).updateRules(rules);
        } else {
            processOrderRules();
        }
    }

    public void setCollapsePending(boolean collapsePending) {
        this.collapsePending = collapsePending;
    }

    public void pushFundsOnHold() {
        panel.setFundsOnHold(fundsOnHoldText, fundsOnHoldInfo);
    }

    public String getBuyingPowerText() {
        return buyingPowerState.getValue();
    }

    public RecordRouter getParentSubscription() {
        return parentSubscription;
    }

    public void setParentSubscription(RecordRouter parentSubscription) {
        this.parentSubscription = parentSubscription;
    }

    /**
     * Deferred through BaseUIUtil.runWhenReady; the panel field is read when the task runs, so a
     * panel set in the meantime is the one checked.
     */
    public void refreshButtonsLater() {
        BaseUIUtil.runWhenReady(() -> runCheckButtons());
    }

    private void runCheckButtons() {
        panel.checkButtons();
    }

    /**
     * Schedules one refresh of the snapshot button for 2000 ms after the snapshot expires.
     * Example: a ping timeout of 30000 ms and a snapshot taken 10000 ms ago give 30000 - 10000 +
     * 2000 = 22000 ms. A missing or reset snapshot time waits the full timeout plus 2000 ms.
     */
    public void scheduleSnapshotRefresh() {
        if (timerPending.get()) {
            return;
        }
        Record r = currentRecord();
        String refreshTime = r.getSnapshotTime();
        long gapTime;
        if (refreshTime == null || r.snapshotReset().get()) {
            gapTime = Control.getInstance().getPingTimeout();
        } else {
            long refreshTs = 0;
            try {
                refreshTs = Long.parseLong(refreshTime);
            } catch (NumberFormatException e) {
                // An unparsable time leaves refreshTs at 0, so the gap falls far below zero and no
                // timer is set.
                CommonUtils2.logWarning("Cannot parse snapshot time: " + refreshTime);
            }
            gapTime = refreshTs + Control.getInstance().getPingTimeout() - System.currentTimeMillis();
        }
        gapTime = gapTime + 2000L;
        // A snapshot that is 2000 ms or more past its expiry schedules nothing.
        if (gapTime > 0) {
            // The swap keeps two callers from both scheduling; any earlier timer is cancelled
            // before a new one is made.
            if (timerPending.compareAndSet(false, true)) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The flag is cleared first so that a later record update can schedule the
                        // next timer; the UI work leaves the timer thread through
                        // refreshPanelIfAttached.
                        timerPending.set(false);
                        refreshPanelIfAttached();
                    }
                }, gapTime);
            }
        }
    }

    /**
     * Does nothing without a panel; otherwise the snapshot button is updated once the UI is ready.
     */
    public final void refreshPanelIfAttached() {
        if (panel != null) {
            BaseUIUtil.runWhenReady(() -> updateSnapshotButtonUi());
        }
    }

    private void updateSnapshotButtonUi() {
        panel.updateSnapshotButton();
    }

    /**
     * Detaches both routers from the panel and stops the timer. Clearing timerPending lets the
     * next scheduleSnapshotRefresh start a new timer after resume; statusSubscription must be set
     * here, while parentSubscription may be null.
     */
    @Override
    public void onActivityPause(Activity activity) {
        statusSubscription.setListener(null);
        if (parentSubscription != null) {
            parentSubscription.setListener(null);
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        timerPending.set(false);
        super.onActivityPause(activity);
    }

    /**
     * super.onResume runs inside applyDisplayStateWith, after the listeners and funds are pushed
     * and before the pending messages are shown again.
     */
    @Override
    public void onResume(BaseActivityDelegate activity) {
        applyDisplayStateWith(() -> applyDisplayState(activity));

    }

    private void applyDisplayState(BaseActivityDelegate activity) {
        super.onResume(activity);
    }

    /**
     * Accounts offered for the received rules; filterAccounts by default.
     */
    public List<AllocationAccount> mapAccountsForResponse(OrderRulesResponse rules) {
        return filterAccounts(rules);
    }

    public void setShowPreview(boolean showPreview) {
        this.showPreview = showPreview;
    }

    /**
     * Tells whether the preview order functionality is supported for the record's exchange.
     *
     * @return <code>true</code> if preview order technologically possible and <code>false</code> otherwise.
     */
    public boolean isPreviewSupported() {
        return MarketDataAvailability.supportsPreview(getRecord().getExchange());
    }

    /**
     * Same as isPreviewSupported; every choice between snapshot and streaming record in this class
     * goes through it.
     */
    public boolean isPreviewAvailable() {
        return isPreviewSupported();
    }

    /**
     * Account messages follow the new account on every call. Funds are switched only when the
     * account-data setting is on and the account really differs, and the old account's funds are
     * released before selectedAccount is replaced.
     */
    public void changeAccount(AllocationAccount account) {
        panel.updatePrimaryText("");
        panel.updateSecondaryText("");

        subscribeAccount(account);

        if (TwsPersistentSettings.instance.isOrderEditAccountData() && !BaseUtils.equalObjects(account, selectedAccount)) {
            releaseAccountSubscription(selectedAccount);
            buyingPowerState.setNonCashValue("");
            buyingPowerState.setCashValue("");
            buyingPowerState.setCashBased(false);
            buyingPowerState.setHighlight(null);
            buyingPowerState.setRawValue(null);
            fundsOnHoldText = "";
            fundsOnHoldInfo = null;
            panel.setBuyingPowerAvailableFunds(buyingPowerState);
            panel.setFundsOnHold(fundsOnHoldText, fundsOnHoldInfo);
            selectedAccount = account;
            subscribeAccountChange(selectedAccount);
        }
    }

    /**
     * With the decision maker on and a preset chooser present, the chooser runs and loadOrderRules
     * follows later through OrderRulesFetchRunnable. Returning here keeps the rules from being
     * loaded twice.
     */
    public void subscribeAll() {
        Control.getInstance().startOrderEntry(getRecord().getKey());
        if (Control.getInstance().getUserSettings().isDecisionMakerEnabled()) {
            StateDialogSubscription.State chooser = presetChooser;
            if (chooser != null) {
                chooser.startAction();
                return;
            }
        }
        loadOrderRules();
    }

    public void clearFailedState() {
        panel.clearFailedOrderState();
    }

    /**
     * Subscribes funds once: further calls do nothing while accountSubscribed is set, and the
     * all-accounts entry never gets a funds subscription.
     */
    public void subscribeAccountChange(AllocationAccount account) {
        if (!accountSubscribed && !AllocationAccount.allAccount.equals(account)) {
            Control.getInstance().subscribeAccountFunds(account, getRecord(), fundsListener);
            accountSubscribed = true;
        }
    }

    public void notifyAccountsListChanged() {
        panel.onAccountsListChanged();
    }

    public void recordLimitTouch(OrderEntryTelemetryManager.TouchedBy touchedBy) {
        OrderEntryTelemetryManager.INSTANCE.onInputTouched(OrderEntryTelemetryManager.InputId.Limit, touchedBy);
    }

    public void recordSizeTouch(OrderEntryTelemetryManager.TouchedBy touchedBy) {
        OrderEntryTelemetryManager.INSTANCE.onInputTouched(OrderEntryTelemetryManager.InputId.Size, touchedBy);
    }

    public BuyingPowerInfo getBuyingPowerState() {
        return buyingPowerState;
    }

    /**
     * Market data is requested only when subscribeWithFlag returns true.
     */
    public void subscribeRecord() {
        Record r = getRecord();
        if (r != null && r.subscribeWithFlag(statusSubscription, true)) {
            Control.getInstance().requestMarketData(r);
        }
    }

    /**
     * Market data is requested again only when unsubscribeWithFlag returns true.
     */
    public void resubscribeRecord() {
        Record r = getRecord();
        if (r != null && r.unsubscribeWithFlag(statusSubscription, true)) {
            Control.getInstance().requestMarketData(r);
        }
    }

    public void resubscribeSelectedAccount() {
        subscribeAccount(panel.getSelectedAccount());
    }

    /**
     * The flag is set before the button check is queued, so the check sees the new value.
     */
    public void setSnapshotPending(boolean snapshotPending) {
        this.snapshotPending.set(snapshotPending);
        refreshButtonsLater();
    }

    public boolean isSnapshotPending() {
        return snapshotPending.get();
    }

    public void reloadWithAccount() {
        // The flag keeps collapse and refresh from unsubscribing or renewing snapshot market data
        // during the reload; collapse and the new subscriptions run together on the UI thread,
        // in that order.
        BaseUIUtil.runWhenReady(() -> {
            refreshing = true;
            collapsePreviewAndUnsubscribe();
            subscribeAll();
            refreshing = false;
        });
    }

    /**
     * Rebinds the panel to the router that matches preview support and replays the record through
     * it. It then pushes the funds state, runs extra, and re-shows the pending messages last.
     */
    public final void applyDisplayStateWith(final Runnable extra) {
        if (isPreviewAvailable()) {
            parentSubscription.setListener(panel.snapshotListenable());
            Record myRec = currentRecord();
            parentSubscription.onRecordChanged(myRec);
        } else {
            statusSubscription.setListener(panel.listenable());

            statusSubscription.onRecordChanged(getRecord());
        }

        panel.setBuyingPowerAvailableFunds(buyingPowerState);

        panel.setFundsOnHold(fundsOnHoldText, fundsOnHoldInfo);

        extra.run();
        if (pendingMessage1 != null) {
            panel.updatePrimaryText(pendingMessage1);
        }
        if (pendingMessage2 != null) {
            panel.updateSecondaryText(pendingMessage2);
        }
    }

    /**
     * Called through runWhenReady by clearRequests and reloadWithAccount.
     */
    private void collapsePreviewAndUnsubscribe() {
        panel.collapseOrderPreview();
        // The second argument is true when both a submit and a collapse are pending, or when a
        // preview is shown.
        getRecord().unsubscribeFromMarket(statusSubscription,
                submitPending && collapsePending || showPreview, true);

        resetDefaultAccount();

        // These flags apply only to this collapse and are reset here.
        collapsePending = false;
        showPreview = false;

        if (getOrderPreviewTask() != null) {
            getOrderPreviewTask().stop();
        }

        cancelPendingRequest();
        // During reloadWithAccount the snapshot is kept, because subscribeAll follows right after.
        if (isPreviewAvailable() && !refreshing) {
            Control.getInstance().stopSnapshot(getRecord().getKey());

        }
        Control.getInstance().subscribeAccountMessages(null, panel.getSelectedAccount(), null);
        // stopOrderEntry pairs with startOrderEntry in subscribeAll; both are keyed by the record
        // key.
        Control.getInstance().stopOrderEntry(getRecord().getKey());
        CommonUtils2.logMessageWithFlag("OrderSubscription  unsubscribed", true);
    }

    /**
     * Only the funds subscription is dropped; selectedAccount keeps its value.
     */
    public void resetDefaultAccount() {
        releaseAccountSubscription(selectedAccount);
    }

    public void releaseAccountSubscription(AllocationAccount account) {
        if (accountSubscribed) {
            Control.getInstance().unsubscribeAccountFunds(account);
            accountSubscribed = false;
        }
    }

    /**
     * The teardown is deferred until the UI is ready.
     */
    @Override
    public void clearRequests() {
        BaseUIUtil.runWhenReady(() -> collapsePreviewAndUnsubscribe());
    }

    /**
     * The order the entry screen edits; replaced when rules or a preview bring a new one.
     */
    public Order getOrder() {
        return order;
    }

    /** The status of the edited order; null before any status exists. */
    public Object getOrderStatus() {
        Order order = getOrder();
        return order != null && order.hasStatus() ? order.getStatus() : null;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void resetSliders2() {
        panel.resetSliders();
    }

    /**
     * Looks up the record the control holds under this record's key; it may be another instance
     * than getRecord().
     */
    public final Record currentRecord() {
        return BaseOrderSubscriptionLogic.getControl().findRecord(getRecord().getKey());
    }

    public PriceCapGetPresetResponse getPriceCapPreset() {
        return priceCapPreset;
    }

    public OrderStatusListener getOrderCallback() {
        return orderCancelListener;
    }

    public void sendTelemetry(SecType secType, boolean isAdvOrder, boolean isBracket) {
        OrderEntryTelemetryManager.INSTANCE.onOrderSent(secType, isAdvOrder, isBracket, getDefaultChar());
    }

    /**
     * Sends the preset fields under FLDS as a rules request; the rules type says whether the
     * preset is also saved.
     */
    public void sendPriceCapChange(PriceCapFields preset, boolean savePreset) {
        try {
            JSONObject body = new JSONObject();
            body.put("FLDS", PriceCapSavePresetRequest.toJson(preset));
            final OrderRulesType type = savePreset ? OrderRulesType.PRICE_CAP_CHANGE_AND_SAVE : OrderRulesType.PRICE_CAP_CHANGE;
            sendRulesRequest(getRecord(), getDefaultChar(), type, body, null);
        } catch (JSONException e) {
            CommonUtils2.logErrorWithCause("Error creating PriceCapSavePresetRequest: " + e.getMessage(), e);
            Toast.makeText(AppPlatformHolder.getApplicationHolder().getApplication(), StringIds.requestFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Snapshot listener. It schedules the expiry refresh whenever a snapshot time is present,
     * refreshes the button once after each subscribeStatusIfValid, and forwards every record to
     * parentSubscription.
     */
    public class RecordSubscriber implements RecordSource {
        public boolean pendingFlag;

        public void markPending() {
            pendingFlag = true;
        }

        @Override
        public void onRecordChanged(Record rec) {
            if (BaseUtils.isNotNull(rec.getSnapshotTime())) {
                scheduleSnapshotRefresh();
            }

            if (pendingFlag) {
                pendingFlag = false;
                refreshPanelIfAttached();
            }
            if (parentSubscription != null) {
                parentSubscription.onRecordChanged(rec);
            }
        }

        @Override
        public FlagSet getContract() {
            // Without parentSubscription, the edit fragment's default flags are used.
            return parentSubscription == null ? BaseOrderEditFragment.FLAGS : parentSubscription.getContract();
        }
    }

    /**
     * Requests rules only when none are held; with allocations enabled it first waits for
     * allocation data and cancels any earlier waiting listener. It then renews market data,
     * collapses the preview unless an active order is being modified, subscribes messages and
     * funds for the panel's account, and registers the host.
     */
    public final void loadOrderRules() {
        if (getCurrentRules() == null) {
            if (!BaseOrderSubscriptionLogic.getControl().getUserSettings().isAllocationEnabled()) {
                requestRulesForRecord(getRecord(), getDefaultChar(), resolveOrderRulesType());
            } else {
                cancelPendingRequest();

                pendingRulesRequest = new AllocationDataListener("OrderSubscriptionLogic-OrdRules") {
                    public final AtomicBoolean triggered = new AtomicBoolean();

                    @Override
                    public void onAllocationDataChanged() {
                        // getAndSet makes repeated allocation notifications request the rules only
                        // once per listener.
                        if (!triggered.getAndSet(true)) {
                            requestRulesForRecord(getRecord(), getDefaultChar(), resolveOrderRulesType());
                        }
                    }
                };

                pendingRulesRequest.subscribe();
            }
        }
        refreshSubscription();

        // The preview stays expanded only when an order whose status is active is being modified.
        if (getOrderPreviewTask() != null && (!getOrder().isModifying() || !OrderStatusChecker.isActive(getOrder().getStatus()))) {
            getOrderPreviewTask().setExpanded(false);
        }

        // The account the panel shows becomes selectedAccount before messages and funds are
        // subscribed for it.
        selectedAccount = panel.getSelectedAccount();
        subscribeAccount(selectedAccount);
        subscribeAccountChange(selectedAccount);

        FeaturesHelper.getInstance().whenFeaturesReady(new FeaturesHelper.FeatureListener() {
            @Override
            public void onFeaturesLoaded() {
                panel.updateFractionsAd();
            }
        });
        requestHsbcDisclaimer();
        // Registered here as well as in the constructor.
        AppPlatformHolder.getSubscriptionManager().addSubscription(host);
        CommonUtils2.logMessageWithFlag("OrderSubscription  subscribed", true);
    }

    /**
     * The size the new order starts with: the order entry's predefined size (OrderEditBase.setOrderPrice).
     */
    public void setPrice(double size) {
        orderParams.put(Order.QUANTITY, size);
    }

    /**
     * INITIAL_LIMIT only when a price is set and the type token is the limit token; otherwise
     * INITIAL.
     */
    public final OrderRulesType resolveOrderRulesType() {
        return !CommonUtils2.isNull(getPrice()) && OrderTypeToken.limitToken.equals(orderTypeToken)
                ? OrderRulesType.INITIAL_LIMIT
                : OrderRulesType.INITIAL;
    }

    /**
     * Does nothing when no listener is waiting; otherwise it unsubscribes the listener and clears
     * the field, so a second call does nothing.
     */
    public final void cancelPendingRequest() {
        if (pendingRulesRequest != null) {
            pendingRulesRequest.unsubscribe();
            pendingRulesRequest = null;
        }
    }

    /**
     * Returns the last-used allocation when the given list holds it, else allAccount; without user
     * storage, allAccount is returned. Example: last used C with the list [A, B] gives allAccount.
     */
    public static AllocationAccount getPreferredAccount(List<AllocationAccount> defaultAccountData) {
        final AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            final String accountIdOrName = settings.getLastUsedAllocation();
            final AllocationAccount account = AllocationDataHolder.findAccountByIdOrName(accountIdOrName);
            if (account != null) {
                final boolean keepDefaultAccount = defaultAccountData.contains(account);
                if (keepDefaultAccount) {
                    return account;
                }
            }
        }
        return AllocationAccount.allAccount;
    }

    /**
     * Wraps the possibly null rules in Optional2 for the manager.
     */
    public static DefaultAccountManager.DefaultAccountState createAccountSelection(OrderRulesResponse rules,
            DefaultAccountManager manager) {
        return manager.resolveDefaultAccount(Optional2.ofNullable(rules));
    }

    public CqeServiceResponse getHsbcDisclaimer() {
        return hsbcDisclaimer;
    }

    /**
     * The contract's ids changed (conid, underlying conid): the order rules, which carry the
     * contract's price range and increments, are asked again.
     */
    public void updateRange(Long conid, Long underlyingConid) {
        refreshInitialRules();
    }

    /**
     * The contract changed: with reload the ticket drops its requests and subscribes everything
     * again, as an account change does; otherwise its market data subscriptions are renewed.
     */
    public void updateContract(Long conid, Long underlyingConid, boolean reload) {
        if (reload) {
            reloadWithAccount();
        } else {
            refreshSubscription();
        }
    }

    /**
     * The panel becomes a new provider over the fragment being bound, so the handler talks to that
     * fragment and not to a stale one.
     */
    public void bindFragment(OrderEditFragment fragment) {
        setPanel(new OrderEditProvider(fragment));
    }

    /**
     * Starts following the status of the edited order, a parent order or a child one alike, under
     * the id given.
     */
    public void subscribeChild(Long orderId, boolean parentOrder) {
        // A null parent id means startStatusSubscription follows the given id as it is.
        startStatusSubscription(orderId, null, false);
    }

    /** The order types the current rules allow; null before the rules arrive. */
    public Collection<OrderType> getOrderTypes() {
        OrderRulesResponse rules = getCurrentRules();
        return rules != null ? rules.parseOrderTypes(true) : null;
    }
}
