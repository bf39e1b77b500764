/*
 * Places a chart view inside a host layout and sizes it once layout has run. attach reads the
 * contract and record from the activity's intent and asks the subclass to create the chart. It
 * then adds the chart's view to the container and registers a one-time layout listener. After that
 * layout, a posted task tells the controller and sizes the chart to the container. destroyChart
 * clears the chart, and later callbacks check for that before using it.
 */
package atws.shared.chart;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.contract3.ContractDescription2;
import app.ids.ViewIds;
import app.orders.Contract;

import atws.shared.activity.base.ChartSubscription;

import control.Record;

public abstract class ChartHost {
    public View rootView;
    public ChartAdapter chart;
    public Record record;
    public ViewGroup container;

    public ChartAdapter getChart() {
        return chart;
    }

    /**
     * The cast is unchecked, so a wrong target type fails where the result is assigned.
     */
    public <T extends View> T findView(int id) {
       return (T) rootView.findViewById(id);
    }

    public abstract ChartAdapter createChart(ViewGroup chartContainer);

    public ChartPaintCallback getChartPanel() {
        return getChart();
    }

    public ContractDescription2 attach(Activity activity, View rootView) {
        this.rootView = rootView;
        Contract contract = Contract.fromIntent(activity.getIntent());
        this.record = contract.getRecord();
        container = findView(ViewIds.chart_container);
        // May be null; then no view is added and no layout listener is registered.
        chart = createChart(container);
        if (chart != null) {
            View view = chart.getView();
            container.addView(view);
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the listener runs on only one layout pass.
                    containerOf(ChartHost.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The chart may have been destroyed before the first layout arrived.
                    if (chartOf(ChartHost.this) == null) {
                        return;
                    }

                    containerOf(ChartHost.this).requestLayout();
                    // Posted so it runs after this layout callback returns, following the layout
                    // request above.
                    containerOf(ChartHost.this).post(new Runnable() {
                        @Override
                        public void run() {
                            getChartController().onChartLayout();
                            resizeChart();
                        }
                    });
                }
            });
        }
        return contract.getContractDescription();
    }

    public abstract ChartSubscription getChartController();

    public void destroyChart() {
        if (chart != null) {
            chart.destroy();
            chart = null;
        }

    }

    public static ViewGroup containerOf(ChartHost instance) {
        return instance.container;
    }

    public static ChartAdapter chartOf(ChartHost instance) {
        return instance.chart;
    }

    public Record getRecord() {
        return record;
    }

    public void resizeChart() {
        if (chart == null) {
            return;
        }
        int width = container.getWidth();
        int height = container.getHeight();
        chart.setSize(width, height);
    }

    public void updateRecord(Record record) {
        if (chart != null) {
            chart.updateRecord(record);

        }
    }
}
