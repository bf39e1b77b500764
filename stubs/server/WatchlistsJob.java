// A plain stand-in for the broker's server (not the real one): the cloud watchlists.
package server;

import app.text.tags.FixTags;
import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The cloud watchlist store ("WS", fenlemex/WatchlistStorageMessage: 20533 the action, and per
 * watchlist its id 20537, name 20538, hash 20535 and, on a save, its rows 20534 as {"I":[...]}), as
 * WatchlistToCcpStorageMgr.parseWatchlistsFromResponse reads the reply: per watchlist a group that
 * starts at its id (20375), with its name (20376), hash (20373) and rows (20372). The user's
 * watchlists are kept in memory while the stand-in runs. A save (S) stores the watchlists sent, a
 * new one without an id gets the next id (one the app chose, as the region defaults' reserved ids, is
 * kept), each a new hash, and they are answered; a list (L), the first setup (I)
 * and a get (G) answer the user's stored watchlists (a get: those of the ids sent); an unsubscribe
 * (U) is answered with none.
 */
public final class WatchlistsJob {
    /** Per server, per user: the stored watchlists by id, each {name, hash, rows}. */
    private static final Map<BrokerServer, Map<String, Map<String, String[]>>> STORES = new WeakHashMap<>();
    private static final int FIRST_ID = 100;

    private WatchlistsJob() {
    }

    public static void register(BrokerServer server) {
        server.register("WS", WatchlistsJob::onStorage);
    }

    /** The rows ({"I":[...]}) of a user's stored watchlists by name, as the stand-in holds them. */
    public static Map<String, String> stored(BrokerServer server, String user) {
        Map<String, String> rows = new LinkedHashMap<>();
        synchronized (STORES) {
            STORES.getOrDefault(server, new LinkedHashMap<>()).getOrDefault(user, new LinkedHashMap<>())
                    .values().forEach(watchlist -> rows.put(watchlist[0], watchlist[2]));
        }
        return rows;
    }

    static void onStorage(Session session, Fix request) {
        String action = request.has(FixTags.STORAGE_ACTION.getId()) ? request.get(FixTags.STORAGE_ACTION.getId()) : "";
        Map<String, String[]> store;
        synchronized (STORES) {
            store = STORES.computeIfAbsent(session.getServer(), key -> new LinkedHashMap<>())
                    .computeIfAbsent(String.valueOf(session.getUser()), key -> new LinkedHashMap<>());
        }
        List<String> answered = new ArrayList<>();
        synchronized (store) {
            for (String[] sent : watchlists(request)) {
                String id = sent[0];
                if ("S".equals(action)) {
                    if (id.isEmpty()) {
                        id = String.valueOf(FIRST_ID + store.size());
                    }
                    store.put(id, new String[] {sent[1], String.valueOf(System.nanoTime()), sent[3]});
                    answered.add(id);
                } else if ("G".equals(action) && store.containsKey(id)) {
                    answered.add(id);
                }
            }
            if ("L".equals(action) || "I".equals(action)) {
                answered.addAll(store.keySet());
            }
            Fix reply = request.reply();
            for (String id : answered) {
                String[] watchlist = store.get(id);
                reply.put(FixTags.PAGE_ID.getId(), id).put(FixTags.PAGE_NAME.getId(), watchlist[0])
                        .put(FixTags.PAGE_EXTRA.getId(), watchlist[1]);
                if (!watchlist[2].isEmpty()) {
                    reply.put(FixTags.PAGE_CONTENT.getId(), watchlist[2]);
                }
            }
            session.send(reply);
        }
    }

    /**
     * The predefined watchlists that the login hands out (7129, which the first setup of the cloud
     * watchlists takes as the region defaults): one page "$Stocks" with the state's stocks, each as
     * its conidEx (conid@exchange).
     */
    static String predefined(State state) {
        StringBuilder text = new StringBuilder("$Stocks");
        for (Contract contract : state.getContracts()) {
            if ("STK".equals(contract.getSecType())) {
                text.append(',').append(contract.getConid()).append('@').append(contract.getExchange());
            }
        }
        return text.toString();
    }

    /** The watchlists of the request in the order sent, each {id, name, hash, rows}; a new one starts at its id or at a second name. */
    static List<String[]> watchlists(Fix request) {
        List<String[]> watchlists = new ArrayList<>();
        String[] current = null;
        for (String token : request.encode().split(FixUtils.SOH_STRING)) {
            int equals = token.indexOf('=');
            String tag = equals > 0 ? token.substring(0, equals) : "";
            String value = token.substring(equals + 1);
            int field = tag.equals(String.valueOf(FixTags.STORAGE_ID.getId())) ? 0
                    : tag.equals(String.valueOf(FixTags.STORAGE_SYMBOL.getId())) ? 1
                    : tag.equals(String.valueOf(FixTags.STORAGE_EXCHANGE.getId())) ? 2
                    : tag.equals(String.valueOf(FixTags.STORAGE_DATA.getId())) ? 3 : -1;
            if (field < 0) {
                continue;
            }
            if (current == null || field == 0 || (field == 1 && !current[1].isEmpty())) {
                current = new String[] {"", "", "", ""};
                watchlists.add(current);
            }
            current[field] = value;
        }
        return watchlists;
    }
}
