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
 * ({@link #CAPABILITIES}, read by app.chart.model.CapabilityRegistry).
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
    public static final String CAPABILITIES = "#T|t=TRADES:" + String.join(",", BAR_SIZES.keySet());
    /** Bars when the request names no count, and the most it answers. */
    private static final int DEFAULT_BARS = 100;
    private static final int MAX_BARS = 500;
    /** Prices sampled in a bar for its high and low. */
    private static final int SAMPLES = 8;

    private ChartJob() {
    }

    public static void register(BrokerServer server) {
        server.register("DirectDebitModel", ChartJob::onHistory);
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
        for (int i = 0; i < bars; i++) {
            long time = start + i * length;
            long open = Math.round(state.last(contract.getConid(), time) * factor);
            long high = open;
            long low = open;
            long close = open;
            for (int s = 1; s <= SAMPLES; s++) {
                close = Math.round(state.last(contract.getConid(), time + length * s / SAMPLES) * factor);
                high = Math.max(high, close);
                low = Math.min(low, close);
            }
            long volume = 100 + Math.abs(close - open) * 10;
            points.append(points.length() == 0 ? "" : ";").append(open).append(',').append(high).append(',').append(low)
                    .append(',').append(close).append(',').append(volume).append(',').append(time);
        }
        SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ROOT);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        session.send(reply.put(FixTags.PRICE_FACTOR.getId(), factor).put(FixTags.START_TIME.getId(), gmt.format(new Date(start)))
                .put(FixTags.BAR_LENGTH.getId(), length).put(FixTags.DATA_POINTS.getId(), points));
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
