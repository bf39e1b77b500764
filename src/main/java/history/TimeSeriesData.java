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

    /**
     * The chart of a chart reply (a snapshot or a backward pan): PRICE_FACTOR, LOT_SIZE,
     * START_TIME and BAR_LENGTH set up the chart, CHART_ANNOTATIONS is ignored, and DATA_POINTS
     * holds the bars, separated by ";", each bar's values separated by "," in the order of the
     * DATA_FORMAT keys ("%o,%h,%l,%c,%v,%t"). The separators and that default order are
     * placeholders until the server's are known.
     */
    public TimeSeriesData(AlertData value, TimeSeriesKey key, TimeSeriesManager.RequestStatus status) {
        this.key = key;
        requestStatus = status;
        app.message.FixFieldMap map = value.getMessage().getParsedMessage();
        java.util.List<String> format = splitFormat(app.text.tags.FixTags.DATA_FORMAT.readFrom2(map));
        java.util.List<String> bars = splitBars(app.text.tags.FixTags.DATA_POINTS.readFrom2(map));
        Integer factor = app.text.tags.FixTags.PRICE_FACTOR.readValue(map);
        String lotSize = app.text.tags.FixTags.LOT_SIZE.readFrom2(map);
        String startTime = app.text.tags.FixTags.START_TIME.readFrom2(map);
        Long barLength = app.text.tags.FixTags.BAR_LENGTH.readValue(map);
        init(bars.size(), 0, factor != null ? factor.longValue() : 1L, parseInt(lotSize, 1),
            startTime != null ? new app.chart.model.FixDateHolder(startTime) : null,
            barLength != null ? barLength.longValue() : 0L, 1.0, key != null ? key.label : null,
            app.text.tags.FixTags.PRICE_DISPLAY_RULE.readValue(map) != null ? control.PriceRule.create(app.text.tags.FixTags.PRICE_DISPLAY_RULE.readValue(map), app.text.tags.FixTags.PRICE_DISPLAY_VALUE.readFrom2(map)) : null,
            readStudies(value.getMessage().getMessage()), null, null);
        for (String bar : bars) {
            app.chart.model.TickData tick = new app.chart.model.TickData();
            readBar(tick, format, bar);
            addTick(tick);
        }
    }

    public static final String DEFAULT_FORMAT = "%o,%h,%l,%c,%v,%t";

    /**
     * The studies of a chart reply, null when it has none: each study opens with STUDY_ID (the study
     * as requested), each of its lines with LINE_NAME, then LINE_ATTRIBUTES ("color,width,format,
     * placement", the last two StudyLineData's enum names), LINE_SCALE (the values' factor) and
     * LINE_DATA (one value per bar, separated by ";", empty for none). That layout is a placeholder
     * until the server's is known.
     */
    public static java.util.List<StudyData> readStudies(String message) {
        java.util.List<StudyData> studies = null;
        StudyData study = null;
        int[] tags = {app.text.tags.FixTags.STUDY_ID.getId(), app.text.tags.FixTags.LINE_NAME.getId()};
        for (Object group : app.message.FixParser.parseByTags(tags, message)) {
            app.message.FixFieldMap map = (app.message.FixFieldMap) group;
            String id = app.text.tags.FixTags.STUDY_ID.readFrom2(map);
            if (id != null) {
                study = new StudyData(id);
                studies = studies != null ? studies : new java.util.ArrayList<>();
                studies.add(study);
            } else if (study != null) {
                java.util.List<String> attributes = utils.StringUtils.split(app.text.tags.FixTags.LINE_ATTRIBUTES.readFrom2(map), ",");
                StudyLineData line = new StudyLineData(app.text.tags.FixTags.LINE_NAME.readFrom2(map), app.text.tags.FixTags.LINE_NAME.readFrom2(map),
                    attributes.get(0), parseInt(attributes.get(1), 1), StudyLineData.StudyLineFormat.valueOf(attributes.get(2)),
                    StudyLineData.StudyLinePlacement.valueOf(attributes.get(3)), app.text.tags.FixTags.LINE_SCALE.readValue(map));
                for (String point : utils.StringUtils.split(app.text.tags.FixTags.LINE_DATA.readFrom2(map), ";")) {
                    line.values.add(new StudyPoint(point.isEmpty() ? Long.MAX_VALUE : Long.parseLong(point), null));
                }
                study.addLine(line);
            }
        }
        return studies;
    }

    public static java.util.List<String> splitFormat(String format) {
        return utils.StringUtils.split(format != null ? format : DEFAULT_FORMAT, ",");
    }

    public static java.util.List<String> splitBars(String points) {
        java.util.List<String> bars = new java.util.ArrayList<>();
        if (points != null) {
            for (String bar : utils.StringUtils.split(points, ";")) {
                if (!bar.isEmpty()) {
                    bars.add(bar);
                }
            }
        }
        return bars;
    }

    /** Sets the tick's fields from the bar's values, in the format's order; values that don't parse are left unset. */
    public static void readBar(app.chart.model.TickData tick, java.util.List<String> format, String bar) {
        java.util.List<String> values = utils.StringUtils.split(bar, ",");
        for (int i = 0; i < values.size() && i < format.size(); i++) {
            try {
                tick.setField(format.get(i), Long.parseLong(values.get(i).trim()));
            } catch (NumberFormatException e) {
                // an empty or non-numeric value leaves the field unset
            }
        }
    }

    private static int parseInt(String text, int defaultValue) {
        try {
            return text != null ? Integer.parseInt(text.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public TimeSeriesKey getKey() {
        return key;
    }

    public TimeSeriesKey getSeriesKey() {
        return getKey();
    }

    public ChartData getChartData() {
        return this;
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
