// A plain stand-in for the broker's server (not the real one): the users' order presets.
package server;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import orders.OrderTypeToken;

/**
 * The order presets of each user, one a security type: the order type, size and time in force a
 * new order starts with. They go to the app in the order rules' INCREMENT_RULE, as
 * orders/OrderPresets reads it ({"DV":{order type's name:{...}},"D":{"SIZE":..,"TIF":..},"PN":..}).
 */
public final class Presets {
    public static final class Preset {
        public volatile String orderType = "LIMIT";
        public volatile double size;
        public volatile String tif = "DAY";

        Preset(double size) {
            this.size = size;
        }
    }

    private static final Map<BrokerServer, Map<String, Presets>> ALL = new WeakHashMap<>();

    private final Map<String, Preset> m_bySecType = new ConcurrentHashMap<>();

    /** The presets of the session's user. */
    public static Presets of(Session session) {
        synchronized (ALL) {
            return ALL.computeIfAbsent(session.getServer(), server -> new ConcurrentHashMap<>())
                    .computeIfAbsent(String.valueOf(session.getUser()), user -> new Presets());
        }
    }

    /** The preset of the security type: at first a limit order for the day, of 100 shares or 1 contract (20,000 of a currency). */
    public Preset get(String secType) {
        return m_bySecType.computeIfAbsent(secType, type -> new Preset("STK".equals(type) ? 100 : "CASH".equals(type) ? 20000 : 1));
    }

    /** The preset of the contract's security type as OrderPresets reads it. */
    public String json(Contract contract) {
        Preset preset = get(contract.getSecType());
        String name = OrderTypeToken.fromCode(preset.orderType).getDisplayName();
        return "{\"DV\":{\"" + name + "\":{}},\"D\":{\"SIZE\":\"" + OrdersJob.fmt(preset.size) + "\",\"TIF\":\"" + preset.tif
                + "\"},\"PN\":\"" + contract.getSecType() + "\"}";
    }
}
