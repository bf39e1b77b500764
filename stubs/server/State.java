// A plain stand-in for the broker's server (not the real one): its in-memory state.
package server;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the stand-in knows: a few contracts, the accounts, and its own quote rule. Each price
 * follows a slow sine wave around the contract's base price, so that quotes move and any two
 * requests at the same moment see the same price. Jobs add their own state in their own files.
 */
public class State {
    /** One swing of the wave takes ten minutes; it goes 1% above and below the base price. */
    public static final long PERIOD_MS = 10 * 60 * 1000L;
    public static final double AMPLITUDE = 0.01;

    private final Map<Integer, Contract> m_contracts = new ConcurrentHashMap<>();
    private final List<Contract> m_contractOrder = new CopyOnWriteArrayList<>();
    private final List<Account> m_accounts = new CopyOnWriteArrayList<>();

    public State() {
        Contract aapl = add(Contract.stock(265598, "AAPL", "NASDAQ", "USD", "APPLE INC", 190.0));
        add(Contract.stock(272093, "MSFT", "NASDAQ", "USD", "MICROSOFT CORP", 410.0));
        add(Contract.option(700000001, aapl, expiry(2), 190.0, "C", 6.0));
        add(Contract.future(700000002, "ES", "CME", "USD", "E-mini S&P 500", expiry(3), 6000.0));
        add(Contract.fx(12087792, "EUR", "USD", "European Monetary Union Euro", 1.08));
        m_accounts.add(new Account("U1000001", "USD", 100000.0));
        m_accounts.add(new Account("U1000002", "EUR", 25000.0));
    }

    /** The third Friday of the month that is months ahead of this one, yyyyMMdd. */
    public static String expiry(int months) {
        LocalDate day = YearMonth.now().plusMonths(months).atDay(1)
                .with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY));
        return day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    public final Contract add(Contract contract) {
        if (m_contracts.putIfAbsent(contract.getConid(), contract) == null) {
            m_contractOrder.add(contract);
        }
        return contract;
    }

    /** The contract with this conid, or null. */
    public Contract find(int conid) {
        return m_contracts.get(conid);
    }

    public List<Contract> getContracts() {
        return new ArrayList<>(m_contractOrder);
    }

    /**
     * The contracts whose symbol ("EUR.USD" for a pair too) or description starts with the
     * prefix, ignoring case; every contract for an empty prefix.
     */
    public List<Contract> search(String prefix) {
        String wanted = prefix == null ? "" : prefix.trim().toUpperCase(Locale.ROOT);
        List<Contract> found = new ArrayList<>();
        for (Contract contract : m_contractOrder) {
            if (contract.getSymbol().toUpperCase(Locale.ROOT).startsWith(wanted)
                    || contract.getLocalSymbol().toUpperCase(Locale.ROOT).startsWith(wanted)
                    || contract.getDescription().toUpperCase(Locale.ROOT).startsWith(wanted)) {
                found.add(contract);
            }
        }
        return found;
    }

    public List<Account> getAccounts() {
        return new ArrayList<>(m_accounts);
    }

    /** The account with this id, or null. */
    public Account account(String id) {
        for (Account account : m_accounts) {
            if (account.getId().equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** The last price now. */
    public double last(int conid) {
        return last(conid, System.currentTimeMillis());
    }

    /**
     * The last price at the given time: the base price on the wave (each contract at its own
     * phase), rounded to the tick; an option's is its intrinsic value at its stock's price plus
     * its time value on the wave.
     */
    public double last(int conid, long timeMillis) {
        Contract contract = find(conid);
        if (contract == null) {
            throw new IllegalArgumentException("no contract " + conid);
        }
        double wave = 1 + AMPLITUDE * Math.sin(2 * Math.PI * (timeMillis % PERIOD_MS) / PERIOD_MS
                + Math.toRadians(conid % 360));
        double price = contract.getBasePrice() * wave;
        if (contract.isOption()) {
            double stock = last(contract.getUnderlyingConid(), timeMillis);
            double intrinsic = "C".equals(contract.getRight()) ? stock - contract.getStrike() : contract.getStrike() - stock;
            price += Math.max(0, intrinsic);
        }
        return round(price, contract.getTick());
    }

    /** The bid now: one tick under the last price, never below zero. */
    public double bid(int conid) {
        Contract contract = find(conid);
        return Math.max(0, round(last(conid) - contract.getTick(), contract.getTick()));
    }

    /** The ask now: one tick over the last price. */
    public double ask(int conid) {
        Contract contract = find(conid);
        return round(last(conid) + contract.getTick(), contract.getTick());
    }

    /** The value rounded to a multiple of the tick, without binary fractions (190.01, not 190.0100000002). */
    public static double round(double value, double tick) {
        return BigDecimal.valueOf(Math.round(value / tick)).multiply(BigDecimal.valueOf(tick)).doubleValue();
    }
}
