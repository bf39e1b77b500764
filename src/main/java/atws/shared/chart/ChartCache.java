package atws.shared.chart;

import history.TimeSeriesManager;

/**
 * The chart data kept between screens: the time series manager's cached series and errors. A new
 * session must not show the previous one's charts, so the cache is cleared with it.
 */
public class ChartCache {

    public static void clear() {
        TimeSeriesManager manager = TimeSeriesManager.instance;
        if (manager != null) {
            synchronized (manager) {
                manager.cache.clear();
                manager.cachedErrors.clear();
            }
        }
    }
}
