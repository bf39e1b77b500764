/*
 * Presents the post-trade screen. It keeps an orders table model filtered to this contract,
 * streams market data for the underlying record and for leg records, and drives a chart helper.
 * The constructor builds the model, installs the filter, reads the contract from the arguments
 * (throwing if it is absent) and binds the underlying record. onSubscribe starts the orders model,
 * leg, underlying and chart subscriptions, and onUnsubscribe undoes them. beforeSubscriptionBind
 * captures the fragment as OrderFragmentCallbacks; onOrderRulesReceived uses it, and
 * onUnbindSubscription and onUnsubscribe clear it. Market-data callbacks are posted to the UI
 * thread and reach the fragment only when it is a PostTradeExperienceFragment with a live
 * activity.
 */
package app.lorrevik;

import android.os.Bundle;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.orders.PostTradeExperienceActivity;
import atws.activity.orders.PostTradeExperienceFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.orders.OrderFragmentCallbacks;
import atws.shared.activity.orders.OrderPreviewPresenter;
import atws.shared.chart.StudyPeriodHelper;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.SecType;
import app.jaltavio.ContractJaltaVioModel;
import app.message.FixMessage;
import app.orders.Contract;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import app.text.tags.FixTags;

import control.Control;
import control.MktDataChangeSet;
import control.Record;
import control.RecordSource;

import logic.ExtendedOrdersLogic;

import alerts.AlertsUtility.MtaAlertPresenter;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrdersStatusFilter;

import utils.Predicate2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PostTradeExperienceSubscription extends OrderPreviewPresenter<PostTradeExperienceActivity> {

    public final ContractJaltaVioModel jaltaVioModel;
    public final SecType underlyingSecType;
    /**
     * Returned by getMarketDataFlags as the market fields requested for the screen's own record.
     */
    public final static FlagSet columnsFull = new FlagSet(
            MarketField.SYMBOL,
            MarketField.CONTRACT_TYPE,
            MarketField.CONTRACT_DESCRIPTION,
            MarketField.BID,
            MarketField.ASK,
            MarketField.LAST,
            MarketField.CLOSE,
            MarketField.NET_CHANGE,
            MarketField.OPEN,
            MarketField.HIGH,
            MarketField.LOW,
            MarketField.BID_SIZE,
            MarketField.TIME_ZONE,
            MarketField.NEXT_EVENT,
            MarketField.OPEN_INTEREST,
            MarketField.ASK_SIZE,
            MarketField.PRIOR_CLOSE);
    /**
     * Supplies the column list for the orders table model built in the constructor.
     */
    public final static FlagSet columnsCompact = new FlagSet(
            MarketField.SYMBOL,
            MarketField.CONTRACT_TYPE,
            MarketField.BID,
            MarketField.ASK,
            MarketField.LAST,
            MarketField.CLOSE,
            MarketField.NET_CHANGE,
            MarketField.TIME_ZONE);
    /**
     * Requested for the underlying record through underlyingListener.
     */
    public final static FlagSet columnsLive = new FlagSet(
            MarketField.SYMBOL,
            MarketField.CONTRACT_TYPE,
            MarketField.LAST,
            MarketField.IMPLIED_VOLATILITY);
    /**
     * Leg records need only the last price.
     */
    public final static FlagSet columnsSingle = new FlagSet(
            MarketField.LAST);
    public final RecordSource underlyingListener = new RecordSource() {
        @Override
        public FlagSet getContract() {
            return columnsLive;
        }

        // Updates are dropped when the current fragment is not a PostTradeExperienceFragment or
        // has no activity available, so late updates after teardown do nothing.
        private void updateFromUnderlying(Record record, MktDataChangeSet changes) {
            BaseActivityDelegate fragment = getFragment();
            if (!(fragment instanceof PostTradeExperienceFragment))
                return;
            if (fragment.getActivityIfSafe() == null)
                return;
            ((PostTradeExperienceFragment) fragment).updateFromUnderlyingRecord(record, changes);
        }

        @Override
        public void onUpdate(Record record, MktDataChangeSet changes) {
            // The update is posted through runOnUi before the fragment is touched.
            runOnUi(() -> updateFromUnderlying(record, changes));
        }
    };

    public final RecordSource legListener = new RecordSource() {
        @Override
        public FlagSet getContract() {
            return columnsSingle;
        }

        // Uses the same guards as the underlying listener, but forwards the update to
        // updateFromLegRecord.
        private void updateFromLeg(Record record, MktDataChangeSet changes) {
            BaseActivityDelegate fragment = getFragment();
            if (!(fragment instanceof PostTradeExperienceFragment))
                return;
            if (fragment.getActivityIfSafe() == null)
                return;
            ((PostTradeExperienceFragment) fragment).updateFromLegRecord(record, changes);
        }

        @Override
        public void onUpdate(Record record, MktDataChangeSet changes) {
            runOnUi(() -> updateFromLeg(record, changes));
        }
    };

    public OrderFragmentCallbacks fragment;

    // Accepts orders for this contract, and orders linked to it through a remembered conid
    public final Predicate2<FixMessage> filter = new Predicate2<FixMessage>() {
        // Maps an order's conid string to the linked conid seen earlier for it. Example with
        // contract 100: a message with conid 200 and linked conid 100 stores "200"→"100" and is
        // accepted; a later message for conid 200 without the link tag finds "100" and is also
        // accepted. A message with conid 300 linked to 400 is neither stored nor accepted.
        public Map<String, String> valuesByConId = new Hashtable<>();

        @Override
        public boolean accept(FixMessage msg) {
            // The conid may be null, in which case no direct match is possible and no map lookup
            // is made.
            Long conId = FixTags.CONID.getLong(msg);
            if (CommonUtils2.equalObjects(conId, PostTradeExperienceSubscription.this.getContractId())) return true;
            String valId = Long.toString(PostTradeExperienceSubscription.this.getContractId());
            String val = FixTags.LINKED_CONID.getFrom(msg);
            String con2 = conId != null ? Long.toString(conId.longValue()) : null;
            if (val == null) {
                val = con2 != null ? this.valuesByConId.get(con2) : null;
            } else if (CommonUtils2.equalStrings(val, valId) && con2 != null) this.valuesByConId.put(con2, val);
            return CommonUtils2.equalStrings(val, valId);
        }
    };

    public Record underlyingRecord;
    public MtaAlertPresenter chartHelper;


    public PostTradeExperienceSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Bundle args) {
        super(subscriptionKey, args);
        // The model's columns are the items of columnsCompact, passed as a raw ArrayList.
        jaltaVioModel = new ContractJaltaVioModel(getConidExchange(), new ArrayList(columnsCompact.getItems())) {
            @Override
            public String getEmptyText() {
                return AndroidResources.getString(R.string.NO_ORDERS);
            }

            @Override
            public long getSeedId() {
                // Fixed bits are ORed onto the parent's seed id.
                return super.getSeedId() | 0x1800000;
            }

            @Override
            public String getName() {
                return "PostTradeExperienceSubscription.ContractJaltaVioTableModel";
            }

            @Override
            public String getFooterText() {
                return "pt";
            }
        };
        // Orders of every status pass the status filter and the list refreshes automatically, so
        // the conid filter alone decides which orders appear.
        ExtendedOrdersLogic logic = jaltaVioModel.getModel();
        logic.applyFilter(filter);
        logic.setStatusFilter(OrdersStatusFilter.ALL);
        logic.setAutoRefresh(true);
        // This is the key under which ComparableBondsHolder puts the contract when it opens
        // contract details.
        Contract contract = (Contract) args.getParcelable("atws.contractdetails.data");
        if (contract == null) {
            throw new IllegalArgumentException("CONTRACT_DETAILS_EXTRAS is mandatory but was not found");
        }
        // When the contract carries no sec type code, the separate underlying sec type extra is
        // used instead.
        String code = contract.getSecTypeCode();
        if (CommonUtils2.isEmptyText(code)) {
            code = args.getString("atws.activity.underlying.secType");
        }
        this.underlyingSecType = SecType.fromCode(code);

        final ChartSubscription chartSubscription = getChartSubscription();
        // A chart is attached to the orders model only when StudyPeriodHelper reports the record
        // as editable and a chart helper exists.
        if (hasChart() && chartSubscription != null) {
            chartSubscription.setOrdersModel(jaltaVioModel);
        }

        // The underlying record is bound at construction, so its market data is requested before
        // onSubscribe runs.
        bindRecord(getRecord());
    }

    public SecType getSecType() {
        return underlyingSecType;
    }

    public long getContractId() {
        return getConidExchange().getConId();
    }

    /**
     * The presenter is created on first use and reused on later calls.
     */
    public void showChart() {
        if (chartHelper == null) {
            chartHelper = new MtaAlertPresenter(this);
        }
        chartHelper.startAction();
    }

    /**
     * The user confirmed the alert activation dialog (id 25): the MTA alert is requested through
     * the presenter that showChart starts, as the order edit screen's dialog 25 starts its
     * MtaAlertPresenter.
     */
    public void onAlertActivated() {
        showChart();
    }

    private boolean shouldSubscribeLeg(Record record) {
        // Only records for which subscribeWithFlag returns true are later passed to
        // requestMarketDataFor.
        return record.subscribeWithFlag(this.legListener, true);
    }

    private boolean shouldUnsubscribeLeg(Record record) {
        return record.unsubscribeWithFlag(this.legListener, true);
    }

    /**
     * The related records are filtered through shouldSubscribeLeg, and one market-data request is
     * sent for the filtered list; nothing is sent when the list is empty.
     */
    public final void subscribeLegRecords() {
        List<Record> relatedRecords = getRecord().getRelatedRecords();
        if (!relatedRecords.isEmpty()) {
            List<Record> subscribing = relatedRecords.stream().filter(record -> PostTradeExperienceSubscription.this.shouldSubscribeLeg(record)).collect(Collectors.toList());
            if (!subscribing.isEmpty()) {
                Control.getInstance().requestMarketDataFor(subscribing);
            }
        }
    }

    /**
     * Mirrors subscribeLegRecords, passing the records whose unsubscribeWithFlag returned true to
     * requestMarketDataFor.
     */
    public final void unsubscribeLegRecords() {
        List<Record> relatedRecords = getRecord().getRelatedRecords();
        if (!relatedRecords.isEmpty()) {
            List<Record> unsubscribing = relatedRecords.stream().filter(record -> PostTradeExperienceSubscription.this.shouldUnsubscribeLeg(record)).collect(Collectors.toList());
            if (!unsubscribing.isEmpty()) {
                Control.getInstance().requestMarketDataFor(unsubscribing);
            }
        }
    }

    public final void ensureJaltaVio() {
        // The isLoaded check keeps repeated onSubscribe calls from starting the model twice.
        if (!this.jaltaVioModel.isLoaded()) {
            this.jaltaVioModel.onStart();
        }
    }

    public final void stopJaltaVio() {
        if (this.jaltaVioModel.isLoaded()) {
            this.jaltaVioModel.onStop();
        }
    }


    /**
     * Takes effect once: it returns when a record is already bound or when the preferred display
     * name is empty. That name is used as the conidex key for looking up the underlying record.
     */
    public void bindRecord(Record record) {
        String conidex = record.getPreferredDisplayName();
        if (this.underlyingRecord != null || !CommonUtils2.isNotEmpty(conidex))
            return;
        this.underlyingRecord = Control.getInstance().getRecordByConidEx(conidex);
        if (this.underlyingRecord.subscribeWithFlag(this.underlyingListener, true)) {
            Control.getInstance().requestMarketData(this.underlyingRecord);
        }
    }

    public Record getUnderlyingRecord() {
        return this.underlyingRecord;
    }

    /**
     * underlyingRecord is kept after unsubscribing so that the next onSubscribe can subscribe the
     * same record again.
     */
    public final void unsubscribeRecord() {
        if (this.underlyingRecord != null && this.underlyingRecord.unsubscribeWithFlag(this.underlyingListener, true)) {
            Control.getInstance().requestMarketData(this.underlyingRecord);
        }
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate baseActivityDelegate) {
        // The chart helper is stopped before the fragment reference is cleared and before the
        // superclass unbinds.
        ChartSubscription chartSubscription = getChartSubscription();
        if (chartSubscription != null) {
            chartSubscription.onAfterStop(baseActivityDelegate);
        } else {
            getLogger().err(".postUnbind can't unbind fragment into chart subscription. Subscription was not found");
        }
        this.fragment = null;
        super.onUnbindSubscription(baseActivityDelegate);
    }

    public boolean hasChart() {
        return StudyPeriodHelper.isRecordEditable(getRecord());
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        ensureJaltaVio();
        subscribeLegRecords();
        // This re-subscribes the underlying record after an earlier onUnsubscribe. On the first
        // subscribe, subscribeWithFlag decides whether a second request goes out after the one
        // sent from bindRecord.
        if (this.underlyingRecord != null && this.underlyingRecord.subscribeWithFlag(this.underlyingListener, true)) {
            Control.getInstance().requestMarketData(this.underlyingRecord);
        }
        if (hasChart()) {
            KeyedSubscriber chartSubscription = getChartSubscription();
            if (chartSubscription != null) {
                Record record = getRecord();
                chartSubscription.subscribe(getConidExchange(), record);
            }
        }
    }

    @Override
    public void onUnsubscribe() {
        // The fragment is cleared first, so order rules arriving during or after teardown are
        // ignored by onOrderRulesReceived.
        this.fragment = null;
        KeyedSubscriber chartSubscription = getChartSubscription();
        if (chartSubscription != null) {
            chartSubscription.doUnsubscribe(getConidExchange(), true);
        }
        stopJaltaVio();
        unsubscribeLegRecords();
        unsubscribeRecord();
        super.onUnsubscribe();
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
        super.beforeSubscriptionBind(fragment);
        // The cast requires the bound fragment to implement OrderFragmentCallbacks; any other
        // fragment throws ClassCastException.
        this.fragment = (OrderFragmentCallbacks) getFragment();
        getOrderPreviewHelper().setListener(this.fragment);
        final ChartSubscription chartSubscription = getChartSubscription();
        if (chartSubscription != null) {
            chartSubscription.onBeforeStart(fragment);
        } else {
            getLogger().err(".preBind can't bind fragment into chart subscription. Subscription was not found");
        }
    }

    @Override
    public Order getOrderEntryData() {
        // The order is built by the preview helper from the current order rules.
        return getOrderPreviewHelper().buildOrder(getOrderRules());
    }

    @Override
    public FlagSet getMarketDataFlags() {
        return columnsFull;
    }

    @Override
    public void onOrderRulesReceived(OrderRulesResponse orderRulesResponse) {
        // Rules that arrive while no fragment is bound are dropped, not stored for later.
        if (this.fragment != null) {
            this.fragment.updateMainOrderFromOrderData();
        }
    }

    public PostTradeChartSubscription getChartSubscription() {
        // The cast holds for the helper created by buildHelper, which always returns a
        // PostTradeChartSubscription.
        return (PostTradeChartSubscription) super.getHelper();
    }

    @Override
    public PostTradeChartSubscription buildHelper() {
        return new PostTradeChartSubscription(this);
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceSubscription";
    }
}
