/*
 * Drives the converter screen's chart for the currently selected record. changeRecord moves the
 * RecordRouter listener from the old record to the new one and resubscribes the chart, while the
 * subscribe and unsubscribe overrides attach and detach that listener to follow the subscription's
 * life. On bind, the router is pointed at the activity delegate when it is a RecordUpdater, and
 * the current record is replayed at once. The nested subscription picks the chart period, falling
 * back from the saved converter period to the default period and then to the last available name,
 * and writes choices back to persistent settings.
 */
package app.ui.amount;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.converter.ConverterActivity;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.TwsPersistentSettings;

import app.contract3.ComboContract;
import app.chart.model.CapabilityRegistry;
import app.chart.model.ChartType;
import app.chart.model.TimeSeriesKey;
import app.records.RecordRouter;
import app.records.RecordUpdater;
import utils.CommonUtils2;
import control.Record;

import history.TimeSeriesPan;

import java.util.List;

/**
 * The Converter chart logic class.
 */
public class ConverterChart extends AbstractActivityLogic<ConverterActivity, ComboContract, Record> {

    /**
     * Set through setChartListener. Attaching and detaching do nothing while it is null.
     */
    public RecordRouter chartListener;
    /**
     * The record whose updates feed the chart. It is null until changeRecord is first called.
     */
    public Record currentRecord;

    public ConverterChart(BaseSubscription.SubscriptionKey converterChartSubscriptionKey) {
        super(converterChartSubscriptionKey);
    }

    public RecordRouter getChartListener() {
        return chartListener;
    }

    /**
     * Clears the router's target so that updates no longer reach the unbound delegate.
     */
    @Override public void onUnbindSubscription(BaseActivityDelegate order) {
        if (chartListener != null) {
            chartListener.setListener(null);
        }
        super.onUnbindSubscription(order);
    }

    @Override public void onSubscribe() {
        attachListener();
        super.onSubscribe();
    }

    @Override public void onUnsubscribe() {
        detachListener();
        super.onUnsubscribe();
    }

    /**
     * Replays the current record so that the newly bound delegate shows data without waiting for
     * the next update.
     */
    @Override public void beforeSubscriptionBind(BaseActivityDelegate order) {
        if (chartListener != null && order instanceof RecordUpdater) {
            chartListener.setListener((RecordUpdater) order);
            if (currentRecord != null) {
                chartListener.onRecordChanged(currentRecord);
            }
        }
        super.beforeSubscriptionBind(order);
    }

    @Override public KeyedSubscriber<ConverterActivity, ComboContract, Record> buildHelper() {
        return new ConverterChartSubscription(this);
    }

    public ChartSubscription getSubscription4() {
        return (ChartSubscription) getHelper();
    }

    /**
     * Compares by identity, so passing the record already in use does nothing.
     */
    public void changeRecord(Record newRecord) {
        // The detach must use the old record before the field is overwritten, or that record would
        // keep the listener.
        if (currentRecord != newRecord) {
            detachListener();
            currentRecord = newRecord;
            attachListener();
            // currentRecord is dereferenced here, so newRecord must not be null.
            getSubscription4().subscribe(currentRecord.getContract(), currentRecord);
        }
    }

    public final void attachListener() {
        if (currentRecord != null && chartListener != null)
            currentRecord.subscribeRecordListener(chartListener);
    }

    public final void detachListener() {
        if (currentRecord != null && chartListener != null)
            currentRecord.unsubscribeListener(chartListener);
    }

    public void setChartListener(RecordRouter listener) {
        chartListener = listener;
    }

     public static class ConverterChartSubscription extends ChartSubscription<ConverterActivity> {
        public ConverterChartSubscription(AbstractActivityLogic activity) {
            super(activity, true, ChartView.Mode.converter);
        }

        @Override public String getLoggerTag() {
            return "ConverterChartSubscription";
        }

        /**
         * Stores a non-empty string as the converter chart period setting.
         */
        @Override public void persistSymbol(String symbol) {
            if (CommonUtils2.isNotEmpty(symbol)) {
                TwsPersistentSettings.instance.setConverterChartPeriod(symbol);
            }
        }

        /**
         * Persists the key's label as the period.
         */
        @Override public void persistTimeSeriesKey(TimeSeriesKey key) {
            String period = key.getLabel();
            if (CommonUtils2.isNotEmpty(period)) {
                TwsPersistentSettings.instance.setConverterChartPeriod(period);
            }
        }

        /**
         * Builds a line-chart key whose period label is resolved from the settings and checked
         * against the names the record's registry lists.
         */
        @Override public TimeSeriesKey createTimeSeriesKey(Record stk, ComboContract contract) {
            String conId = stk.getConid();
            CapabilityRegistry registry = stk.getChartCapabilities();
            // Outside-hours data is enabled only when the user setting is on and the registry
            // requires it.
            boolean orthEnabled = TwsPersistentSettings.instance.isChartOrth() && registry.isRequired();

            String studyId = registry.getDefaultName(conId);

            List<String> names = registry.listNames(conId);

            // Fallback order: the saved converter period, then the default chart period, which is
            // saved for next time.
            String label = TwsPersistentSettings.instance.getConverterChartPeriod();
            if (CommonUtils2.isEmptyText(label)) {
                label = TwsPersistentSettings.instance.getDefaultChartPeriod();
                persistSymbol(label);
            }

            // A label the registry does not list is replaced by the last name in the list, which
            // the list must therefore contain.
            if (CommonUtils2.isEmptyText(label) || !names.contains(label)) {
                label = names.get(names.size() - 1);
            }

            return new TimeSeriesKey(contract, studyId, label, null, ChartType.LINE, null, null, null, orthEnabled, StudyPeriodHelper.isAutoSubscribe(conId), TimeSeriesPan.NONE);
        }
    }
}
