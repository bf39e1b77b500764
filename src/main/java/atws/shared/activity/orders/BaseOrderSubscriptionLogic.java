/*
 * Holds the order-entry state for one order subscription and drives three request flows: order
 * rules, order preview, and submission with an optional EU cost report save. The flows go through
 * Control and AlgoParamCache. Progress of each flow is shown through host progress and dialog
 * states that are started here and cleared with host.clearStateAndNotify when responses arrive.
 * Preview data, the EU cost report JSON, rules and request ids are kept in shared fields that
 * later steps read. On submit, if both a preview and a cost report are present, the report is
 * saved first, under a timer, and the order is placed afterwards whichever way the save ends.
 */
package atws.shared.activity.orders;

import static utils.CommonUtils2.isNotEmpty;
import static utils.CommonUtils2.isZeroOrMaxInt;
import static utils.CommonUtils2.booleanOrDefault;
import static utils.CommonUtils2.intOrDefault;
import static utils.CommonUtils2.isEmptyCollection;
import static utils.CommonUtils2.isExtLogEnabled;
import static utils.CommonUtils2.logErrorMessage;
import static utils.CommonUtils2.logErrorWithCause;
import static utils.CommonUtils2.logException;
import static utils.CommonUtils2.logMessage;
import static utils.CommonUtils2.logMessageWithFlag;
import static utils.CommonUtils2.logWarning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ComboContract;
import app.contract3.SecType;
import app.http.HttpRequestTask;
import app.http.HttpRequester;
import app.ids.StringIds;
import app.text.tags.FixTags;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.BaseActivityLogic.ActionState;
import atws.shared.activity.base.BaseActivityLogic.DefaultProgressState;
import atws.shared.activity.base.BaseActivityLogic.DialogState;
import atws.shared.activity.base.BaseActivityLogic.ProgressState;
import atws.shared.app.BackgroundWorker;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.OrderSide;
import control.Record;

import feedback.state.FeedbackFlags;
import feedback.state.OrderPreview;
import feedback.state.OrderPreviewCallback;
import feedback.state.OrderPreviewCallbackAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.AlgoParamCache;
import orders.Order;
import orders.OrderInfo;
import orders.OrderRequest2;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.BaseUrlBuilder;
import utils.Callback;
import utils.ErrorReporter;

public class BaseOrderSubscriptionLogic {
    /**
     * Market fields sent with rules requests for bond records only; the constructor gives every
     * other security type an empty FlagSet.
     */
    public static final FlagSet defaultOptions = new FlagSet(MarketField.BOND_PRICE, MarketField.BOND_YIELD, MarketField.BOND_COUPON, MarketField.BOND_MATURITY);

    /**
     * When enabled, a preview that carries an EU cost report opens a JSON editor before the
     * preview is processed, so the report can be changed before it is stored.
     */
    public static final ErrorReporter debugCostReportType = new ErrorReporter("Debug EU Costs report");

    /**
     * Replaced in full by algoConfigListener.onParams and edited in place by onParam; the
     * copy-on-write list lets readers iterate while a callback replaces its contents.
     */
    public final Collection<orders.AlgoConfigs.AlgoConfig> algoConfigs = new CopyOnWriteArrayList<>();
    /**
     * Counters for preview received and cost report save invoked, failed or timed out;
     * sendOrderWithCostReport folds them into the order request.
     */
    public final FeedbackFlags costReportStats = new FeedbackFlags();

    /**
     * Progress state for initial rules requests; a rules type that OrderRulesType.secondary
     * rejects starts this one, and secondary types start secondaryRequest.
     */
    public final ProgressState initialRequest;
    public final ProgressState secondaryRequest;
    /**
     * Progress state around the algo parameter requests; every algoConfigListener callback clears
     * it.
     */
    public final CostReportRequest costReportTask;

    public OrderSubmitTask submitTask;
    public OrderPreviewTask previewTask;
    public OrderRulesResponse orderRulesResponse;
    public final OrderSubscriptionLogic<?> host;
    public OrderActivityListener view;
    public final OrderRequestBuilder params;
    public Timer costReportTimer;
    public OrderPreviewController orderPreviewTask;
    /**
     * Set from each successful preview; a non-null value here, together with orderPreviewData,
     * makes submitOrder save the cost report before placing the order.
     */
    public JSONObject euCostReportJson;
    /**
     * Order id given to the first startOrderPreview call; OrderSubmitTask prefers it over the
     * submitted id.
     */
    public Long orderId;
    /**
     * Command id returned by AlgoParamCache.requestParams; it is removed from Control together
     * with rulesRequestId before each new rules request and in clearRequests.
     */
    public String previousRequestId;
    public String rulesRequestId;
    /**
     * Last successful preview; while it is set, OrderPreviewTask hands it to the view again
     * instead of sending a new request.
     */
    public OrderPreview.OrderPreviewResponse orderPreviewData;
    /**
     * Order side code passed to rules requests; it comes from the builder shortcut, or
     * OrderSide.DEFAULT when there is none.
     */
    public char typeChar;
    public FlagSet requestOptions;


    public static Control getControl() {
        return Control.getInstance();
    }

    // Accessors used by RulesRequestHandler
    public static String setPreviewRequestId(BaseOrderSubscriptionLogic logic, String requestId) {
        logic.rulesRequestId = requestId;
        return requestId;
    }

    public static char getTypeChar(BaseOrderSubscriptionLogic logic) {
        return logic.typeChar;
    }

    public static OrderRulesResponse getOrderRulesResponse(BaseOrderSubscriptionLogic logic) {
        return logic.orderRulesResponse;
    }

    public static OrderRulesResponse setOrderRulesResponse(BaseOrderSubscriptionLogic logic, OrderRulesResponse rules) {
        logic.orderRulesResponse = rules;
        return rules;
    }

    public static OrderRequestBuilder getParams(BaseOrderSubscriptionLogic logic) {
        return logic.params;
    }

    /**
     * Goes through restoreRecord, so applying a record also starts loading algo parameters for the
     * record's contract.
     */
    public static void applyRecord(BaseOrderSubscriptionLogic logic, Record record) {
        logic.restoreRecord(record);
    }

    public static Long getOrderId(BaseOrderSubscriptionLogic logic) {
        return logic.orderId;
    }

    /**
     * Reattaches the view to a running preview controller and replays stored rules marked
     * ON_RESUME, so a resumed screen shows the same rules without asking for them again.
     */
    public void onResume(BaseActivityDelegate delegate) {
        if (getOrderPreviewTask() != null) {
            getOrderPreviewTask().setListener(view);
        }
        if (orderRulesResponse != null) {
            orderRulesResponse.setRulesType(OrderRulesType.ON_RESUME);
            onRulesRestored(orderRulesResponse, typeChar);
        }
    }

    /**
     * Empty hooks for subclasses; the base logic does nothing when they are called.
     */
    public void onOrderPreviewCleared() {
    }

    public void onRulesRestored(OrderRulesResponse orderRulesResponse, char type) {
    }

    /**
     * Hands a received rules response to the view, which applies it to the order fields.
     */
    public void applyRules(OrderRulesResponse orderRulesResponse, char type) {
        view.processOrderRules(orderRulesResponse, type);
    }

    public void onActivityStart(Activity activity) {
        if (getOrderPreviewTask() != null) {
            getOrderPreviewTask().setListener(view);
        }
    }

    /**
     * Releases the preview controller's listener on pause; onActivityStart and onResume attach the
     * current view again.
     */
    public void onActivityPause(Activity activity) {
        if (getOrderPreviewTask() != null) {
            getOrderPreviewTask().release();
        }
    }

    public Record getRecord() {
        return params.getRecord();
    }

    /**
     * Uses the record's contract as the key for the params request; loadCostReport stores the
     * returned command id in previousRequestId.
     */
    public final void restoreRecord(Record record) {
        costReportTask.euCostReport = record.getContract();
        costReportTask.loadCostReport();
    }

    /**
     * Fills every field the keyed request reads (contract, request id, security type as the order
     * key) before sendCostReport sends it.
     */
    public void saveAndApply(Record record, String requestId) {
        costReportTask.euCostReport = record.getContract();
        costReportTask.requestId = requestId;
        costReportTask.orderKey = record.getSecType();
        costReportTask.sendCostReport();
    }

    public void refreshInitialRules() {
        refreshRules(OrderRulesType.INITIAL);
    }

    /**
     * The check runs on the background worker rather than on the caller's thread; when no rules
     * exist yet, or a preview controller has not finished, nothing is cleared.
     */
    public void refreshRules(final OrderRulesType rulesType) {
        Runnable refreshRulesTask = new Runnable() {
            @Override
            public void run() {
                if (getCurrentRules() == null || (orderPreviewTask != null && !orderPreviewTask.isDone())) {
                    return;
                }

                // Clears the progress state that requestRules started for this type, so the
                // spinner opened by the matching request closes.
                if (!OrderRulesType.secondary(rulesType)) {
                    host.clearStateAndNotify(initialRequest);
                } else {
                    host.clearStateAndNotify(secondaryRequest);
                }
                host.postCheckStates();
            }
        };

        BackgroundWorker worker = BackgroundWorker.getInstance();
        // With no BackgroundWorker instance the task is dropped and no state is cleared.
        if (worker != null) {
            worker.enqueue(refreshRulesTask);
        }
    }

    /**
     * Orders that already have an id are previewed only while they have a status that is not
     * final. A null order, or one without an id, is always previewed. For example, an order with
     * an id and no status is skipped and the skip is logged.
     */
    public void requestPreviewIfNeeded(Order order) {
        Object status = order != null && order.hasStatus() ? order.getStatus() : null;
        if (order != null && order.getOrderId() != null && (status == null
 || OrderStatusChecker.isFinalStatus(status.toString()))) {
            logMessageWithFlag(String.format("OrderSubscriptionLogic ignored to request Order preview since order status is '%s'", status), true);
        } else {
            previewTask.startAction();
        }
    }

    /**
     * Secondary requests need a presets object because buildFlagsJson adds the flag array into it;
     * an invalid type or null presets is logged with a stack trace and nothing is sent.
     */
    public void requestSecondaryRules(OrderRulesType type, JSONObject presets) {
        if (!OrderRulesType.secondary(type)) {
            logErrorWithCause("OrderSubscription invalid non secondary request type! " + type, new Exception());
            return;
        } else if (presets == null) {
            logErrorWithCause("OrderSubscription null secondary presets JSON! ", new Exception());
            return;
        }

        sendRulesRequest(getRecord(), getDefaultChar(), type, presets, null);
    }

    public void requestInitialRules() {
        requestRules(OrderRulesType.INITIAL);
    }

    /**
     * Only starts the progress state; the network request itself is sent by sendRulesRequest,
     * which calls this first.
     */
    public void requestRules(OrderRulesType type) {
        if (!OrderRulesType.secondary(type)) {
            initialRequest.startAction();
        } else {
            secondaryRequest.startAction();
        }
    }

    public void clearOrderPreviewData() {
        this.orderPreviewData = null;
    }

    /**
     * The host subscription must come from the builder before anything else, because the inner
     * progress and action states are created as host inner instances.
     */
    public BaseOrderSubscriptionLogic(OrderRequestBuilder paramsBuilder) {
        this.params = paramsBuilder;
        this.host = paramsBuilder.getSubscription();
        Character shortcut = paramsBuilder.getShortcut();
        this.typeChar = shortcut != null ? shortcut.charValue() : OrderSide.DEFAULT.code();
        setView2(paramsBuilder.getProvider());
        // The security type is read from the builder's record, so that record must be present when
        // the logic is built.
        if (SecType.BOND.equals(SecType.fromCode(paramsBuilder.getRecord().getSecType()))) {
            this.requestOptions = defaultOptions;
        } else {
            this.requestOptions = new FlagSet();
        }

        this.initialRequest = host.new DefaultProgressState();
        // The cancel action of the secondary state clears that same state and rechecks host
        // states; whether it can be cancelled depends on host.canCancelRequests().
        this.secondaryRequest = host.new ProgressState(host.canCancelRequests(), new Runnable() {
            @Override
            public void run() {
                host.clearStateAndNotify(secondaryRequest);
                host.postCheckStates();
            }
        });
        this.submitTask = new OrderSubmitTask();
        this.previewTask = new OrderPreviewTask();
        this.costReportTask = new CostReportRequest();
    }

    /**
     * Both ids are set before startAction so that OrderSubmitTask.runAction passes them to
     * onSubmitRequested.
     */
    public void updateSubmitIds(Long submitted, Long requested) {
        this.submitTask.setSubmittedOrderId(submitted);
        this.submitTask.setRequestedOrderId(requested);
        this.submitTask.startAction();
    }

    /**
     * Reads getCurrentRules() without a null check, so it may only run after rules are stored; the
     * dialog opens only when the rules info carries a message.
     */
    public void showErrorDialog() {
        OrderInfo orderInfo = getCurrentRules().getInfo();
        if (orderInfo != null && orderInfo.getMessage() != null) {
            new OrderMessageDialog().startAction();
        }
    }

    public char getDefaultChar() {
        return this.typeChar;
    }

    public void setDefaultChar(char newDefault) {
        this.typeChar = newDefault;
    }

    public OrderPreviewController getOrderPreviewTask() {
        return orderPreviewTask;
    }

    public void requestRulesForRecord(Record rec, char defaultChar, OrderRulesType type) {
        sendRulesRequest(rec, defaultChar, type, null, requestOptions);
    }

    /**
     * A null type is rejected before any state starts. Otherwise the progress state starts, the
     * old rules and params commands are dropped so their replies no longer arrive, and a new
     * request is sent with the flags JSON, a RulesRequestHandler for the reply, and the
     * outside-RTH flag (false when unset).
     */
    public void sendRulesRequest(Record record, char defaultChar, OrderRulesType type, JSONObject presets, FlagSet options) {
        if (type == null) {
            logErrorMessage("Order rules request type is null! Cannot request order rules.");
            return;
        }

        String conidEx = record.getConidEx();
        logMessageWithFlag("Requesting rules for conidEx=" + conidEx, true);
        requestRules(type);

        getControl().removeCommand(rulesRequestId);
        getControl().removeCommand(previousRequestId);
        // The returned id is stored for cancellation; RulesRequestHandler can overwrite it through
        // setPreviewRequestId.
        rulesRequestId = getControl().requestOrderRules(conidEx, defaultChar, buildFlagsJson(type, presets), new RulesRequestHandler(this, type, conidEx, defaultChar, record), options, booleanOrDefault(params.getOutsideRth(), false));
    }

    /**
     * Builds the FG flag array. JPS is always added, CLS when outside-RTH is set, and SCN and SBR
     * for secondary types, plus BR when the current increment rule has BR enabled. For example, a
     * secondary request with outside-RTH and BR enabled gives ["JPS","CLS","SCN","SBR","BR"].
     */
    public final JSONObject buildFlagsJson(OrderRulesType rulesType, JSONObject presets) {
        try {
            // A presets object from the caller is modified in place and returned; null gives a
            // fresh object that holds only FG.
            if (presets == null) {
                presets = new JSONObject();
            }

            JSONArray flags = new JSONArray();
            flags.put("JPS");
            if (booleanOrDefault(params.getOutsideRth(), false)) {
                flags.put("CLS");
            }

            if (OrderRulesType.secondary(rulesType)) {
                flags.put("SCN");
                flags.put("SBR");
                OrderRulesResponse currentOrderRules = getCurrentRules();
                if (currentOrderRules != null && currentOrderRules.getIncrementRule() != null && currentOrderRules.getIncrementRule().isBrEnabled()) {
                    flags.put("BR");
                }
            }
            presets.put("FG", flags);
            return presets;
        } catch (JSONException ignore) {
            logErrorWithCause(ignore.getMessage(), ignore);
        }

        return null;
    }

    /**
     * When the preview has errors, the host shows them and the view gets an empty response, so the
     * preview UI leaves its loading state instead of keeping stale data.
     */
    public void handlePreviewData(OrderPreview.OrderPreviewResponse data) {
        List<String> errors = data.getErrors();
        if (!errors.isEmpty()) {
            host.showOrderMessages(errors, data.getOrderInfo());
            sendEmptyPreview();
        } else {
            getViewActivity().onOrderPreviewData(data);
        }
    }

    public void sendEmptyPreview() {
        getViewActivity().onOrderPreviewData(new OrderPreview.OrderPreviewResponse());
    }

    public Long getOrderIdValue() {
        return orderId;
    }

    public String getAccountCode() {
        return params.getExchangeName();
    }

    public OrderRulesResponse getCurrentRules() {
        return orderRulesResponse;
    }

    public Double getPrice() {
        return params.getPrice();
    }

    /**
     * Both checks treat a null builder value as false.
     */
    public boolean isCostReportRequested() {
        return booleanOrDefault(params.getOutsideRth(), false);
    }

    public boolean isPreviewRequested() {
        return booleanOrDefault(params.getHidden(), false);
    }

    /** Starts the status subscription of the order; the plain logic has no order status to follow. */
    public void startStatusSubscription(Long orderId, Long parentId, boolean refresh) {
    }

    /**
     * currentRules must not be null; the result is true only for valid rules and an initial
     * request type.
     */
    public boolean shouldRequestOnInitial(OrderRulesResponse currentRules, OrderRulesType requestedType) {
        return currentRules.isValid() && OrderRulesType.initial(requestedType);
    }

    public Collection<orders.AlgoConfigs.AlgoConfig> getAlgoConfigsList() {
        return algoConfigs;
    }

    /**
     * Runs at most one preview at a time. previewRequestId marks a request in flight and is
     * guarded by lock, and every way out of the request (success, failure, not sent, cancel) sets
     * it back to null so the next preview can start.
     */
    public class OrderPreviewTask extends ActionState {
        public final Object lock = new Object();
        public String previewRequestId;

        public OrderPreviewTask() {
            host.super(true);
        }


        @Override
        public void runAction() {
            synchronized (lock) {
                // A second start while an id is held is logged and dropped rather than queued.
                if (!CommonUtils2.isEmptyText(previewRequestId)) {
                    logMessageWithFlag(String.format("OrderPreview request was ignored since previews [%s] already in progress.", previewRequestId), true);
                    return;
                }
            }
            // A successful preview already stored is reused, which avoids a new request on each
            // screen restart.
            OrderPreview.OrderPreviewResponse previewData = orderPreviewData;
            if (previewData != null && previewData.isSuccessful()) {
                logMessage("OrderPreview is not requested because it's already present in subscription. Initializing preview with existing response.");
                getViewActivity().onOrderPreviewData(previewData);
                return;
            }
            OrderRequest2 currentOrderRequest;
            try {
                // Invalid order fields end the attempt: the host shows the message and the view
                // gets an empty preview so its loading state ends.
                currentOrderRequest = getViewActivity().createOrderRequest(false);
            } catch (InvalidDataException e) {
                host.setMessageState(e.getMessage());
                getViewActivity().onOrderPreviewData(new OrderPreview.OrderPreviewResponse());
                logErrorWithCause(String.format("OrderPreview request failed due '%s'", e.getMessage()), e);
                return;
            }

            OrderPreview orderPreview = new OrderPreview();
            currentOrderRequest.writeToMessage(orderPreview);
            // The request id is taken from the built message, so cancelPreview can remove the
            // command later.
            previewRequestId = FixTags.REQUEST_ID.getFrom(orderPreview);

            // An empty id from Control means the request was not sent. In that case the id is
            // cleared and an empty preview is sent, just as on failure.
            if (CommonUtils2.isEmptyText(Control.getInstance().requestOrderPreview(orderPreview, new OrderPreviewCallbackAdapter(new OrderPreviewCallback() {
                @Override
                public void onTimeout(String a) {
                    onFailed(a, null);
                    sendEmptyPreview();
                }

                @Override
                public void onFailed(String errorMessage, OrderFailResponse orderKey) {
                    host.submitCqe(errorMessage, orderKey);

                    synchronized (lock) {
                        previewRequestId = null;
                    }

                    logErrorMessage(String.format("OrderPreview request failed due '%s'", errorMessage));
                }

                @Override
                public void onOrderPreviewData(OrderPreview.OrderPreviewResponse orderPreviewData) {
                    if (orderPreviewData.isSuccessful()) {
                        BaseOrderSubscriptionLogic.this.orderPreviewData = orderPreviewData;
                        euCostReportJson = orderPreviewData.getEuCostReport();
                        costReportStats.addPreviewReceived();
                    }

                    if (Control.getInstance().isDebugMode()) {
                        logMessageWithFlag("OrderPreview data:" + orderPreviewData, true);
                    }
                    JSONObject euCostReport = orderPreviewData.getEuCostReport();
                    if (euCostReport != null && debugCostReportType.isEnabled()) {
                        openJsonEditor(orderPreviewData, euCostReport);
                    } else {
                        handlePreviewResult(orderPreviewData);
                    }
                }
            })))) {
                synchronized (lock) {
                    previewRequestId = null;
                }
                getViewActivity().onOrderPreviewData(new OrderPreview.OrderPreviewResponse());
                logMessageWithFlag("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }

        /**
         * Waits for the UI to be ready before opening the editor.
         */
        public final void openJsonEditor(final OrderPreview.OrderPreviewResponse primaryData, JSONObject euCostReport) {
            BaseUIUtil.runWhenReady(() -> showJsonEditorDialog(euCostReport, primaryData));
        }

        /**
         * Pressing OK replaces the response's EU cost report with the parsed text; text that does
         * not parse leaves the old report and shows a toast. Any dismissal, after OK or not,
         * continues the preview through onEditorDismissed.
         */
        private void showJsonEditorDialog(JSONObject euCostReport, final OrderPreview.OrderPreviewResponse primaryData) {
            final Context context = getViewActivity().getActivity();
            final EditText input = new EditText(context);
            input.setText(euCostReport.toString());
            new AlertDialog.Builder(context)
                    .setView(input)
                    .setTitle("EU Cost Report JSON")
                    .setMessage("This JSON will be sent to external service to get PDF")
                    .setPositiveButton("OK", (dialog, which) -> {
                        try {
                            primaryData.setEuCostReport(new JSONObject(input.getText().toString().trim()));
                        } catch (JSONException ignore) {
                            Toast.makeText(context, "Report was not updated. Can't parse JSON", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setOnDismissListener(dialog -> onEditorDismissed(primaryData, dialog)).create().show();
        }

        /**
         * Because handlePreviewResult stores the response's report in euCostReportJson, an edited
         * report is the one later saved and attached to the order.
         */
        private void onEditorDismissed(OrderPreview.OrderPreviewResponse primaryData, DialogInterface dialog) {
            handlePreviewResult(primaryData);
        }

        /**
         * Stores a successful response, passes it to handlePreviewData for errors or display, and
         * only then clears the in-flight id.
         */
        public final void handlePreviewResult(OrderPreview.OrderPreviewResponse orderPreviewData) {
            if (orderPreviewData.isSuccessful()) {
                BaseOrderSubscriptionLogic.this.orderPreviewData = orderPreviewData;
                euCostReportJson = orderPreviewData.getEuCostReport();
            }

            if (Control.getInstance().isDebugMode()) {
                logMessageWithFlag("OrderPreview data:" + orderPreviewData, true);
            }
            handlePreviewData(orderPreviewData);

            synchronized (lock) {
                previewRequestId = null;
            }
        }

        /**
         * Removes the pending command only when an id exists, and clears the id either way.
         */
        public void cancelPreview() {
            synchronized (lock) {
                if (isNotEmpty(previewRequestId)) {
                    getControl().removeCommand(previewRequestId);
                }
                previewRequestId = null;
            }
        }
    }


    /**
     * Two ways to load algo parameters: sendCostReport sends a keyed request with requestId and
     * orderKey, and loadCostReport sends a plain request and keeps its command id in
     * previousRequestId. Both start this progress state, and algoConfigListener clears it.
     */
    public class CostReportRequest extends DefaultProgressState {
        public String requestId;
        public ComboContract euCostReport;
        public String orderKey;

        public CostReportRequest() {
            host.super();
        }

        public void sendCostReport() {
            startAction();

            AlgoParamCache.getInstance().requestAlgoParams(euCostReport, orderKey, requestId, algoConfigListener);
        }

        public final void loadCostReport() {
            startAction();

            previousRequestId = AlgoParamCache.getInstance().requestParams(euCostReport, algoConfigListener);
        }
    }

    public void onPreviewStarted() {
    }

    public void onAlgoConfigsChanged() {
    }

    public void onAlgoDetailsUpdated() {
    }

    /**
     * Cancels both pending rules and params commands and any preview in flight; the ids are then
     * set to null, so a second call has no ids left to remove.
     */
    public void clearRequests() {
        Control control = Control.getInstance();
        control.removeCommand(rulesRequestId);
        control.removeCommand(previousRequestId);

        rulesRequestId = null;
        previousRequestId = null;

        previewTask.cancelPreview();
    }

    public OrderActivityListener getViewActivity() {
        return view;
    }

    public void setView2(OrderActivityListener view) {
        this.view = view;
    }

    /**
     * Idempotent; the cost report timer is cancelled both when it fires and before the order is
     * sent.
     */
    public final void cancelTimer() {
        if (costReportTimer != null) {
            costReportTimer.cancel();
            costReportTimer = null;
        }
    }

    private void requestPreview() {
        orderPreviewTask.setListener(view);
    }

    public void onRulesReceived(OrderRulesResponse rules) {
    }

    public void onSubmitRequested(Long tempOrderId, Long orderId, boolean bLatestTempIds) {
    }

    /**
     * Creates the preview controller only on the first call; later calls do nothing, and so does
     * not replace orderId.
     */
    public void startOrderPreview(Long overOrderId, boolean force) {
        if (orderPreviewTask == null) {
            orderId = overOrderId;
            orderPreviewTask = new OrderPreviewController(params.getListener(), orderId);
            // The view is attached to the controller on the UI thread.
            host.runOnUiThread2(this::requestPreview);

            onPreviewStarted();

            if (host.isSubscribed()) {
                // A controller that already reports done is always started with force, and it is
                // not started at all while the host is not subscribed.
                force |= orderPreviewTask.isDone();
                orderPreviewTask.start(force);
            }
        }
    }

    /**
     * Shows the rules info message in a dialog that cannot be cancelled; its only button closes
     * the activity.
     */
    public class OrderMessageDialog extends DialogState {
        public OrderMessageDialog() {
            host.super();
        }

        @Override
        public Dialog createDialog() {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getViewActivity().getActivity());
            OrderInfo orderInfo = getCurrentRules() != null ? getCurrentRules().getInfo() : null;
            if (orderInfo != null) {
                builder.setMessage(orderInfo.getMessage());
            }

            builder.setPositiveButton(StringIds.ok, (dialog, which) -> finishActivity(dialog, which));
            builder.setCancelable(false);
            return builder.create();
        }

        /**
         * Finishes the activity first, then clears this dialog state from the host.
         */
        private void finishActivity(DialogInterface dialog, int which) {
            getViewActivity().getActivity().finish();
            host.clearStateAndNotify(this);
        }
    }

    /**
     * Passes the submitted and requested ids to onSubmitRequested. On resume with an activity, it
     * tells the view about the submission and either asks for initial rules again or clears
     * itself.
     */
    public class OrderSubmitTask extends ActionState {
        public Long submittedOrderId;
        public Long requestedOrderId;

        public OrderSubmitTask() {
            host.super(false);
        }

        public final void setSubmittedOrderId(Long submittedOrderId) {
            this.submittedOrderId = submittedOrderId;
        }

        public final void setRequestedOrderId(Long requestedOrderId) {
            this.requestedOrderId = requestedOrderId;
        }

        @Override
        public void runAction() {
            onSubmitRequested(submittedOrderId, requestedOrderId, true);
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onResume() {
            if (host.activity() != null) {
                Long id = getOrderIdValue();
                // Falls back to the submitted id when no preview order id was stored.
                if (id == null) {
                    id = this.submittedOrderId;
                }
                view.onOrderSubmitted(id);
                // Rules are requested again while no preview controller exists or it has not
                // finished; otherwise the submit state is simply cleared.
                if (getOrderPreviewTask() == null || !getOrderPreviewTask().isDone()) {
                    requestInitialRules();
                } else {
                    host.clearStateAndNotify(this);
                }
            }
        }
    }

    /**
     * A GET with no body, used to save the cost report with the report data carried in the URL
     * query.
     */
    public static class CostSaveOrderHttpTask extends HttpRequestTask {
        @Override
        public String getLoggerName() {
            return "CostSaveOrderHttpTask";
        }

        public CostSaveOrderHttpTask(HttpRequester requester, String url, Map<String, String> headers) {
            super(requester, url, null, "GET", headers, null);
        }
    }

    /**
     * Wraps the caller's callback so that only the first outcome, success or error, reaches it; a
     * timeout error followed by a late HTTP success is logged and dropped.
     */
    public static class CostSaveOrderRestCallback implements Callback<byte[]> {
        public final Callback<String> callback;
        public final JSONObject costReportJson;
        /**
         * getAndSet(true) makes the check and the mark happen in one step, so concurrent success
         * and error cannot both pass.
         */
        public final AtomicBoolean completed = new AtomicBoolean(false);
        public final long startTime = System.currentTimeMillis();

        public CostSaveOrderRestCallback(JSONObject costReportJson, Callback<String> callback) {
            this.costReportJson = costReportJson;
            this.callback = callback;
        }

        @Override
        public void onError(String error) {
            logElapsedTime();
            if (!completed.getAndSet(true)) {
                callback.onError(error);
            } else {
                logWarning("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback ignored fail since already processed");
            }
            logErrorMessage(String.format("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback failed:'%s',\n %s", error, OrderUtils.obfuscateJsonForLog(costReportJson.toString())));
        }

        public final void logElapsedTime() {
            logMessageWithFlag(String.format("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback spent %s ms", System.currentTimeMillis() - startTime), true);
        }

        @Override
        public void onSuccess(final byte[] response) {
            logElapsedTime();
            // The bytes are decoded with the platform default charset, and delivery is moved to
            // when the UI is ready.
            final String dataString = new String(response, Charset.defaultCharset());
            BaseUIUtil.runWhenReady(() -> onSaveSucceeded(dataString));
        }

        private void onSaveSucceeded(final String dataString) {
            notifySucceeded(dataString);
            logMessageWithFlag("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback succeeded:" + OrderUtils.obfuscateJsonForLog(dataString), true);
        }

        public final void notifySucceeded(String dataString) {
            if (!completed.getAndSet(true)) {
                callback.onSuccess(dataString);
            } else {
                logWarning("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback ignored succeeded response since already processed");
            }
        }

    }

    /**
     * Connects the cost report fetch to the save request. Before the report arrives, a failure
     * goes to the wrapped callback once and blocks any later save. After the report arrives,
     * failures go through the saving callback's once-only guard.
     */
    public static class CostReportSaveCallback implements ICostReportCallback {
        public final Callback<String> callback;
        public CostSaveOrderRestCallback savingCallback;
        /** The failure went to the wrapped callback before any report came: a later report is not saved. */
        public boolean failed;

        public CostReportSaveCallback(Callback<String> callback) {
            this.callback = callback;
        }

        @Override
        public synchronized void onMessage(String msg) {
            // The field is copied to a local first because it is assigned in onReportReceived and
            // may still be null if the report was never received; in that case the wrapped callback
            // is told of the first failure directly.
            CostSaveOrderRestCallback savingCallback = this.savingCallback;
            if (savingCallback != null) {
                savingCallback.onError(msg);
            } else if (!failed) {
                failed = true;
                callback.onError(msg);
            }
            logWarning("BaseOrderSubscriptionLogic cost_report_save failed:" + msg);
        }

        @Override
        public synchronized void onReportReceived(JSONObject report, String dataString, String url) {
            if (failed) {
                logWarning("BaseOrderSubscriptionLogic cost_report_save: the report came after the failure, not saved");
                return;
            }
            HttpRequester requester = HttpRequester.getInstance();
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
            headers.put("User-Agent", "Mozilla/5.0");

            StringBuilder uriBuilder = new StringBuilder(url);

            try {
                // If encoding fails, the exception is logged and the request is still sent without
                // the q parameter.
                BaseUrlBuilder.appendParam(uriBuilder, "q", URLEncoder.encode(dataString, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                logException(e);
            }

            logMessage("BaseOrderSubscriptionLogic->EuCostSaveOrderHttpTask->" + uriBuilder);

            // Assigned before submit so that a timeout arriving during the request goes through
            // this callback's once-only guard.
            savingCallback = new CostSaveOrderRestCallback(report, callback);
            requester.submit(new CostSaveOrderHttpTask(requester, uriBuilder.toString(), headers), savingCallback);

        }
    }

    /**
     * Every callback first clears the cost report progress state, so the progress always ends,
     * even on error.
     */
    public final orders.AlgoParamCache.ParamCallback algoConfigListener = new orders.AlgoParamCache.ParamCallback() {
        @Override
        public void onParams(Collection<orders.AlgoConfigs.AlgoConfig> configs) {
            host.clearStateAndNotify(costReportTask);

            algoConfigs.clear();
            algoConfigs.addAll(configs);

            onAlgoConfigsChanged();
            if (isExtLogEnabled()) {
                logMessage("BaseOrderSubscriptionLogic.requestAlgoConfigList:");
                for (orders.AlgoConfigs.AlgoConfig config : configs) {
                    logMessage(config.toString());
                }
            }
        }

        @Override
        public void onParam(final orders.AlgoConfigs.AlgoConfig param) {
            logMessage("BaseOrderSubscriptionLogic.onIbAlgoDetails:" + param);

            host.clearStateAndNotify(costReportTask);

            // Filters a copy of the list and updates only the first config whose name matches; if
            // none matches, nothing changes except the hook call.
            List<orders.AlgoConfigs.AlgoConfig> filtered = BaseUIUtil.filterListWithPredicate(new ArrayList<>(algoConfigs), algoConfig -> isSameConfig(param, algoConfig));
            if (!isEmptyCollection(filtered)) {
                filtered.get(0).setDetails(param.getDetails());
            }
            onAlgoDetailsUpdated();
        }

        private boolean isSameConfig(orders.AlgoConfigs.AlgoConfig param, orders.AlgoConfigs.AlgoConfig algoConfig) {
            return CommonUtils2.equalStrings(param.getName(), algoConfig.getName());
        }

        @Override
        public void onError(String error) {
            host.clearStateAndNotify(costReportTask);
            logErrorMessage("BaseOrderSubscriptionLogic.requestAlgoConfigList failed:" + error);
        }
    };

    public FeedbackFlags getCostReportStats() {
        return costReportStats;
    }

    /**
     * Without both a cost report and a stored preview, the order is placed directly. Otherwise the
     * report is saved first, and success, failure or timeout each lead to placing the order once,
     * with the stats recording which case happened.
     */
    public void submitOrder(OrderRequest2 orderRequest, OrderSubmitCallback callback) {
        if (euCostReportJson != null && orderPreviewData != null) {

            // Cancels any timer left by an earlier submit before replacing costReportTimer.
            cancelTimer();

            ICostReportCallback reportCallback = new CostReportSaveCallback(new Callback<String>() {
                @Override
                public void onError(String errorMessage) {
                    BaseUIUtil.runWhenReady(() -> continueOnError(orderRequest, callback));
                }

                @Override
                public void onSuccess(String data) {
                    BaseUIUtil.runWhenReady(() -> continueOnSuccess(orderRequest, callback));

                }

                private void continueOnSuccess(OrderRequest2 orderRequest, OrderSubmitCallback callback) {
                    costReportStats.addSaveInvoked();
                    sendOrderWithCostReport(orderRequest, callback);
                }

                private void continueOnError(OrderRequest2 orderRequest, OrderSubmitCallback callback) {
                    costReportStats.addSaveFailed();
                    sendOrderWithCostReport(orderRequest, callback);
                }
            });
            costReportTimer = new Timer();
            // Timeout in seconds (default 2), capped at 10
            int timeoutSeconds = Math.min(intOrDefault(orderPreviewData.getRequestId(), 2), 10);
            int timeoutMs = timeoutSeconds * 1000;
            // The timer thread only hands the work to the UI; the timeout then counts itself and
            // sends a failure message into the report callback, which places the order without
            // saving.
            costReportTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BaseUIUtil.runWhenReady(() -> onTimeout(reportCallback, timeoutMs));
                }

                private void onTimeout(ICostReportCallback reportCallback, int timeoutMs) {
                    costReportStats.addSaveTimeout();
                    cancelTimer();
                    reportCallback.onMessage(String.format("Cost report timeout(%s ms)", timeoutMs));
                }
            }, timeoutMs);

            // The report is fetched for the record's security type; its result arrives in
            // reportCallback.onReportReceived or onMessage.
            OrderUtils.fetchCostReport(getRecord().getSecType(), euCostReportJson, ICostReportCallback.CostReportType.SAVE, reportCallback);
        } else {
            sendOrderWithCostReport(orderRequest, callback);
        }
    }

    /**
     * Every submit path ends here, so the timer is cancelled first to keep a late timeout from
     * starting a second send.
     */
    public final void sendOrderWithCostReport(OrderRequest2 orderRequest, OrderSubmitCallback callback) {
        cancelTimer();
        int combinedFlags = costReportStats.combinedFlags();
        // Stats are attached only when the combined value is neither zero nor Integer.MAX_VALUE.
        if (!isZeroOrMaxInt(combinedFlags)) {
            orderRequest.setCostsStats(combinedFlags);
            logMessageWithFlag("BaseOrderSubscriptionLogic reporting costReportStats:" + costReportStats, true);
        }

        JSONObject costReportJson = euCostReportJson;
        // A cost report held by the host replaces the one from the preview.
        if (host.getCostReport() != null) {
            costReportJson = host.getCostReport();
        }
        if (costReportJson != null) {
            JSONObject costReportLabels = new JSONObject();
            try {
                // Only the report's data member is attached, under eu_cost_report; if that get
                // fails, the payload is set anyway without it.
                costReportLabels.put("eu_cost_report", costReportJson.get("data"));
            } catch (JSONException e) {
                logException(e);
            }

            orderRequest.setJsonPayload(costReportLabels);
        }
        Control.getInstance().placeOrder(orderRequest, callback);
    }

}
