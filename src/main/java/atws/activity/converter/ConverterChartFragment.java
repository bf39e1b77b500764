/*
 * Shows a chart of a currency pair's record inside the converter screen's chart holder. startChart
 * turns the pair's conid into a Record, switches the subscription to that record and builds a
 * ChartAdapter whose view goes into chartHolder. Starting, sizing and subscribing are deferred
 * until the holder has been laid out. stopChart unsubscribes the record and tears the adapter
 * down. The record and chartAdapter fields are shared state that the deferred callbacks check
 * again, and record updates from the RecordRouter installed in onCreateGuarded reach the adapter
 * through updateFromRecord.
 */
package atws.activity.converter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartView;

import app.ui.amount.ConverterChart;
import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ComboContract;
import app.currency.CurrencyPair;
import app.records.RecordRouter;
import app.records.RecordUpdater;

import control.Control;
import control.Record;

import utils.CommonUtils2;

public class ConverterChartFragment extends BaseFragment<ConverterChart> implements ChartSubscription.ChartPaintCallbackHolder, RecordUpdater {
    // flags for the market data subscription
    private static final FlagSet MKT_FLAGS = new FlagSet(MarketField.BID, MarketField.ASK);

    /**
     * Set in onCreateViewGuarded, so startChart and the size calculation need the fragment's view
     * to exist first.
     */
    private ViewGroup chartHolder;

    /**
     * Record being charted, or null when no chart runs; startChart compares it by identity to
     * avoid rebuilding the same chart.
     */
    private Record record;
    /**
     * Null whenever no chart exists; the deferred layout callbacks use that to detect a chart
     * destroyed in the meantime.
     */
    private ChartAdapter chartAdapter;

    private void destroyChartAdapter() {
        // Views are removed even when no adapter exists, so the holder is always left empty.
        chartHolder.removeAllViews();
        if (chartAdapter != null) {
            ChartSubscription chartSub = getChartSubscription();
            if (chartSub != null) {
                // The subscription is told the chart stopped before the adapter is destroyed and
                // the field cleared, so getChartPaintCallback returns null afterwards.
                chartSub.onAfterStop(this);
            }
            chartAdapter.destroy();
            chartAdapter = null;
        }
    }

    private ChartSubscription getChartSubscription() {
        return getSubscription().getSubscription4();
    }

    private void stopChart() {
        // Unsubscribing is tied to having a record, but the adapter is destroyed in every case.
        if (null != record) {
            KeyedSubscriber chartSub = getChartSubscription();
            if (null != chartSub) {
                chartSub.doUnsubscribe(record.getIdentifier(), true);
            }
            record = null;
        }
        destroyChartAdapter();
    }

    /**
     * @return chart paint callback
     */
    @Override
    public ChartPaintCallback getChartPaintCallback() {
        // Null when no chart is shown.
        return chartAdapter;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        ConverterChart sub = getOrCreateSubscription();

        // getOrCreateSubscription can return an existing subscription, so a listener already set
        // is kept rather than replaced.
        if (null == sub.getChartListener()) {
            sub.setChartListener(new RecordRouter(this, MKT_FLAGS));
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.converter_chart, container, false);
        chartHolder = (ViewGroup) view.findViewById(R.id.chart_holder);

        return view;
    }

    /**
     * Destroys the chart adapter.
     */
    @Override
    public void onDestroyGuarded() {
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    /**
     * Creates and shows the chart for the given currency pair, or stops it when the pair is null.
     *
     * @param parentContract currency pair for which the chart should be shown
     */
    public void startChart(CurrencyPair parentContract) {
        CommonUtils2.logDebug("ConverterChartFragment.startChart() acp=" + parentContract);
        if (parentContract == null) {
            stopChart();
        } else {
            String conid = parentContract.getConid();
            ComboContract comboContract = new ComboContract(conid);
            Record rec = Control.getInstance().getRecord(comboContract);
            CommonUtils2.logDebug(" record=" + rec);

            // The same Record object means this pair is already charted, so nothing is rebuilt or
            // resubscribed.
            if (record == rec) {// nothing changed
                return;
            } else {
                // Must run before record is reassigned: stopChart unsubscribes the old record's
                // identifier and then clears the field.
                stopChart();
                record = rec;
                getSubscription().changeRecord(record);
            }

            ChartSubscription chartSubs = getChartSubscription();

            chartAdapter = new ChartAdapter(getActivity(), chartHolder, false, chartSubs, ChartView.Mode.converter, rec);

            final View chartView = chartAdapter.getView();
            chartHolder.addView(chartView);

            // Sizing reads measured view heights, so the chart start waits for a layout pass of
            // the holder.
            ViewTreeObserver vto = chartHolder.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the start runs only for the first layout after this call.
                    chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // the chart may have been destroyed meanwhile
                    if (chartAdapter == null) {
                        return;
                    }
                    chartHolder.requestLayout();

                    // Queues the start as a later UI-thread message, after the relayout requested
                    // above.
                    chartHolder.post(new Runnable() {
                        @Override
                        public void run() {
                            // the chart may have been destroyed meanwhile
                            if (chartAdapter == null) {
                                return;
                            }
                            ChartSubscription chartSubs = getChartSubscription();

                            // onBeforeStart comes first and the size is set before subscribing, so
                            // data arrives for a chart already sized.
                            chartSubs.onBeforeStart(ConverterChartFragment.this);

                            updateChartSize();

                            chartSubs.subscribe(record.getIdentifier(), record);
                        }
                    });
                }
            });
        }
    }

    public void updateChartSize() {
        if (chartAdapter == null)/*nothing to do if chart adapter wasn't created*/ {
            return;
        }

        // Width comes from the holder. Height is the scroll view height minus the disclaimer and
        // the order buttons. For example, 1200 - 100 - 150 gives a chart height of 950.
        int width = chartHolder.getWidth();
        CommonUtils2.logMessage("ConverterChartFragment.updateChartSize " + "chartHolder: " + "width=" + width + "; height=" + chartHolder.getHeight());

        Activity act = getActivity();
        View root = act.findViewById(R.id.ct_scroll);
        // Without the ct_scroll view, no size is applied.
        if (root != null) {
            int scrollHeight = root.getHeight();
            int disclaimerHeight = root.findViewById(R.id.disclaimer_text).getHeight();
            // Only logged; it does not enter the height.
            int fragmentHeight = root.findViewById(R.id.converter_chart_fragment).getHeight();
            int sliderHeight = act.findViewById(R.id.order_edit_buttons).getHeight();
            int height = scrollHeight - disclaimerHeight - sliderHeight;

            CommonUtils2.logMessage(" scrollHeight=" + scrollHeight + "; disclaimerHeight=" + disclaimerHeight + "; fragmentHeight=" + fragmentHeight + "; sliderHeight=" + sliderHeight + " => height=" + height);

            chartAdapter.setSize(width, height);//set chart size to 'fullscreen'
        }
    }

    @Override
    public void updateFromRecord(Record r) {
        // Updates that arrive before a chart exists are dropped.
        if (chartAdapter != null) {
            chartAdapter.updateRecord(r);
        }
    }

    @Override
    public ConverterChart createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Extra params are ignored; only the key is used.
        return new ConverterChart(key);
    }
}
