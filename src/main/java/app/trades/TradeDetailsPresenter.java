/*
 * Loads one trade's details and keeps an attached trade details screen in step with it.
 * onSubscribe requests the trade, and the answer reaches setTradeDetails, which posts it to the
 * activity and starts an order status subscription keyed by the trade timestamp if none exists.
 * Order callbacks push status to the UI, with errors and timeouts first setting pendingUpdate. A
 * Record, when set, is listened to while subscribed and feeds updateFromRecord. beforeBind replays
 * cached trade, record and order status to a newly bound activity, and requestCqe reports a CQE
 * result through onCqeSucceeded or onCqeFailed.
 */
package app.trades;

import android.app.Activity;
import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.trades.BaseTradeDetailsActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.torvitec.TorviTecManager;

import account.AllocationAccount;
import account.AllocationDataHolder;
import alerts.AlertsUtility;

import app.columnids.FlagSet;
import app.contract3.ComboContract;
import app.contract3.ContractDetailsLauncher;
import app.platform.SubscriptionManager;
import app.remote.CqeManager;
import app.remote.CqeServiceResponse;
import utils.CommonUtils2;

import control.Control;
import control.Record;
import control.RecordSource;

import trade.Trade;
import trade.TradeListener;

import orders.OrderStatusCallback;
import orders.OrderStatusSubscription;
import orders.OrderSubmitMessage;

import utils.Callback;

import java.util.HashMap;
import java.util.Map;

public class TradeDetailsPresenter<T extends BaseTradeDetailsActivity> extends StateDialogSubscription<T> implements RecordSource {

    /**
     * execId and contractId pick the trade in requestTradeDetails; execId is also sent as exec_id
     * in CQE requests.
     */
    public final String execId;
    public final String contractId;
    /**
     * Set from the trade details callback, and cleared to null when a finishing activity is
     * destroyed.
     */
    public Trade tradeDetails;
    public Record record;
    /**
     * In this class only markUpdated writes this field, always to true, after an order error or
     * timeout. It goes to the activity with every order status.
     */
    public boolean pendingUpdate;

    public CqeServiceResponse cqe;
    /**
     * Fields requested for every trade; onSubscribe works on a copy.
     */
    public static final FlagSet DEFAULT_FIELDS = new FlagSet(
            Integer.valueOf(2),
            Integer.valueOf(5),
            Integer.valueOf(6),
            Integer.valueOf(10),
            Integer.valueOf(4),
            Integer.valueOf(13),
            Integer.valueOf(35),
            Integer.valueOf(11),
            Integer.valueOf(12),
            Integer.valueOf(7),
            Integer.valueOf(20),
            Integer.valueOf(21),
            Integer.valueOf(22),
            Integer.valueOf(28),
            Integer.valueOf(5),
            Integer.valueOf(31),
            Integer.valueOf(23),
            Integer.valueOf(38),
            Integer.valueOf(14),
            Integer.valueOf(1),
            Integer.valueOf(39),
            Integer.valueOf(40),
            Integer.valueOf(17),
            Integer.valueOf(0),
            Integer.valueOf(44),
            Integer.valueOf(46),
            Integer.valueOf(48),
            Integer.valueOf(47),
            Integer.valueOf(49),
            Integer.valueOf(50),
            Integer.valueOf(24),
            Integer.valueOf(57),
            Integer.valueOf(58),
            Integer.valueOf(18),
            Integer.valueOf(59),
            Integer.valueOf(41));
    /**
     * Created in setTradeDetails only while it is null, and unsubscribed in onUnsubscribe.
     */
    public OrderStatusSubscription order;

    public TradeDetailsPresenter(final String execId, final String contractId, final BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.execId = execId;
        this.contractId = contractId;
        SubscriptionManager.setSubscription(this);
    }

    public CqeServiceResponse getCqeResult() {
        return this.cqe;
    }

    @Override
    public FlagSet getContract() {
        // Answers with the contract details model's columns, not DEFAULT_FIELDS, which only drive
        // the trade request.
        return ContractDetailsModel.DEFAULT_COLUMNS;
    }

    /**
     * Builds the CQE query from the account code and this trade's execId, so account_id and
     * exec_id are its only two keys.
     */
    public final Map<String, String> buildCqeParams(AllocationAccount param) {
        Map<String, String> parametersMap = new HashMap<>();
        parametersMap.put("account_id", param.getAccountCode());
        parametersMap.put("exec_id", execId);
        return parametersMap;
    }

    /** Alerts may be set from the trade when the trade's account allows alerts. */
    public boolean isAlertAllowed() {
        Trade trade = tradeDetails;
        // The account is looked up by the trade's account id or name. If no trade has loaded yet,
        // the result is false.
        return trade != null && AlertsUtility.isAlertsAllowed(AllocationDataHolder.findAccountByIdOrName(trade.getAccount()));
    }

    /**
     * Needs a loaded trade with an execution market, plus a record whose conid is non-empty and
     * not "-". A conid of "-" gives false, and openInstrumentDetails then shows a toast instead.
     */
    public boolean hasInstrument() {
        return tradeDetails != null && tradeDetails.getExecutionMarket() != null &&
            this.record != null &&
            CommonUtils2.isNotEmpty(this.record.getConid()) &&
            !"-".equals(this.record.getConid());
    }

    /**
     * Errors are only logged, so tradeDetails keeps its previous value and the activity is not
     * notified.
     */
    public static class TradeDetailsProcessor implements TradeListener {
        public TradeDetailsPresenter<?> presenter;

        public TradeDetailsProcessor(TradeDetailsPresenter<?> presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onTrade(Trade trade) {
            presenter.setTradeDetails(trade);
        }

        @Override
        public void onError(String errorMessage) {
            CommonUtils2.logErrorMessage("TradeDetailsProcessor fail: " + errorMessage);
        }
    }

    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    /**
     * tradeDetails must be non-null whenever an activity is attached, since its trade key is read
     * here without a check.
     */
    public void showTorviTec() {
        BaseTradeDetailsActivity trade = (BaseTradeDetailsActivity) activity();
        if (trade != null) {
            TorviTecManager.getInstance().fetchInvestmentId(trade, this.tradeDetails.getTradeKey(),
                    new Callback<Integer>() {
                        @Override
                        public void onError(final String msg) {
                            getLogger().err("Recurring Investment ID request failed: " + msg);
                        }

                        @Override
                        public void onSuccess(final Integer investmentId) {
                            // A null id is ignored; a real one is handed to the UI thread before
                            // use.
                            if (investmentId != null) {
                                trade.runOnUiThread(() -> showInvestmentId(trade, investmentId));
                            }
                        }

                        private void showInvestmentId(final BaseTradeDetailsActivity trade, final Integer investmentId) {
                            // Rechecked because onActivityDestroyed may have cleared the trade
                            // while the id request was running.
                            if (TradeDetailsPresenter.this.tradeDetails != null) {
                                TorviTecManager.sendInvestmentIdRequest(trade, investmentId, TradeDetailsPresenter.this.tradeDetails.getFirm());
                            }
                        }

                    });
        }
    }

    public final void notifyOrderStatusUi() {
        BaseTradeDetailsActivity trade = (BaseTradeDetailsActivity) activity();
        // Reads order into a local once, so the posted lambda uses the same subscription that
        // passed the null check. Nothing is posted without both an activity and an order.
        final OrderStatusSubscription orderStatus = order;
        if (trade != null && orderStatus != null) {
            trade.runOnUiThread(() -> notifyOrderStatus(trade, orderStatus));
        }
    }

    /**
     * Stores the trade even when it is null and posts that same value to the activity. Because
     * beforeBind calls this again, the order == null guard keeps repeat calls from opening a
     * second order status subscription.
     */
    public void setTradeDetails(Trade trade) {
        this.tradeDetails = trade;
        BaseTradeDetailsActivity trade1 =  (BaseTradeDetailsActivity) activity();
        if (trade1 != null) {
            trade1.runOnUiThread(() -> {
                notifyTradeDetails(trade1, trade);
            });
        }
        if (trade != null && trade.getTradeTimestamp() != null && this.order == null) {
            this.order = control.Control.getInstance().createOrderStatusSubscription(trade.getTradeTimestamp());
            this.order.subscribe(orderListener, false, 30000L);
        }
    }

    /**
     * Error and timeout both go through markUpdated, while warnings are ignored.
     */
    public final OrderStatusCallback orderListener = new OrderStatusCallback() {
        @Override
        public void onError(String errorText) {
            markUpdated();
        }

        @Override
        public void onTimeout() {
            markUpdated();
        }

        @Override
        public void onStatusUpdated() {
            notifyOrderStatusUi();
        }

        @Override
        public void onWarnings(Map<String, OrderSubmitMessage.OrderWarning> map, Long fsqAlgoTime, Long realtimeNavigatorMessageId, String aid) {

        }

    };

    /**
     * With an instrument, this opens contract details for the execution market and finishes this
     * screen; otherwise it shows INSTRUMENT_DETAILS_MISSING as a toast. Nothing happens without an
     * activity.
     */
    public void openInstrumentDetails() {
        BaseActivity activity = (BaseTradeDetailsActivity) activity();
        if (activity != null) {
            if (hasInstrument()) {
                ComboContract comboContract = new ComboContract(this.tradeDetails.getExecutionMarket());
                // For the OVERNIGHT exchange, the contract is rebuilt from its conid and that
                // exchange, so the unique key carries the exchange.
                if("OVERNIGHT".equals(tradeDetails.getExchange())) {
                    comboContract = new ComboContract(comboContract.getConId(),tradeDetails.getExchange());
                }
                new ContractDetailsLauncher().open(new StateDialogSubscription.ActionProgressState(), activity, comboContract.getUniqueKey(), tradeDetails.getSecType());
                activity.finish();
            } else {
                Toast.makeText(activity, R.string.INSTRUMENT_DETAILS_MISSING, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void notifyOrderStatus(final BaseTradeDetailsActivity activity, final OrderStatusSubscription status) {
        activity.onOrderStatusUpdate(status, pendingUpdate);
    }

    public static void notifyTradeDetails(final BaseTradeDetailsActivity activity, final Trade trade) {
        activity.onTradeDetails(trade);
    }

    public OrderStatusSubscription getOrder() {
        return order;
    }

    @Override
    public void beforeBind(T object) {
        // Re-posts the cached trade through activity(), while the record and order status go
        // straight to the bound object.
        setTradeDetails(tradeDetails);
        if (record != null) {
            object.updateFromRecord(record);
        }
        final OrderStatusSubscription status = order;
        if (status != null) {
            object.onOrderStatusUpdate(status, pendingUpdate);
        }
    }

    public final void addRecordListener() {
        Record _record = record;
        if (_record != null) {
            _record.subscribeRecordListener(this);
        }
    }

    public final void removeRecordListener() {
        Record _record = record;
        if (_record != null) {
            _record.unsubscribeListener(this);
        }
    }

    @Override
    public void onSubscribe() {
        Control control = Control.getInstance();
        // Copied so that field 34, added only when position limits are allowed, never lands in the
        // shared DEFAULT_FIELDS.
        FlagSet flagSet = new FlagSet(DEFAULT_FIELDS);
        if (Control.getInstance().getAllowedFeatures().getPositionLimit()) {
            flagSet.add(34);
        }
        control.requestTradeDetails(execId, contractId, flagSet, new TradeDetailsProcessor(this));
        SubscriptionManager.setSubscription(this);
        // Reattaches the listener that onUnsubscribe removed, if a record is already set.
        addRecordListener();
    }

    @Override
    public void onUnsubscribe() {
        removeRecordListener();
        OrderStatusSubscription _order = order;
        if (_order != null) {
            _order.unsubscribe();
        }
    }

    public Record getRecord() {
        return record;
    }

    /**
     * The listener moves only when the record changes. An equal record is a no-op, and a null
     * current record always takes the new one.
     */
    public void setRecord(final Record rec) {
        final Record _record = record;
        if (_record == null || !_record.equals(rec)) {
            removeRecordListener();
            this.record = rec;
            addRecordListener();
        }
    }

    @Override
    public void onRecordChanged(final Record rec) {
        // Record changes are dropped while no activity is attached; beforeBind later applies the
        // current record.
        BaseTradeDetailsActivity trade = (BaseTradeDetailsActivity) activity();
        if (trade != null) {
            trade.updateFromRecord(rec);
        }
    }

    @Override
    public void onActivityDestroyed(T activity) {
        super.onActivityDestroyed(activity);
        // Drops the trade when the activity is finishing. Callbacks that read tradeDetails must cope
        // with null, and requestCqe reads it without a check.
        if (activity != null && activity.isFinishing()) {
            this.tradeDetails = null;
        }
    }

    public void requestCqe(final Activity activity) {
        // Without a current account, nothing is requested and only a log line is written.
        AllocationAccount param = Control.getInstance().getAccount();
        if (param != null) {
            CqeManager.getInstance().request(activity, "explain_liquidation_trades", buildCqeParams(param), null, tradeDetails.getAdditionalData(), new Callback<CqeServiceResponse>() {
                @Override
                public void onError(String errorMessage) {
                    CommonUtils2.logErrorMessage("CQE request fail: " + errorMessage);
                    BaseTradeDetailsActivity trade = (BaseTradeDetailsActivity) activity();
                    if (trade != null) {
                        trade.runOnUiThread(() -> trade.onCqeFailed());

                    }
                }

                @Override
                public void onSuccess(CqeServiceResponse data) {
                    // Stored before the UI post, so getCqeResult returns the answer even when no
                    // activity is attached.
                    TradeDetailsPresenter.this.cqe = data;
                    BaseTradeDetailsActivity trade = (BaseTradeDetailsActivity) activity();
                    if (trade != null) {
                        trade.runOnUiThread(() -> this.showCqe(trade));
                    }
                }

                private void showCqe(final BaseTradeDetailsActivity trade) {
                    trade.onCqeSucceeded(TradeDetailsPresenter.this.cqe);
                }

            });
        } else {
            CommonUtils2.logMessageWithFlag("Cqe param account is null", true);
        }
    }

    /**
     * The order error and timeout callbacks call this before the UI is refreshed with the pending
     * flag.
     */
    public final void markUpdated() {
        this.pendingUpdate = true;
        notifyOrderStatusUi();
    }
}
