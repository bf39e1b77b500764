// A plain stand-in for the broker's server (not the real one): the cash balances by currency, the
// currency pairs and their exchange rates, for the currency converter.
package server;

import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The currency converter's requests: the cash balances ("CP", CashPositionsRequest; a group per
 * currency as CashBalance reads it, sent again while subscribed when the account's positions
 * change), the currencies and their pairs ("CU" with a currency, AvailableCurrenciesRequest), the
 * rate of a pair ("CU" with 55 and 20593, ExchangeRateRequest) and a currency's size increment
 * ("CI"). Balances and rates come from the account's cash, its FX positions and the FX quotes.
 */
public final class CurrencyJob {
    /** The session attribute under which the cash balances' subscription request is kept. */
    private static final String SUBSCRIPTION = "currency.cash";

    private CurrencyJob() {
    }

    public static void register(BrokerServer server) {
        server.register("CP", CurrencyJob::onCashPositions);
        server.register("CU", CurrencyJob::onCurrencies);
        server.register("CI", CurrencyJob::onIncrement);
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
