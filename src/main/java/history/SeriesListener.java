/*
 * Callback contract through which a series consumer receives data or an error for a time series
 * key.
 */
package history;

import app.chart.model.TimeSeriesKey;

public interface SeriesListener {
    void onData(TimeSeriesKey key, TimeSeriesData newData);

    void onError(TimeSeriesKey key, TimeSeriesKey originalKey,  String body);
}
