// A plain stand-in for the broker's server (not the real one): the trades (executions) that the
// order book's fills made.
package server;

import app.text.tags.FixTags;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The trades requests as the app's code sends and reads them: "Trades" (trades/TradesMessage,
 * the account's trades, which stays subscribed: each new fill follows under its request id), "k"
 * (trade/TradeLookupRequest: one trade by its key) and "j" (trade/TradeUpdateRequest). A trade
 * goes as the columns of TradeCodec/TradeField, keyed by its execution id (TRADE_KEY).
 */
public final class TradesJob {
    static final String TRADES_SUB = "trades.subscription";

    private TradesJob() {
    }

    public static void register(BrokerServer server) {
        server.register("Trades", TradesJob::onTrades);
        server.register("k", (session, request) -> onTrade(session, request, request.get(FixTags.TRADE_KEY.getId())));
        server.register("j", (session, request) -> onTrade(session, request, request.get(FixTags.FIRM.getId())));
    }

    /**
     * Whether a market data request asks the contract details' default market fields
     * (ContractDetailsModel.DEFAULT_COLUMNS: placeholder ids, which the trade details' price panel
     * asks alone; its first, MarketField.w, stands for them): the stand-in answers them with the
     * contract's quote (QuotesJob).
     */
    static boolean asksQuote(java.math.BigInteger fields) {
        return fields.testBit(app.columnids.MarketField.w);
    }

    /**
     * The quote for those fields carries the update marker (20619), with which the record hands
     * the update to all its listeners (Record: without it only the listeners of the changed
     * fields' ids, which the placeholder ids are not).
     */
    static void markUpdate(Fix quote, java.math.BigInteger fields) {
        if (asksQuote(fields)) {
            quote.put(FixTags.UPDATE_MARKER.getId(), "1");
        }
    }

    /** The account's trades (all accounts' without one), in one batch. */
    static void onTrades(Session session, Fix request) {
        session.getAttributes().put(TRADES_SUB, request);
        Fix reply = request.reply();
        for (Book.Fill fill : Book.of(session.getServer()).fills()) {
            if (wanted(request, fill)) {
                trade(session.getServer(), reply, fill);
            }
        }
        session.send(reply);
    }

    static boolean wanted(Fix request, Book.Fill fill) {
        String account = request.get(FixTags.ACCOUNT.getId());
        return account == null || account.equals(fill.account);
    }

    /** One trade by its execution id, its fields as TradeCodec.fillTrade reads them. */
    static void onTrade(Session session, Fix request, String key) {
        Book.Fill fill = key == null ? null : Book.of(session.getServer()).findFill(key);
        session.send(fill == null ? request.reply().put(FixTags.ERROR_TEXT.getId(), "No trade " + key)
                : trade(session.getServer(), request.reply(), fill));
    }

    static Fix trade(BrokerServer server, Fix message, Book.Fill fill) {
        Contract contract = server.getState().find(fill.conid);
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        double amount = fill.size * fill.price;
        return message.put(FixTags.TRADE_KEY.getId(), fill.execId)
                .put(FixTags.EXECUTION_ID.getId(), fill.execId)
                .put(FixTags.ORDER_ID.getId(), fill.orderId)
                .put(FixTags.ACCOUNT.getId(), fill.account)
                .put(FixTags.CONID_EX.getId(), PortfolioJob.conidEx(contract))
                .put(FixTags.SYMBOL.getId(), contract.getLocalSymbol())
                .put(FixTags.SECURITY_ID.getId(), contract.getLocalSymbol())
                .put(FixTags.SEC_TYPE.getId(), contract.getSecType())
                .put(FixTags.DESCRIPTION.getId(), contract.getDescription())
                .put(FixTags.LISTING_EXCHANGE.getId(), contract.getExchange())
                .put(FixTags.EXCHANGE.getId(), contract.getExchange())
                .put(FixTags.EXECUTION_VENUE.getId(), contract.getExchange())
                .put(FixTags.TRADE_ID.getId(), fill.execId)
                .put(FixTags.SIDE.getId(), fill.side)
                .put(FixTags.SIZE.getId(), OrdersJob.fmt(fill.size))
                .put(FixTags.LAST.getId(), OrdersJob.price(contract, fill.price))
                .put(FixTags.FORMATTED_SIZE.getId(), OrdersJob.fmt(fill.size))
                .put(FixTags.PRICE.getId(), OrdersJob.price(contract, fill.price))
                .put(FixTags.COMMISSION.getId(), OrdersJob.money(fill.commission))
                .put(FixTags.NET_AMOUNT.getId(), OrdersJob.money(fill.side == 'B' ? -amount - fill.commission : amount - fill.commission))
                .put(FixTags.CURRENCY.getId(), contract.getCurrency())
                .put(FixTags.TRADE_TIME.getId(), time.format(new Date(fill.time)))
                .put(FixTags.TRADE_DATE.getId(), time.format(new Date(fill.time)));
    }

    /** A new fill goes to each client whose trades subscription takes it. */
    static void publish(BrokerServer server, Book.Fill fill) {
        for (Session session : server.getSessions()) {
            Fix subscription = (Fix) session.getAttributes().get(TRADES_SUB);
            if (subscription != null && wanted(subscription, fill)) {
                session.send(trade(server, subscription.reply(), fill));
            }
        }
    }
}
