// A plain stand-in for the broker's server (not the real one): the charts' history.
package server;

import app.text.tags.FixTags;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The chart of a contract (history.DirectDebitModel, the placeholder type "DirectDebitModel"): the
 * app asks for a number of bars (20390 PERIOD) of a bar size (7131 TIME_PERIOD) of a contract
 * (7094 CONIDEX). The stand-in answers, as "35=w" under the request's ids, with the bars that
 * its own quote rule (State.last at each moment) draws over that span, ending now, in the
 * placeholder format that history.TimeSeriesData reads: DATA_POINTS holds "o,h,l,c,v,t" bars
 * separated by ";", prices times PRICE_FACTOR, t the bar's start in milliseconds. An unknown
 * contract or bar size is refused with ERROR_TEXT. The login reply names the bar sizes it serves
 * ({@link #CAPABILITIES}, read by app.chart.model.CapabilityRegistry). The studies it computes are
 * listed in the custom strings STUDY_CONFIG and GROUP_CONFIG ("S"); a chart that asks for one
 * (20547 STUDY) gets its line with the bars. The reply carries the contract's price rule
 * (7213/7214, as the order rules do), by which the chart places the order lines.
 */
public final class ChartJob {
    /** The bar sizes the stand-in serves, in seconds, by the app's names (ChartSubscription.parseBarSize). */
    private static final Map<String, Long> BAR_SIZES = new LinkedHashMap<>();
    static {
        BAR_SIZES.put("1min", 60L);
        BAR_SIZES.put("5min", 300L);
        BAR_SIZES.put("15min", 900L);
        BAR_SIZES.put("1h", 3600L);
        BAR_SIZES.put("4h", 4 * 3600L);
        BAR_SIZES.put("1d", 86400L);
        BAR_SIZES.put("1w", 7 * 86400L);
    }
    /** The chart capabilities of the login reply: one chart type record whose values are the bar sizes. */
    public static final String CAPABILITIES = "#T|t=TRADES:" + String.join(",", BAR_SIZES.keySet())
            // its one source (the sink TRADES, of the type t), which takes studies (#D)
            + "|#S|TRADES=TRADES:t|#D|TRADES";
    /**
     * The studies it computes (the custom strings STUDY_CONFIG and GROUP_CONFIG, in the format of
     * app.chart.model.StudiesConfigParser): "id/name/description/short description/placement/group"
     * and one parameter "code/name/type/defaults", each study line's colour; both on the main chart.
     */
    private static final String STUDY_CONFIG = "#S|SMA/Simple Moving Average/The mean of the last closes/SMA(%PRD%)/0/TREND"
            + "|PRD/Period/I[1;1000]/*:9|#S|EMA/Exponential Moving Average/The closes weighted down with age/EMA(%PRD%)/0/TREND"
            + "|PRD/Period/I[1;1000]/*:9";
    private static final String GROUP_CONFIG = "#G|TREND|Trend";
    private static final Map<String, String> STUDY_COLORS = Map.of("SMA", "#2962FF", "EMA", "#FF6D00");
    /** Bars when the request names no count, and the most it answers. */
    private static final int DEFAULT_BARS = 100;
    private static final int MAX_BARS = 500;
    /** Prices sampled in a bar for its high and low. */
    private static final int SAMPLES = 8;

    private ChartJob() {
    }

    public static void register(BrokerServer server) {
        server.register("DirectDebitModel", ChartJob::onHistory);
        server.register("S", ChartJob::onCustomStrings);
    }

    /** The custom strings the charts ask for (StudyConfigs.runWhenLoaded); a request for none of them is left to others. */
    private static void onCustomStrings(Session session, Fix request) {
        java.util.List<String> keys = request.getAll(FixTags.CUSTOM_STRING_KEY.getId());
        if (!keys.contains("STUDY_CONFIG") && !keys.contains("GROUP_CONFIG")) {
            return;
        }
        Fix reply = request.reply();
        for (String key : keys) {
            String value = "STUDY_CONFIG".equals(key) ? STUDY_CONFIG : "GROUP_CONFIG".equals(key) ? GROUP_CONFIG : null;
            reply.put(FixTags.RESULT_CODE.getId(), value != null ? 1 : 0).put(FixTags.CUSTOM_STRING_KEY.getId(), key)
                    .put(value != null ? FixTags.CUSTOM_STRING_VALUE.getId() : FixTags.TEXT.getId(), value != null ? value : "No custom string " + key);
        }
        session.send(reply);
    }

    private static void onHistory(Session session, Fix request) {
        if ("1".equals(request.get(FixTags.UNSUBSCRIBE_FLAG.getId()))) {
            return; // the stand-in pushes no ticks, so a cancel has nothing to stop
        }
        String reqId = request.get(FixTags.REQUEST_ID.getId());
        Fix reply = new Fix("w").put(Fix.REQUEST_ID, request.get(Fix.ID)).put(FixTags.REQUEST_ID.getId(), reqId)
                .put(FixTags.SERVER_ID.getId(), "chart-" + reqId);
        String conidex = request.get(FixTags.CONIDEX.getId());
        Contract contract = conidex == null ? null : session.getServer().getState().find(conid(conidex));
        String barSize = request.get(FixTags.TIME_PERIOD.getId());
        Long seconds = BAR_SIZES.get(barSize == null ? "1min" : barSize);
        if (contract == null || seconds == null) {
            session.send(reply.put(FixTags.ERROR_TEXT.getId(), contract == null ? "No chart for " + conidex : "No bars of " + barSize));
            return;
        }
        String count = request.get(FixTags.PERIOD.getId());
        int bars = count == null || Integer.parseInt(count) <= 0 ? DEFAULT_BARS : Math.min(Integer.parseInt(count), MAX_BARS);
        long length = seconds * 1000;
        long start = (System.currentTimeMillis() / length - bars + 1) * length;
        long factor = BigDecimal.ONE.movePointRight(BigDecimal.valueOf(contract.getTick()).stripTrailingZeros().scale()).longValue();
        State state = session.getServer().getState();
        StringBuilder points = new StringBuilder();
        long[] closes = new long[bars];
        // the quote rule's wave repeats every State.PERIOD_MS, so bars longer than a tenth of it
        // (taken at their own moments all alike) take the wave as that long bars would, back from
        // the last one: every bar size shows the wave's shape
        long step = Math.min(length, State.PERIOD_MS / 10);
        for (int i = 0; i < bars; i++) {
            long time = start + i * length;
            long moment = start + (bars - 1) * length - (bars - 1 - i) * step;
            long open = Math.round(state.last(contract.getConid(), moment) * factor);
            long high = open;
            long low = open;
            long close = open;
            for (int s = 1; s <= SAMPLES; s++) {
                close = Math.round(state.last(contract.getConid(), moment + step * s / SAMPLES) * factor);
                high = Math.max(high, close);
                low = Math.min(low, close);
            }
            closes[i] = close;
            long volume = 100 + Math.abs(close - open) * 10;
            points.append(points.length() == 0 ? "" : ";").append(open).append(',').append(high).append(',').append(low)
                    .append(',').append(close).append(',').append(volume).append(',').append(time);
        }
        SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ROOT);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        reply.put(FixTags.PRICE_FACTOR.getId(), factor).put(FixTags.START_TIME.getId(), gmt.format(new Date(start)))
                .put(FixTags.BAR_LENGTH.getId(), length).put(FixTags.DATA_POINTS.getId(), points)
                // the price rule as the order rules give it: rule 1, the decimals of the price factor
                .put(FixTags.PRICE_DISPLAY_RULE.getId(), 1).put(FixTags.PRICE_DISPLAY_VALUE.getId(), String.valueOf(factor).length() - 1);
        for (String study : request.getAll(FixTags.STUDY.getId())) {
            putStudy(reply, study, closes, factor);
        }
        session.send(reply);
    }

    /**
     * One study the chart asked for ("0/SMA|PRD=9": its index, id and parameters), computed over
     * the bars' closes, in the placeholder layout history.TimeSeriesData.readStudies reads: STUDY_ID,
     * then its line's LINE_NAME, LINE_ATTRIBUTES, LINE_SCALE and LINE_DATA (no value before the
     * period's first full span). A study it doesn't know is left out.
     */
    private static void putStudy(Fix reply, String study, long[] closes, long factor) {
        String[] parts = study.substring(study.indexOf('/') + 1).split("\\|");
        String color = STUDY_COLORS.get(parts[0]);
        if (color == null) {
            return;
        }
        int period = 9;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("PRD=")) {
                period = Math.max(1, Integer.parseInt(parts[i].substring(4)));
            }
        }
        StringBuilder values = new StringBuilder();
        double sum = 0;
        double average = 0;
        for (int i = 0; i < closes.length; i++) {
            sum += closes[i] - (i < period ? 0 : closes[i - period]);
            // the simple mean of the last closes; the exponential one starts from it
            average = "SMA".equals(parts[0]) || i + 1 == period ? sum / period : average + (closes[i] - average) * 2 / (period + 1);
            values.append(i == 0 ? "" : ";").append(i + 1 < period ? "" : String.valueOf(Math.round(average)));
        }
        reply.put(FixTags.STUDY_ID.getId(), study).put(FixTags.LINE_NAME.getId(), parts[0] + "(" + period + ")")
                .put(FixTags.LINE_ATTRIBUTES.getId(), color + ",2,LINE,SAME_CHART").put(FixTags.LINE_SCALE.getId(), factor)
                .put(FixTags.LINE_DATA.getId(), values);
    }

    /** The conid of a conidex ("265598" or "265598@SMART"). */
    private static int conid(String conidex) {
        int at = conidex.indexOf('@');
        try {
            return Integer.parseInt(at < 0 ? conidex : conidex.substring(0, at));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
