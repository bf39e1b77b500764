// A plain stand-in for the broker's server (not the real one): the portfolio, the account values
// and the closing of all positions.
package server;

import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The portfolio of an account ("U", "UF": UPortfolio's subscription), its values on the account
 * page ("AccountQuery", AccountQueryMessage's placeholder type; AccountGroupInfo reads the reply)
 * and the order entry's funds ("AP" of request type A, BuyingPowerRequest; AccountFundsCommand
 * reads "Tag=value;..."), and the close-all request ("CL" with a request mode, ClOrderRequest).
 * Values come from Positions and the state's quotes.
 */
public final class PortfolioJob {
    /** The session attribute under which the account of the session's portfolio subscription is kept. */
    private static final String SUBSCRIPTION = "portfolio.subscription";
    /** The session attribute (with the account) under which the conids of the positions sent to the session are kept. */
    private static final String SENT = "portfolio.sent.";

    private PortfolioJob() {
    }

    public static void register(BrokerServer server) {
        for (String type : new String[] {"U", "UF"}) {
            server.register(type, PortfolioJob::onPortfolio);
        }
        server.register("AccountQuery", PortfolioJob::onAccountQuery);
        server.register("AP", PortfolioJob::onFunds);
        server.register("CL", PortfolioJob::onCloseAll);
        server.register("AccountChange", PortfolioJob::onAccountChange);
        // the subscribed sessions get the portfolio again when its positions change
        Positions.of(server.getState()).addListener(account -> {
            for (Session session : server.getSessions()) {
                Object[] subscription = (Object[]) session.getAttributes().get(SUBSCRIPTION);
                if (subscription != null && account.equals(subscription[1])) {
                    session.send(portfolio(session, new Fix((String) subscription[0]), account));
                }
            }
        });
    }

    /**
     * The portfolio's part of the web-app columns descriptor (the "webapps" file that the login's
     * download hands out, QuotesJob.descriptor): the position fields the portfolio message carries
     * (POSITION, MARKET_VALUE, UNREALIZED_PNL), their columns and the portfolio's default columns
     * (with the descriptor's INSTRUMENT), which the portfolio's layout reads by its table id, and the
     * legacy keys that name the sort order of the Instrument and Unrealized P&L columns.
     */
    static String descriptor(String body) throws org.json.JSONException {
        if (body == null) {
            return null;
        }
        org.json.JSONObject root = new org.json.JSONObject(body);
        Object[][] columns = {{"POSITION", "Position", FixTags.POSITION}, {"MARKET_VALUE", "Market value", FixTags.MARKET_VALUE},
            {"UNREALIZED_PL", "Unrealized P&L", FixTags.UNREALIZED_PNL}};
        org.json.JSONArray defaults = new org.json.JSONArray().put("INSTRUMENT");
        for (Object[] column : columns) {
            int tag = ((FixTags.FixTagDescription) column[2]).getId();
            root.getJSONArray("fields").put(new org.json.JSONObject().put("id", column[0]).put("fix_tag", tag).put("mask_id", tag));
            root.getJSONArray("columns").put(new org.json.JSONObject().put("id", column[0]).put("display_name", column[1])
                    .put("fields", new org.json.JSONArray().put(column[0])));
            defaults.put(column[0]);
        }
        root.getJSONArray("default_columns").put(new org.json.JSONObject().put("table", "PORTFOLIO").put("columns", defaults));
        // the portfolio's sort orders (PortfolioSortHelper's keys) by the columns that sort by them
        root.put("legacy_keys", new org.json.JSONObject().put("SYMBOL", "INSTRUMENT").put("UNREALIZED_PNL", "UNREALIZED_PL"));
        return root.toString();
    }

    /** A subscription gets the account's portfolio now and on each change; an unsubscribe ends it. */
    static void onPortfolio(Session session, Fix request) {
        if ("1".equals(request.get(FixTags.UNSUBSCRIBE_FLAG.getId()))) {
            session.getAttributes().remove(SUBSCRIPTION);
            return;
        }
        String account = account(session, request.get(FixTags.ACCOUNT.getId()));
        session.getAttributes().put(SUBSCRIPTION, new Object[] {request.type(), account});
        session.send(portfolio(session, request.reply(), account));
    }

    /**
     * The portfolio as UPortfolio and PositionParser read it: the account's partition (20384, which
     * UPortfolio hands to its listeners) and a group per position (20401), with the fields the
     * portfolio columns show: the last price (BASE_CODE), the quantity (ALTERNATE_ID), the
     * unrealized P&L (CATEGORY, and PNL_TEXT that the sort reads) and the market value.
     */
    static Fix portfolio(Session session, Fix message, String account) {
        State state = session.getServer().getState();
        message.put(FixTags.ACCOUNT.getId(), account)
                .put(FixTags.PARTITION_TAG_DESC.getId(), 1)
                .put(FixTags.PARTITION_ID.getId(), 1)
                .put(FixTags.SUB_TYPE_ID.getId(), 1)
                .put(FixTags.LABEL.getId(), account);
        // the positions sent before to this session and closed since go again with quantity 0:
        // the app's portfolio keeps each position it was sent until it is sent again (UPortfolio)
        @SuppressWarnings("unchecked")
        java.util.Set<Integer> sent = (java.util.Set<Integer>) session.getAttributes().computeIfAbsent(SENT + account, key -> new java.util.LinkedHashSet<Integer>());
        List<Positions.Position> positions = new ArrayList<>(Positions.of(state).list(account));
        for (int conid : sent) {
            if (Positions.of(state).find(account, conid) == null) {
                Positions.Position closed = new Positions.Position(state.find(conid));
                closed.avgCost = state.last(conid);
                positions.add(closed);
            }
        }
        for (Positions.Position position : positions) {
            sent.add(position.contract.getConid());
            Contract contract = position.contract;
            double last = state.last(contract.getConid());
            double multiplier = Positions.multiplier(contract);
            double value = position.quantity * last * multiplier;
            double pnl = position.quantity * (last - position.avgCost) * multiplier;
            message.put(FixTags.POSITION_TAG_DESC.getId(), account)
                    .put(FixTags.TRADING_CODE.getId(), conidEx(contract))
                    .put(FixTags.CONID.getId(), contract.getConid())
                    .put(FixTags.SYMBOL.getId(), contract.getSymbol())
                    .put(FixTags.DESCRIPTION.getId(), contract.getLocalSymbol())
                    .put(FixTags.SECURITY_TYPE.getId(), contract.getSecType())
                    .put(FixTags.CURRENCY.getId(), contract.getCurrency())
                    .put(FixTags.ALTERNATE_ID.getId(), number(position.quantity))
                    .put(FixTags.BASE_CODE.getId(), number(last))
                    .put(FixTags.AVG_PRICE.getId(), number(position.avgCost))
                    .put(FixTags.POSITION.getId(), number(position.quantity))
                    .put(FixTags.MARKET_VALUE.getId(), money(value))
                    .put(FixTags.UNREALIZED_PNL.getId(), money(pnl))
                    .put(FixTags.CATEGORY.getId(), money(pnl))
                    .put(FixTags.PNL_TEXT.getId(), money(pnl))
                    .put(FixTags.NET_CHANGE.getId(), number(State.round(last - state.last(contract.getConid(), java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()), contract.getTick())))
                    .put(FixTags.VOLUME_LIMIT.getId(), 0);
        }
        return message;
    }

    /**
     * One kind of account values (the query: B balances, M margins, F funds, K market values) of
     * one account, as AccountGroupInfo reads them: the account's column (20229) with an item
     * (20227) per value, its name (20012) and its value (20011).
     */
    static void onAccountQuery(Session session, Fix request) {
        String account = request.get(FixTags.ACCOUNT_ID.getId());
        Values values = values(session, account);
        if (values == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No account " + account));
            return;
        }
        Fix reply = request.reply().put(FixTags.GROUP_NAME.getId(), account)
                .put(FixTags.GROUP_START.getId(), account);
        String query = request.get(FixTags.QUERY.getId());
        if ("M".equals(query)) {
            item(reply, "Initial margin", values.initialMargin);
            item(reply, "Maintenance margin", values.maintenanceMargin);
            item(reply, "Excess liquidity", values.netLiquidation - values.maintenanceMargin);
            item(reply, "Buying power", values.buyingPower());
        } else if ("F".equals(query)) {
            item(reply, "Available funds", values.availableFunds());
            item(reply, "Buying power", values.buyingPower());
            item(reply, "Cash", values.cash);
        } else if ("K".equals(query)) {
            for (Positions.Position position : Positions.of(session.getServer().getState()).list(account)) {
                item(reply, position.contract.getLocalSymbol(), values.valueOf(position));
            }
            item(reply, "Gross position value", values.grossPositionValue);
        } else {
            item(reply, "Net liquidation", values.netLiquidation);
            item(reply, "Cash", values.cash);
            item(reply, "Gross position value", values.grossPositionValue);
            item(reply, "Unrealized P&L", values.unrealizedPnl);
        }
        session.send(reply);
    }

    /**
     * The session switches to another of the user's accounts ("AccountChange", AccountChangeMessage's
     * placeholder type, 7719 the account); an unknown account is refused with an error text.
     */
    static void onAccountChange(Session session, Fix request) {
        String account = request.get(FixTags.REQUESTED_ACCT.getId());
        if (session.getServer().getState().account(account) == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No account " + account));
            return;
        }
        session.setAccount(account);
        session.send(request.reply().put(FixTags.REQUESTED_ACCT.getId(), account));
    }

    /** The funds that the order entry asks for (its tags), as "Tag=value;..."; a negated request ends the subscription. */
    static void onFunds(Session session, Fix request) {
        if (!"A".equals(request.get(FixTags.REQUEST_TYPE.getId())) || "1".equals(request.get(FixTags.NEGATED_FLAG.getId()))) {
            return;
        }
        String account = account(session, request.get(FixTags.ACCOUNT_CODE.getId()));
        Values values = values(session, account);
        List<String> items = new ArrayList<>();
        String tags = request.get(FixTags.TAGS.getId());
        for (String tag : tags == null ? new String[0] : tags.split(";")) {
            double value = "BuyingPower".equals(tag) ? values.buyingPower() : "AvailableFunds".equals(tag)
                    ? values.availableFunds() : "NetLiquidation".equals(tag) ? values.netLiquidation : 0;
            items.add(tag + "=" + money(value));
        }
        session.send(request.reply().put(FixTags.SUB_TYPE_TAG.getId(), "A")
                .put(FixTags.ACCOUNT_CODE.getId(), account)
                .put(FixTags.ACCOUNT_VALUES.getId(), String.join(";", items)));
    }

    /**
     * Close all positions: the cost report request (mode F) is answered with no report; the
     * transmit (mode P) closes each of the account's positions of the chosen kind and side at the
     * last price, and the answer carries no error; with none of them to close it is refused with
     * an error text.
     */
    static void onCloseAll(Session session, Fix request) {
        String mode = request.get(FixTags.REQUEST_MODE.getId());
        if (!"P".equals(mode) && !"F".equals(mode)) {
            return; // not a close-all request: "CL" is the watchlists' type too
        }
        if ("P".equals(mode)) {
            State state = session.getServer().getState();
            Positions positions = Positions.of(state);
            String secType = request.get(FixTags.LABEL.getId());
            String side = request.get(FixTags.SYMBOL.getId());
            int closed = 0;
            for (Positions.Position position : positions.list(session.getAccount())) {
                if (!chosen(position, secType, side)) {
                    continue;
                }
                positions.fill(session.getAccount(), position.contract.getConid(), -position.quantity,
                        state.last(position.contract.getConid()));
                closed++;
            }
            if (closed == 0) {
                session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No positions to close in account " + session.getAccount()));
                return;
            }
        }
        session.send(request.reply());
    }

    /**
     * Whether the close-all panel's choices take the position: its kind (OrderCapPanel's secTypes,
     * sent as the label: ALL, Stock, Option, Futures, ...) and side (sent as the symbol:
     * SHORT_LONG, LONG, SHORT).
     */
    static boolean chosen(Positions.Position position, String secType, String side) {
        String type = position.contract.getSecType();
        boolean kind = secType == null || "ALL".equals(secType) || "Stock".equals(secType) && "STK".equals(type)
                || "Option".equals(secType) && "OPT".equals(type) || "Futures".equals(secType) && "FUT".equals(type);
        return kind && !("LONG".equals(side) && position.quantity < 0) && !("SHORT".equals(side) && position.quantity > 0);
    }

    /** The account values of one account, computed from its cash, positions and the quotes. */
    static final class Values {
        double cash;
        double grossPositionValue;
        double netLiquidation;
        double unrealizedPnl;
        double initialMargin;
        double maintenanceMargin;
        private final Positions m_positions;
        private final Account m_account;
        private final State m_state;

        Values(State state, Account account) {
            m_state = state;
            m_account = account;
            m_positions = Positions.of(state);
            cash = account.getCash();
            for (Positions.Position position : m_positions.list(account.getId())) {
                double value = valueOf(position);
                grossPositionValue += Math.abs(value);
                unrealizedPnl += m_positions.toBase(account, position.quantity * (m_state.last(position.contract.getConid())
                        - position.avgCost) * Positions.multiplier(position.contract), position.contract.getCurrency());
                netLiquidation += value;
            }
            netLiquidation += cash;
            // Reg T: half the gross value to open, a quarter to keep
            initialMargin = grossPositionValue / 2;
            maintenanceMargin = grossPositionValue / 4;
        }

        /** The position's market value in the account's base currency. */
        double valueOf(Positions.Position position) {
            double value = position.quantity * m_state.last(position.contract.getConid()) * Positions.multiplier(position.contract);
            return m_positions.toBase(m_account, value, position.contract.getCurrency());
        }

        double availableFunds() {
            return netLiquidation - initialMargin;
        }

        /** Four times the excess over the maintenance margin (day-trading leverage), never below zero. */
        double buyingPower() {
            return Math.max(0, 4 * (netLiquidation - maintenanceMargin));
        }
    }

    private static Values values(Session session, String account) {
        State state = session.getServer().getState();
        Account found = state.account(account);
        return found == null ? null : new Values(state, found);
    }

    private static void item(Fix reply, String name, double value) {
        reply.put(FixTags.GROUP_ITEM.getId(), name).put(FixTags.ACCOUNT_ITEM_NAME.getId(), name)
                .put(FixTags.ACCOUNT_ITEM_KEY.getId(), money(value));
    }

    /** The account named, else the session's. */
    private static String account(Session session, String account) {
        return account == null || account.isEmpty() ? session.getAccount() : account;
    }

    /** The contract's key as the app's ComboContract reads it: conid@exchange. */
    static String conidEx(Contract contract) {
        return contract.getConid() + "@" + contract.getExchange();
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%,.2f", value);
    }

    static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
