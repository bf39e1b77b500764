// A plain stand-in for the broker's server (not the real one): market data for the quotes.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Market data ("i"), as Control.requestMarketDataFor sends it (MarketDataRequest, MarketRequest:
 * per record 20482 its conidEx, 55 its server id "Q..", 20274 its fields as a base64 bit set of
 * tag numbers, empty to stop) and as MarketDataCommand and MarketDataManager read it: a
 * message keyed by 20502 (FixDispatcher routes by it) whose group starts at 20311 and holds the
 * record's server id in 6119 and the fields asked for, from State's quote rule. The subscribed
 * records get the fields again every second.
 */
public final class QuotesJob {
    static final String SUBSCRIPTIONS = "quotes.subscriptions";
    static final String POSITIONS = "quotes.positions";
    static final long PERIOD_MS = 1000;

    private QuotesJob() {
    }

    /** The version of the stand-in's descriptor files that the login's download hands out. */
    public static final String DESCRIPTOR_VERSION = "1";

    /**
     * The body of a descriptor file that the app downloads after the login (LoginJob.onDownload),
     * or null: "webapps" holds the web-app table columns (WebAppColumnsDescriptorWrapper: fields by
     * fix tag, columns of fields, the watchlist's default columns, by the ids ColumnChooserDefaults
     * names, and the contract details' market data panel columns per security type).
     */
    public static String descriptor(String fileName) throws org.json.JSONException {
        if (!"webapps".equals(fileName)) {
            return null;
        }
        Object[][] fields = {{"SYMBOL", FixTags.SYMBOL}, {"LAST_PRICE", FixTags.LAST_PRICE}, {"CHANGE", FixTags.CHANGE},
            {"CHANGE_PERCENT", FixTags.CHANGE_PERCENT}, {"BID", FixTags.BID}, {"ASK", FixTags.ASK}};
        String[][] columns = {{"INSTRUMENT", "Instrument", "SYMBOL"}, {"LAST", "Last", "LAST_PRICE"}, {"CHANGE", "Change", "CHANGE"},
            {"PCT_CHANGE", "Change %", "CHANGE_PERCENT"}, {"BID", "Bid", "BID"}, {"ASK", "Ask", "ASK"}};
        org.json.JSONArray fieldList = new org.json.JSONArray();
        for (Object[] field : fields) {
            int tag = ((FixTags.FixTagDescription) field[1]).getId();
            fieldList.put(new org.json.JSONObject().put("id", field[0]).put("fix_tag", tag).put("mask_id", tag));
        }
        org.json.JSONArray columnList = new org.json.JSONArray();
        org.json.JSONArray watchlist = new org.json.JSONArray();
        for (String[] column : columns) {
            columnList.put(new org.json.JSONObject().put("id", column[0]).put("display_name", column[1])
                    .put("fields", new org.json.JSONArray().put(column[2])));
            if (!"PCT_CHANGE".equals(column[0])) {
                watchlist.put(column[0]);
            }
        }
        // the contract details' market data panel, per security type (default_md_columns)
        org.json.JSONArray mdColumns = new org.json.JSONArray();
        for (String secType : new String[] {"STK", "OPT", "FUT", "CASH"}) {
            mdColumns.put(new org.json.JSONObject().put("secType", secType).put("columns", new org.json.JSONArray().put("LAST").put("CHANGE").put("BID").put("ASK")));
        }
        return new org.json.JSONObject().put("webapps", new org.json.JSONArray()).put("fields", fieldList).put("columns", columnList)
                .put("default_columns", new org.json.JSONArray().put(new org.json.JSONObject().put("table", "WATCHLIST").put("columns", watchlist))
                        .put(new org.json.JSONObject().put("table", "OPTION_CHAIN").put("columns", new org.json.JSONArray().put("BID").put("ASK").put("LAST"))))
                .put("default_md_columns", mdColumns).toString();
    }

    public static void register(BrokerServer server) {
        server.register("i", QuotesJob::onMarketData);
    }

    /** One subscribed record: its contract (or its combo's key) and the tags it asked for. */
    record Subscription(int conid, BigInteger fields, String combo) {
    }

    static void onMarketData(Session session, Fix request) {
        Map<String, Subscription> subscriptions = subscriptions(session);
        State state = session.getServer().getState();
        Map<String, Subscription> asked = new LinkedHashMap<>();
        String conidEx = null;
        String serverId = null;
        // the fields in the order sent: 20482 and 55 begin a record, 20274 names its fields
        for (String token : request.encode().split(FixUtils.SOH_STRING)) {
            int equals = token.indexOf('=');
            String tag = equals > 0 ? token.substring(0, equals) : "";
            String value = token.substring(equals + 1);
            if (tag.equals(String.valueOf(FixTags.ROUTE_CODE.getId()))) {
                conidEx = value;
            } else if (tag.equals(String.valueOf(FixTags.SYMBOL.getId()))) {
                serverId = value;
            } else if (tag.equals(String.valueOf(FixTags.LEGS.getId())) && serverId != null && conidEx != null) {
                BigInteger fields = value.isEmpty() ? BigInteger.ZERO : new BigInteger(Base64.getDecoder().decode(value));
                Contract contract = state.find(conid(conidEx));
                String combo = contract == null && OptionsJob.comboLegs(state, conidEx) != null ? conidEx : null;
                if (fields.signum() == 0 || contract == null && combo == null) {
                    subscriptions.remove(serverId);
                    positionsSent(session).remove(serverId);
                } else {
                    asked.put(serverId, new Subscription(contract == null ? 0 : contract.getConid(), fields, combo));
                    positionsSent(session).remove(serverId); // a (re)subscribed record gets its position amount again
                }
                conidEx = null;
                serverId = null;
            }
        }
        subscriptions.putAll(asked);
        if (!asked.isEmpty()) {
            session.send(quotes(session, request.reply(), asked, true));
        }
    }

    /** The conid of "conid@exchange" (or of a bare conid); 0 when it is none. */
    static int conid(String conidEx) {
        String conid = conidEx.contains("@") ? conidEx.substring(0, conidEx.indexOf('@')) : conidEx;
        try {
            return Integer.parseInt(conid);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The position amount last sent per server id. */
    @SuppressWarnings("unchecked")
    static Map<String, String> positionsSent(Session session) {
        return (Map<String, String>) session.getAttributes().computeIfAbsent(POSITIONS, key -> new java.util.concurrent.ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Subscription> subscriptions(Session session) {
        return (Map<String, Subscription>) session.getAttributes().computeIfAbsent(SUBSCRIPTIONS, key -> {
            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "stand-in quotes #" + session.getId());
                thread.setDaemon(true);
                return thread;
            });
            Map<String, Subscription> map = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
            timer.scheduleAtFixedRate(() -> {
                if (!session.getServer().getSessions().contains(session)) {
                    timer.shutdown();
                    return;
                }
                Map<String, Subscription> copy;
                synchronized (map) {
                    copy = new LinkedHashMap<>(map);
                }
                if (!copy.isEmpty()) {
                    session.send(quotes(session, new Fix("i"), copy, false));
                }
            }, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
            return map;
        });
    }

    /**
     * The subscriptions' fields now, one group each (20311, 6119 its server id, the asked tags),
     * after 20502 with the first server id; the close is the quote rule's price at the start of today.
     * The position (72, with its market value, average price and unrealized P&L as the portfolio's)
     * is the session's account's; its amount goes as the record's identifier
     * (20243, which the details' position section reads) when it differs from the last one sent, or
     * the record was asked for again (the app wipes a record whose last listener left). The answer to
     * a request also gives each record its security type, asked or not: a wiped record asked anew by
     * the contract details alone (whose fields don't name it) lost it, and Impact's market data
     * section shows a stock's dividend only when its record is a stock's.
     */
    static Fix quotes(Session session, Fix message, Map<String, Subscription> subscriptions, boolean answer) {
        State state = session.getServer().getState();
        Map<String, String> sentPositions = positionsSent(session);
        message.put(FixTags.SERVER_ID_TAG.getId(), subscriptions.keySet().iterator().next());
        long startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        subscriptions.forEach((serverId, subscription) -> {
            if (subscription.combo() != null) {
                message.put(FixTags.MARKET_DATA.getId(), serverId).put(FixTags.SERVER_ID.getId(), serverId);
                OptionsJob.comboQuote(state, subscription.combo(), subscription.fields(), message);
                return;
            }
            Contract contract = state.find(subscription.conid());
            int conid = contract.getConid();
            double last = state.last(conid);
            double close = state.last(conid, startOfDay);
            double change = State.round(last - close, contract.getTick());
            Map<Integer, Object> values = new LinkedHashMap<>();
            values.put(FixTags.SYMBOL.getId(), contract.getLocalSymbol());
            values.put(FixTags.SEC_TYPE.getId(), contract.getSecType());
            values.put(FixTags.EXCHANGE.getId(), contract.getExchange());
            values.put(FixTags.COMPANY_NAME.getId(), contract.getDescription());
            values.put(FixTags.DESCRIPTION.getId(), contract.getDescription());
            values.put(FixTags.CONTRACT_DESCRIPTION.getId(), contract.getDescription()); // asked by Impact's details
            values.put(FixTags.LAST_PRICE.getId(), last);
            values.put(FixTags.BID.getId(), state.bid(conid));
            values.put(FixTags.ASK.getId(), state.ask(conid));
            values.put(FixTags.CLOSE.getId(), close);
            double[] today = range(state, conid, startOfDay);
            values.put(FixTags.HIGH.getId(), today[1]);
            values.put(FixTags.LOW.getId(), today[0]);
            values.put(FixTags.CHANGE.getId(), change);
            values.put(FixTags.CHANGE_PERCENT.getId(), String.format(Locale.ROOT, "%.2f%%", 100 * change / close));
            Positions.Position position = Positions.of(state).find(session.getAccount(), conid);
            double quantity = position == null ? 0 : position.quantity;
            values.put(FixTags.POSITION.getId(), PortfolioJob.number(quantity));
            values.put(FixTags.MARKET_VALUE.getId(), PortfolioJob.money(quantity * last * Positions.multiplier(contract)));
            values.put(FixTags.AVERAGE_PRICE.getId(), PortfolioJob.number(position == null ? 0 : position.avgCost));
            values.put(FixTags.UNREALIZED_PNL.getId(), PortfolioJob.money(position == null ? 0 : quantity * (last - position.avgCost) * Positions.multiplier(contract)));
            values.put(FixTags.CAN_CLOSE_POSITION.getId(), quantity != 0); // a held position may be closed (Record.canClose)
            values.put(FixTags.IS_PHYSICAL_DELIVERY_CONTRACT.getId(), "FUT".equals(contract.getSecType())); // a future is delivered (Record.isDeliverable)
            values.put(app.columnids.MarketField.U1, true); // its contracts may be traded from the chart (ChartTraderModel)
            values.putAll(DividendsJob.quoteFields(contract)); // a stock's dividend (Impact's market data section)
            values.putAll(PositionValuesJob.quoteFields(position, last)); // a held position's cost basis and return (the details' position section)
            values.putAll(MostActiveJob.quoteFields(contract)); // a stock's Impact effect (Impact's search lists)
            message.put(FixTags.MARKET_DATA.getId(), serverId).put(FixTags.SERVER_ID.getId(), serverId);
            values.forEach((tag, value) -> {
                if (subscription.fields().testBit(tag) || TradesJob.asksQuote(subscription.fields()) || answer && tag == FixTags.SEC_TYPE.getId()) {
                    message.put(tag, value);
                }
            });
            OptionsJob.exercisable(session, contract, message);
            OptionsJob.prices(state, contract, subscription.fields(), message);
            OptionsJob.derivatives(contract, message);
            DescriptionsJob.describe(contract, subscription.fields(), message);
            SectionsJob.sections(contract, subscription.fields(), message);
            TradesJob.markUpdate(message, subscription.fields());
            if (subscription.fields().testBit(FixTags.POSITION.getId()) && !values.get(FixTags.POSITION.getId()).equals(sentPositions.get(serverId))) {
                sentPositions.put(serverId, (String) values.get(FixTags.POSITION.getId()));
                message.put(FixTags.IDENTIFIER.getId(), values.get(FixTags.POSITION.getId()));
            }
            // the contract details field (MarketField.CONTRACT_DETAILS) brings the contract's description
            if (subscription.fields().testBit(30068)) {
                message.put(FixTags.CONTRACT_DESCRIPTION.getId(), contract.getDescription());
            }
            // the currency asked (MarketField.CURRENCY) is read from 20595 (DeliveryCapableActivity.getCurrency);
            // without it the record's currency falls back to its conidEx's exchange
            if (subscription.fields().testBit(app.columnids.MarketField.CURRENCY)) {
                message.put(FixTags.TRADE_CODE_TAG.getId(), contract.getCurrency());
            }
            // the 52-week range asked (MarketField.WEEK_52_HIGH) is read from 20628 and 20629 (Record)
            if (subscription.fields().testBit(app.columnids.MarketField.WEEK_52_HIGH)) {
                double[] year = range(state, conid, System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000);
                message.put(FixTags.WEEK52_HIGH.getId(), year[1]).put(FixTags.WEEK52_LOW.getId(), year[0]);
            }
            // Impact's details ask (MarketField.IMPACT_ELIGIBLE) whether Impact trades the contract (its stocks and options)
            if (subscription.fields().testBit(30122)) {
                message.put(FixTags.IMPACT_TRADE_ELIGABLE.getId(), "STK".equals(contract.getSecType()) || "OPT".equals(contract.getSecType()))
                    .put(FixTags.CONTRACT_DESCRIPTION.getId(), contract.getDescription());
            }
        });
        return message;
    }

    /**
     * The lowest and the highest last price from the given time until now: the wave sampled each
     * second, over one swing at most, since it repeats.
     */
    private static double[] range(State state, int conid, long from) {
        long now = System.currentTimeMillis();
        double[] range = {state.last(conid, now), state.last(conid, now)};
        for (long time = Math.max(from, now - State.PERIOD_MS); time < now; time += 1000) {
            range[0] = Math.min(range[0], state.last(conid, time));
            range[1] = Math.max(range[1], state.last(conid, time));
        }
        return range;
    }
}
