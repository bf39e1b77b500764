// A plain stand-in for the broker's server (not the real one): order entry, preview, submit,
// modify and cancel, and the orders and order status subscriptions.
package server;

import app.text.tags.FixTags;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The order jobs as the app's code sends and reads them (orders/*Message, OrderFields3,
 * feedback/state/OrderPreview, OrderRulesResponse, OrderFields.parseOrders). Orders go into the
 * server's Book; each second the open ones are matched against the quote, and every change goes
 * to the clients' orders ("l"/"ll") and order status ("m") subscriptions under their request ids.
 */
public final class OrdersJob {
    /** Session attributes: the orders subscription requests by request id, and the status subscriptions by order id. */
    static final String ORDERS_SUBS = "orders.subscriptions";
    static final String STATUS_SUBS = "orders.status";
    /** An order's time as the orders page reads it (GMT, PortfolioOrderRow.orderTimeParser). */
    static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss").withZone(ZoneOffset.UTC);

    private OrdersJob() {
    }

    public static void register(BrokerServer server) {
        server.register("OrderEntry", (session, request) -> log(session, "order entry for " + request.get(FixTags.CONIDEX.getId())
                + ("1".equals(request.get(FixTags.UNSUBSCRIBE_FLAG.getId())) ? " stops" : " starts")));
        server.register("Rules", OrdersJob::onRules);
        server.register("OrderParams", OrdersJob::onParams);
        server.register("OrderDefaults", OrdersJob::onDefaults);
        server.register("Routing", OrdersJob::onRouting);
        server.register("q", OrdersJob::onPreview);
        server.register("d", OrdersJob::onSubmit);
        server.register("F", OrdersJob::onCancel);
        server.register("Cancel", OrdersJob::onCancel);
        server.register("m", OrdersJob::onStatus);
        server.register("l", OrdersJob::onOrders);
        server.register("ll", OrdersJob::onOrders);
        Timer timer = new Timer("stand-in order matcher", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                matchAll(server);
            }
        }, 1000, 1000);
    }

    /** The conid of a conidex ("265598", "265598@SMART", "a#265598"). */
    static int conid(String conidEx) {
        if (conidEx == null) {
            return 0;
        }
        String text = conidEx.substring(conidEx.indexOf('#') + 1);
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
    }

    static Double number(String text) {
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** The price as the contract quotes it: no more decimals than its tick has. */
    static String price(Contract contract, double value) {
        return State.round(value, contract.getTick()) + "";
    }

    /** The order's rules: its order types, times in force, price increment and the accounts. */
    static void onRules(Session session, Fix request) {
        if (!request.has(FixTags.SIDE.getId())) {
            return; // the contract's own rules (no order side): not the order entry's
        }
        State state = session.getServer().getState();
        Contract contract = state.find(conid(request.get(FixTags.CONIDEX.getId())));
        if (contract == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No such contract: " + request.get(FixTags.CONIDEX.getId())));
            return;
        }
        StringBuilder accounts = new StringBuilder();
        for (Account account : state.getAccounts()) {
            accounts.append(accounts.length() > 0 ? ";" : "").append(account.getId());
        }
        Presets presets = Presets.of(session);
        session.send(request.reply()
                .put(FixTags.ORDER_TYPES.getId(), contract.isFx() ? "LIMIT;MARKET" : "LIMIT;MARKET;STOP;STOP_LIMIT")
                .put(FixTags.TIMES_IN_FORCE.getId(), contract.isFx() ? "DAY;GTC;IOC" : "DAY;GTC")
                .put(FixTags.PRICE_THRESHOLDS.getId(), 0)
                .put(FixTags.PRICE_INCREMENT_LABELS.getId(), price(contract, contract.getTick()))
                .put(FixTags.SIZE_INCREMENT.getId(), contract.isFx() ? 1000 : 1)
                .put(FixTags.ORDER_SIZE.getId(), fmt(presets.get(contract.getSecType()).size))
                .put(FixTags.FRACTIONAL_SUPPORTED.getId(), false)
                .put(FixTags.CURRENCY.getId(), contract.getCurrency())
                .put(FixTags.LIMIT_PRICE_2.getId(), price(contract, state.last(contract.getConid())))
                .put(FixTags.STOP_PRICE_2.getId(), price(contract, state.last(contract.getConid())))
                .put(FixTags.ALLOWED_ALLOCATIONS.getId(), accounts)
                .put(FixTags.INCREMENT_RULE.getId(), presets.json(contract)));
    }

    /** The contract's algo strategies: the stand-in has none. */
    static void onParams(Session session, Fix request) {
        session.send(request.reply().put(FixTags.CONIDEX.getId(), request.get(FixTags.CONIDEX.getId())).put(FixTags.INCLUDE_ALGOS.getId(), ""));
    }

    /** The order defaults of a product (the preset) or of an existing order, as JSON. */
    static void onDefaults(Session session, Fix request) {
        State state = session.getServer().getState();
        String orderId = request.get(FixTags.ORDER_ID.getId());
        Book.Order order = orderId == null ? null : Book.of(session.getServer()).find(Long.parseLong(orderId));
        Contract contract = state.find(order != null ? order.conid : conid(request.get(FixTags.CONIDEX.getId())));
        if (contract == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No such contract or order"));
            return;
        }
        String json = order != null
                ? "{\"account\":\"" + order.account + "\",\"orderType\":\"" + order.type + "\",\"size\":" + order.size + ",\"tif\":\"" + order.tif + "\"}"
                : Presets.of(session).json(contract);
        session.send(request.reply().put(FixTags.JSON_PAYLOAD.getId(), json));
    }

    /** The route: the first directed exchange asked for, else the contract's exchange. */
    static void onRouting(Session session, Fix request) {
        Contract contract = session.getServer().getState().find(conid(request.get(FixTags.CONIDEX.getId())));
        String directed = request.get(FixTags.DIRECTED_EXCHANGE.getId());
        String route = directed != null ? directed.split(";")[0] : contract != null ? contract.getExchange() : null;
        session.send(route == null ? request.reply().put(FixTags.ERROR_TEXT.getId(), "No route")
                : request.reply().put(FixTags.ROUTE_CODE.getId(), route));
    }

    /**
     * The order the request describes (a new one, or the change of the open order of ORDER_ID),
     * checked, not booked: null after the error has been sent.
     */
    static Book.Order read(Session session, Fix request, Book book) {
        State state = session.getServer().getState();
        String orderId = request.get(FixTags.ORDER_ID.getId());
        Book.Order existing = orderId == null ? null : book.find(Long.parseLong(orderId));
        String conidEx = request.get(FixTags.CONIDEX.getId());
        // a combo's key ("265598;;;<leg>/+1,...") names no contract of the book, not its underlying
        Contract contract = state.find(existing != null ? existing.conid : conidEx != null && conidEx.contains(";") ? 0 : conid(conidEx));
        String account = request.get(FixTags.ACCOUNT.getId());
        account = account != null ? account : existing != null ? existing.account : session.getAccount();
        String side = request.get(FixTags.SIDE.getId());
        Double size = number(request.get(FixTags.SIZE.getId()));
        Double cash = number(request.get(FixTags.CASH_QUANTITY_VALUE.getId()));
        if (size == null && cash != null && contract != null) {
            size = cash / state.last(contract.getConid()); // a cash quantity (the converter's order): what it buys at the quote
        }
        String type = request.get(FixTags.TYPE.getId());
        type = type != null ? type : request.get(FixTags.ORDER_TYPE.getId());
        Double limit = number(request.get(FixTags.LIMIT_PRICE.getId()));
        Double stop = number(request.get(FixTags.STOP_PRICE.getId()));
        String error = contract == null ? "No such contract"
                : orderId != null && (existing == null || !existing.isOpen()) ? "Order " + orderId + " is not open"
                : state.account(account) == null ? "No such account: " + account
                : side == null && existing == null ? "No order side"
                : size == null || size <= 0 ? "The quantity must be more than 0"
                : type == null ? "No order type"
                : !type.equals("MARKET") && !type.equals("STOP") && limit == null ? "A limit order needs a limit price"
                : type.startsWith("STOP") && stop == null ? "A stop order needs a stop price"
                : null;
        if (error != null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), error));
            return null;
        }
        Book.Order order = new Book.Order(existing != null ? existing.id : 0, account, contract.getConid(), contract.getSymbol(),
                existing != null ? existing.side : side.charAt(0));
        order.size = size;
        order.type = type;
        order.limit = type.equals("MARKET") || type.equals("STOP") ? null : limit;
        order.stop = type.startsWith("STOP") ? stop : null;
        String tif = request.get(FixTags.TIF.getId());
        order.tif = tif != null ? tif : existing != null ? existing.tif : "DAY";
        return order;
    }

    /**
     * The preview: amount, commission and total (AMOUNTS), the equity with loan value, the initial
     * margin (a quarter of the position's value) and the position before, by and after the order.
     */
    static void onPreview(Session session, Fix request) {
        Book book = Book.of(session.getServer());
        Book.Order order = read(session, request, book);
        if (order == null) {
            return;
        }
        State state = session.getServer().getState();
        Contract contract = state.find(order.conid);
        double last = state.last(order.conid);
        double amount = order.size * order.price(last);
        double commission = Book.commission(order.size);
        double sign = order.isBuy() ? 1 : -1;
        double cash = state.account(order.account).getCash();
        double position = 0;
        for (Book.Fill fill : book.fills()) {
            if (fill.account.equals(order.account) && fill.conid == order.conid) {
                position += fill.signedSize();
            }
        }
        double margin = Math.abs(position) * last * 0.25;
        double marginAfter = Math.abs(position + sign * order.size) * last * 0.25;
        session.send(request.reply()
                .put(FixTags.PREVIEW_OK.getId(), true)
                .put(FixTags.AMOUNTS.getId(), money(amount) + " " + contract.getCurrency() + ";" + money(commission) + ";" + money(amount + sign * commission))
                .put(FixTags.EQUITIES.getId(), money(cash) + ";" + money(-sign * amount - commission) + ";" + money(cash - sign * amount - commission))
                .put(FixTags.MARGINS.getId(), money(margin) + ";" + money(marginAfter - margin) + ";" + money(marginAfter))
                .put(FixTags.POSITIONS.getId(), fmt(position) + ";" + fmt(sign * order.size) + ";" + fmt(position + sign * order.size)));
    }

    static String fmt(double size) {
        return size == Math.rint(size) ? Long.toString((long) size) : Double.toString(size);
    }

    /**
     * A new order, or the change of an open one (ORDER_ID): refused with the error text when it
     * is beyond the account's buying power; else booked, answered with its id and status, and
     * matched against the quote at once (a market order fills).
     */
    static void onSubmit(Session session, Fix request) {
        BrokerServer server = session.getServer();
        Book book = Book.of(server);
        State state = server.getState();
        Book.Order order;
        synchronized (book) {
            order = read(session, request, book);
            if (order == null) {
                return;
            }
            Book.Order existing = book.find(order.id);
            double cost = order.size * order.price(state.last(order.conid));
            double power = book.buyingPower(order.account, state, existing);
            if (order.isBuy() && cost > power) {
                session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), String.format(Locale.US,
                        "The order's value %s exceeds the buying power %s of account %s", money(cost), money(power), order.account)));
                return;
            }
            order = book.put(order, existing);
        }
        log(session, (request.has(FixTags.ORDER_ID.getId()) ? "modified " : "booked ") + describe(order));
        session.send(request.reply().put(FixTags.ORDER_ID.getId(), order.id).put(FixTags.ACCOUNT.getId(), order.account)
                .put(FixTags.ORDER_STATUS.getId(), order.status));
        if (book.match(order, state.last(order.conid))) {
            filled(server, order);
        }
        publish(server, order);
    }

    /** Cancels the order of ORDER_ID ("F") or of CCP_ORDER_ID ("Cancel"); -1 cancels the account's open orders. */
    static void onCancel(Session session, Fix request) {
        BrokerServer server = session.getServer();
        Book book = Book.of(server);
        String id = request.get(FixTags.ORDER_ID.getId());
        id = id != null ? id : request.get(FixTags.CCP_ORDER_ID.getId());
        long orderId = id == null ? 0 : Long.parseLong(id);
        String account = request.get(FixTags.ACCOUNT.getId());
        StringBuilder failed = new StringBuilder();
        for (Book.Order order : book.orders()) {
            boolean wanted = orderId == -1 ? account == null || account.equals(order.account) : order.id == orderId;
            if (wanted && orderId != -1 && !order.isOpen()) {
                failed.append(failed.length() > 0 ? ";" : "").append(order.id);
            } else if (wanted && order.isOpen()) {
                synchronized (book) {
                    order.status = "Cancelled";
                }
                log(session, "cancelled " + describe(order));
                publish(server, order);
            }
        }
        if (orderId != -1 && book.find(orderId) == null) {
            failed.append(orderId);
        }
        if (request.has(Fix.ID)) {
            Fix reply = request.reply().put(FixTags.ORDER_ID.getId(), orderId);
            session.send(failed.length() == 0 ? reply : reply.put(FixTags.FAILURE_LIST.getId(), failed)
                    .put(FixTags.ERROR_TEXT.getId(), "Order " + failed + " is not open"));
        }
    }

    /** An order status request: its status now; a subscription ("S") gets each change too. */
    static void onStatus(Session session, Fix request) {
        if (!request.has(FixTags.ORDER_ID.getId())) {
            session.send(request.reply()); // the app's unsubscribe (OrderStatusSubscription.unsubscribe): no order named
            return;
        }
        Book.Order order = Book.of(session.getServer()).find(Long.parseLong(request.get(FixTags.ORDER_ID.getId())));
        if (order == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No order " + request.get(FixTags.ORDER_ID.getId())));
            return;
        }
        if ("S".equals(request.get(FixTags.SUBSCRIPTION_MODE.getId()))) {
            statusSubs(session).put(order.id, request.get(Fix.ID));
        }
        session.send(status(session.getServer(), request.get(Fix.ID), order));
    }

    @SuppressWarnings("unchecked")
    static Map<Long, String> statusSubs(Session session) {
        return (Map<Long, String>) session.getAttributes().computeIfAbsent(STATUS_SUBS, key -> new ConcurrentHashMap<Long, String>());
    }

    static Fix status(BrokerServer server, String requestId, Book.Order order) {
        Contract contract = server.getState().find(order.conid);
        return new Fix("m").put(Fix.REQUEST_ID, requestId)
                .put(FixTags.SUBSCRIPTION_MODE.getId(), order.isFinal() ? "C" : "S")
                .put(FixTags.CONID.getId(), order.conid)
                .put(FixTags.ORDER_ID.getId(), order.id)
                .put(FixTags.ACCOUNT.getId(), order.account)
                .put(FixTags.SYMBOL.getId(), contract.getLocalSymbol())
                .put(FixTags.SIDE.getId(), order.side)
                .put(FixTags.SIZE.getId(), fmt(order.size))
                .put(FixTags.ORDER_TYPE.getId(), order.type)
                .put(FixTags.LIMIT_PRICE.getId(), order.limit != null ? price(contract, order.limit) : null)
                .put(FixTags.STOP_PRICE.getId(), order.stop != null ? price(contract, order.stop) : null)
                .put(FixTags.ORDER_STATUS.getId(), order.status)
                .put(FixTags.CUM_FILL.getId(), fmt(order.filled))
                .put(FixTags.AVG_PRICE.getId(), order.filled > 0 ? price(contract, order.avgPrice) : null)
                .put(FixTags.TIF.getId(), order.tif)
                // the post-trade screens' fields (OrderStatusSubscription): the status, the total size and the descriptions
                .put(FixTags.ORD_STATUS.getId(), order.status)
                .put(FixTags.TOTAL_SIZE.getId(), fmt(order.size))
                .put(FixTags.ORDER_DESCRIPTION.getId(), description(contract, order, ""))
                .put(FixTags.ORDER_DESCRIPTION_WITH_CONTRACT.getId(), description(contract, order, " " + contract.getLocalSymbol()));
    }

    /** The order as the post-trade screen words it: side, size, the symbol if given, type and price (Buy 2 AAPL MARKET). */
    static String description(Contract contract, Book.Order order, String symbol) {
        return (order.isBuy() ? "Buy " : "Sell ") + fmt(order.size) + symbol + " " + order.type
                + (order.limit != null ? " " + price(contract, order.limit) : "") + (order.stop != null ? " stop " + price(contract, order.stop) : "");
    }

    /**
     * The orders subscription ("l" for all accounts, "ll" for one): the account's orders now
     * (all of them, or those of one contract or one order), and each change after. Each screen's
     * subscription is kept under its request id; the app's unsubscribe, a new request with an
     * empty account, names none of them (the app drops the replies of the ids it removed).
     */
    static void onOrders(Session session, Fix request) {
        String account = request.get(FixTags.ACCOUNT.getId());
        if (account == null || account.isEmpty()) {
            session.send(request.reply().put(FixTags.END_MARKER.getId(), true));
            return;
        }
        ordersSubs(session).put(request.get(Fix.ID), request);
        Fix reply = request.reply().put(FixTags.SNAPSHOT.getId(), true).put(FixTags.END_MARKER.getId(), true);
        for (Book.Order order : Book.of(session.getServer()).orders()) {
            if (wanted(request, order)) {
                row(session.getServer(), reply, order);
            }
        }
        session.send(reply);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Fix> ordersSubs(Session session) {
        return (Map<String, Fix>) session.getAttributes().computeIfAbsent(ORDERS_SUBS, key -> new ConcurrentHashMap<String, Fix>());
    }

    static boolean wanted(Fix subscription, Book.Order order) {
        String orderId = subscription.get(FixTags.ORDER_ID.getId());
        String conidEx = subscription.get(FixTags.CONIDEX.getId());
        return subscription.get(FixTags.ACCOUNT.getId()).equals(order.account)
                && (orderId == null || Long.parseLong(orderId) == order.id)
                && (conidEx == null || conid(conidEx) == order.conid);
    }

    /** One order's columns, in the same order for each (OrderFields.parseOrders reads them by index). */
    static Fix row(BrokerServer server, Fix message, Book.Order order) {
        Contract contract = server.getState().find(order.conid);
        String price = "MARKET".equals(order.type) ? "MKT" : price(contract, order.limit != null ? order.limit : order.stop);
        return message.put(FixTags.ORDER_ID.getId(), order.id)
                .put(FixTags.ACCOUNT.getId(), order.account)
                .put(FixTags.CONIDEX.getId(), order.conid + "@" + contract.getExchange())
                .put(FixTags.SYMBOL.getId(), contract.getLocalSymbol())
                .put(FixTags.SECURITY_TYPE.getId(), contract.getSecType())
                .put(FixTags.LISTING_EXCHANGE.getId(), contract.getExchange())
                .put(FixTags.DESCRIPTION.getId(), contract.getDescription())
                .put(FixTags.SIDE.getId(), order.side)
                .put(FixTags.SIZE.getId(), fmt(order.size))
                .put(FixTags.ORDER_TYPE.getId(), order.type)
                .put(FixTags.PRICE.getId(), price)
                .put(FixTags.TIF.getId(), order.tif)
                .put(FixTags.ORDER_STATUS.getId(), order.status)
                .put(FixTags.CUM_FILL.getId(), fmt(order.filled))
                .put(FixTags.AVG_PRICE.getId(), order.filled > 0 ? price(contract, order.avgPrice) : "")
                .put(FixTags.LAST_PRICE.getId(), price(contract, server.getState().last(order.conid)))
                .put(FixTags.ORDER_TIME.getId(), ORDER_TIME.format(Instant.ofEpochMilli(order.time)))
                .put(FixTags.ORDER_DETAILS_SHORT.getId(), (order.isBuy() ? "BUY " : "SELL ") + fmt(order.size) + " " + order.type + " " + price)
                // the chart's order line: its label (86) and its price (20067)
                .put(FixTags.ASK_PRICE.getId(), (order.isBuy() ? "BUY " : "SELL ") + fmt(order.size) + " @ " + price)
                .put(FixTags.BOARD_LOT.getId(), price);
    }

    /** Sends the order's change to each client that subscribed to it. */
    static void publish(BrokerServer server, Book.Order order) {
        for (Session session : server.getSessions()) {
            for (Fix subscription : ordersSubs(session).values()) {
                if (wanted(subscription, order)) {
                    session.send(row(server, new Fix(subscription.type()).put(Fix.REQUEST_ID, subscription.get(Fix.ID)), order));
                }
            }
            String statusId = statusSubs(session).get(order.id);
            if (statusId != null) {
                session.send(status(server, statusId, order));
                if (order.isFinal()) {
                    statusSubs(session).remove(order.id);
                }
            }
        }
    }

    /** A fill moves the account's position, which takes the order's value from its cash (a sale adds it), and the commission. */
    static void filled(BrokerServer server, Book.Order order) {
        List<Book.Fill> fills = Book.of(server).fills();
        Book.Fill fill = fills.get(fills.size() - 1);
        server.getState().account(fill.account).addCash(-fill.commission);
        Positions.of(server.getState()).fill(fill.account, fill.conid, fill.signedSize(), fill.price);
        BrokerServer.log("filled " + describe(order) + " at " + fill.price);
        TradesJob.publish(server, fill);
    }

    /** Matches the open orders of the book against the quote; each fill goes out. */
    static void matchAll(BrokerServer server) {
        Book book = Book.of(server);
        for (Book.Order order : book.orders()) {
            if (order.isOpen() && book.match(order, server.getState().last(order.conid))) {
                filled(server, order);
                publish(server, order);
            }
        }
    }

    static String describe(Book.Order order) {
        return "#" + order.id + " " + order.account + " " + (order.isBuy() ? "BUY " : "SELL ") + fmt(order.size) + " " + order.symbol
                + " " + order.type + (order.limit != null ? " " + order.limit : "") + (order.stop != null ? " stop " + order.stop : "") + " " + order.tif;
    }

    private static void log(Session session, String text) {
        BrokerServer.log("#" + session.getId() + " " + text);
    }
}
