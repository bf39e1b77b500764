// A plain stand-in for the broker's server (not the real one): the positions of its accounts.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The positions of each account of a State: quantity (negative when short) and average cost per
 * contract. Each account starts with a couple of positions of its own, so that its portfolio shows
 * something before any trade; fills change them and move the account's cash.
 */
public final class Positions {
    private static final Map<State, Positions> OF_STATE = new WeakHashMap<>();

    /** One position of an account. */
    public static final class Position {
        public final Contract contract;
        public double quantity;
        public double avgCost;

        Position(Contract contract) {
            this.contract = contract;
        }
    }

    private final State m_state;
    private final Map<String, Map<Integer, Position>> m_positions = new LinkedHashMap<>();
    private final List<Consumer<String>> m_listeners = new CopyOnWriteArrayList<>();

    private Positions(State state) {
        m_state = state;
        List<Contract> stocks = new ArrayList<>();
        Contract option = null;
        for (Contract contract : state.getContracts()) {
            if ("STK".equals(contract.getSecType())) {
                stocks.add(contract);
            } else if (contract.isOption() && option == null) {
                option = contract;
            }
        }
        List<Account> accounts = state.getAccounts();
        // the first account holds the first two stocks, the second the second stock and the option
        start(accounts.get(0).getId(), stocks.get(0), 100, 0.95);
        start(accounts.get(0).getId(), stocks.get(1), 20, 1.02);
        start(accounts.get(1).getId(), stocks.get(1), 30, 0.97);
        start(accounts.get(1).getId(), option, 2, 0.9);
    }

    /** The positions of the state, made on first use. */
    public static Positions of(State state) {
        synchronized (OF_STATE) {
            return OF_STATE.computeIfAbsent(state, Positions::new);
        }
    }

    private void start(String account, Contract contract, double quantity, double costFactor) {
        Position position = new Position(contract);
        position.quantity = quantity;
        position.avgCost = State.round(contract.getBasePrice() * costFactor, contract.getTick());
        positions(account).put(contract.getConid(), position);
    }

    private Map<Integer, Position> positions(String account) {
        return m_positions.computeIfAbsent(account, id -> new LinkedHashMap<>());
    }

    /** The open positions of the account, in the order they were opened. */
    public synchronized List<Position> list(String account) {
        return Collections.unmodifiableList(new ArrayList<>(positions(account).values()));
    }

    /** The position of the account in the contract, or null. */
    public synchronized Position find(String account, int conid) {
        return positions(account).get(conid);
    }

    /** Told the account whose positions changed. */
    public void addListener(Consumer<String> listener) {
        m_listeners.add(listener);
    }

    /**
     * A fill of quantity (negative for a sale) at price: the position grows, shrinks, closes or
     * turns, its average cost follows, and the account's cash pays or gets the value in its
     * base currency.
     */
    public void fill(String account, int conid, double quantity, double price) {
        Contract contract = m_state.find(conid);
        synchronized (this) {
            Position position = positions(account).computeIfAbsent(conid, id -> new Position(contract));
            double after = position.quantity + quantity;
            if (after == 0) {
                positions(account).remove(conid);
            } else if (position.quantity == 0 || Math.signum(after) != Math.signum(position.quantity)) {
                position.avgCost = price;
            } else if (Math.abs(after) > Math.abs(position.quantity)) {
                position.avgCost = (position.avgCost * position.quantity + price * quantity) / after;
            }
            position.quantity = after;
        }
        Account owner = m_state.account(account);
        if (owner != null) {
            owner.addCash(-toBase(owner, quantity * price * multiplier(contract), contract.getCurrency()));
        }
        for (Consumer<String> listener : m_listeners) {
            listener.accept(account);
        }
    }

    /** The contract's value of one unit's price step: 100 for an option, 50 for a future, else 1. */
    public static double multiplier(Contract contract) {
        return contract.isOption() ? 100 : "FUT".equals(contract.getSecType()) ? 50 : 1;
    }

    /** The amount in the currency, in the account's base currency at the state's FX quote. */
    public double toBase(Account account, double amount, String currency) {
        return amount * rate(currency, account.getBaseCurrency());
    }

    /** How many of "to" one "from" buys at the state's FX pairs' quotes; 1 for a currency it has no pair of. */
    public double rate(String from, String to) {
        if (from.equals(to)) {
            return 1;
        }
        for (Contract pair : m_state.getContracts()) {
            if (pair.isFx() && pair.getSymbol().equals(from) && pair.getCurrency().equals(to)) {
                return m_state.last(pair.getConid());
            }
            if (pair.isFx() && pair.getSymbol().equals(to) && pair.getCurrency().equals(from)) {
                return 1 / m_state.last(pair.getConid());
            }
        }
        return 1;
    }
}
