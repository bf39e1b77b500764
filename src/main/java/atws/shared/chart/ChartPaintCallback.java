package atws.shared.chart;

import android.view.MotionEvent;

import app.chart.model.TimeSeriesKey;
import app.contract3.ComboContract;

/**
 * Receives painted charts and tells the painter how to paint them.
 */
public interface ChartPaintCallback {

    /** The chart for the key is painted (or failed: see the paint data's message). */
    void onChartData(TimeSeriesKey key, ChartPaintData paintData);

    /** A message (no data, error) to show for the key instead of a chart. */
    default void onChartMessage(String message, TimeSeriesKey key) {
        onChartData(key, new ChartPaintData(message));
    }

    /** Whether charts of the contract are still wanted here. */
    boolean canSubscribe(ComboContract contract);

    /** A touch on a chart trader line. */
    void onLineEvent(ChartTraderLine line, MotionEvent event);

    ChartLookAndFeel getLookAndFeel();

    /** The priority of the thread that paints the chart (a Thread priority). */
    default int getPaintPriority() {
        return Thread.NORM_PRIORITY;
    }

    /** The size to paint at; 0 when the implementer has no size of its own. */
    default int getWidth() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }

    /** The key of a chart tab changed; nothing to do unless the implementer keeps per-tab keys. */
    default void onKeyChanged(String tabId, TimeSeriesKey key) {
    }

    /** The next request sequence number of the implementer; 0 when it keeps no sequence. */
    default int nextSequence() {
        return 0;
    }
}
