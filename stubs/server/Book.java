// A plain stand-in for the broker's server (not the real one): its order book and fills.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A plain stand-in for the broker's server: its order book and fills, in memory. Market orders
 * fill at the stand-in's quote, limit and stop orders when the quote crosses their price. The
 * fills are what positions are made of (fills()).
 */
public class Book {
    public static final class Order {
        public final long id;
        public final String account;
        public final int conid;
        public final String symbol;
        public final char side;
        public double size;
        public String type;
        public Double limit;
        public Double stop;
        public String tif;
        public String status = "Submitted";
        public double filled;
        public double avgPrice;
        public final long time = System.currentTimeMillis();

        Order(long id, String account, int conid, String symbol, char side) {
            this.id = id;
            this.account = account;
            this.conid = conid;
            this.symbol = symbol;
            this.side = side;
        }

        public boolean isBuy() {
            return side == 'B';
        }

        public boolean isOpen() {
            return "Submitted".equals(status);
        }

        public boolean isFinal() {
            return !isOpen();
        }

        /** The price the order is worth at: its limit, else its stop, else the quote. */
        public double price(double last) {
            return limit != null ? limit : stop != null ? stop : last;
        }
    }

    public static final class Fill {
        public final String execId;
        public final long orderId;
        public final String account;
        public final int conid;
        public final String symbol;
        public final char side;
        public final double size;
        public final double price;
        public final double commission;
        public final long time = System.currentTimeMillis();

        Fill(String execId, Order order, double size, double price) {
            this.execId = execId;
            this.orderId = order.id;
            this.account = order.account;
            this.conid = order.conid;
            this.symbol = order.symbol;
            this.side = order.side;
            this.size = size;
            this.price = price;
            this.commission = commission(size);
        }

        /** Signed size: a buy adds to the position, a sell takes from it. */
        public double signedSize() {
            return side == 'B' ? size : -size;
        }
    }

    private static final Map<BrokerServer, Book> BOOKS = new WeakHashMap<>();

    private final List<Order> m_orders = new ArrayList<>();
    private final List<Fill> m_fills = new ArrayList<>();
    private long m_nextId = 1001;

    /** The book of the server (one each). */
    public static synchronized Book of(BrokerServer server) {
        return BOOKS.computeIfAbsent(server, s -> new Book());
    }

    /** The commission of an order of that size: 0.005 a share, at least 1. */
    public static double commission(double size) {
        return Math.max(1.0, Math.round(size * 0.5) / 100.0);
    }

    public synchronized List<Fill> fills() {
        return new ArrayList<>(m_fills);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(m_orders);
    }

    public synchronized Order find(long id) {
        for (Order order : m_orders) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    public synchronized Fill findFill(String execId) {
        for (Fill fill : m_fills) {
            if (fill.execId.equals(execId)) {
                return fill;
            }
        }
        return null;
    }

    /** Books the new order (id 0) under the next id, or the change into the existing order. */
    public synchronized Order put(Order order, Order existing) {
        Order target = existing != null ? existing : new Order(m_nextId++, order.account, order.conid, order.symbol, order.side);
        target.size = order.size;
        target.type = order.type;
        target.limit = order.limit;
        target.stop = order.stop;
        target.tif = order.tif;
        if (existing == null) {
            m_orders.add(target);
        }
        return target;
    }

    /**
     * The account's buying power: its cash (which its fills have paid and been paid into) less
     * what its open buy orders, but the one left out, hold at their price.
     */
    public synchronized double buyingPower(String account, State state, Order except) {
        double cash = state.account(account).getCash();
        for (Order order : m_orders) {
            if (order != except && order.account.equals(account) && order.isOpen() && order.isBuy()) {
                cash -= (order.size - order.filled) * order.price(state.last(order.conid));
            }
        }
        return cash;
    }

    /**
     * Fills the open order when the quote crosses its price (a market order at once), at the quote;
     * true when it filled.
     */
    public synchronized boolean match(Order order, double last) {
        if (!order.isOpen()) {
            return false;
        }
        boolean crosses;
        if ("MARKET".equals(order.type)) {
            crosses = true;
        } else if (order.type != null && order.type.startsWith("STOP")) {
            crosses = order.stop != null && (order.isBuy() ? last >= order.stop : last <= order.stop)
                && (order.limit == null || (order.isBuy() ? last <= order.limit : last >= order.limit));
        } else {
            crosses = order.limit != null && (order.isBuy() ? last <= order.limit : last >= order.limit);
        }
        if (!crosses) {
            return false;
        }
        double size = order.size - order.filled;
        m_fills.add(new Fill("E" + order.id + "." + (m_fills.size() + 1), order, size, last));
        order.avgPrice = (order.avgPrice * order.filled + last * size) / order.size;
        order.filled = order.size;
        order.status = "Filled";
        return true;
    }
}
