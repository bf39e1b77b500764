// A plain stand-in for the broker's server (not the real one): the cash balances by currency, the
// currency pairs and their exchange rates, for the currency converter; closing currency balances.
package server;

import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The currency converter's requests: the cash balances ("CP", CashPositionsRequest; a group per
 * currency as CashBalance reads it, sent again while subscribed when the account's positions
 * change), the currencies and their pairs ("CU" with a currency, AvailableCurrenciesRequest), the
 * rate of a pair ("CU" with 55 and 20593, ExchangeRateRequest) and a currency's size increment
 * ("CI"), and closing currency balances (the preview, "CL" of kind C, and its submit, "R").
 * Balances and rates come from the account's cash, its FX positions and the FX quotes.
 */
public final class CurrencyJob {
    /** The session attribute under which the cash balances' subscription request is kept. */
    private static final String SUBSCRIPTION = "currency.cash";
    /** The session attribute under which the close-currency preview's request is kept. */
    private static final String CLOSE = "currency.close";

    private CurrencyJob() {
    }

    public static void register(BrokerServer server) {
        server.register("CP", CurrencyJob::onCashPositions);
        server.register("CU", CurrencyJob::onCurrencies);
        server.register("CI", CurrencyJob::onIncrement);
        server.register("CL", CurrencyJob::onClosePreview);
        server.register("R", CurrencyJob::onCloseSubmit);
        Positions.of(server.getState()).addListener(account -> {
            for (Session session : server.getSessions()) {
                Fix request = (Fix) session.getAttributes().get(SUBSCRIPTION);
                if (request != null && account.equals(session.getAccount())) {
                    session.send(balances(session, request));
                }
            }
        });
    }

    /** The balances now and, for a request with an id, again on each change of the positions. */
    static void onCashPositions(Session session, Fix request) {
        if (request.has(Fix.ID)) {
            session.getAttributes().put(SUBSCRIPTION, request);
        }
        session.send(balances(session, request));
    }

    /**
     * A full refresh (20224) with a group per currency (55 the currency, 20061 its balance): the
     * account's cash in its base currency (20402 "B", the cash position) and each FX position's
     * quantity in the pair's currency.
     */
    static Fix balances(Session session, Fix request) {
        State state = session.getServer().getState();
        Account account = state.account(session.getAccount());
        Fix reply = request.reply().put(FixTags.FULL_REFRESH.getId(), 1)
                .put(FixTags.SYMBOL.getId(), account.getBaseCurrency())
                .put(FixTags.BALANCE.getId(), account.getCash())
                .put(FixTags.POSITION_TYPE.getId(), "B");
        for (Positions.Position position : Positions.of(state).list(account.getId())) {
            if (position.contract.isFx()) {
                reply.put(FixTags.SYMBOL.getId(), position.contract.getSymbol()).put(FixTags.BALANCE.getId(), position.quantity);
            }
        }
        return reply;
    }

    /**
     * The rate of a pair (55 the currency sold, 20593 the one bought: how many of the second one
     * of the first buys, 7375); else the currencies asked for (7534, comma separated; none: the
     * account's base currency alone) and the pairs that hold them (55 "EUR.USD", 20113 its
     * conid@exchange). A pair the stand-in doesn't trade is refused with an error text.
     */
    static void onCurrencies(Session session, Fix request) {
        State state = session.getServer().getState();
        String from = request.get(FixTags.SYMBOL.getId());
        String to = request.get(FixTags.TO_CURRENCY.getId());
        if (from != null && to != null) {
            if (pair(state, from, to) == null) {
                session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No currency pair " + from + "." + to));
                return;
            }
            session.send(request.reply().put(FixTags.EXCHANGE_RATE.getId(), Positions.of(state).rate(from, to)));
            return;
        }
        String asked = request.get(FixTags.CURRENCY.getId());
        List<String> currencies = asked == null ? List.of(state.account(session.getAccount()).getBaseCurrency())
                : Arrays.asList(asked.split(","));
        Fix reply = request.reply();
        Set<Contract> pairs = new LinkedHashSet<>();
        for (String currency : currencies) {
            reply.put(FixTags.CURRENCY.getId(), currency);
            for (Contract contract : state.getContracts()) {
                if (contract.isFx() && (contract.getSymbol().equals(currency) || contract.getCurrency().equals(currency))) {
                    pairs.add(contract);
                }
            }
        }
        for (Contract pair : pairs) {
            reply.put(FixTags.SYMBOL.getId(), pair.getLocalSymbol()).put(FixTags.CONID_EX.getId(), PortfolioJob.conidEx(pair));
        }
        session.send(reply);
    }

    /** A currency's size increment (20249): whole units of a currency the stand-in has a pair of. */
    static void onIncrement(Session session, Fix request) {
        String currency = request.get(FixTags.SYMBOL.getId());
        List<String> known = new ArrayList<>();
        for (Contract contract : session.getServer().getState().getContracts()) {
            if (contract.isFx()) {
                known.add(contract.getSymbol());
                known.add(contract.getCurrency());
            }
        }
        if (!known.contains(currency)) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No currency " + currency));
            return;
        }
        session.send(request.reply().put(FixTags.INCREMENT.getId(), 1));
    }

    /**
     * The preview of closing currency balances ("CL" of request kind C with the currencies, 20564;
     * ListRequest): an "R" of sub type and action B (the dispatcher's close preview prompt,
     * CloseCurrencyPreview) with the pair "FROM;TO" (20129, the
     * currencies and the account's base currency), the rate and, as JSON (20406), each balance
     * and its value in the base currency at the FX quote, the commission and the total. The
     * request is kept for the submit's answer.
     */
    static void onClosePreview(Session session, Fix request) {
        if (!"C".equals(request.get(FixTags.REQUEST_KIND.getId())) || !request.has(FixTags.SYMBOL_LIST.getId())) {
            return; // not a close-currency preview: "CL" is the close-all's type too
        }
        State state = session.getServer().getState();
        Account account = state.account(session.getAccount());
        String base = account.getBaseCurrency();
        List<String> currencies = Arrays.asList(request.get(FixTags.SYMBOL_LIST.getId()).split(","));
        StringBuilder contracts = new StringBuilder();
        double total = 0;
        double commission = 0;
        String routing = null;
        for (Positions.Position position : Positions.of(state).list(account.getId())) {
            if (position.contract.isFx() && currencies.contains(position.contract.getSymbol())) {
                double value = position.quantity * Positions.of(state).rate(position.contract.getSymbol(), base);
                total += value;
                commission += Book.commission(Math.abs(position.quantity));
                routing = position.contract.getExchange();
                contracts.append(contracts.length() > 0 ? "," : "").append(String.format(Locale.US,
                        "{\"amount_from\":\"%,.2f\",\"currency_from\":\"%s\",\"amount_to\":\"%,.2f\",\"currency_to\":\"%s\"}",
                        position.quantity, position.contract.getSymbol(), value, base));
            }
        }
        session.getAttributes().put(CLOSE, request);
        session.send(new Fix("R").put(Fix.REQUEST_ID, request.get(Fix.ID)).put(FixTags.SUB_TYPE_TAG.getId(), "B").put(FixTags.ACTION.getId(), "B")
                .put(FixTags.ACCOUNT.getId(), account.getId())
                .put(FixTags.CURRENCY_PAIR.getId(), String.join(",", currencies) + ";" + base)
                .put(FixTags.EXCHANGE_RATE.getId(), Positions.of(state).rate(currencies.get(0), base))
                .put(FixTags.PREVIEW_JSON.getId(), String.format(Locale.US, "{\"account_contracts\":[{\"contracts\":[%s]}],"
                        + "\"commissions\":[{\"currency\":\"%s\",\"value\":\"%,.2f\"}],\"total\":[{\"currency\":\"%s\",\"value\":\"%,.2f\"}],"
                        + "\"order_type\":\"MKT\",\"routing\":\"%s\"}", contracts, base, commission, base, total - commission, routing)));
    }

    /**
     * The submit of the previewed close (an "R" whose 20679 is the preview's pair "FROM;TO"):
     * each FX position of the session's account in the currencies closes at the quote, and the
     * preview's request gets the confirmation ("CL" of action C).
     */
    static void onCloseSubmit(Session session, Fix request) {
        Fix preview = (Fix) session.getAttributes().get(CLOSE);
        String pairs = request.get(FixTags.requestIdTag.getId());
        if (preview == null || pairs == null || !pairs.contains(";")) {
            return; // not a close-currency submit: an answer to another prompt
        }
        session.getAttributes().remove(CLOSE);
        State state = session.getServer().getState();
        List<String> currencies = Arrays.asList(pairs.substring(0, pairs.indexOf(';')).split(","));
        for (Positions.Position position : Positions.of(state).list(session.getAccount())) {
            if (position.contract.isFx() && currencies.contains(position.contract.getSymbol())) {
                Positions.of(state).fill(session.getAccount(), position.contract.getConid(), -position.quantity, state.last(position.contract.getConid()));
            }
        }
        session.send(new Fix("CL").put(Fix.REQUEST_ID, preview.get(Fix.ID)).put(FixTags.ACTION.getId(), "C"));
    }

    /** The stand-in's FX pair of the two currencies, either way round, or null. */
    static Contract pair(State state, String first, String second) {
        for (Contract contract : state.getContracts()) {
            if (contract.isFx() && (contract.getSymbol().equals(first) && contract.getCurrency().equals(second)
                    || contract.getSymbol().equals(second) && contract.getCurrency().equals(first))) {
                return contract;
            }
        }
        return null;
    }
}
