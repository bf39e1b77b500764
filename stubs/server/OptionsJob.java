// A plain stand-in for the broker's server (not the real one): the option chain of a stock.
package server;

import app.text.tags.FixTags;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The option chain, as the app's code asks for it and reads it.
 * <p>
 * app.options.OptionRequest's "OD", kind in 20645 clientOrderId: "E" (OptionChain.load) names the
 * stock by 20684 symbol; the answer's 20657 jsonPayload holds its exchanges and expiries
 * (ExpirationsResponseHandler). "C" (ExpirationStrikes.load) names an expiry by its id in 20648
 * contract; the answer's payload holds its strikes with the conidEx of their call and put
 * (ContractsResponseHandler). A stock that the stand-in doesn't know is answered with 20652
 * successFlag 0 and 20667 messageText. "Strikes" (contract.StrikesMessage, a placeholder type) is
 * answered with 7620 STRIKES and 20790 ALL_STRIKES, ";"-separated (StrikesCommand).
 * <p>
 * Everything comes from the stock's base price in the State: the strikes are the steps around
 * it, the expiries the third Fridays of the next months; each option is added to the State
 * under a conid made from the stock, the months, the strike and the right, so that quotes of
 * the State's own rule reach it.
 */
public final class OptionsJob {
    /** Expiries: the third Fridays this many months ahead. */
    static final int[] MONTHS = {1, 2, 3, 4};
    /** Strikes on each side of the one nearest the price. */
    private static final int STRIKES_AROUND = 5;
    private static final String EXCHANGE = "SMART";
    /** The user whose login holds the Trade page's Option wizard tile (IMPACT_NOT_GLOBAL_TRADER_ALLOWED). */
    public static final String WIZARD_USER = "wizard";

    private OptionsJob() {
    }

    public static void register(BrokerServer server) {
        server.register("OD", OptionsJob::onOptionRequest);
        server.register("Strikes", OptionsJob::onStrikes);
        server.register("UE", OptionsJob::onExerciseList);
    }

    /**
     * The option wizard's and the option exercise's links ("B", as TypedRestWebAppUrlLogic asks for
     * RestWebAppType.OPTION_WIZARD when no descriptor names the web app, and the platform's
     * openExercise for OPTION_EXERCISE): a page under the stand-in's own address, answered in the
     * fields LinksRequestCommand reads (20474 result, 20283 the key, 20285 the URL); no properties,
     * so the page loads without the single sign-on. False for other keys (LoginJob answers them).
     */
    static boolean onLinks(Session session, Fix request) {
        List<String> keys = request.getAll(FixTags.LINK_SUBTYPE.getId());
        if (!keys.equals(List.of("option_wizard")) && !keys.equals(List.of("option_exercise"))) {
            return false;
        }
        session.send(Fix.replyTo(request).put(FixTags.RESULT_CODE.getId(), 1).put(FixTags.LINK_SUBTYPE.getId(), keys.get(0))
                .put(FixTags.LINK_URL.getId(), "http://127.0.0.1:" + session.getServer().getPort() + "/" + keys.get(0) + "/"));
        return true;
    }

    /**
     * The option exercise table's part of the web-app columns descriptor (after the quotes' and the
     * portfolio's parts): its default columns, which the exercise layout reads by its table id, of
     * the columns the code sizes for that table (ColumnChooserDefaults) and the descriptor has.
     */
    static String descriptor(String body) throws org.json.JSONException {
        if (body == null) {
            return null;
        }
        org.json.JSONObject root = new org.json.JSONObject(body);
        root.getJSONArray("default_columns").put(new org.json.JSONObject().put("table", "OPTION_EXERCISE")
                .put("columns", new org.json.JSONArray().put("INSTRUMENT").put("POSITION")));
        return root.toString();
    }

    /**
     * The option exercise list ("UE", UPortfolioType.OPTION_EXERCISE, as the portfolio's Options
     * page subscribes it): the account's option positions, in the portfolio's groups
     * (PortfolioJob.portfolio: the account's partition, a group per position).
     */
    static void onExerciseList(Session session, Fix request) {
        if ("1".equals(request.get(FixTags.UNSUBSCRIBE_FLAG.getId()))) {
            return;
        }
        State state = session.getServer().getState();
        String account = request.has(FixTags.ACCOUNT.getId()) ? request.get(FixTags.ACCOUNT.getId()) : session.getAccount();
        Fix reply = request.reply().put(FixTags.ACCOUNT.getId(), account).put(FixTags.PARTITION_TAG_DESC.getId(), 1)
                .put(FixTags.PARTITION_ID.getId(), 1).put(FixTags.SUB_TYPE_ID.getId(), 1).put(FixTags.LABEL.getId(), account);
        for (Positions.Position position : Positions.of(state).list(account)) {
            Contract option = position.contract;
            if (option.isOption()) {
                reply.put(FixTags.POSITION_TAG_DESC.getId(), account).put(FixTags.TRADING_CODE.getId(), PortfolioJob.conidEx(option))
                        .put(FixTags.CONID.getId(), option.getConid()).put(FixTags.SYMBOL.getId(), option.getSymbol())
                        .put(FixTags.DESCRIPTION.getId(), option.getLocalSymbol()).put(FixTags.SECURITY_TYPE.getId(), option.getSecType())
                        .put(FixTags.CURRENCY.getId(), option.getCurrency()).put(FixTags.ALTERNATE_ID.getId(), PortfolioJob.number(position.quantity))
                        .put(FixTags.POSITION.getId(), PortfolioJob.number(position.quantity))
                        .put(FixTags.BASE_CODE.getId(), PortfolioJob.number(state.last(option.getConid())))
                        .put(FixTags.ADJUSTMENT.getId(), inTheMoney(state, option) ? "ITM" : "OTM")
                        .put(FixTags.AVG_PRICE.getId(), PortfolioJob.number(position.avgCost));
            }
        }
        session.send(reply);
    }

    /** Whether the option is in the money at its underlying's price (Impact's exercise rows show it). */
    static boolean inTheMoney(State state, Contract option) {
        double underlying = state.last(option.getUnderlyingConid());
        return "C".equals(option.getRight()) ? underlying > option.getStrike() : underlying < option.getStrike();
    }

    /**
     * The option's exercise text in its market data (20592 TOOLTIP_TEXT, the field the position
     * rows' exercise button and the contract details' exercise mark read from the option's record;
     * they show when it is not empty and not "false"): for an option of the session's account, how
     * many it may exercise until the expiry while it holds some long, else "false".
     */
    static void exercisable(Session session, Contract option, Fix message) {
        Positions.Position position = Positions.of(session.getServer().getState()).find(session.getAccount(), option.getConid());
        if (option.isOption() && position != null) {
            message.put(FixTags.TOOLTIP_TEXT.getId(), position.quantity > 0
                    ? "Exercise " + PortfolioJob.number(position.quantity) + " until " + option.getExpiry() : "false");
        }
    }

    /**
     * The bid and ask asked as MarketField.BID_PRICE (84) and ASK_PRICE (86), as Impact's option
     * chain's price column asks them (it reads them as the record's bid and ask, 20064 and 20051):
     * the quote's bid and ask in those tags, unless the request asked those tags themselves.
     */
    static void prices(State state, Contract contract, java.math.BigInteger fields, Fix message) {
        if (TradesJob.asksQuote(fields)) {
            return;
        }
        if (fields.testBit(app.columnids.MarketField.BID_PRICE) && !fields.testBit(FixTags.BID.getId())) {
            message.put(FixTags.BID.getId(), state.bid(contract.getConid()));
        }
        if (fields.testBit(app.columnids.MarketField.ASK_PRICE) && !fields.testBit(FixTags.ASK.getId())) {
            message.put(FixTags.ASK.getId(), state.ask(contract.getConid()));
        }
    }

    /**
     * The legs of a combo key as the chain's strategy builder makes it (ComboContract.serialize: the
     * underlying's conid, ";;;", then "conid/ratio" a leg, "," between), leg conid to ratio; null
     * when the key is no combo of contracts the State knows.
     */
    static Map<Integer, Integer> comboLegs(State state, String conidEx) {
        String[] parts = conidEx.split(";", -1);
        if (parts.length != 4 || parts[3].isEmpty()) {
            return null;
        }
        Map<Integer, Integer> legs = new LinkedHashMap<>();
        for (String leg : parts[3].split(",")) {
            int slash = leg.indexOf('/');
            Contract contract = slash > 0 ? state.find(QuotesJob.conid(leg.substring(0, slash))) : null;
            if (contract == null) {
                return null;
            }
            legs.put(contract.getConid(), (int) Double.parseDouble(leg.substring(slash + 1)));
        }
        return legs;
    }

    /**
     * A combo's quote, from its legs' quotes: a BAG on the legs' symbol, its last the sum of the
     * legs' last prices times their ratios, its bid what selling it gets (the bought legs at their
     * bid, the sold ones at their ask), its ask what buying it costs; and its legs (FixTags.COMBO_LEGS,
     * read by Record.comboLegs for the order entry's legs section and the details' legs), a row a
     * leg, "<br>" between: side, quantity, symbol, expiry, strike, right. Its symbol, type, exchange
     * and legs go with the contract description that the order entry asks for (or the details'),
     * or when asked for themselves.
     */
    static void comboQuote(State state, String conidEx, java.math.BigInteger fields, Fix message) {
        double last = 0;
        double bid = 0;
        double ask = 0;
        StringBuilder legsText = new StringBuilder();
        String symbol = null;
        for (Map.Entry<Integer, Integer> leg : comboLegs(state, conidEx).entrySet()) {
            Contract contract = state.find(leg.getKey());
            int ratio = leg.getValue();
            last += ratio * state.last(contract.getConid());
            bid += ratio * (ratio > 0 ? state.bid(contract.getConid()) : state.ask(contract.getConid()));
            ask += ratio * (ratio > 0 ? state.ask(contract.getConid()) : state.bid(contract.getConid()));
            symbol = contract.getSymbol();
            legsText.append(legsText.length() > 0 ? "<br>" : "").append(ratio > 0 ? "Buy " : "Sell ").append(Math.abs(ratio))
                    .append(' ').append(symbol);
            if (contract.isOption()) {
                legsText.append(' ').append(contract.getExpiry()).append(' ').append(PortfolioJob.number(contract.getStrike()))
                        .append(' ').append(contract.getRight());
            }
        }
        boolean described = fields.testBit(app.columnids.MarketField.CONTRACT_DESCRIPTION) || fields.testBit(app.columnids.MarketField.CONTRACT_DETAILS);
        Map<Integer, Object> values = new LinkedHashMap<>();
        values.put(FixTags.LAST_PRICE.getId(), State.round(last, 0.01));
        values.put(FixTags.BID.getId(), State.round(bid, 0.01));
        values.put(FixTags.ASK.getId(), State.round(ask, 0.01));
        values.forEach((tag, value) -> {
            if (fields.testBit(tag) || TradesJob.asksQuote(fields)
                    || tag.equals(FixTags.BID.getId()) && fields.testBit(app.columnids.MarketField.BID_PRICE)
                    || tag.equals(FixTags.ASK.getId()) && fields.testBit(app.columnids.MarketField.ASK_PRICE)) {
                message.put(tag, value);
            }
        });
        Map<Integer, Object> description = new LinkedHashMap<>();
        description.put(FixTags.SYMBOL.getId(), symbol);
        description.put(FixTags.SEC_TYPE.getId(), "BAG");
        description.put(FixTags.EXCHANGE.getId(), EXCHANGE);
        description.put(FixTags.COMBO_LEGS.getId(), legsText.toString());
        description.forEach((tag, value) -> {
            if (described || fields.testBit(tag) || TradesJob.asksQuote(fields)) {
                message.put(tag, value);
            }
        });
        TradesJob.markUpdate(message, fields);
    }

    /**
     * A stock's quote names its options (20571 TAG_LABEL "OPT", as PortfolioUtils.hasMatchingTag
     * reads it): the stand-in has a chain for each of its stocks, so the contract details show their
     * Options tab.
     */
    static void derivatives(Contract contract, Fix message) {
        if ("STK".equals(contract.getSecType())) {
            message.put(FixTags.TAG_LABEL.getId(), "OPT");
        }
    }

    /**
     * A searched stock's options section (the search's sections, as ContractsJob writes them: 6070
     * and 20565 its type "BAG", the option chain's, 20180 the exchange, 20404 its conid; no 20186
     * search text, so the choice goes on to the chain, not to a contract): choosing it opens the
     * stock's chain (ContractSelectedAction: the legacy chain, else the web app's). The Trade page's
     * Options chain tool keeps only such sections; its Option wizard tile only their wizard entries,
     * which open the wizard for the section's option type (20206, its only and default value: OPT).
     */
    static void optionsSection(Fix reply, Contract stock) {
        if ("STK".equals(stock.getSecType())) {
            reply.put(FixTags.SEC_TYPE.getId(), "BAG").put(FixTags.SYMBOL_TAG.getId(), "BAG")
                    .put(FixTags.EXCHANGE_TAG.getId(), stock.getExchange())
                    .put(FixTags.PRECISION_TAG.getId(), stock.getConid())
                    .put(FixTags.FILTER_STRING_TAG.getId(), "OPT;true");
        }
    }

    static void onOptionRequest(Session session, Fix request) {
        State state = session.getServer().getState();
        String kind = request.get(FixTags.clientOrderId.getId());
        Fix reply = request.reply();
        if ("E".equals(kind) || "R".equals(kind)) {
            Contract stock = stock(state, request.get(FixTags.symbol.getId()));
            if (stock == null) {
                session.send(refusal(reply, "No option chain for " + request.get(FixTags.symbol.getId())));
                return;
            }
            StringBuilder json = new StringBuilder("{\"exchanges\":[\"" + EXCHANGE + "\",\"" + stock.getExchange()
                    + "\"],\"current_exchange\":\"" + EXCHANGE + "\",\"expirations\":[");
            for (int months : MONTHS) {
                json.append(months == MONTHS[0] ? "" : ",").append("{\"id\":\"").append(expiryId(stock, months))
                        .append("\",\"date\":\"").append(State.expiry(months)).append("\",\"regular\":true,\"trading_class\":\"")
                        .append(stock.getSymbol()).append("\"}");
            }
            json.append("],\"current_expiration\":\"").append(expiryId(stock, MONTHS[0])).append("\"}");
            session.send(reply.put(FixTags.jsonPayload.getId(), json));
        } else if ("C".equals(kind)) {
            String id = String.valueOf(request.get(FixTags.contract.getId()));
            int colon = id.indexOf(':');
            Contract stock = colon > 0 ? stock(state, id.substring(0, colon)) : null;
            if (stock == null) {
                session.send(refusal(reply, "No expiry " + id));
                return;
            }
            int months = Integer.parseInt(id.substring(colon + 1));
            StringBuilder json = new StringBuilder("{\"currency\":\"" + stock.getCurrency() + "\",\"contracts\":[");
            for (double strike : strikes(stock)) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"strike\":\"").append(text(strike))
                        .append("\",\"call\":\"").append(option(state, stock, months, strike, "C").getConid()).append('@').append(EXCHANGE)
                        .append("\",\"put\":\"").append(option(state, stock, months, strike, "P").getConid()).append('@').append(EXCHANGE)
                        .append("\"}");
            }
            session.send(reply.put(FixTags.jsonPayload.getId(), json.append("]}")));
        } else {
            session.send(refusal(reply, "Unknown option request " + kind));
        }
    }

    static void onStrikes(Session session, Fix request) {
        String key = request.get(FixTags.symbol.getId());
        Contract stock = stock(session.getServer().getState(), key == null ? null : key.split("[@:]")[0]);
        Fix reply = request.reply();
        if (stock == null) {
            session.send(reply.put(FixTags.ERROR_TEXT.getId(), "No strikes for " + key));
            return;
        }
        List<String> strikes = new ArrayList<>();
        for (double strike : strikes(stock)) {
            strikes.add(text(strike));
        }
        String list = String.join(";", strikes);
        session.send(reply.put(FixTags.STRIKES.getId(), list).put(FixTags.ALL_STRIKES.getId(), list));
    }

    /**
     * The stock with this symbol, conid or conidEx ("conid@exchange", as Impact's chain names the
     * stock it was opened for), or null.
     */
    static Contract stock(State state, String key) {
        if (key == null) {
            return null;
        }
        String conid = key.split("@")[0].trim();
        for (Contract contract : state.getContracts()) {
            if ("STK".equals(contract.getSecType())
                    && (contract.getSymbol().equalsIgnoreCase(key.trim()) || String.valueOf(contract.getConid()).equals(conid))) {
                return contract;
            }
        }
        return null;
    }

    /** The strikes around the stock's base price: steps of 5 from 100 up, of 1 below. */
    public static List<Double> strikes(Contract stock) {
        double step = stock.getBasePrice() >= 100 ? 5 : 1;
        long middle = Math.round(stock.getBasePrice() / step);
        List<Double> strikes = new ArrayList<>();
        for (long i = Math.max(1, middle - STRIKES_AROUND); i <= middle + STRIKES_AROUND; i++) {
            strikes.add(i * step);
        }
        return strikes;
    }

    /**
     * The option of the stock, added to the State on first use; its conid is made of the stock's,
     * the months, the strike and the right, its time value falls with the distance from the price.
     */
    static Contract option(State state, Contract stock, int months, double strike, String right) {
        int conid = 1_000_000_000 + (stock.getConid() % 1000) * 1_000_000 + months * 100_000
                + (int) Math.round(strike * 10) * 2 + ("P".equals(right) ? 1 : 0);
        Contract option = state.find(conid);
        if (option == null) {
            double price = stock.getBasePrice();
            double timeValue = State.round(price * 0.03 * Math.sqrt(months) / (1 + Math.abs(strike - price) / (price * 0.05)), 0.01);
            option = state.add(Contract.option(conid, stock, State.expiry(months), strike, right, timeValue));
        }
        return option;
    }

    private static String expiryId(Contract stock, int months) {
        return stock.getConid() + ":" + months;
    }

    private static String text(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static Fix refusal(Fix reply, String text) {
        return reply.put(FixTags.successFlag.getId(), false).put(FixTags.messageText.getId(), text);
    }
}
