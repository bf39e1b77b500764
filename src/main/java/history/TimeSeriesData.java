package history;

import app.chart.model.ChartData;
import app.chart.model.TimeSeriesKey;

/**
 * Chart data of one series, tagged with the key it was requested for and how it was produced
 * (snapshot, backward pan, tick or error).
 */
public class TimeSeriesData extends ChartData {

    public final TimeSeriesKey key;

    public final TimeSeriesManager.RequestStatus requestStatus;

    /**
     * Copies the other data; a null status keeps the status of the copied data.
     */
    public TimeSeriesData(TimeSeriesData other, TimeSeriesManager.RequestStatus status) {
        super(other);
        key = other.getKey();
        requestStatus = status != null ? status : other.getRequestStatus();
    }

    public TimeSeriesKey getKey() {
        return key;
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public boolean isError() {
        return requestStatus == TimeSeriesManager.RequestStatus.ERROR;
    }

    /**
     * Drops the oldest ticks until no more than maxTicks remain; a maxTicks of 0 or less means no
     * limit.
     */
    public void trimBars() {
        while (maxTicks > 0 && getTickCount() > maxTicks) {
            removeOldestTick();
        }
    }

    /**
     * Readies the data for painting: ticks beyond the limit are dropped and a price range that no
     * valid price set is settled.
     */
    public void prepare() {
        trimBars();
        fixEmptyRange();
    }

    public String describe() {
        return "TimeSeriesData[key=" + key + ", status=" + requestStatus + ", ticks=" + sizeOrNull(ticks) + "]";
    }
}
