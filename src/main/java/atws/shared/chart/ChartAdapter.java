package atws.shared.chart;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.chart.model.TimeSeriesKey;
import app.contract3.ComboContract;
import app.ids.StringIds;
import app.resources.AndroidResources;

import atws.shared.activity.base.ChartSubscription;

import control.Record;

/**
 * Holds the chart view of a screen: inflates the mode's chart layout around a ChartView and shows
 * what the chart subscription paints.
 */
public class ChartAdapter implements ChartPaintCallback {

    /** The message of a series without bars. */
    public static final String EMPTY = AndroidResources.getString(StringIds.noChartData);

    // whether a destroyed chart view recycles its bitmaps; false while a full screen chart
    // takes over the data
    private static boolean s_releaseData = true;

    private final Activity m_activity;
    private final ChartSubscription m_chartSubscription;
    private final ChartView m_chartView;
    private final ViewGroup m_view;
    private Record m_record;
    private int m_width;
    private int m_height;
    private boolean m_initialized;
    private boolean m_destroyed;

    public ChartAdapter(Activity activity, ViewGroup parent, boolean fullScreen, ChartSubscription chartSubscription, ChartView.Mode mode, Record record) {
        m_activity = activity;
        m_chartSubscription = chartSubscription;
        m_record = record;
        m_chartView = new ChartView(activity, fullScreen);
        m_chartView.mode(mode);
        m_view = (ViewGroup) LayoutInflater.from(activity).inflate(mode.getChartLayout(), parent, false);
        m_view.addView(m_chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_chartView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                onChartResize();
            }
        });
    }

    public static void setReleaseData(boolean releaseData) {
        s_releaseData = releaseData;
    }

    /** Back to the state of a new session. */
    public static void resetState() {
        s_releaseData = true;
    }

    public View getView() {
        return m_view;
    }

    /** The view the screen adds to its chart holder. */
    public View createView() {
        return m_view;
    }

    public ChartView chartView() {
        return m_chartView;
    }

    public ChartView getChartView() {
        return m_chartView;
    }

    public ChartSubscription getChartSubscription() {
        return m_chartSubscription;
    }

    public Record getRecord() {
        return m_record;
    }

    public void updateRecord(Record record) {
        m_record = record;
        m_chartSubscription.getChartViewInstance().setRecord(record);
    }

    public void setSize(int width, int height) {
        m_width = width;
        m_height = height;
        ViewGroup.LayoutParams lp = m_view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        m_view.setLayoutParams(lp);
        ViewGroup.LayoutParams chartLp = m_chartView.getLayoutParams();
        chartLp.height = height - getTopOffset();
        m_chartView.setLayoutParams(chartLp);
    }

    /** The space above the chart within the view. */
    public int getTopOffset() {
        return m_view.getPaddingTop();
    }

    /** Called when the chart view gets another size: paints the chart again. */
    public void onChartResize() {
        refreshChart();
    }

    public void refreshChart() {
        m_chartSubscription.refreshChart();
    }

    public void setClickListener(View.OnClickListener listener) {
        m_chartView.setOnClickListener(listener);
    }

    /** A tap on the chart opens it full screen through the listener. */
    public void setFullScreenClickListener(View.OnClickListener listener) {
        m_chartView.setOnClickListener(listener);
    }

    public void showFullScreenChart() {
        m_chartView.performClick();
    }

    public void setActive(boolean active) {
        m_chartView.setActivated(active);
    }

    public void saveState(Bundle state) {
        m_chartView.saveState(state);
    }

    public void restoreState(Bundle state) {
        m_chartView.restoreState(state);
    }

    /** Called once, when the first chart is shown. */
    public void onInitialized(View chartView) {
        chartView.requestLayout();
    }

    public void destroy() {
        m_destroyed = true;
        m_chartView.recycleBitmap(s_releaseData);
        m_chartView.destroy();
    }

    @Override
    public void onChartData(TimeSeriesKey key, ChartPaintData paintData) {
        // Paint results come from the background worker; the view is updated on the UI thread.
        m_activity.runOnUiThread(() -> {
            if (m_destroyed) {
                return;
            }
            if (paintData.isReady()) {
                m_chartView.setChartPaintData(paintData);
                if (!m_initialized) {
                    m_initialized = true;
                    onInitialized(m_chartView);
                }
            } else {
                m_chartView.setErrorMessage(paintData.getMessage());
            }
        });
    }

    @Override
    public boolean canSubscribe(ComboContract contract) {
        return !m_destroyed;
    }

    @Override
    public void onLineEvent(ChartTraderLine line, MotionEvent event) {
        // The line moved or was selected: it is shown in its new state.
        m_chartView.postInvalidate();
        onTraderLineClick(line, event);
    }

    /** A tap on an order line or its button; the screen that trades from the chart acts on it. */
    public void onTraderLineClick(ChartTraderLine line, MotionEvent event) {
    }

    @Override
    public ChartLookAndFeel getLookAndFeel() {
        return ChartLookAndFeel.getChartLookAndFeel(m_activity);
    }

    @Override
    public int getWidth() {
        return m_width != 0 ? m_width : m_chartView.getWidth();
    }

    @Override
    public int getHeight() {
        return m_height != 0 ? m_height - getTopOffset() : m_chartView.getHeight();
    }
}
