/*
 * Test tab that requests performance data for a typed conidex and draws it in a
 * PerformanceChartView. The request goes through ChartSubscription, which keeps the latest label
 * (loading text or error) and point list. Whenever the subscription binds to the fragment or a
 * response arrives, pushToView hands both to setChartData. Because the result lives in the
 * subscription, a response that arrives while no fragment is bound is shown on the next bind.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseActivityDelegate;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.chart.profit.PerformanceChartView;

import app.options.OptionRequest;
import app.options.PerformanceListener;
import app.options.PerformancePoint;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import control.Control;

import math.curve.CurveSplitter;

import java.util.List;

public class PerfDetailsChartTestFragment extends BaseFragment<PerfDetailsChartTestFragment.ChartSubscription> {

    private PerformanceChartView m_performanceDetailsChart;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.performance_details_chart_test, container, false);
        m_performanceDetailsChart = (PerformanceChartView) v.findViewById(R.id.performance_chart);
        v.findViewById(R.id.request_chart).setOnClickListener(view -> requestChart());
        return v;
    }

    /**
     * The subscription is obtained on each resume, before the request button can be used.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        getOrCreateSubscription();
    }

    /**
     * Blank input is ignored; otherwise the chart shows the loading text at once and the
     * subscription sends the request.
     */
    private void requestChart() {
        String conidex = ((EditText)rootView().findViewById(R.id.conidex)).getText().toString().trim();
        if (CommonUtils2.isNotEmpty(conidex)) {
            m_performanceDetailsChart.setLabel(AndroidResources.getString(R.string.LOADING));
            getSubscription().requestChart2(conidex);
        }
    }

    /**
     * A non-empty label wins over data: loading or error text is shown as a label, and only with
     * no label are the points split into curves. With no label and null data the chart is left as
     * it was.
     */
    private void setChartData(String label, List<PerformancePoint> performances) {
        if (CommonUtils2.isNotEmpty(label)) {
            m_performanceDetailsChart.setLabel(label);
        } else {
            if (performances != null) {
                m_performanceDetailsChart.setChartData(new CurveSplitter(performances));
            }
        }
    }

    @Override
    public ChartSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new ChartSubscription(key);
    }

    @Override
    public String toString() {
        return "PDChart";
    }

    public static class ChartSubscription extends StateDialogSubscription {

        /**
         * Loading text or an error message, or null once data arrives.
         */
        public String label;
        /**
         * Points from the last successful reply, or null while a request is pending or after an
         * error.
         */
        public List<PerformancePoint> chartData;

        public ChartSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        @Override
        public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
            super.beforeSubscriptionBind(fragment);
            // Replays the stored label or data into the newly bound fragment, so results survive
            // view recreation.
            pushToView(fragment);
        }

        /**
         * Clears previous results and sets the loading label before requesting, so a bind during
         * the wait shows loading rather than stale data.
         */
        public void requestChart2(String conId) {
            chartData = null;
            label = AndroidResources.getString(R.string.LOADING);
            OptionRequest request = OptionRequest.forPrice(conId, 1);
            Control.getInstance().requestPerformance(request, new PerformanceListener() {
                @Override
                public void onError(String errorMsg) {
                    utils.CommonUtils2.logErrorMessage("performanceChartRequest error: " + errorMsg);
                    label = errorMsg;
                    deliverResult();
                }

                @Override
                public void onPerformance(List<PerformancePoint> list, String errorMsg) {
                    // Clearing the label is what lets setChartData draw the points instead of
                    // text.
                    label = null;
                    chartData = list;
                    deliverResult();
                }

                // Pushes the result only if a fragment is bound; otherwise the stored fields wait
                // for beforeSubscriptionBind.
                public final void deliverResult() {
                    BaseActivityDelegate baseActivityDelegate = getFragment();
                    if (baseActivityDelegate != null) {
                        pushToView(baseActivityDelegate);
                    }
                }
            });
        }

        /**
         * Updates the view with the current label or chart data.
         */
        public final void pushToView(BaseActivityDelegate fragment) {
            ((PerfDetailsChartTestFragment) fragment).setChartData(label, chartData);
        }


        /**
         * No live stream to start: the only request is the one-off call in requestChart2.
         */
        @Override
        public void onSubscribe() {
        }

        @Override
        public void onUnsubscribe() {
        }
    }
}
