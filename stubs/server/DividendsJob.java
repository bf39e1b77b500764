// A plain stand-in for the broker's server (not the real one): a stock's dividends.
package server;

import app.text.tags.FixTags;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dividends of the stand-in's stocks, by a rule of its own: a stock pays a cash dividend each
 * quarter of 0.6% of its base price (2.4% a year), its ex-date the quarter's last day, its record
 * date the day after, its pay date two weeks after. The dividend history ("ca",
 * ContractAdjustmentMessage: 20030 the conidEx) gets the past year's four dividends, one group each
 * (20155, then 20031 CASH, 20443 the amount, 20388, 20449 and 7288 the dates), as AdjustmentHandler
 * reads them; a contract that pays none (not a stock, or unknown) gets no group. A stock's quote
 * gives the dividend's amount (7610) and yield (7287) when asked, as Impact's market data section
 * asks them.
 */
public final class DividendsJob {
    static final double QUARTER_YIELD = 0.006;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    private DividendsJob() {
    }

    public static void register(BrokerServer server) {
        server.register("ca", DividendsJob::onDividends);
    }

    static void onDividends(Session session, Fix request) {
        Contract contract = session.getServer().getState().find(QuotesJob.conid(String.valueOf(request.get(FixTags.ADJUSTMENT_DATA.getId()))));
        Fix reply = request.reply();
        if (pays(contract)) {
            LocalDate today = LocalDate.now();
            // the last day of the quarter before this one
            LocalDate quarterEnd = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1).minusDays(1);
            for (int i = 0; i < 4; i++) {
                LocalDate exDate = quarterEnd.minusMonths(3L * i);
                exDate = exDate.withDayOfMonth(exDate.lengthOfMonth());
                reply.put(FixTags.DIVIDEND_ADJUSTMENT.getId(), i + 1)
                        .put(FixTags.ADJUSTMENT_TYPE.getId(), "CASH")
                        .put(FixTags.RATIO.getId(), amount(contract))
                        .put(FixTags.PAY_DATE.getId(), exDate.plusDays(14).format(DATE))
                        .put(FixTags.RECORD_DATE.getId(), exDate.plusDays(1).format(DATE))
                        .put(FixTags.EX_DATE.getId(), exDate.format(DATE));
            }
        }
        session.send(reply);
    }

    /** The quote's dividend fields of a stock that pays (none else). */
    static Map<Integer, Object> quoteFields(Contract contract) {
        Map<Integer, Object> fields = new HashMap<>();
        if (pays(contract)) {
            fields.put(FixTags.DIVIDEND_AMOUNT.getId(), amount(contract));
            fields.put(FixTags.DIVIDEND_YIELD.getId(), String.format(Locale.ROOT, "%.2f%%", 400 * QUARTER_YIELD));
        }
        return fields;
    }

    private static boolean pays(Contract contract) {
        return contract != null && "STK".equals(contract.getSecType());
    }

    private static String amount(Contract contract) {
        return String.format(Locale.ROOT, "%.2f", contract.getBasePrice() * QUARTER_YIELD);
    }
}
