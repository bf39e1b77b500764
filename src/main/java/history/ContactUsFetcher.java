package history;

import app.chart.model.FixDateHolder;
import app.chart.model.TickData;
import app.chart.model.TimeSeriesKey;
import app.message.FixFieldMap;
import app.text.tags.FixTags;

import java.util.List;

/**
 * One bar of a chart tick message (a live update of a subscribed series): the message's
 * DATA_FORMAT names its fields ("%o", "%h", ...) and DATA_POINTS holds their values, in the form
 * TimeSeriesData reads a reply's bars (a placeholder form until the server's is known).
 */
public class ContactUsFetcher extends TickData {
    public final TimeSeriesKey key;
    /** The start time of the chart the tick is added to. */
    public final FixDateHolder chartStartTime;

    public ContactUsFetcher(AlertData value, TimeSeriesKey key, FixDateHolder chartStartTime) {
        this.key = key;
        this.chartStartTime = chartStartTime;
        FixFieldMap map = value.getMessage().getParsedMessage();
        List<String> format = TimeSeriesData.splitFormat(FixTags.DATA_FORMAT.readFrom2(map));
        List<String> bars = TimeSeriesData.splitBars(FixTags.DATA_POINTS.readFrom2(map));
        if (!bars.isEmpty()) {
            TimeSeriesData.readBar(this, format, bars.get(bars.size() - 1));
        }
    }
}
