/*
 * Keeps one expanded row supplied with its own market data record, the records of its combo legs
 * and a price chart, and pushes copies of the row's ExpanderRowData to a bound
 * ExpandedRowListener. bind (from attachActivity or onBeforeStart) hands the listener to the
 * subscription and to both record handlers. onSubscribe looks up the record, builds or reuses the
 * row data, requests the chart and subscribes record and legs through updateSubscriptions. Record
 * updates reach ExpandedRowRecordHandler, leg updates reach PortfolioRowState, and chart series
 * reach ExpandedRowTimeSeriesProcessor through the time series manager, which is subscribed and
 * unsubscribed on the BackgroundWorker. Chart callbacks are applied only while the processor's
 * conid equals the row data key and the subscription is active, so results for an earlier key are
 * dropped.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.app.BackgroundWorker;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartLookAndFeel;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ChartRowHolder;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.util.BaseUIUtil;

import app.chart.model.CapabilityRegistry;
import app.chart.model.TimeSeriesKey;
import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ComboContract;
import app.contract3.SecType;
import app.ids.ColumnIds;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.model.BaseRow;
import app.navigation.AppPlatformHolder;
import app.quotes.QuotesTableRow;
import app.resources.AndroidResources;
import app.store.BaseItem;
import common.BaseUtils;
import contract.item.QuotePersistentItem;
import control.Control;
import control.MarketDataAvailability;
import control.PortfolioRecordSource;
import control.Record;
import control.RecordListener;
import history.SeriesListener;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesManager;
import portfolio.TagSet;
import portfoliodata.ItemInfo;
import utils.CommonUtils2;
import utils.StringList;

import java.util.List;

/**
 * Manages the expanded row's dynamic subscriptions: the row's record, the records of
 * the combo legs and the chart.
 */
@SuppressWarnings("unused")
public class ExpandedRowSubscription<T extends Activity> extends KeyedSubscriber<T, ComboContract, ItemInfo> implements KeyParamHolder<ComboContract, ItemInfo> {

    /**
     * Listener that can listen for updates of an expanded row.
     */
    public interface ExpandedRowListener extends RowDataUpdateListener<ExpanderRowData> {

        /**
         * Callback to show the market data availability dialog.
         * @param quoteDescription Description of the quote the dialog was triggered by.
         * @param baseItem The item whose market data availability is in question.
         */
        void showDataAvailabilityDialog(String quoteDescription, BaseItem baseItem);

        /**
         * @return true if market data availability updates for the component must be tracked, false if not.
         */
        boolean needMarketDataAvailabilityUpdates();
    }

    /**
     * Shared by every expanded-row chart; getChartType and the processor's getLookAndFeel both
     * return it.
     */
    public static final ChartLookAndFeel chartLookAndFeel = ChartLookAndFeel.EXPANDED_ROW;

    /**
     * When false, series data is painted on the calling thread and onChartData is invoked
     * directly; when true, a ChartBitmapThread is started per series.
     */
    public static boolean useBitmapThread = false;

    /**
     * Fields requested when lite mode is off; buildColumns builds a new FlagSet from this set and
     * adds the per-type fields to that new set, not to this one.
     */
    public static final FlagSet baseColumns = new FlagSet(
            MarketField.EXCHANGE, MarketField.LAST_PRICE, MarketField.CHANGE_PERCENT, MarketField.CHANGE, MarketField.BID, MarketField.ASK, MarketField.MID_PRICE,
            MarketField.PRIOR_CLOSE, MarketField.OPEN, MarketField.HIGH, MarketField.LOW, MarketField.CLOSE, MarketField.VOLUME, MarketField.AVG_VOLUME,
            MarketField.WEEK_52_HIGH, MarketField.WEEK_52_LOW, MarketField.MARKET_CAP
    );

    /**
     * Base fields plus LITE_MODE_INFO; buildColumns picks this set when the allowed features
     * report lite mode.
     */
    public static final FlagSet expandedColumns = new FlagSet(baseColumns).add(MarketField.LITE_MODE_INFO);

    /**
     * Initial tags of portfolioFilter; in partitioned mode getPortfolio adds the key from
     * computePortfolioKey to that filter.
     */
    public static final String[] portfolioFields = new String[] {
            "cl",
            "fp",
            "mv",
            "t",
    };

    /**
     * Subscribed to the row's own record; also remembers the contract the chart was last requested
     * for.
     */
    public final ExpandedRowRecordHandler recordHandler = new ExpandedRowRecordHandler();

    /**
     * Subscribed to every leg record when the key has legs; built by createRowState from the
     * constructor, so an override runs before any subclass field initializers.
     */
    public final PortfolioRowState rowState;

    public final BaseSubscription subscription;

    /**
     * One processor per subscription, passed to the time series manager for every chart request;
     * its conid is set before subscribeChart and cleared after unsubscribe, and its equals and
     * hashCode depend on that conid.
     */
    public final ExpandedRowTimeSeriesProcessor timeSeriesProcessor = new ExpandedRowTimeSeriesProcessor();

    /**
     * getPortfolio adds the portfolio key to this same set on each call in partitioned mode.
     */
    public final TagSet portfolioFilter = new TagSet(portfolioFields);

    /**
     * When non-empty, market data is requested with this context name; otherwise the overload
     * without it is used.
     */
    public String contextName;

    /**
     * Set by markPendingReset and cleared by unsubscribeExpander, which then rebuilds nothing
     * itself but empties the leg column set.
     */
    public boolean needsReset;

    /**
     * Set in onSubscribe; updateSubscriptions, unsubscribeExpander and the log lines in
     * onUnsubscribe dereference it, so they expect onSubscribe to have run for a key with a conId.
     */
    public Record record;

    /**
     * Kept across subscribes of the same key; listeners always receive a new ExpanderRowData built
     * from it, never this object.
     */
    public ExpanderRowData rowData;

    public ExpandedRowListener listener;

    /**
     * Last started bitmap thread; only assigned when useBitmapThread is true.
     */
    public ChartBitmapThread chartThread;

    public ExpandedRowSubscription(BaseSubscription subscription) {
        this.subscription = subscription;
        rowState = createRowState();
    }

    @Override
    public String getLoggerTag() {
        return "ExpandedRowSubscription";
    }

    public ExpandedRowSubscription(BaseSubscription subscription, String contextName) {
        this(subscription);
        this.contextName = contextName;
    }

    @Override
    public void attachActivity(T targetActivity) {
        // Binding needs the activity to implement ExpandedRowListener; any other object is logged
        // and ignored.
        bind(targetActivity);
    }

    @Override
    public void onBeforeStart(BaseActivityDelegate delegate) {
        bind(delegate);
    }

    /**
     * The row's second key supplies the ItemInfo used as subscription parameter.
     */
    @Override
    public ItemInfo readParam(BaseRow<?, ItemInfo> r_) {
        return r_.getKey2();
    }

    @Override
    public ComboContract keyFromString(String string_) {
        return new ComboContract(string_);
    }

    @Override
    public void start2() {
        QuotesTableRow.logDebug("ExpandedRSubscr.parentSubsc:" + String.valueOf(getKey()));
        super.start2();
    }

    @Override
    public void subscribe(ComboContract key_, ItemInfo param_) {
        QuotesTableRow.logDebug(String.format("ExpandedRSubscr.subscr key=%s", key_));
        super.subscribe(key_, param_);
    }

    @Override
    public void onSubscribe() {
        // A null key or one without a conId subscribes nothing and leaves record and rowData
        // untouched.
        final ComboContract key = getKey();
        if (key == null || !key.hasConId()) {
            return;
        }
        ItemInfo param = getParam();
        record = Control.getInstance().getRecord(key);
        // Row data is recreated only when the key changes, so a chart already painted for the same
        // key survives a re-subscribe.
        if (rowData == null || !BaseUtils.equalObjects(rowData.getKey(), key)) {
            rowData = new ExpanderRowData(record, key);
        }
        // request chart if applicable
        if (param != null && BaseUtils.isNotEmpty(param.getName())) {
            CapabilityRegistry caps = param.getTarget();
            if (caps != null) {
                recordHandler.setRecordKey(key);
                requestChart(key, caps, param.getName());
            }
        }

        // Runs after the chart request, which has already put a loading placeholder into rowData.
        updateSubscriptions(key);

        if (Control.isVerboseLogging()) {
            CommonUtils2.logMessageWithFlag("Expander subscribed conid " + record.getDescriptionText(), true);
        }
        QuotesTableRow.logDebug("Expand subscr " + record.getDescriptionText());
    }

    @Override
    public void onUnsubscribe(ComboContract key) {
        if (key == null || !key.hasConId()) {
            return;
        }
        // unsubscribe expander record
        recordHandler.setRecordKey(null);
        unsubscribeExpander(key);

        if (Control.isVerboseLogging()) {
            CommonUtils2.logMessageWithFlag("Expander Unsubscribed conid" + record.getDescriptionText(), true);
        }
        QuotesTableRow.logDebug("Expand Unsubscr" + record.getDescriptionText());

        // The time series unsubscribe and the conid reset go to the same BackgroundWorker that
        // requestChart uses; with conid null, later chart callbacks fail the conid check and are
        // ignored.
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                requireControlModel().getTimeSeriesManager().unsubscribe(getTimeSeriesProcessor(ExpandedRowSubscription.this));
                getTimeSeriesProcessor(ExpandedRowSubscription.this).setConid(null);
            }
        });
    }

    @Override
    public void detachActivity(T targetActivity) {
        unbind(targetActivity);
    }

    @Override
    public void onAfterStop(BaseActivityDelegate baseActivityDelegate) {
        unbind(baseActivityDelegate);
    }

    /**
     * Creates the record handler for the combo legs.
     */
    public PortfolioRowState createRowState() {
        return new PortfolioRowState();
    }

    /**
     * Stores the listener in the subscription and both handlers. If already subscribed,
     * removeKey(getKey()) pushes a copy of the current row data to the new listener, provided
     * shouldForceUpdate holds: for key K with rowData keyed K, previousKey K equals the current
     * key, so the push happens.
     */
    public final void bind(Object target) {
        if (!(target instanceof ExpandedRowListener)) {
            CommonUtils2.logErrorMessage("Unable to bind to non " + ExpandedRowListener.class.getSimpleName() + " object: " + target);
            return;
        }
        ExpandedRowListener listener = (ExpandedRowListener) target;
        recordHandler.setListener(listener);
        rowState.setListener(listener);
        this.listener = listener;
        if (isSubscribed()) {
            removeKey(getKey());
        }
    }

    /**
     * Only clears the three listener references; record, legs and chart stay subscribed.
     */
    public final void unbind(Object target) {
        if (!(target instanceof ExpandedRowListener)) {
            CommonUtils2.logErrorMessage("Unable to unbind from non " + ExpandedRowListener.class.getSimpleName() + " activity: " + target);
            return;
        }
        listener = null;
        recordHandler.setListener(null);
        rowState.setListener(null);
    }

    @Override
    public void removeKey(ComboContract previousKey) {
        ExpandedRowListener listener = this.listener;
        ExpanderRowData rowData = this.rowData;
        if (shouldForceUpdate(previousKey, listener, rowData)) {
            listener.onExpandedRowDataUpdate(new ExpanderRowData(rowData));
            if (Control.isVerboseLogging()) {
                CommonUtils2.logMessageWithFlag("Row force update called :" + previousKey, true);
            }
        }
    }

    /**
     * True only with a listener and row data present and with rowData's key, the current key and
     * previousKey all equal; for rowData keyed A, current key A and previousKey B it returns
     * false.
     */
    public final boolean shouldForceUpdate(ComboContract previousKey, ExpandedRowListener listener, ExpanderRowData rowData) {
        return
                listener != null
                        && rowData != null
                        && BaseUtils.equalObjects(rowData.getKey(), getKey())
                        && BaseUtils.equalObjects(getKey(), previousKey);
    }

    /**
     * Resolves conditional fields and returns a list of fields to query.
     *
     * Fields are taken from one of the hardcoded column groups, then further fields are added depending on the record's security type.
     */
    public FlagSet buildColumns() {
        FlagSet columns;
        // Lite mode starts from expandedColumns, otherwise from baseColumns.
        boolean isLite = Control.getInstance().getAllowedFeatures().isLiteMode();
        columns = isLite ? new FlagSet(expandedColumns) : new FlagSet(baseColumns);

        // Exactly one branch adds type-specific fields; any security type not listed, such as a
        // stock, falls to the last branch and gets buy and sell size. Without a record only the
        // starting set and the tax lot field are returned.
        if (record != null) {
            SecType secType = SecType.fromCode(record.getSecType());
            if (secType == SecType.FUTURES) {
                columns.add(MarketField.SPREAD_BUY_SIZE);
            }
            else if (secType == SecType.OPTIONS || secType == SecType.FUTURES_OPTIONS) {
                columns.add(MarketField.OPTION_THEO_PRICE);
                columns.add(MarketField.OPTION_IMPLIED_VOL);
            } else if (secType == SecType.WARRANT || secType == SecType.INDEX_OPTION){
                columns.add(MarketField.STRIKE);
            } else if (secType == SecType.COMMODITY || secType == SecType.FOREX) {
                columns.add(MarketField.SPREAD_SELL_SIZE);
            } else if (secType == SecType.BOND || secType == SecType.BILL) {
                columns.add(MarketField.FIXED_INCOME_INFO);
            } else {
                columns.add(MarketField.BUY_SIZE);
                columns.add(MarketField.SELL_SIZE);
            }
        }

        // Add tax lot field if it's enabled
        if (Control.getInstance().getAllowedFeatures().allowTaxOptimizer()) {
            columns.add(MarketField.TAX_LOT_ID);
        }
        return columns;
    }

    /**
     * Marks the leg column set to be reset on the next unsubscribe of the expander.
     */
    public void markPendingReset() {
        this.needsReset = true;
    }

    /**
     * Re-subscribes record and legs for the current key without touching the chart; does nothing
     * while not subscribed.
     */
    public void refresh() {
        if (isSubscribed()) {
            ComboContract key = getKey();
            unsubscribeExpander(key);
            updateSubscriptions(key);
        }
    }

    /**
     * Market data is requested only when subscribeWithFlag reports a change; leg data only when
     * the key has legs and subscribeAll reports a change. Requires record to be set.
     */
    public final void updateSubscriptions(ComboContract key) {
        final Control control = Control.getInstance();
        if (record.subscribeWithFlag(recordHandler, true)) {
            if (BaseUtils.isNotEmpty(contextName)){
                control.requestMarketData(record, contextName);
            } else {
                control.requestMarketData(record);
            }
        }
        if (key.hasLegs() && record.subscribeAll(rowState, true)) {
            control.requestLegsMarketData(record);
        }
    }

    /**
     * The key depends only on whether daily PnL is enabled.
     */
    public static String computePortfolioKey() {
        return Control.getInstance().getAllowedFeatures().isDailyPnlEnabled() ? "dpl" : "fupl";
    }

    public static Control requireControlModel() {
        return Control.getInstance();
    }

    /**
     * These static accessors take the instance explicitly; the inner classes call them with
     * ExpandedRowSubscription.this.
     */
    public static BaseSubscription getSubscription(ExpandedRowSubscription x) {
        return x.subscription;
    }

    public static ChartLookAndFeel getChartType() {
        return chartLookAndFeel;
    }

    public static ExpandedRowListener getListener(ExpandedRowSubscription x) {
        return x.listener;
    }

    public static ExpanderRowData getRowData(ExpandedRowSubscription x) {
        return x.rowData;
    }

    public static ChartBitmapThread getChartThread(ExpandedRowSubscription x) {
        return x.chartThread;
    }

    public static ChartBitmapThread setChartThread(ExpandedRowSubscription x, ChartBitmapThread thread) {
        return (x.chartThread = thread);
    }

    public static TagSet getPortfolioFilter(ExpandedRowSubscription x) {
        return x.portfolioFilter;
    }

    public static String getPortfolioKey() {
        return computePortfolioKey();
    }

    public static ExpandedRowSubscription.ExpandedRowTimeSeriesProcessor getTimeSeriesProcessor(ExpandedRowSubscription x) {
        return x.timeSeriesProcessor;
    }

    public static void updateFromRecord(ExpandedRowSubscription x, Record record) {
        x.updateChartFromRecord(record);
    }

    /**
     * Uses the record's own contract, chart capabilities and security type in place of the
     * ItemInfo values used by onSubscribe.
     */
    public final void updateChartFromRecord(Record record) {
        requestChart(record.getContract(), record.getChartCapabilities(), record.getSecType());
    }

    /**
     * Picks a period from the names listed for c: if all of the registry's entries are listed (5
     * of 5), chooseTargetPeriod decides; if only some are (3 of 5), selectPeriod picks among them;
     * an empty choice falls back to the persisted default. The subscription itself runs on the
     * BackgroundWorker.
     */
    public final void requestChart(final ComboContract a, CapabilityRegistry b, final String c) {
        StringList periods = b.listNames(c);
        String chartPeriod;
        // all periods supported: choose the target period, otherwise select from the supported ones
        if (periods.size() == b.size()) {
            chartPeriod = StudyPeriodHelper.chooseTargetPeriod(periods);
        } else {
            chartPeriod = StudyPeriodHelper.selectPeriod(periods);
        }

        if (BaseUtils.isEmpty(chartPeriod)) {
            chartPeriod = TwsPersistentSettings.instance.getDefaultChartPeriod();
        }

        // loading msg
        ExpanderRowData h = rowData;
        RowDataUpdateListener<ExpanderRowData> m1 = listener;
        if (h != null) {
            // The loading placeholder replaces any earlier chart paint so the old chart is not
            // shown while the new one loads.
            h.setChartPaint(new ChartPaintData(AndroidResources.getString(StringIds.LOADING)));

            if (m1 != null) {
                m1.onExpandedRowDataUpdate(new ExpanderRowData(h));
            }
        }

        if (Control.isVerboseLogging()) {
            CommonUtils2.logMessageWithFlag("Expander requesting chart " + a + " " + chartPeriod, true);
        }
        // Copied into a final local because chartPeriod is reassigned and the anonymous Runnable
        // can only capture effectively final variables.
        final String period = chartPeriod;
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                ExpandedRowTimeSeriesProcessor processor = getTimeSeriesProcessor(ExpandedRowSubscription.this);
                // The conid is set before subscribing so callbacks for this key pass the conid
                // check in onData, onChartData and onError.
                processor.setConid(a);

                requireControlModel().getTimeSeriesManager().subscribeChart(
                        a,
                        period,
                        StudyPeriodHelper.isAutoSubscribe(c),
                        SourceWidget.EXPANDED_ROW,
                        getTimeSeriesProcessor(ExpandedRowSubscription.this));
            }
        });
    }

    /**
     * Mirror of updateSubscriptions: market data is re-requested only when unsubscribeWithFlag
     * reports a change, and leg data only when the key has legs and unsubscribeAll reports one. A
     * pending reset is applied only for keys with legs.
     */
    public final void unsubscribeExpander(ComboContract key) {
        final Control control = requireControlModel();
        if (record.unsubscribeWithFlag(recordHandler, true)) {
            if (BaseUtils.isNotEmpty(contextName)){
                control.requestMarketData(record, contextName);
            } else {
                control.requestMarketData(record);
            }
        }

        if (key.hasLegs()) {
            if (record.unsubscribeAll(rowState, true)) {
                control.requestLegsMarketData(record);
            }
            // Emptying the columns makes PortfolioRowState.getContract rebuild them from the
            // current layout on its next call.
            if (needsReset ) {
                needsReset = false;
                rowState.resetColumns();
            }
        }
    }

    /**
     * Listens to the expanded record and forwards its updates to the listener.
     */
    public class ExpandedRowRecordHandler implements PortfolioRecordSource {

        public ExpandedRowListener listener;

        /**
         * Key for which the market data availability check last ran; while it equals the current
         * key the check is skipped.
         */
        public ComboContract subscriptionKey;

        /**
         * Contract the chart was last requested for; onRecordKeyChange compares the record's
         * contract against it.
         */
        public ComboContract recordKey;

        public ExpandedRowRecordHandler() {}

        public void setRecordKey(ComboContract key) {
            this.recordKey = key;
        }

        public void setListener(ExpandedRowListener l) {
            this.listener = l;
        }

        /**
         * When the record's contract differs from the remembered key, the chart is requested again
         * from the record and that contract is remembered, so the next update with the same
         * contract does nothing.
         */
        public void onRecordKeyChange(Record record, ComboContract key) {
            if (!BaseUtils.equalObjects(key, record.getContract())) {
                updateFromRecord(ExpandedRowSubscription.this, record);
                recordKey = record.getContract();
            }
        }

        /**
         * Passes the record's contract as previousKey, so only records for the current key with
         * matching row data pass.
         */
        public boolean shouldUpdate(Record r, ExpandedRowListener l, ExpanderRowData rowData) {
            return ExpandedRowSubscription.this.shouldForceUpdate(r.getContract(), l, rowData);
        }

        @Override
        public TagSet getPortfolio() {
            // With partitions the shared filter plus the portfolio key is returned; without them
            // TagSet.EMPTY.
            boolean partitioned = requireControlModel().getAllowedFeatures().allowPartitions();
            if (partitioned) {
                TagSet portfolio = getPortfolioFilter(ExpandedRowSubscription.this);
                portfolio.add(getPortfolioKey());
                return portfolio;
            }
            return TagSet.EMPTY;
        }

        @Override
        public FlagSet getContract() {
            // Rebuilt on every call, so the fields follow the record's current security type and
            // feature flags.
            return buildColumns();
        }

        @Override
        public void onRecordChanged(Record r) {
            // Listener, row data and recordKey are read once into locals so the checks and the
            // calls below see the same values.
            ExpandedRowListener l = listener;
            ExpanderRowData rowData = getRowData(ExpandedRowSubscription.this);
            ComboContract recordKey = this.recordKey;
            boolean isDebug = Control.isVerboseLogging();
            if (isDebug) {
                CommonUtils2.logMessageWithFlag("Expander rec update " + r.getDescriptionText(), true);
            }

            if (shouldUpdate(r, l, rowData)) {
                l.onExpandedRowDataUpdate(new ExpanderRowData(rowData));

                ItemInfo p = getParam();
                String ex = r.getSymbol();
                String n = r.getSecType();
                String type = r.getMarketDataType();
                // When the record reports no market data type, the parameter's display name is
                // used for the realtime or frozen test.
                type = BaseUtils.isEmpty(type) && p != null ? p.getDisplayName() : type;
                final boolean marketDataUpdateRequired = BaseUtils.isNotEmpty(ex) && BaseUtils.isNotEmpty(n);

                // The availability check runs once per key and only when the listener asks for it,
                // the type is realtime or frozen, the feature allows market data requests and
                // symbol and security type are known. A dialog is shown for the record's symbol
                // and, separately, for the parameter's symbol when the persistent store has no
                // item for either, so one update can show two dialogs.
                if (l.needMarketDataAvailabilityUpdates()
                        && !BaseUtils.equalObjects(subscriptionKey ,ExpandedRowSubscription.this.getKey())
                        && MarketDataAvailability.isRealtimeOrFrozen(type)
                        && Control.getInstance().getAllowedFeatures().getMarketDataRequest()
                        && marketDataUpdateRequired){

                    Object pi = AppPlatformHolder.getPersistentStore().findAvailabilityItem(n, ex);
                    if (pi == null) {
                        l.showDataAvailabilityDialog(QuotePersistentItem.descriptionFor(r), new BaseItem(ex, n));
                    }
                    String param = p != null ? p.getSymbol() : null;
                    if (BaseUtils.isNotEmpty(param) && AppPlatformHolder.getPersistentStore().findAvailabilityItem(n, param) == null) {
                        l.showDataAvailabilityDialog(QuotePersistentItem.descriptionFor(r), new BaseItem(param, n));
                    }
                }

                // Without symbol and security type the key is not recorded, so a later update with
                // them still runs the check.
                if (marketDataUpdateRequired) {
                    subscriptionKey = (ComboContract) getKey();
                }
                onRecordKeyChange(r, recordKey);
            }
        }
    }

    /**
     * Handles the records of the combo legs of the expanded contract.
     *
     * The column set is taken from the portfolio layout.
     */
    public class PortfolioRowState extends ExpandedRowRecordHandler implements RecordListener {

        public FlagSet columns = new FlagSet();

        @Override
        public boolean shouldUpdate(Record r, ExpandedRowListener l, ExpanderRowData rd) {
            boolean shouldUpdate = false;
            if (l == null || rd == null) {
                return shouldUpdate;
            }

            ComboContract cd = rd.getKey();
            ComboContract key = ExpandedRowSubscription.this.getKey();
            if (BaseUtils.equalObjects(cd, key)) {
                ComboContract rc = r.getContract();
                for (ComboContract.ComboLeg leg : key.getLegs()) {
                    if (leg.getContract().getConId() == rc.getConId()) {
                        shouldUpdate = true;
                        break;
                    }
                }
            }
            return shouldUpdate;
        }

        @Override
        public FlagSet getContract() {
            Control model = requireControlModel();
            // Columns are built only while empty: the pinned indexes of the partitioned or normal
            // portfolio layout, plus icon URL, exchange and, if allowed, the tax lot. They stay
            // until resetColumns.
            if (CommonUtils2.isEmptyCollection(columns.getItems())) {
                List<Integer> instrumentLayout = model.getAllowedFeatures().allowPartitions()
                        ? BaseLayoutManager.getPartitionedPortfolioLayout().getPinnedIndexes()
                        : BaseLayoutManager.getPortfolioLayout().getPinnedIndexes();
                columns.addAll(instrumentLayout);

                columns.add(MarketField.BASE_TICKER_ICON_URL);
                columns.add(MarketField.EXCHANGE);
                if (requireControlModel().getAllowedFeatures().allowTaxOptimizer()) {
                    columns.add(MarketField.TAX_LOT_ID);
                }
            }
            return columns;
        }

        /**
         * Empty override, so leg record updates never trigger a chart request.
         */
        @Override
        public void onRecordKeyChange(Record r, ComboContract key) {
        }

        public void resetColumns() {
            this.columns = new FlagSet();
        }
    }

    /**
     * Receives the chart time series of the expanded row and paints them.
     */
    public class ExpandedRowTimeSeriesProcessor implements SeriesListener, ChartPaintCallback {

        public final int width = AndroidResources.getDimensionPixels(ResourceIds.CHART_WIDTH);

        /**
         * The chart's height in percent of the screen width (25 gives a quarter).
         */
        public final int heightScale = AndroidResources.getInteger(ColumnIds.CHART_HEIGHT_PERCENT);

        /**
         * Written on the BackgroundWorker and read in chart callbacks, hence volatile.
         */
        public volatile ComboContract conid;

        @Override
        public void onChartData(TimeSeriesKey key, ChartPaintData data) {
            Bitmap bitmap = data.getBitmap();
            ExpandedRowListener l = getListener(ExpandedRowSubscription.this);
            ExpanderRowData rd = getRowData(ExpandedRowSubscription.this);
            if (rd == null) {
                return;
            }

            // make sure data corresponds to subscribed item
            if (BaseUtils.equalObjects(conid, rd.getKey()) && isSubscribed()) {
                if (Control.isVerboseLogging()) {
                    CommonUtils2.logMessageWithFlag("Expander Bitmap ready " + conid + " " + key.getLabel() + " " + bitmap, true);
                }
                rd.setChartPaint(data);
                if (l != null) {
                    if (Control.isVerboseLogging()) {
                        CommonUtils2.logMessageWithFlag("Expander Bitmap pushed to receiver " + conid + " " + key.getLabel() + " " + bitmap, true);
                    }
                    l.onExpandedRowDataUpdate(new ExpanderRowData(rd));
                }
            } else {
                CommonUtils2.logWarning("Chart paint result ignored!");
            }
        }

        @Override
        public boolean canSubscribe(ComboContract key) {
            // False once unsubscribed or when the key no longer matches, so stale requests can be
            // discarded.
            return isSubscribed() && BaseUtils.equalObjects(key, getKey());
        }

        @Override
        public void onData(TimeSeriesKey cryptoKey, TimeSeriesData data) {
            final ExpanderRowData rd = getRowData(ExpandedRowSubscription.this);
            if (rd == null) {
                return;
            }

            if (BaseUtils.equalObjects(conid, rd.getKey()) && isSubscribed()) {
                processSeries(data);
            } else {
                CommonUtils2.logErrorMessage("Chart data ignored not subscribed or wrong conid");
            }
        }

        @Override
        public void onChartMessage(String errorCode_, TimeSeriesKey cryptoKey) {
            onError(cryptoKey, null, errorCode_);
        }

        @Override
        public void onError(TimeSeriesKey selectedChartSeries, TimeSeriesKey pinnedChartSeries, String error) {
            if (Control.isVerboseLogging()) {
                CommonUtils2.logMessageWithFlag("Expander chart fail " + error, true);
            }
            ExpandedRowListener l = getListener(ExpandedRowSubscription.this);
            ExpanderRowData rd = getRowData(ExpandedRowSubscription.this);
            if (rd == null) {
                return;
            }
            if (!BaseUtils.equalObjects(conid, rd.getKey()) || !isSubscribed()) {
                CommonUtils2.logErrorMessage("Chart failure ignored not subscribed or wrong conid");
                return;
            }

            // set error data
            rd.setChartPaint(new ChartPaintData(error));
            if (l != null) {
                l.onExpandedRowDataUpdate(new ExpanderRowData(rd));
            } else if (Control.isVerboseLogging()) {
                CommonUtils2.logWarning("Chart fail ignored due to null receiver!");
            }
        }

        @Override
        public int getHeight() {
            return BaseUIUtil.getScreenWidthOrDefault(getSubscription(ExpandedRowSubscription.this).activity()) * heightScale / 100;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public ChartLookAndFeel getLookAndFeel() {
            return ExpandedRowSubscription.getChartType();
        }

        @Override
        public void onLineEvent(ChartTraderLine line, MotionEvent event) {
        }

        /**
         * Data is dropped while a live thread is painting the same conid; a live thread for
         * another conid is stopped first. Series with ticks are painted, either on a new bitmap
         * thread or on this thread, marking snapshot data; series without ticks are reported as
         * EMPTY through onChartMessage.
         */
        public final void processSeries(TimeSeriesData data) {
            ChartBitmapThread t = getChartThread(ExpandedRowSubscription.this);
            if (t != null && t.isAlive() && BaseUtils.equalObjects(t.getContract(), conid)) {
                if (Control.isVerboseLogging()) {
                    CommonUtils2.logMessageWithFlag("Expander ignoring series data thread is busy with same bitmap:" + conid, true);
                }
                return;
            }
            if (t != null) {
                if (t.isAlive() && !BaseUtils.equalObjects(t.getContract(), conid)) {
                    stopThread(t);
                }
            }

            if (data.getTickCount() > 0) {
                TimeSeriesKey key = data.getKey();
                ChartPainter painter = new ChartPainter(data, false, key.getMode(), true, null, null);
                painter.setHighlighted(true);

                ChartPaintData paintData =
                        new ChartPaintData.WithPainter(
                                painter,
                                false,
                                false,
                                false,
                                ChartView.Mode.readonly);

                if (useBitmapThread) {
                    // run paint thread
                    ChartBitmapThread thread = new ChartBitmapThread(
                            this,
                            data,
                            ExpandedRowSubscription.this.getKey(),
                            paintData,
                            (int) ChartRowHolder.getChartFontSize());
                    thread.start();
                    setChartThread(ExpandedRowSubscription.this, thread);
                    if (Control.isVerboseLogging()) {
                        CommonUtils2.logMessageWithFlag("Bitmap thread started:" + conid + " " + data.describe(), true);
                    }
                } else {
                    // The snapshot flag is set only on the direct path; the bitmap thread receives
                    // paintData without it.
                    paintData.setSnapshot(data.getRequestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
                    onChartData(key, paintData);
                }
            } else {
                onChartMessage(ChartAdapter.EMPTY, data.getKey());
            }
        }

        /**
         * Requests the stop before interrupting; an exception from interrupt is only logged.
         */
        public final void stopThread(final ChartBitmapThread t) {
            t.requestStop();
            try {
                t.interrupt();
            } catch (Exception e) {
                CommonUtils2.logException(e);
            }
        }

        /**
         * Equality and hash use only conid, so two processors compare equal while pointing at the
         * same contract and both hash to 0 when it is null.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            ExpandedRowTimeSeriesProcessor that = (ExpandedRowTimeSeriesProcessor) obj;
            return BaseUtils.equalObjects(conid, that.conid);
        }

        @Override
        public int hashCode() {
            return (conid == null) ? 0 : conid.hashCode();
        }

        @Override
        public String toString() {
            return "ExpandedRowSubscription.TimeSeriesProcessor[conidEx=" + conid + "]";
        }

        public void setConid(ComboContract conid) {
            this.conid = conid;
        }
    }

}
