/*
 * Bridges a chart web page and the native chart and order machinery. handleCustomMessage routes
 * each JSON action from the page to a process…Action method: history and update requests become
 * TimeSeriesKey subscriptions on activityHost, order actions go through the orders model and
 * confirmation dialogs, and settings are written to TwsPersistentSettings. Chart data comes back
 * through the ChartPaintCallback built by createTimeSeriesListener, which replies with an
 * md_history snapshot or an md_update for the last bar. That callback and the request handlers
 * share requestId, marketUpdateRequestId, pendingSnapshot, lastStartTime and the two keys.
 * attachActivityHost must run before any method that reads activityHost.
 */
package app.events2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails.EnableTradeSso;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic;
import atws.app.R;
import atws.chart.FullScreenChartActivity;
import atws.chart.FullScreenChartFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.orders.OrderCancelHelper;
import atws.shared.app.Analytics;
import atws.shared.chart.ChartLookAndFeel;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.web.WebRequestParams;

import atws.shared.chart.BarGraphPainter;

import app.chart.model.CapabilityRegistry;
import app.chart.model.ChartDataSource;
import app.chart.model.ChartType;
import app.chart.model.TickData;
import app.chart.model.TimeSeriesKey;

import app.platform.ClientController;

import utils.CommonUtils2;

import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.contract3.SecType;

import control.ColumnDataSource;
import control.Control;
import control.PriceRule;
import control.Record;

import app.text.tags.FixTags;

import history.StudyRequest;
import history.TimeSeriesPan;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.resources.AndroidResources;

import app.jaltavio.ContractJaltaVioModel;
import app.jaltavio.LiveOrderRow;

import lombok.SneakyThrows;

import app.message.MessageProxy;

import app.model.BaseRow;
import app.model.ListModel;
import app.model.RowList;

import orders.OrderErrorResponse;
import orders.OrderRecord;
import orders.OrderStatusChecker;
import orders.OrderStatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.AppPlatformHolder;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlBuilder;
import utils.Logger;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import melneno.WebAppUrl;
import melneno.WebDrivenCommand;

public class TradingViewChartWebAppSubscription extends RestWebAppSubscription {

    /**
     * Formats the first bar's time into the start-time string that onChartData compares with
     * lastStartTime and that snapshots send as "startTime". It uses the formatter's default time
     * zone, and one instance is shared by every subscription.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);
    public static final Logger log = new Logger("TvChart: ");

    /**
     * Evaluated once, when the class is initialised: true only if a settings instance already
     * exists and isPublicNetwork is false. TradingViewUrlLogic reads it to choose the base URL, so
     * later changes to the settings do not affect it.
     */
    public static boolean useNightly = !isPersistentStoreUnavailable();

    /**
     * Echoed as "requestID" in every md_history reply, including error replies. A zero or missing
     * id in a history request keeps the previous value.
     */
    public int requestId;
    /**
     * Stays 0 until the page sends get_md_update with a non-zero id, and processUpdateTick drops
     * every update while it is 0.
     */
    public int marketUpdateRequestId;
    /**
     * Set to null by each get_md_update. processUpdateTick then fills it on the next complete bar,
     * so the symbol goes out once as static_data for each update subscription.
     */
    public String sentSymbol;
    public ChartSubscription<Activity> activityHost;
    /**
     * True only while reloadData runs; loadWebView checks it to force a page reload.
     */
    public boolean resubscribing;
    /**
     * The formatted time of the first bar of the last series that onChartData handled. A different
     * value means a new series rather than an extended one. reloadData resets it to null.
     */
    public String lastStartTime;
    /**
     * Set by each history request and cleared once a snapshot or an error reply has been sent.
     * While set, the next matching chart data is sent as a full md_history.
     */
    public boolean pendingSnapshot;
    /**
     * Cleared by get_md_update and set once the interval has been sent as static_data. It stays
     * null while interval is empty, so the send is tried again on every complete bar.
     */
    public String sentInterval;
    /**
     * Set once the page subscribes to orders on a chart-trader-capable contract. Every later model
     * change and rebind then pushes the order list.
     */
    public boolean ordersRequested;
    public String interval;
    /**
     * showProgress starts this state when a cancel begins, and resubscribeOrders clears it after a
     * successful cancel.
     */
    public final ProgressState ordersProgress = new ProgressState(true);
    public final TextDialogState messageState = new TextDialogState();
    public final CancelOrderDialog cancelDialog = new CancelOrderDialog();

    /**
     * Stays -1 until a subscribe_orders request carries a non-zero id; buildOrdersJson echoes it
     * as "requestID".
     */
    public int ordersRequestId = -1;
    /**
     * One Runnable instance, so the same object that addListener registers can later be passed to
     * removeListener.
     */
    public final Runnable ordersListener = () -> onOrdersModelChanged();
    /**
     * The key of the most recent history request, pans included. onChartData accepts data only for
     * this key or snapshotKey.
     */
    public TimeSeriesKey timeSeriesKey;
    /**
     * Updated only by history requests with direction 0. startSession resubscribes to it after a
     * session restart, so backward pans are not replayed.
     */
    public TimeSeriesKey snapshotKey;
    /**
     * Ids of orders that were already in a final status when the page subscribed to orders;
     * buildOrdersJson leaves them out. Nothing in this class removes ids, and the contains check
     * is a linear scan.
     */
    public final List<Long> doneSnapshotOrders = new ArrayList<>();

    /**
     * Static, so across all instances only the first order seen without a side is sent to
     * analytics; later ones are only logged.
     */
    public static boolean missingSideReported = false;

    public TradingViewChartWebAppSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams webRequestParams) {
        super(key, webRequestParams);
    }

    private void onOrdersModelChanged() {
        sendOrdersIfRequested();
    }

    /**
     * Reply to the StudyRequest sent by processGetIndicatorsAction. The parsed message is
     * converted to JSON text and forwarded as is. When the converter returns null, nothing is sent
     * and the page gets no indicators reply.
     */
    private void onConvertStudiesResponse(MessageProxy message) {
        log.debug("ConvertTradingViewStudiesMessage.response: message=" + message);
        String json = FixTags.studiesConverter.convertToJson(message.getParsedMessage());
        log.debug(" json=" + json);
        if (json != null) {
            boolean success = sendToWebApp2(json);
            log.debug("  directSendMessageToWebApp success=" + success);
        }
    }

    /**
     * Called after a cancel succeeds; clearing ordersProgress ends the progress that showProgress
     * started.
     */
    public void resubscribeOrders() {
        clearStateAndNotify(ordersProgress);
    }

    @Override
    public boolean showMessage(int msgId, String msg) {
        log.err("TradingViewChartWebAppSubscription.errorHandle errorCode=" + msgId + "; message=" + msg);
        return super.showMessage(msgId, msg);
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.TRADING_VIEW_CHART;
    }

    /**
     * After the base session restarts, a page that has already loaded history (snapshotKey is set)
     * is reconnected and resubscribed to that key so chart data flows again. Before the first
     * history request snapshotKey is null and nothing is resubscribed.
     */
    @Override
    public void startSession() {
        super.startSession();

        if (snapshotKey != null) {
            activityHost.reconnectChart();
            activityHost.subscribeToChartKey(snapshotKey, false);
        }
    }

    /**
     * Confirmation dialog for cancels started from the page. The third button confirms and cancels
     * pendingOrder; the first button does nothing beyond the base dialog behaviour.
     */
    public class CancelOrderDialog extends StateDialogSubscription<BaseActivity>.ButtonDialogState {

        public OrderRecord pendingOrder;

        @Override
        public void onButtonThree() {
            onCancelOrderConfirmed(pendingOrder);
        }

        /**
         * Stores the order before showing the dialog, because onButtonThree reads it only when the
         * user confirms.
         */
        public void showCancelConfirmation(OrderRecord order) {
            pendingOrder = order;
            showMessage(AndroidResources.getFormattedString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER_2, order.getOrderDescription()));
        }

        @Override
        public void onButtonOne() {
        }
    }

    /**
     * Walks the orders model and builds
     * {"action":"subscribe_orders","data":{"requestID":ordersRequestId,"orders":[…]}}. Rows with
     * no record, snapshot-done ids, status "Cancelled" and records without a side are skipped.
     * Every row must be a LiveOrderRow, or the cast throws. Returns null when there is no model or
     * the JSON cannot be built.
     */
    public final JSONObject buildOrdersJson() {
        ListModel ordersModel = activityHost.getOrdersModelInstance();
        if (ordersModel == null) {
            log.err("buildOrdersJson ignored: null ordersModel");
            return null;
        }
        try {
            RowList tableRows = ordersModel.getItems();
            int n = tableRows.size();
            log.debug("buildOrdersJson: ordersModel.size=" + n);
            JSONArray orders = new JSONArray();
            for (int i = 0; i < n; i++) {
                BaseRow tableRow = tableRows.itemAt(i);
                log.debug(" tableRow[" + i + "]=" + tableRow);
                OrderRecord orderRecord = ((LiveOrderRow) tableRow).getOrderRecord();
                if (orderRecord != null) {
                    log.debug("  orderRecord=" + orderRecord);
                    Long orderId = orderRecord.getOrderId();
                    // Orders that were already final at subscription are left out, while orders
                    // that finish later are still sent unless they are cancelled.
                    if (doneSnapshotOrders.contains(orderId)) {
                        log.debug("  ignore snapshot time DONE order " + orderRecord.getOrderDescription());
                        continue;
                    }
                    String orderStatus = orderRecord.getOrderStatusSymbol();
                    // Exact string match, so any other spelling or status passes through.
                    if (CommonUtils2.equalStrings("Cancelled", orderStatus)) {
                        log.debug("  ignore cancelled order " + orderRecord.getOrderDescription());
                        continue;
                    }
                    String price = orderRecord.getBoardLot();
                    Character side = orderRecord.getSide();
                    // The side is required because side.toString() would throw. Such orders are
                    // skipped, and the analytics report happens only once, through the static
                    // flag.
                    if (side == null) {
                        log.log("Error: orderRecord without side: " + orderRecord, true);
                        if (!missingSideReported) {
                            reportMissingSide(orderRecord);
                            missingSideReported = true;
                        }
                        continue;
                    }
                    Number qty = orderRecord.getSize();
                    String orderDesc = orderRecord.getOrderDescription();
                    Double d = null;
                    // Price comes from getBoardLot parsed as a double: "101.25" gives 101.25,
                    // while "abc" prints a stack trace and leaves d null. With org.json, putting a
                    // null value removes the key, so such orders have no "price" field at all.
                    if (CommonUtils2.isNotEmpty(price)) {
                        try {
                            d = Double.parseDouble(price);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    JSONObject order = new JSONObject();
                    order.put("id", orderId.toString());
                    order.put("qty", qty);
                    order.put("side", side.toString());
                    order.put("price", d);
                    order.put("orderDesc", orderDesc);

                    orders.put(order);
                }
            }

            JSONObject data = new JSONObject();
            // The page's subscription id, or -1 if it never sent a non-zero one.
            data.put("requestID", ordersRequestId);
            data.put("orders", orders);

            JSONObject json = new JSONObject();
            json.put("action", "subscribe_orders");
            json.put("data", data);

            log.debug(" buildOrdersJson json for webapp=" + json);

            return json;
        } catch (JSONException e) {
            log.err("error in buildOrdersJson: " + e, e);
        }
        return null;
    }

    /**
     * Sends one analytics exception event whose method parameter is the hashed user name and whose
     * error parameter holds the order record's text.
     */
    public final void reportMissingSide(OrderRecord orderRecord) {
        Map<String, String> params = new HashMap<>();
        params.put(Analytics.Param.METHOD.id(), Analytics.hashWithProjectId(TwsPersistentSettings.instance.getUname()));
        params.put(Analytics.Param.ERROR.id(), "mp19969: " + orderRecord);
        Analytics.logExceptionWithParams(Analytics.Event.EXCEPTION, new Exception("mp19969: orderRecord without side"), params);
    }

    public Control getSession() {
        return Control.getInstance();
    }

    /**
     * optString returns "" for a missing key, so the emptiness check covers both a missing and a
     * blank orderId. Every action handler here returns null and sends any answer itself.
     */
    public final String processCancelOrderAction(JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processCancelOrderAction rawMessage=" + rawMessage);
        JSONObject data = rawMessage.optJSONObject("data");
        if (data != null) {
            String orderIdStr = data.optString("orderId");
            if (CommonUtils2.isNotEmpty(orderIdStr)) {
                cancelOrder(orderIdStr);
            }
        }
        return null;
    }

    /**
     * Runs in order: parse the id (-1 means invalid), require login, divert synced sessions, look
     * up the order, require a cancellable status, then ask for confirmation. The cancel itself is
     * sent only from onCancelOrderConfirmed.
     */
    public final void cancelOrder(String orderIdStr) {
        log.debug("cancelOrder requested for orderIdStr=" + orderIdStr);
        long orderId = parseOrderId("onModifyOrder", orderIdStr);
        if (orderId == -1) {
            return;
        }
        if (!Control.getInstance().isLoggedIn()) {
            log.err("cancelOrder: ignored - not logged in");
            return;
        }
        // In a synced session the cancel is abandoned in every case. The activity, if it
        // implements PortfolioListener, is asked to start its read-only/read-write switch instead.
        if (AppPlatformHolder.getSessionController().isSynced()) {
            BaseActivity activity = (BaseActivity) activity();
            if (activity instanceof PortfolioListener) {
                ((PortfolioListener) activity).startRoRwSwitch();
            }
            return;
        }

        // The id is looked up in the live model rather than trusted from the page, so unknown or
        // stale ids are rejected here.
        ContractJaltaVioModel ordersModel = activityHost.getOrdersModelInstance();
        if (ordersModel == null) {
            log.err("cancelOrder ignored: null ordersModel");
            return;
        }
        OrderRecord orderRecord = findOrderById(orderId, ordersModel);
        log.debug(" order=" + orderRecord);
        if (orderRecord == null) {
            log.err("cancelOrder: unknown order with orderId=" + orderIdStr);
            return;
        }
        log.debug("  accountStr=" + orderRecord.getCompany());
        String orderStatus = orderRecord.getOrderStatusSymbol();
        log.debug("  orderStatus=" + orderStatus);
        if (!OrderStatusChecker.isCancellable(orderStatus)) {
            log.err("cancelOrder: cancelation not Allowed for orderStatus=" + orderStatus);
            return;
        }
        cancelDialog.showCancelConfirmation(orderRecord);
    }

    /**
     * Linear scan of getRows that returns the first record with the matching id, or null. Every
     * row is cast to LiveOrderRow and its record is read without a null check.
     */
    public static OrderRecord findOrderById(long orderId, ContractJaltaVioModel ordersModel) {
        OrderRecord orderRecord = null;
        RowList tableRows = ordersModel.getRows();
        for (int i = 0, n = tableRows.size(); i < n; i++) {
            BaseRow tableRow = tableRows.itemAt(i);
            OrderRecord orderRecord2 = ((LiveOrderRow) tableRow).getOrderRecord();
            if (orderId == orderRecord2.getOrderId().longValue()) {
                orderRecord = orderRecord2;
                break;
            }
        }
        return orderRecord;
    }

    /**
     * Exact string match on the action, first match wins. tv_chart_off is handled here only when
     * the host is a FullScreenChartActivity; otherwise, like any unmatched action, it is logged as
     * unsupported and passed to the base class.
     */
    @Override
    public String handleCustomMessage(JSONObject rawMessage, String action) throws JSONException {
        log.debug("TradingViewChartWebAppSubscription.preProcessCustomSentData action=" + action + "; rawMessage=" + rawMessage);
        if (CommonUtils2.equalStrings(action, "get_symbol_data")) {
            return processGetSymbolDataAction(rawMessage);
        }

        if (CommonUtils2.equalStrings(action, "get_md_history")) {
            return processGetMdHistoryAction(rawMessage);
        }

        if (CommonUtils2.equalStrings(action, "get_md_update")) {
            return processGetMarketUpdateAction(rawMessage);
        }

        if (CommonUtils2.equalStrings(action, "get_indicators")) {
            return processGetIndicatorsAction(rawMessage);
        }

        if (CommonUtils2.equalStrings(action, "save_chart_settings")) {
            return processSaveChartSettingsAction(rawMessage);
        }

        if (CommonUtils2.equalStrings(action, "subscribe_orders")) {
            return processSubscribeOrdersAction(rawMessage);
        }

        if (CommonUtils2.equalStrings(action, "cancel_order")) {
            return processCancelOrderAction(rawMessage);
        }

        if (CommonUtils2.equalStrings(action, "modify_order")) {
            return processModifyOrderAction(rawMessage);
        }

        if (CommonUtils2.equalStrings(action, "load_settings_local")) {
            return processLoadSettingsLocalAction();
        }

        if (CommonUtils2.equalStrings(action, "tv_chart_off") && activity() instanceof FullScreenChartActivity) {
            // the page's switch to the app's own chart (a placeholder action: the code names none): the full-screen chart asks first
            ((FullScreenChartFragment) ((FullScreenChartActivity) activity()).getSubscription()).showTvOffConfirmation();
            return null;
        }

        log.warning("TradingViewChartWebAppSubscription.preProcessCustomSentData unsupported action=" + action + "; rawMessage=" + rawMessage);
        return super.handleCustomMessage(rawMessage, action);
    }

    /**
     * Same extraction as the cancel action: a missing or blank orderId is ignored without any
     * reply.
     */
    public final String processModifyOrderAction(JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processModifyOrderAction rawMessage=" + rawMessage);
        JSONObject data = rawMessage.optJSONObject("data");
        if (data != null) {
            String orderIdStr = data.optString("orderId");
            if (CommonUtils2.isNotEmpty(orderIdStr)) {
                modifyOrder(orderIdStr);
            }
        }
        return null;
    }

    /**
     * Returns -1 as the failure sentinel: "123" gives 123, while "" or "12a" log the error under
     * the given label and give -1. A real id of -1 is therefore indistinguishable from a failure.
     */
    public final long parseOrderId(String action, String orderIdStr) {
        if (CommonUtils2.isNotEmpty(orderIdStr)) {
            try {
                return Long.parseLong(orderIdStr);
            } catch (NumberFormatException nfe) {
                log.err(action + ": invalid orderIdStr=" + orderIdStr);
            }
        } else {
            log.err(action + ": null orderId");
        }
        return -1;
    }

    /**
     * Login and status are checked again because they may have changed while the dialog was open.
     * The helper cancels under the session account, routes confirmations to onOrderCancelled,
     * sends errors to the message dialog and shows progress when the cancel starts.
     */
    public final void onCancelOrderConfirmed(OrderRecord orderRecord) {
        log.debug("onCancelOrderConfirmed for " + orderRecord);
        if (!Control.getInstance().isLoggedIn()) {
            log.err("onCancelOrderConfirmed: ignored - not logged in");
            return;
        }
        String orderStatus = orderRecord.getOrderStatusSymbol();
        log.debug("  orderStatus=" + orderStatus);
        if (!OrderStatusChecker.isCancellable(orderStatus)) {
            log.err("onCancelOrderConfirmed: cancelation not Allowed for orderStatus=" + orderStatus);
            return;
        }
        new OrderCancelHelper(new OrderCancelHelper.CancelOrderListener() {
            @Override
            public Long orderId() {
                return orderRecord.getOrderId();
            }

            @Override
            public FragmentActivity activity() {
                return TradingViewChartWebAppSubscription.this.activity();
            }

            @Override
            public Runnable negativeCalBack() {
                return null;
            }

            @Override
            public OrderStatusListener cancelOrderProcessor() {
                return new OrderStatusListener() {
                    @Override
                    public void onOrder(OrderErrorResponse orderResp) {
                        onOrderCancelled(orderResp);
                    }

                    @Override
                    public void onError(String error) {
                        log.err("OrderCancel fail(oid=" + orderRecord.getOrderId() + "); reason=" + error);
                        setMessageState(error);
                    }
                };
            }

            @Override
            public boolean cancelIsAllowed() {
                return true;
            }

            @Override
            public void cancelStarted() {
                showProgress();
            }

            @Override
            public DialogInterface.OnDismissListener dialogDismissListener() {
                return null;
            }
        }).cancelOrder(getSession().getAccount());
    }

    /**
     * The name list is filled only when the registry denies its default name for this security
     * type; otherwise it stays null. The page then gets an empty indicators reply at once. A
     * non-empty list goes out as a StudyRequest, and the answer arrives later in
     * onConvertStudiesResponse.
     */
    public final String processGetIndicatorsAction(JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processGetIndicatorsAction rawMessage=" + rawMessage);

        ColumnDataSource record = activityHost.getParam();
        String secType = record.getSecType();
        CapabilityRegistry capabilitiesRegistry = record.getChartCapabilities();
        String defaultBarSize = capabilitiesRegistry.getDefaultName(secType);

        List<String> list = null;
        if (capabilitiesRegistry.isDenied(defaultBarSize)) {
            list = ChartSubscription.getAllowedBarSizes(secType);
        }
        if (CommonUtils2.isEmptyCollection(list)) {
            log.debug("no studies configured");
            // Send empty result
            boolean success = sendToWebApp2("{\"data\":{\"indicators\":[]},\"action\":\"indicators\"}");
            log.debug("  directSendMessageToWebApp success=" + success);
        } else {
            StudyRequest convertRequest = StudyRequest.create(list);
            log.debug("requesting ConvertTradingViewStudies convertRequest=" + convertRequest);
            Control session = Control.getInstance();
            session.sendMessage(convertRequest, message -> onConvertStudiesResponse(message));
        }
        return null;
    }

    /**
     * Persists the page's last chart choices. Period and bar size exclude each other: each clears
     * the other, and when both arrive the bar size wins because it is applied second. For example
     * "1y" and "1d" store bar size "1d" and period null. A non-boolean outside_rth throws before
     * anything is stored.
     */
    public final String processSaveChartSettingsAction(JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processSaveChartSettingsAction rawMessage=" + rawMessage);
        JSONObject json = rawMessage.optJSONObject("data");
        if (json != null) {
            try {
                String lastChartType = json.optString("last_chart_type");
                String lastTimePeriod = json.optString("last_time_period");
                String lastBarSize = json.optString("last_bar_size");
                Boolean outsideRth = json.has("outside_rth")? json.getBoolean("outside_rth") : null;

                log.debug("processSaveChartSettingsAction: lastChartType=" + lastChartType + "; lastBarSize=" + lastBarSize + "; lastTimePeriod=" + lastTimePeriod + "; outsideRth=" + outsideRth);

                ChartType chartType = ChartType.byName(lastChartType.toUpperCase());
                if (chartType != null) {
                    TwsPersistentSettings.instance.setChartType(chartType.getName());
                }
                if (CommonUtils2.isNotEmpty(lastTimePeriod)) {
                    TwsPersistentSettings.instance.setChartPeriod(lastTimePeriod);
                    TwsPersistentSettings.instance.setChartBarSize(null);
                }
                if (CommonUtils2.isNotEmpty(lastBarSize)) {
                    TwsPersistentSettings.instance.setChartBarSize(lastBarSize);
                    TwsPersistentSettings.instance.setChartPeriod(null);
                }
                if (outsideRth != null) {
                    TwsPersistentSettings.instance.setChartOrth(outsideRth);
                }
            } catch (JSONException e) {
                log.err("processSaveChartSettingsAction error: " + e, e);
            }
        }

        return null;
    }

    /**
     * Tells a PortfolioListener activity that the chart has started, then sends one symbol_data
     * message built from the contract record and its details. It also lists the allowed bar sizes
     * and time periods for the security type and sends outside_rth as the string form of
     * isRequired.
     */
    public final String processGetSymbolDataAction(JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processGetSymbolDataAction rawMessage=" + rawMessage);
        BaseActivity activity = (BaseActivity) activity();
        if (activity instanceof PortfolioListener) {
            ((PortfolioListener) activity).tvChartInitialized();
        }

        Record cd = activityHost.getParam();
        ContractDetails cdetails = cd.getContractDetails();
        String underlying = cdetails.getUnderlying2();
        String companyName = cdetails.getUnderlying();
        String listingExchange = cdetails.getListingExchange();
        String description = cdetails.getDescription();
        String industry = cdetails.getStockType();
        String category = cdetails.getNotes();
        String secType = cd.getSecType();

        SecType secTypeEnum = SecType.fromCode(secType);
        String symbolType = symbolTypeName(secTypeEnum);
        String currency = cd.getCurrency();
        String priceScale = cd.getStrategy();
        String minMov = cd.getMinMove();
        String minMov2 = cd.getMinMove2();
        String directedExchange = cd.getDirectedExchange();
        ComboContract conidEx = cd.getContract();
        // The exchange falls back in order: directed exchange, then the contract's getSymbol
        // value, then the listing exchange. The listing exchange in turn falls back to this
        // exchange below.
        String exchange = CommonUtils2.isNotEmpty(directedExchange) ? directedExchange : conidEx.getSymbol();
        if (!CommonUtils2.isNotEmpty(exchange)) {
            exchange = listingExchange;
        }
        String symbolDescription = symbolDescription(cd, secTypeEnum, cdetails);

        log.debug("underlying=" + underlying
                + "; description=" + description
                + "; companyName=" + companyName
                + "; listingExchange=" + listingExchange
                + "; industry=" + industry
                + "; category=" + category
                + "; secType=" + secType
                + "; currency=" + currency
                + "; priceScale=" + priceScale
                + "; minMov=" + minMov
                + "; minMov2=" + minMov2
                + "; directedExchange=" + directedExchange
                + "; conidEx=" + conidEx
                + "; exchange=" + exchange
                + "; symbolDescription=" + symbolDescription
        );

        if (CommonUtils2.isEmptyText(listingExchange)) {
            listingExchange = exchange;
        }

        // Exponent notation is rewritten in plain form: "1E+2" becomes "100" and "1E-2" becomes
        // "0.01". If the text does not parse, the original value is kept.
        if (priceScale != null && priceScale.contains("E")) {
            try {
                BigDecimal bd = new BigDecimal(priceScale);
                String plainStr = bd.toPlainString();
                log.warning("priceScale with E '" + priceScale + "'. Fixed to '" + plainStr + "'");
                priceScale  = plainStr;
            } catch (Exception e) {
                log.err("invalid priceScale = " + priceScale);
            }
        }

        try {
            JSONObject jsonDataObj = new JSONObject();
            jsonDataObj.put("sym", underlying);
            jsonDataObj.put("sym_des", symbolDescription);
            jsonDataObj.put("sym_type", symbolType);
            jsonDataObj.put("exch", exchange);
            jsonDataObj.put("list_exch", listingExchange);
            jsonDataObj.put("currency", currency);
            if (CommonUtils2.isNotEmpty(industry)) {
                jsonDataObj.put("industry", industry);
            }
            if (CommonUtils2.isNotEmpty(category)) {
                jsonDataObj.put("sector", category);
            }
            jsonDataObj.put("minmov", minMov);
            if (CommonUtils2.isNotEmpty(minMov2)) {
                jsonDataObj.put("minmov2", minMov2);
                // "fractional" is added only when minmov2 is present and is not exactly "0".
                if (!CommonUtils2.equalStrings(minMov2, "0")) {
                    jsonDataObj.put("fractional", "true");
                }
            }

            if (CommonUtils2.isNotEmpty(priceScale)) {
                jsonDataObj.put("pricescale", priceScale);
            }

            JSONArray jsonAllowedBarSizes = new JSONArray();
            CapabilityRegistry capabilitiesRegistry = cd.getChartCapabilities();
            List<String> allowedBarSizes = capabilitiesRegistry.getAllowed(secType);
            log.debug("allowedBarSizes=" + allowedBarSizes);
            for (String barSize : allowedBarSizes) {
                jsonAllowedBarSizes.put(barSize);
            }
            jsonDataObj.put("allowed_bar_size", jsonAllowedBarSizes);

            JSONArray jsonAllowedTimePeriods = new JSONArray();
            List<String> allowedTimePeriods = capabilitiesRegistry.listNames(secType);
            log.debug("allowedTimePeriods=" + allowedTimePeriods);
            for (String timePeriod : allowedTimePeriods) {
                jsonAllowedTimePeriods.put(timePeriod);
            }
            jsonDataObj.put("allowed_time_period", jsonAllowedTimePeriods);
            jsonDataObj.put("outside_rth", Boolean.toString(capabilitiesRegistry.isRequired()));

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("symbol_data", jsonDataObj);

            JSONObject json = new JSONObject();
            json.put("action", "symbol_data");
            json.put("data", jsonObj);

            log.debug(" symbol_data json for webapp=" + json);
            boolean success = sendToWebAppObject(json);
            log.debug("  directSendMessageToWebApp success=" + success);
        } catch (JSONException e) {
            log.err("symbol_data error: " + e, e);
        }

        return null;
    }

    /**
     * Option-like types (FOP, options, warrants, commodities, CFDs) use local symbol plus trading
     * class, and futures use underlying plus local symbol. For example underlying "ES" and local
     * symbol "ESZ4" give "ES ESZ4". Forex uses the local symbol alone and every other type the
     * underlying.
     */
    public final String symbolDescription(Record cd, SecType secTypeEnum, ContractDetails cdetails) {
        String symbolDescription;
        if (secTypeEnum == SecType.FUTURES_OPTIONS // same format for options and fop
                || secTypeEnum == SecType.OPTIONS
                || secTypeEnum == SecType.WARRANT
                || secTypeEnum == SecType.COMMODITY
                || secTypeEnum == SecType.CFD
        ) {
            symbolDescription = cd.getLocalSymbol() + ' ' + cd.getTradingClass();
        } else if (secTypeEnum == SecType.FUTURES) {
            symbolDescription = cdetails.getUnderlying2() + ' ' + cd.getLocalSymbol();
        } else if (secTypeEnum == SecType.FOREX) {
            symbolDescription = cd.getLocalSymbol();
        } else {
            symbolDescription = cdetails.getUnderlying2();
        }
        return symbolDescription;
    }

    /**
     * Seven security types map to fixed lower-case names; any other type sends its raw code.
     */
    public final String symbolTypeName(SecType secTypeEnum) {
        String symbolType;
        if (secTypeEnum == SecType.STOCK) {
            symbolType = "stock";
        } else if (secTypeEnum == SecType.OPTIONS) {
            symbolType = "option";
        } else if (secTypeEnum == SecType.INDEX) {
            symbolType = "index";
        } else if (secTypeEnum == SecType.FOREX) {
            symbolType = "forex";
        } else if (secTypeEnum == SecType.FUTURES) {
            symbolType = "futures";
        } else if (secTypeEnum == SecType.BAG) {
            symbolType = "spread";
        } else if (secTypeEnum == SecType.CFD) {
            symbolType = "cfd";
        } else {
            symbolType = secTypeEnum.getCode();
        }
        return symbolType;
    }

    /**
     * URL logic for the chart page. It turns off the env, leaf, client-app and sharing injections,
     * names the time-zone parameter "time_zone" and appends the current chart state to the URL.
     */
    public class TradingViewUrlLogic extends TypedRestWebAppUrlLogic {

        public TradingViewUrlLogic(RestWebAppUrlLogic.WebAppContainer webAppContainer) {
            super(webAppContainer, RestWebAppType.TRADING_VIEW);
        }

        @Override
        public boolean injectsEnv() {
            return false;
        }

        @Override
        public boolean injectsSupportsLeaf() {
            return false;
        }

        @Override
        public boolean injectsClientApp() {
            return false;
        }

        @Override
        public boolean injectsSupportsSharing() {
            return false;
        }

        @Override
        public String getTimeZoneParamName() {
            return "time_zone";
        }

        @Override
        public void reportError(int messageId, String errorMsg) {
            // Error 300 does not reach the base error handling. The descriptor is registered again
            // with a fixed base URL chosen by useNightly, the page data is rebuilt from a clone of
            // those parameters, and loading finishes.
            if (messageId == 300) {
                WebRequestParams webRequestParams = new WebRequestParams().setBaseUrl(
                        useNightly ?
                                "https://charts.example/trading.view.mobile/nightly/android1/android.html#/" :
                                "https://charts.example/trading.view.mobile/beta/android1/android.html#/");
                RestWebAppDescriptor.register(webAppType, webRequestParams);
                webAppData = decorateWebAppData(webRequestParams.clone());
                finishLoad();
            } else {
                super.reportError(messageId, errorMsg);
            }
        }

        /**
         * SSO parameters are injected only when the persistent store is unavailable.
         * decorateWebAppData sets skip-SSO to the opposite value, so the two settings always
         * agree.
         */
        @Override
        public boolean injectsSso() {
            return isPersistentStoreUnavailable();
        }

        @Override
        public WebRequestParams decorateWebAppData(WebRequestParams wr) {
            wr = super.decorateWebAppData(wr);
            // When useNightly is set, the base URL from super.decorateWebAppData is overridden.
            if (useNightly) {
                wr.setBaseUrl("https://charts.example/trading.view.mobile/nightly/android1/android.html#/");
            }
            wr.setSkipSsoAuthentication(!isPersistentStoreUnavailable());
            return wr;
        }

        /**
         * Appends the chart state from activityHost's current key: bar size, period, chart type
         * (only line, bar or candle), outside RTH, conid, volume, tradability, live orders and
         * login start time. Without a key, only the base URL is returned. Boolean and number
         * values use appendParam because they need no encoding.
         */
        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
            StringBuilder sb = super.composeUrl(ssoParams);

            TimeSeriesKey timeSeriesKey = activityHost.getTimeSeriesKey();
            if (timeSeriesKey == null) {
                log.err("TradingViewChartWebAppSubscription.RestWebAppUrlLogic.composeURL null timeSeriesKey");
                return sb;
            }
            String lastBarSize = timeSeriesKey.getPeriod();
            if (lastBarSize != null) {
                BaseUrlBuilder.appendEncodedParam(sb, "last_bar_size", lastBarSize);
            }
            String timePeriod = timeSeriesKey.getLabel();
            if (timePeriod != null) {
                BaseUrlBuilder.appendEncodedParam(sb, "last_time_period", timePeriod);
            }
            ChartType chartType = timeSeriesKey.getMode();
            String chartTypeStr = null;
            if (chartType == ChartType.LINE) {
                chartTypeStr = "line";
            } else if (chartType == ChartType.BAR) {
                chartTypeStr = "bar";
            } else if (chartType == ChartType.CANDLE) {
                chartTypeStr = "candle";
            }
            if (chartTypeStr != null) {
                BaseUrlBuilder.appendEncodedParam(sb, "last_chart_type", chartTypeStr);
            }
            Boolean outsideRth = timeSeriesKey.getReversed();
            if (outsideRth != null) {
                BaseUrlBuilder.appendEncodedParam(sb, "outside_rth", outsideRth.toString());
            }
            Record record = activityHost.getParam();
            BaseUrlBuilder.appendEncodedParam(sb, "conid", record.getContract().getUniqueKey());
            String[] extraArgs = timeSeriesKey.getExtraArgs();
            // Volume counts as disabled when the key has no extra arguments, whether the array is
            // null or empty.
            boolean volumeDisabled = extraArgs == null || extraArgs.length == 0;
            BaseUrlBuilder.appendParam(sb, "volume_disabled", Boolean.toString(volumeDisabled));
            BaseUrlBuilder.appendParam(sb, "tradable", Boolean.toString(isTradable(record)));
            BaseUrlBuilder.appendParam(sb, "show_live_orders", Boolean.toString(ChartTraderModel.isChartTraderSupported(record)));
            BaseUrlBuilder.appendParam(sb, "last_login", Long.toString(ClientController.getInstance().getLoginStartTime()));

            log.debug("TradingViewChartWebAppSubscription.RestWebAppUrlLogic.composeURL added to url: "
                    + "barSize=" + lastBarSize + "; timePeriod=" + timePeriod + "; chartTypeStr=" + chartTypeStr + "; outsideRth=" + outsideRth);
            return sb;
        }

        /**
         * All five conditions must hold, including an empty set of supported time zones and a
         * record that is not restricted.
         */
        public final boolean isTradable(Record record) {
            SecType secTypeEnum = SecType.fromCode(record.getSecType());
            boolean restricted = record.isRestricted();
            return secTypeEnum.isAllowedFor(record)
                    && ChartTraderModel.isChartTraderSupported(record)
                    && EnableTradeSso.isPermissionEnabled(record)
                    && CommonUtils2.isEmptyObject(record.getSupportedTimeZones())
                    && !restricted;
        }
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new TradingViewUrlLogic(this);
    }

    /**
     * When the page has already subscribed to orders, the listener is registered again, which
     * pairs with removeOrdersListener, and the current list is pushed at once.
     */
    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate baseActivityDelegate) {
        super.beforeSubscriptionBind(baseActivityDelegate);

        if (ordersRequested) {
            ContractJaltaVioModel ordersModel = activityHost.getOrdersModelInstance();
            if (ordersModel != null) {
                ordersModel.addListener(ordersListener);
                sendOrdersToWebApp("preBind: ");
            }
        }
    }

    /**
     * The flag is set only for the duration of the base reload, so a loadWebView reached during it
     * marks the URL reload-required. lastStartTime is cleared so that the next chart data counts
     * as a new series.
     */
    @Override
    public void reloadData() {
        resubscribing = true;
        lastStartTime = null;
        super.reloadData();
        resubscribing = false;
    }

    @Override
    public boolean loadWebView(WebAppUrl webAppUrl) {
        log.debug("TradingViewChartWebAppSubscription.loadWebApp m_inResubscribe=" + resubscribing + "; webAppRemoteUrl=" + webAppUrl);
        if (resubscribing) {
            webAppUrl.setReloadRequired(true);
        }
        return super.loadWebView(webAppUrl);
    }

    /**
     * Each returned callback has its own sequence counter, starting at 1.
     */
    public ChartPaintCallback createTimeSeriesListener() {
        return new ChartPaintCallback() {

            int sequence = 1;

            // Empty data is ignored, and data for any key other than timeSeriesKey or snapshotKey
            // is only logged. With a painter, the bar data becomes a snapshot or an update;
            // without one, a non-null message is sent to the page as a history error.
            @Override
            public void onChartData(TimeSeriesKey key, ChartPaintData paintData) {
                log.debug("onBitmapReady key=" + key + "; pendingSnapshot=" + pendingSnapshot + "; chartPaintData: " + paintData.getDescription());

                if (paintData.isEmpty()) {
                    return;
                }
                if (CommonUtils2.equalObjects(timeSeriesKey, key) || CommonUtils2.equalObjects(snapshotKey, key)) {
                    ChartPainter chartPainter = paintData.getPainter();
                    if (chartPainter != null) {
                        BarGraphPainter barPainter = chartPainter.getBarPainter();
                        if (barPainter != null) {
                            ChartDataSource graphData = barPainter.getDataSource();

                            String dateStr = graphData.getFirstFixDate().getDateStr();
                            // getEndTime serves as the divisor for prices and getCloseTime as the
                            // multiplier for volume; tickToJson uses both the same way.
                            long factor = graphData.getEndTime();
                            long volumeFactor = graphData.getCloseTime();
                            log.debug(" factor=" + factor + "; volumeFactor=" + volumeFactor + "; startTime.fixDateStr=" + dateStr);

                            String startTimeStr = null;

                            int n = graphData.size();
                            log.debug("    graphData.size=" + n);
                            if (n > 0) {
                                TickData firstTick = graphData.getBar(0);
                                log.debug("    firstTick=" + firstTick);

                                TickData lastTick = graphData.getBar(n - 1);
                                log.debug("    lastTick=" + lastTick);


                                long startTimeLong = firstTick.getTime();
                                Date startTime = new Date(startTimeLong);

                                startTimeStr = dateFormat.format(startTime);
                                log.debug("    startTimeStr=" + startTimeStr);
                            }

                            // Same first bar time with no pending request means the series was only
                            // extended or updated, so only the last bar is sent. A null start time,
                            // from an empty series, matches a null lastStartTime.
                            if (CommonUtils2.equalStrings(startTimeStr, lastStartTime) && !pendingSnapshot) { // process update
                                processUpdateTick(graphData);
                            } else {
                                lastStartTime = startTimeStr;
                                if (pendingSnapshot) {
                                    processSnapshotTicks(graphData, startTimeStr);
                                } else { // still send update
                                    // Example: a history request sets pendingSnapshot, so the
                                    // first data goes out as a snapshot. A later bar with the same
                                    // first time goes out as an update. If the first bar moves
                                    // without a pending request, lastStartTime is updated and the
                                    // change still goes out as an update.
                                    processUpdateTick(graphData);
                                }
                            }
                        }
                    } else {
                        String errorMessage = paintData.getMessage();
                        if (errorMessage != null) {
                            processError(errorMessage);
                        }
                    }
                } else {
                    log.err("onBitmapReady mismatch: waiting timeSeriesKey=" + timeSeriesKey + "; input timeSeriesKey=" + key);
                }
            }

            // Ends the pending request and reports the error under the history requestID, so the
            // page's history call is completed.
            private void processError(String errorText) {
                pendingSnapshot = false;
                try {
                    log.debug("processError requestId=" + requestId + "; errorText=" + errorText);

                    JSONObject dataJsonObj = new JSONObject();
                    dataJsonObj.put("requestID", requestId);
                    dataJsonObj.put("error", errorText);

                    JSONObject json = new JSONObject();
                    json.put("action", "md_history");
                    json.put("data", dataJsonObj);
                    log.debug(" md_history json for webapp=" + json);
                    boolean success = sendToWebAppObject(json);
                    log.debug("  directSendMessageToWebApp success=" + success);

                } catch (JSONException e) {
                    log.err("processError error: " + e, e);
                }
            }

            // Sends only the last bar, and only if it is complete and the page has asked for
            // updates. The first update after each get_md_update also carries "static_data" with
            // the interval ("itvl") and symbol ("sym") that have not been sent yet.
            private void processUpdateTick(ChartDataSource graphData) {
                int n = graphData.size();

                log.debug("processUpdateTick: graphData.size=" + n);
                if (n > 0) {
                    if (marketUpdateRequestId == 0) {
                        log.debug("MarketUpdate not yet requested by webapp - ignoring");
                        return;
                    }

                    TickData lastTick = graphData.getBar(n - 1);
                    log.debug("    lastTick=" + lastTick);
                    try {
                        if (lastTick.isComplete()) {
                            JSONObject staticDataJsonObj = null;
                            boolean hasStaticData = false;
                            // An empty interval is never sent, and sentInterval stays null so the
                            // check runs again.
                            if (sentInterval == null && CommonUtils2.isNotEmpty(interval)) { // need to sent interval
                                hasStaticData = true;
                                if (staticDataJsonObj == null) {
                                    staticDataJsonObj = new JSONObject();
                                }
                                staticDataJsonObj.put("itvl", interval);
                                sentInterval = interval;
                            }
                            if (sentSymbol == null) {
                                Record record = activityHost.getParam();
                                ContractDetails contractDetails = record.getContractDetails();
                                if (contractDetails != null) {
                                    String symbol = contractDetails.getUnderlying2();
                                    if (CommonUtils2.isNotEmpty(symbol)) {
                                        hasStaticData = true;
                                        if (staticDataJsonObj == null) {
                                            staticDataJsonObj = new JSONObject();
                                        }
                                        staticDataJsonObj.put("sym", symbol);
                                        sentSymbol = symbol;
                                    }
                                }
                            }

                            long factor = graphData.getEndTime();
                            long volumeFactor = graphData.getCloseTime();
                            JSONObject tickDataJsonObj = tickToJson(factor, volumeFactor, lastTick);


                            JSONObject dataJsonObj = new JSONObject();
                            dataJsonObj.put("requestID", marketUpdateRequestId);
                            dataJsonObj.put("md_update", tickDataJsonObj);

                            JSONObject json = new JSONObject();
                            json.put("action", "md_update");
                            if (hasStaticData) {
                                json.put("static_data", staticDataJsonObj);
                            }
                            json.put("data", dataJsonObj);

                            log.debug(" md_update json for webapp=" + json);
                            boolean success =sendToWebAppObject(json);
                            log.debug("  directSendMessageToWebApp success=" + success);

                        } else {
                            log.warning("ignored: lastTick has no bar data: " + lastTick);
                        }
                    } catch (JSONException e) {
                        log.err("processUpdateTick error: " + e, e);
                    }
                } else {
                    log.err("processUpdateTick IGNORED graphData.size==0");
                }
            }

            // The flag is read before it is cleared so the price display rule goes with this
            // snapshot. Every bar is converted, and the result is sent as
            // {"action":"md_history","data":{"requestID":…,"md_history":{"startTime","priceDisplayRule","data"}}}.
            private void processSnapshotTicks(ChartDataSource graphData, String startTimeStr) {
                boolean sendPriceDisplayData = pendingSnapshot;
                pendingSnapshot = false;
                try {
                    long factor = graphData.getEndTime();
                    long volumeFactor = graphData.getCloseTime();
                    JSONArray jsonArray = new JSONArray();
                    int n = graphData.size();
                    log.debug("processSnapshotTicks ticks.num=" + n + "; requestId=" + requestId);
                    for (int i = 0; i < n; i++) {
                        TickData tick = graphData.getBar(i);

                        JSONObject json = tickToJson(factor, volumeFactor, tick);
                        jsonArray.put(json);
                    }

                    JSONObject dataHoldJsonObj = new JSONObject();

                    if (startTimeStr != null) {
                        dataHoldJsonObj.put("startTime", startTimeStr);
                    }
                    if (sendPriceDisplayData) {
                        putPriceDisplayRule(graphData, dataHoldJsonObj);
                    }
                    dataHoldJsonObj.put("data", jsonArray);


                    JSONObject dataJsonObj = new JSONObject();
                    dataJsonObj.put("requestID", requestId);
                    dataJsonObj.put("md_history", dataHoldJsonObj);

                    JSONObject json = new JSONObject();
                    json.put("action", "md_history");
                    json.put("data", dataJsonObj);

                    log.debug(" md_history json for webapp=" + json);
                    boolean success = sendToWebAppObject(json);
                    log.debug("  directSendMessageToWebApp success=" + success);
                } catch (JSONException e) {
                    log.err("processSnapshotTicks error: " + e, e);
                }
            }

            // Adds a rule only when the type or the denominator text exists. The "priceInc" array
            // is added only when names and labels are both present and of equal length; each entry
            // pairs the low edge of the level named by the name with its label.
            private void putPriceDisplayRule(ChartDataSource graphData, JSONObject dataHoldJsonObj) throws JSONException {
                PriceRule priceRule = graphData.getSettings();
                Integer ruleType = priceRule.getType();
                String denomDisplayValue = priceRule.getText();
                if (ruleType != null || denomDisplayValue != null) {
                    JSONObject priceDisplayRule = new JSONObject();
                    if (ruleType != null) {
                        priceDisplayRule.put("ruleType", ruleType);
                    }
                    if (denomDisplayValue != null) {
                        priceDisplayRule.put("denomDisplayValue", denomDisplayValue);
                    }
                    List<String> names = graphData.getNames();
                    List<String> labels = graphData.getLabels();
                    if (names != null && labels != null) {
                        int n = names.size();
                        if (n == labels.size()) {
                            JSONArray priceIncJsonObj = new JSONArray();
                            for (int i = 0; i < n; i++) {
                                String name = names.get(i);
                                double lowEdge = priceRule.getLevel(name).getLowEdge();
                                String label = labels.get(i);
                                JSONObject json = new JSONObject();
                                json.put("lowEdge", lowEdge);
                                json.put("value", label);
                                priceIncJsonObj.put(json);
                            }
                            priceDisplayRule.put("priceInc", priceIncJsonObj);
                        }
                    }
                    dataHoldJsonObj.put("priceDisplayRule", priceDisplayRule);
                }
            }

            // Prices are divided by factor and volume is multiplied by volumeFactor, and
            // Long.MAX_VALUE marks a missing field, which is left out. For example open 12345 with
            // factor 100 gives "o":123.45, and volume 7 with factor 100 gives "v":700. "t" is the
            // raw bar time.
            private JSONObject tickToJson(long factor, long volumeFactor, TickData tick) throws JSONException {
                JSONObject tickJson = new JSONObject();
                putScaled(tickJson, "o", tick.getOpen(), factor);
                putScaled(tickJson, "h", tick.getHigh(), factor);
                putScaled(tickJson, "l", tick.getLow(), factor);
                putScaled(tickJson, "c", tick.getClose(), factor);


                long volume = tick.getVolume();
                if (volume != Long.MAX_VALUE) {
                    tickJson.put("v", volume * volumeFactor);
                }
                tickJson.put("t", tick.getTime());
                return tickJson;
            }

            // A zero factor gives an infinite or NaN double. org.json rejects that with a
            // JSONException, which the callers catch and log, so nothing is sent for that message.
            private void putScaled(JSONObject tickJson, String tag, long valueLong, long factor) throws JSONException {
                if (valueLong == Long.MAX_VALUE) {
                    return;
                }
                double value = valueLong / (double) factor;
                tickJson.put(tag, value);
            }

            @Override
            public void onKeyChanged(String tabId, TimeSeriesKey tabKey) {
                // not needed
            }

            // Post-increment, so successive calls return 1, 2, 3 and so on for this callback.
            @Override
            public int nextSequence() {
                return sequence++;
            }

            @Override
            public boolean canSubscribe(ComboContract conidEx) {
                return false; // not used
            }

            @Override
            public ChartLookAndFeel getLookAndFeel() {
                return null; // not used
            }

            @Override
            public int getPaintPriority() {
                return 1;
            }

            @Override
            public void onLineEvent(ChartTraderLine traderLine, MotionEvent event) {
                // not used
            }
        };
    }

    /**
     * Defaults are period "1y", bar "1d", direction 0 and 100 bars; optInt gives 0 for missing
     * keys. first_request=1 forces direction 0. Example:
     * {"requestID":7,"bar":"5m","direction":-1,"totalBars":300} makes a backward-pan key with 300
     * bars and leaves snapshotKey unchanged.
     */
    public final String processGetMdHistoryAction(JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processGetMdHistoryAction rawMessage=" + rawMessage);
        String period = "1y";
        String bar = "1d";
        int direction = 0;
        int totalBars = 100;
        boolean outsideRth = false;
        int multiplier = 0;
        JSONObject data = rawMessage.optJSONObject("data");
        if (data != null) {
            int reqId = data.optInt("requestID");
            if (reqId != 0) {
                requestId = reqId;
            }

            String sentPeriod = data.optString("period");
            if (CommonUtils2.isNotEmpty(sentPeriod)) {
                period = sentPeriod;
            } // else default is OK

            String sentBar = data.optString("bar");
            if (CommonUtils2.isNotEmpty(sentBar)) {
                bar = sentBar;
            } // else default is OK

            direction = data.optInt("direction");
            if (data.optInt("first_request") == 1) {
                direction = 0;
            }

            totalBars = data.optInt("totalBars");
            if (totalBars == 0) {
                totalBars = 100;
            }

            multiplier = data.optInt("multiplier");
            if (multiplier == 0) {
                // A missing multiplier stays 0, and createTimeSeriesKey then sets no sequence.
                multiplier = 0;
            }

            outsideRth = data.optBoolean("outside_rth", false);
        }

        TimeSeriesKey timeSeriesKey = createTimeSeriesKey(period, bar, direction, totalBars, outsideRth, multiplier);
        // Only non-panning requests replace snapshotKey, so a restart resubscribes to the base
        // history and not to the last pan. A direction other than 0 or -1 pans nothing, yet it
        // still leaves snapshotKey unchanged.
        if (direction == 0) {
            snapshotKey = timeSeriesKey;
        }
        this.timeSeriesKey = timeSeriesKey;

        log.debug(" request chart TimeSeriesKey=" + timeSeriesKey);

        // Set before subscribing, so data that arrives during the subscribe call is already
        // treated as the snapshot.
        pendingSnapshot = true;
        activityHost.subscribeToChartKey(timeSeriesKey, false);
        return null;
    }

    /**
     * Records the update id and resolution, then clears sentInterval and sentSymbol so that the
     * next complete bar sends both again as static_data. A missing resolution becomes "" and is
     * never sent.
     */
    public final String processGetMarketUpdateAction(JSONObject rawMessage) {
        log.debug("TradingViewChartWebAppSubscription.processGetMarketUpdateAction rawMessage=" + rawMessage);
        JSONObject json = rawMessage.optJSONObject("data");
        if (json != null) {
            int reqId = json.optInt("requestID");
            if (reqId != 0) {
                marketUpdateRequestId = reqId;
            }
            interval = json.optString("resolution");

            sentInterval = null;
            sentSymbol = null;
        }

        return null;
    }

    /**
     * Orders are sent only for contracts that support chart trading. Done orders are recorded
     * before the first send, so orders that are already final at subscription never appear. A
     * repeated request adds any orders that have become final since then.
     */
    public final String processSubscribeOrdersAction(JSONObject rawMessage) {
        Logger logger = log;
        logger.debug("TradingViewChartWebAppSubscription.processSubscribeOrdersAction rawMessage=" + rawMessage);

        JSONObject data = rawMessage.optJSONObject("data");
        if (data != null) {
            int reqId = data.optInt("requestID");
            if (reqId != 0) {
                ordersRequestId = reqId;
            }
        }

        Record record = activityHost.getParam();
        if (ChartTraderModel.isChartTraderSupported(record)) {
            ordersRequested = true;
            saveDoneSnapshotOrders();
            sendOrdersToWebApp("processSubscribeOrdersAction: ");
        } else {
            logger.err("processSubscribeOrdersAction: subscribe ignored - chartTrader not Supported for " + record);
        }
        return null;
    }

    /**
     * Remembers orders that are already done when the web app subscribes, so they are not sent to it.
     */
    public final void saveDoneSnapshotOrders() {
        ListModel ordersModel = activityHost.getOrdersModelInstance();
        if (ordersModel == null) {
            log.err("saveDoneSnapshotOrders ignored: null ordersModel");
            return;
        }
        RowList tableRows = ordersModel.getItems();
        int n = tableRows.size();
        log.debug("saveDoneSnapshotOrders: ordersModel.size=" + n);
        for (int i = 0; i < n; i++) {
            BaseRow tableRow = tableRows.itemAt(i);
            log.debug(" tableRow[" + i + "]=" + tableRow);
            OrderRecord orderRecord = ((LiveOrderRow) tableRow).getOrderRecord();
            log.debug("  orderRecord=" + orderRecord);
            if (orderRecord != null) {
                Long orderId = orderRecord.getOrderId();
                String orderStatus = orderRecord.getOrderStatusSymbol();
                log.debug("   id=" + orderId + "; orderStatus=" + orderStatus);
                // Only final statuses are recorded, and duplicates are skipped, so each id appears
                // at most once.
                if (OrderStatusChecker.isFinalStatus(orderStatus)) {
                    if (!doneSnapshotOrders.contains(orderId)) {
                        doneSnapshotOrders.add(orderId);
                        log.debug(" added to doneSnapshotOrders: " + orderRecord.getOrderDescription());
                    }
                }
            }
        }
        log.debug(" doneSnapshotOrders.size=" + doneSnapshotOrders.size() + ": " + doneSnapshotOrders);
    }

    /**
     * Runs on every orders model change through ordersListener, but sends only after the page has
     * subscribed.
     */
    public final void sendOrdersIfRequested() {
        ListModel ordersModel = activityHost.getOrdersModelInstance();
        int n = ordersModel.getItems().size();
        log.debug("onOrdersModelCallback ordersRequestedByWebApp=" + ordersRequested + "; ordersModel.size=" + n);

        if (ordersRequested) {
            sendOrdersToWebApp("ordersCallback: ");
        }
    }

    /**
     * Nothing is sent when buildOrdersJson returns null.
     */
    public final void sendOrdersToWebApp(String prefix) {
        JSONObject json = buildOrdersJson();
        log.debug(prefix + json);

        if (json != null) {
            String str = json.toString();
            boolean success = sendToWebApp2(str);
            log.debug(" directSendMessageToWebApp success=" + success);
            success = sendToWebApp2(str);
            log.debug(" directSendMessageToWebApp success2=" + success);
        }
    }

    @SneakyThrows
    public final String processLoadSettingsLocalAction() {
        String fullSettingsStr = getStoredSettings();
        log.debug("processLoadSettingsLocalAction settings=" + fullSettingsStr);
        if (CommonUtils2.isNotEmpty(fullSettingsStr)) {
            JSONObject json = new JSONObject();
            json.put("action", "load_settings_local");
            JSONObject settingsJson = new JSONObject(fullSettingsStr);
            json.put("data", settingsJson);

            WebDrivenHost webDrivenHost = currentConsumer();
            if (webDrivenHost != null) {
                log.debug(" sendToWebApp: " + json);
                webDrivenHost.sendToWebApp(json.toString());
            }
        }
        return null;
    }

    @Override
    public boolean sendToWebApp2(String message) {
        log.debug("TradingViewChartWebAppSubscription.directSendMessageToWebApp data=" + message);
        return super.sendToWebApp2(message);
    }

    /**
     * Merges instead of replacing: the stored JSON under the storage key is read, every key in
     * "data" except requestID is copied over it, and the result is written back. For example
     * stored {"a":1,"b":2} plus data {"b":3,"requestID":5} gives {"a":1,"b":3}. An empty storage
     * key saves nothing.
     */
    @Override
    public String saveSettings(JSONObject rawMessage) throws JSONException {
        String storageKey = getStorageKey();
        log.debug("processSaveSettingsLocal storageKey=" + storageKey);
        if (CommonUtils2.isNotEmpty(storageKey)) {
            String settings = TwsPersistentSettings.instance.getStringOrDefault(storageKey, null);
            JSONObject settingsJson;
            if (CommonUtils2.isNotEmpty(settings)) {
                settingsJson = new JSONObject(settings);
            } else {
                settingsJson = new JSONObject();
            }
            JSONObject data = rawMessage.getJSONObject("data");
            log.debug("  dataJson=" + data);
            Iterator keys = data.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (CommonUtils2.equalStrings(key, "requestID")) {
                    continue;
                }
                settingsJson.put(key, data.get(key));
            }
            log.debug("  updated settingsJson=" + settingsJson);
            String sendForStorage = settingsJson.toString();
            TwsPersistentSettings.instance.setString(storageKey, sendForStorage);
        }
        return null;
    }

    /**
     * Must be called before any request handler, because they all read activityHost. The orders
     * listener is registered only if a model exists at this point.
     */
    public void attachActivityHost(ChartSubscription<Activity> activityHost) {
        this.activityHost = activityHost;

        ContractJaltaVioModel ordersModel = activityHost.getOrdersModelInstance();
        if (ordersModel != null) {
            ordersModel.addListener(ordersListener);
        }
    }

    public void showProgress() {
        ordersProgress.startAction();
    }

    /**
     * A non-empty failure list is shown as a message, and otherwise the cancel progress is
     * cleared. Either way the current list is pushed so the page reflects the result.
     */
    public final void onOrderCancelled(OrderErrorResponse confirmation) {
        log.debug("onOrderCancelled confirmation=" + confirmation);

        String orderId = confirmation.getOrderId();
        String failureList = confirmation.getFailureList();
        log.debug("onOrderCancelled: " + orderId + ", failureList=" + failureList);
        if (CommonUtils2.isNotEmpty(failureList)) { // cancelation Failure
            setMessageState(failureList);
        } else { // cancel OK
            resubscribeOrders();
        }

        sendOrdersToWebApp("processOrderCancelled: ");
    }

    /**
     * True when there is no settings instance yet or the settings report a public network. It
     * drives SSO injection and the skip-SSO flag.
     */
    public static boolean isPersistentStoreUnavailable() {
        return TwsPersistentSettings.instance == null || TwsPersistentSettings.instance.isPublicNetwork();
    }

    /**
     * Picks a period or a bar size from the registry for this security type. The period path is
     * used when the registry is explicit and either there is no bar request or the subscription is
     * not time-based. It uses the requested period if allowed, else the last allowed one, which
     * must exist. Example: explicit with one bar size, "5y" not in ["1d","1y"], gives "1y" and
     * LINE.
     */
    public final TimeSeriesKey createTimeSeriesKey(String requestPeriod, String requestBar, int direction, int ticksNum, boolean outsideRth, int multiplier) {
        String bar = requestBar;
        ColumnDataSource record = activityHost.getParam();
        String secTypeStr = record.getSecType();

        CapabilityRegistry capabilitiesRegistry = record.getChartCapabilities();

        ChartType chartType = ChartType.BAR;
        List<String> allowedBarSizes = capabilitiesRegistry.getAllowed(secTypeStr);
        List<String> allowedTimePeriods = capabilitiesRegistry.listNames(secTypeStr);
        boolean mode = capabilitiesRegistry.isExplicit(secTypeStr);


        // Time-based when the type has more than one allowed bar size or the registry is not
        // explicit.
        boolean timeBasedSubscription = (allowedBarSizes.size() > 1 || !mode);


        String period;
        if (mode && (!timeBasedSubscription || !CommonUtils2.isNotEmpty(requestBar))) {
            if (!CommonUtils2.isEmptyText(requestPeriod)) {
                period = requestPeriod;
                if (!allowedTimePeriods.contains(requestPeriod)) {
                    period = allowedTimePeriods.get(allowedTimePeriods.size() - 1);
                }
            } else {
                period = allowedTimePeriods.get(allowedTimePeriods.size() - 1);
            }
            // The period path falls back to a line chart when the subscription is not time-based
            // or the registry does not match this period; otherwise the chart stays BAR. The
            // requested bar is kept as given.
            chartType = (!timeBasedSubscription || !capabilitiesRegistry.isMatch(secTypeStr, period)) ? ChartType.LINE : chartType;

        } else {
            // Bar path: an empty or disallowed bar is snapped to the nearest allowed size, and the
            // period is cleared. Example: allowed ["1m","5m","1d"] with request "5m" keeps "5m",
            // with period null and chart BAR.
            if (CommonUtils2.isEmptyText(requestBar) || !allowedBarSizes.contains(requestBar)) {
                bar = ChartSubscription.findNearestBarSize(requestBar, allowedBarSizes);
            }
            period = null;
        }

        String[] rights = capabilitiesRegistry.getRights(secTypeStr).toStringArray();

        String name = capabilitiesRegistry.getDefaultName(secTypeStr);

        // Only -1 pans backward; every other direction means no pan.
        TimeSeriesPan pan = direction == -1 ? TimeSeriesPan.BACKWARD : TimeSeriesPan.NONE;

        TimeSeriesKey timeSeriesKey = new TimeSeriesKey(activityHost.getKey(), name, period, bar, chartType,
                rights, null, null, outsideRth, StudyPeriodHelper.isAutoSubscribe(secTypeStr), pan);
        // The revision carries the requested bar count, and the sequence carries the multiplier
        // only when it is positive.
        timeSeriesKey.setRevision(ticksNum);
        if (multiplier > 0) {
            timeSeriesKey.setSequence(multiplier);
        }
        return timeSeriesKey;
    }

    /**
     * Snaps a limit price to the low edge of its price-rule level. For example "101.23" in a level
     * whose low edge is 101.2 becomes "101.2". Without a rule, or for an empty price, the text is
     * returned unchanged.
     */
    @Override
    public String transformLimitPrice(String price) {
        if (CommonUtils2.isNotEmpty(price)) {
            PriceRule priceRule = activityHost.getPriceRule();
            if (priceRule != null) {
                price = Double.toString(priceRule.findLevel(price).getLowEdge());
            }
        }
        return price;
    }

    @Override
    public void onSelectionChanged(String url, Integer viewId) {
        log.debug("TradingViewChartWebAppSubscription.onPageLoaded url=" + url);

        super.onSelectionChanged(url, viewId);
    }

    /**
     * Same validation as cancelOrder, including the cancellable-status check, but it has no
     * synced-session branch. A valid order opens the order editor of a PortfolioListener activity;
     * any other activity does nothing.
     */
    public final void modifyOrder(String orderIdStr) {
        log.debug("modifyOrder orderIdStr=" + orderIdStr);
        long orderId = parseOrderId("onModifyOrder", orderIdStr);
        if (orderId == -1) {
            return;
        }
        if (!Control.getInstance().isLoggedIn()) {
            log.err("modifyOrder: ignored - not logged in");
            return;
        }

        ContractJaltaVioModel ordersModel = activityHost.getOrdersModelInstance();
        if (ordersModel == null) {
            log.err("onModifyOrder ignored: null ordersModel");
            return;
        }
        OrderRecord orderRecord = findOrderById(orderId, ordersModel);
        log.debug(" order=" + orderRecord);
        if (orderRecord == null) {
            log.err("onModifyOrder: unknown order with orderId=" + orderIdStr);
            return;
        }
        String orderStatus = orderRecord.getOrderStatusSymbol();
        log.debug("  orderStatus=" + orderStatus);
        if (!OrderStatusChecker.isCancellable(orderStatus)) {
            log.err("onModifyOrder: modification is not Allowed for orderStatus=" + orderStatus);
            return;
        }

        BaseActivity activity = (BaseActivity) activity();
        if (activity instanceof PortfolioListener) {
            ((PortfolioListener) activity).openOrderEditActivity(orderRecord);
        }
    }

    /**
     * Removes the same Runnable instance that attachActivityHost and beforeSubscriptionBind
     * register.
     */
    public void removeOrdersListener() {
        ContractJaltaVioModel ordersModel = activityHost.getOrdersModelInstance();
        if (ordersModel != null) {
            ordersModel.removeListener(ordersListener);
        }
    }

    public void setMessageState(String message) {
        messageState.showMessage(message);
    }
}
