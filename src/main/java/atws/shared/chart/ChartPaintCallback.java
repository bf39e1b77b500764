package atws.shared.chart;

import android.view.MotionEvent;

import app.chart.model.TimeSeriesKey;
import app.contract3.ComboContract;

/**
 * Receives painted charts and tells the painter how to paint them. Implementers know the
 * callbacks under different names, so each pair below delegates to its other name: an
 * implementer overrides one of them.
 */
public interface ChartPaintCallback {

    /** The chart for the key is painted (or failed: see the paint data's message). */
    default void onChartData(TimeSeriesKey key, ChartPaintData paintData) {
        onBitmapReady(key, paintData);
    }

    default void onBitmapReady(TimeSeriesKey key, ChartPaintData paintData) {
        onChartData(key, paintData);
    }

    /** Whether charts of the contract are wanted here. */
    default boolean canSubscribe(ComboContract contract) {
        return isSupportedCombo(contract);
    }

    default boolean isSupportedCombo(ComboContract contract) {
        return !isOutdated(contract);
    }

    /** True when the contract is no longer the one shown, so its chart is not wanted. */
    default boolean isOutdated(ComboContract contract) {
        return false;
    }

    /** A touch on a chart trader line; ignored unless the implementer handles it. */
    default void onLineEvent(ChartTraderLine line, MotionEvent event) {
        onTraderLineTouch(line, event);
    }

    default void onTraderLineTouch(ChartTraderLine line, MotionEvent event) {
    }

    default ChartLookAndFeel getLookAndFeel() {
        return getChartType();
    }

    default ChartLookAndFeel getChartType() {
        return ChartLookAndFeel.DEFAULT;
    }

    /** Charts of a higher priority are painted first. */
    default int getPaintPriority() {
        return 0;
    }

    /** The size to paint at; 0 when the implementer has no size of its own. */
    default int getWidth() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }
}
