// A plain stand-in for the broker's server (not the real one): the probability lab's requests.
package server;

import app.text.tags.FixTags;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The probability lab's requests (pdf.strategy.PdfRequestManager), each answered with its id and
 * the symbol and expiry it is for (20470 REQ_SYMBOL, 20468 REQ_EXPIRY), which the app's stale
 * check compares:
 * <ul>
 * <li>"PU", the underlying: the stock of the State with that symbol, its expiries (OptionsJob's
 * months, 9801 split by ';'); a symbol it doesn't know is refused with 20167 ERROR_TEXT.</li>
 * <li>"PM", the market's distribution at an expiry: lognormal around the stock's price now, with
 * the days to the expiry and the stand-in's own volatility, in bars one strike step wide (9807:
 * "strike|density|custom density|cumulative", densities times 10^6).</li>
 * <li>"PC", the user's change to it (9809): "vol:v|shift:s" moves the forecast's price and
 * volatility, "bar:strike#density" sets one bar (the others scaled so the bars add up to one),
 * "reset" drops the forecast; the answer carries both distributions and the forecast's price and
 * volatility.</li>
 * <li>"PS", the strategies: long calls and puts and vertical spreads of the stock's options at the
 * expiry, priced on the stand-in's option quotes (the ask bought, the bid sold), with their
 * probability of profit and expected profit from the distribution the app changed (the market's
 * where it didn't), best expected profit first.</li>
 * <li>"PP", one strategy's performance: its profit or loss at expiry at each bar's price.</li>
 * </ul>
 */
public final class ProbabilityJob {
    /** The stand-in's volatility of every stock, a year's. */
    static final double VOLATILITY = 0.30;
    /** The volatility that one step of the user's vertical drag adds (9819, which the chart reads as its upper bound). */
    static final double VOLATILITY_STEP = 0.01;
    static final int DECIMALS = 6;
    private static final String KEY = "probability";

    private ProbabilityJob() {
    }

    public static void register(BrokerServer server) {
        server.register("PU", ProbabilityJob::onUnderlying);
        server.register("PM", ProbabilityJob::onMarket);
        server.register("PC", ProbabilityJob::onChange);
        server.register("PS", ProbabilityJob::onStrategies);
        server.register("PP", ProbabilityJob::onPerformance);
    }

    /** The session's underlying, expiry and distributions. */
    static final class Lab {
        Contract stock;
        String expiry;
        int months;
        double price;
        double years;
        double width;
        double[] strikes;
        double[] market;
        double[] custom;
        Double customPrice;
        Double customVolatility;

        /** The bar's probability under the user's forecast where there is one, else the market's. */
        double probability(int bar) {
            return (custom != null ? custom[bar] : market[bar]) * width;
        }

        double middle(int bar) {
            return strikes[bar] + width / 2;
        }
    }

    static void onUnderlying(Session session, Fix request) {
        String symbol = request.get(FixTags.REQ_SYMBOL.getId());
        if (symbol == null || symbol.isEmpty()) {
            session.getAttributes().remove(KEY); // the app leaves the lab
            return;
        }
        Fix reply = request.reply().put(FixTags.REQ_SYMBOL.getId(), symbol);
        Contract stock = OptionsJob.stock(session.getServer().getState(), symbol);
        if (stock == null) {
            session.send(reply.put(FixTags.ERROR_TEXT.getId(), "No options for " + symbol));
            return;
        }
        Lab lab = new Lab();
        lab.stock = stock;
        session.getAttributes().put(KEY, lab);
        List<String> expiries = new ArrayList<>();
        for (int months : OptionsJob.MONTHS) {
            expiries.add(State.expiry(months));
        }
        session.send(reply.put(FixTags.SYMBOL_ENTERED.getId(), stock.getSymbol())
                .put(FixTags.UNDERLYING_CONID_EX.getId(), stock.getSymbol())
                .put(FixTags.PDF_EXPIRIES.getId(), String.join(";", expiries))
                .put(FixTags.PDF_UI_CAPABILITIES.getId(), "forecast"));
    }

    static void onMarket(Session session, Fix request) {
        Lab lab = (Lab) session.getAttributes().get(KEY);
        String expiry = request.get(FixTags.REQ_EXPIRY.getId());
        int months = months(expiry);
        if (lab == null || months == 0) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No distribution for " + expiry));
            return;
        }
        lab.expiry = expiry;
        lab.months = months;
        lab.price = session.getServer().getState().last(lab.stock.getConid());
        long days = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry, DateTimeFormatter.BASIC_ISO_DATE)));
        lab.years = days / 365.0;
        lab.width = lab.stock.getBasePrice() >= 100 ? 5 : 1;
        double spread = 3.5 * VOLATILITY * Math.sqrt(lab.years) * lab.price;
        long first = Math.max(1, (long) Math.floor((lab.price - spread) / lab.width));
        long last = (long) Math.ceil((lab.price + spread) / lab.width);
        lab.strikes = new double[(int) (last - first + 1)];
        for (int i = 0; i < lab.strikes.length; i++) {
            lab.strikes[i] = (first + i) * lab.width;
        }
        lab.market = lognormal(lab, lab.price, VOLATILITY);
        lab.custom = null;
        lab.customPrice = null;
        lab.customVolatility = null;
        session.send(chart(request, lab));
    }

    static void onChange(Session session, Fix request) {
        Lab lab = (Lab) session.getAttributes().get(KEY);
        String change = request.get(FixTags.PDF_MODIFICATION.getId());
        if (lab == null || lab.market == null || change == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No distribution to change"));
            return;
        }
        if (change.equals("reset")) {
            lab.custom = null;
            lab.customPrice = null;
            lab.customVolatility = null;
        } else if (change.startsWith("bar:")) {
            String[] bar = change.substring(4).split("#");
            double strike = Double.parseDouble(bar[0]);
            double density = Math.max(0, Double.parseDouble(bar[1]));
            double[] custom = (lab.custom != null ? lab.custom : lab.market).clone();
            int index = -1;
            double others = 0;
            for (int i = 0; i < lab.strikes.length; i++) {
                if (Math.abs(lab.strikes[i] - strike) < lab.width / 2) {
                    index = i;
                } else {
                    others += custom[i] * lab.width;
                }
            }
            if (index < 0) {
                session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No bar at " + bar[0]));
                return;
            }
            density = Math.min(density, 1 / lab.width);
            for (int i = 0; i < custom.length; i++) {
                custom[i] = i == index ? density : others > 0 ? custom[i] * (1 - density * lab.width) / others : 0;
            }
            lab.custom = custom;
            double mean = 0;
            for (int i = 0; i < custom.length; i++) {
                mean += custom[i] * lab.width * lab.middle(i);
            }
            double variance = 0;
            for (int i = 0; i < custom.length; i++) {
                variance += custom[i] * lab.width * Math.pow(Math.log(lab.middle(i) / mean), 2);
            }
            lab.customPrice = mean;
            lab.customVolatility = Math.sqrt(variance / lab.years);
        } else {
            double volatility = lab.customVolatility != null ? lab.customVolatility : VOLATILITY;
            double price = lab.customPrice != null ? lab.customPrice : lab.price;
            for (String part : change.split("\\|")) {
                String[] pair = part.split(":");
                if (pair[0].equals("vol")) {
                    volatility = Math.max(VOLATILITY_STEP, volatility + Double.parseDouble(pair[1]));
                } else if (pair[0].equals("shift")) {
                    price = Math.max(lab.width, price + Double.parseDouble(pair[1]));
                }
            }
            lab.customPrice = price;
            lab.customVolatility = volatility;
            lab.custom = lognormal(lab, price, volatility);
        }
        session.send(chart(request, lab));
    }

    static void onStrategies(Session session, Fix request) {
        Lab lab = (Lab) session.getAttributes().get(KEY);
        if (lab == null || lab.market == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No distribution for strategies"));
            return;
        }
        State state = session.getServer().getState();
        List<double[]> found = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<Double> strikes = OptionsJob.strikes(lab.stock);
        for (int i = 0; i < strikes.size(); i++) {
            for (String right : new String[] {"C", "P"}) {
                ids.add(right + text(strikes.get(i)));
                if (i + 1 < strikes.size()) {
                    // the bull call spread and the bear put spread of two neighbouring strikes
                    ids.add("C".equals(right) ? "C" + text(strikes.get(i)) + "-C" + text(strikes.get(i + 1))
                            : "P" + text(strikes.get(i + 1)) + "-P" + text(strikes.get(i)));
                }
            }
        }
        for (String id : ids) {
            found.add(evaluate(state, lab, id));
        }
        Integer count = parseInt(request.get(FixTags.STRATEGY_COUNT.getId()));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> Double.compare(found.get(b)[3], found.get(a)[3]));
        Fix reply = request.reply().put(FixTags.REQ_SYMBOL.getId(), lab.stock.getSymbol()).put(FixTags.REQ_EXPIRY.getId(), lab.expiry)
                .put(FixTags.STRATEGY_ROW.getId(), "-1").put(FixTags.ROWS.getId(), "Strategy|Cost|Max profit|Max loss|Probability of profit|Expected profit");
        for (int i = 0; i < order.size() && (count == null || i < count); i++) {
            String id = ids.get(order.get(i));
            double[] value = found.get(order.get(i));
            reply.put(FixTags.STRATEGY_ROW.getId(), id).put(FixTags.ROWS.getId(), String.join("|", description(lab, id), money(value[0]),
                    money(value[1]), money(value[2]), String.format(Locale.US, "%.1f%%", value[4] * 100), money(value[3])));
        }
        session.send(reply);
    }

    static void onPerformance(Session session, Fix request) {
        Lab lab = (Lab) session.getAttributes().get(KEY);
        String id = request.get(FixTags.STRATEGY_ID.getId());
        if (lab == null || lab.market == null || id == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No strategy " + id));
            return;
        }
        State state = session.getServer().getState();
        double cost = evaluate(state, lab, id)[0];
        List<String> points = new ArrayList<>();
        for (int i = 0; i < lab.strikes.length; i++) {
            points.add(money(payoff(id, lab.middle(i)) - cost) + "#" + text(lab.middle(i)));
        }
        session.send(request.reply().put(FixTags.REQ_SYMBOL.getId(), lab.stock.getSymbol()).put(FixTags.REQ_EXPIRY.getId(), lab.expiry)
                .put(FixTags.STRATEGY_ROW.getId(), id).put(FixTags.SCANNER_TYPE.getId(), request.get(FixTags.SCANNER_TYPE.getId()))
                .put(FixTags.ROWS.getId(), String.join("|", points)));
    }

    /**
     * The strategy's cost (bought legs at the ask, sold at the bid), its best and worst result at
     * expiry over the bars, its expected profit and its probability of profit under the lab's
     * distribution.
     */
    static double[] evaluate(State state, Lab lab, String id) {
        double cost = 0;
        String[] legs = id.split("-");
        for (int i = 0; i < legs.length; i++) {
            Contract option = OptionsJob.option(state, lab.stock, lab.months, Double.parseDouble(legs[i].substring(1)), legs[i].substring(0, 1));
            cost += i == 0 ? state.ask(option.getConid()) : -state.bid(option.getConid());
        }
        double best = -Double.MAX_VALUE;
        double worst = Double.MAX_VALUE;
        double expected = 0;
        double profitable = 0;
        for (int i = 0; i < lab.strikes.length; i++) {
            double profit = payoff(id, lab.middle(i)) - cost;
            best = Math.max(best, profit);
            worst = Math.min(worst, profit);
            expected += lab.probability(i) * profit;
            profitable += profit > 0 ? lab.probability(i) : 0;
        }
        return new double[] {cost, best, worst, expected, profitable};
    }

    /** The strategy's value at expiry with the stock at this price: the first leg bought, a second sold. */
    static double payoff(String id, double price) {
        double value = 0;
        String[] legs = id.split("-");
        for (int i = 0; i < legs.length; i++) {
            double strike = Double.parseDouble(legs[i].substring(1));
            double intrinsic = Math.max(0, legs[i].startsWith("C") ? price - strike : strike - price);
            value += i == 0 ? intrinsic : -intrinsic;
        }
        return value;
    }

    /** The densities at the bars' middles of the lognormal distribution around the price. */
    static double[] lognormal(Lab lab, double price, double volatility) {
        double deviation = volatility * Math.sqrt(lab.years);
        double[] density = new double[lab.strikes.length];
        for (int i = 0; i < density.length; i++) {
            double x = lab.middle(i);
            double z = (Math.log(x / price) + deviation * deviation / 2) / deviation;
            density[i] = Math.exp(-z * z / 2) / (x * deviation * Math.sqrt(2 * Math.PI));
        }
        return density;
    }

    /** The chart's answer ("PM" or "PC"): the bars and the market's and the forecast's price and volatility. */
    static Fix chart(Fix request, Lab lab) {
        StringBuilder bars = new StringBuilder();
        double cumulative = 0;
        for (int i = 0; i < lab.strikes.length; i++) {
            cumulative += lab.probability(i);
            bars.append(i == 0 ? "" : " ").append(text(lab.strikes[i])).append('|').append(scaled(lab.market[i])).append('|')
                    .append(lab.custom != null ? String.valueOf(scaled(lab.custom[i])) : "").append('|').append(scaled(cumulative));
        }
        return request.reply().put(FixTags.REQ_SYMBOL.getId(), lab.stock.getSymbol()).put(FixTags.REQ_EXPIRY.getId(), lab.expiry)
                .put(FixTags.CHART_PARAMS.getId(), lab.custom != null ? "custom" : "market")
                .put(FixTags.PDF_PROBABILITIES.getId(), bars)
                .put(FixTags.PDF_MULTIPLIER.getId(), DECIMALS)
                .put(FixTags.PDF_STRIKE_WIDTH.getId(), lab.width)
                .put(FixTags.PDF_CUMULATIVE_PROBABILITY_START.getId(), VOLATILITY_STEP)
                .put(FixTags.PDF_FORWARD_PRICE.getId(), lab.price)
                .put(FixTags.PDF_VOLATILITY.getId(), VOLATILITY)
                .put(FixTags.PDF_CUSTOM_FORWARD_PRICE.getId(), lab.customPrice == null ? null : money(lab.customPrice))
                .put(FixTags.PDF_CUSTOM_VOLATILITY.getId(), lab.customVolatility == null ? null : String.format(Locale.US, "%.4f", lab.customVolatility));
    }

    /** What the strategy's row names: "AAPL 190 Call", or a spread "AAPL 190/195 Call spread". */
    static String description(Lab lab, String id) {
        String[] legs = id.split("-");
        String strikes = legs.length == 1 ? legs[0].substring(1) : legs[0].substring(1) + "/" + legs[1].substring(1);
        return lab.stock.getSymbol() + " " + strikes + (id.startsWith("C") ? " Call" : " Put") + (legs.length == 1 ? "" : " spread");
    }

    /** The months ahead of the expiry among OptionsJob's, or 0. */
    static int months(String expiry) {
        for (int months : OptionsJob.MONTHS) {
            if (State.expiry(months).equals(expiry)) {
                return months;
            }
        }
        return 0;
    }

    private static long scaled(double value) {
        return Math.round(value * Math.pow(10, DECIMALS));
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String text(double value) {
        return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static Integer parseInt(String text) {
        return text == null ? null : Integer.valueOf(text);
    }
}
