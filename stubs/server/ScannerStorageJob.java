// A plain stand-in for the broker's server (not the real one): the scanners kept in the cloud.
package server;

import app.text.tags.FixTags;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The cloud scanners ("SS", fenlemex.ScannerStorageMessage: 20533 the action, per scanner 20537 its
 * id, 20538 its name, 20534 its definition as app.store.ScannerDetails writes it). Each server
 * keeps its scanners in memory, at first one per security type of its contracts (top % gainers,
 * all locations). Answers carry the action in 20533 too (ACTION_ID, under which the app reads a
 * storage message's action) and, per scanner, 20375 its id, 20376 its name, 20373 its hash and 20372
 * its definition, as WatchlistToCcpStorageMgr reads them: a list (L) the kept scanners of the ids
 * sent, a save (S, the session's upload of the user's scanners too) the ones stored; a get (G)
 * answers the scanner's definition in 8082 with its name in 20503 and its hash in 20235
 * (RunScannerRequest), or an error text for an id it does not keep.
 */
public final class ScannerStorageJob {
    private static final Map<BrokerServer, Map<String, String[]>> KEPT = new WeakHashMap<>();

    private ScannerStorageJob() {
    }

    public static void register(BrokerServer server) {
        server.register("SS", ScannerStorageJob::onStorage);
    }

    /** The server's kept scanners, id to {name, definition}. */
    public static synchronized Map<String, String[]> scanners(BrokerServer server) throws Exception {
        Map<String, String[]> kept = KEPT.get(server);
        if (kept == null) {
            kept = new LinkedHashMap<>();
            for (Contract contract : server.getState().getContracts()) {
                String name = ScannerJob.TYPES.get("TOP_PERC_GAIN") + " " + contract.getSecType();
                if (!names(kept).contains(name)) {
                    kept.put(String.valueOf(kept.size() + 1), new String[] {name, definition(contract.getSecType(), "TOP_PERC_GAIN", "All")});
                }
            }
            KEPT.put(server, kept);
        }
        return kept;
    }

    static String definition(String instrument, String type, String location) throws Exception {
        return new JSONObject().put(FixTags.INSTRUMENT.getName(), instrument).put(FixTags.SCAN_CODE.getName(), type)
                .put(FixTags.LOCATION_CODE.getName(), location).put(FixTags.FILTERS.getName(), new JSONObject()).toString();
    }

    static List<String> names(Map<String, String[]> kept) {
        List<String> names = new ArrayList<>();
        for (String[] scanner : kept.values()) {
            names.add(scanner[0]);
        }
        return names;
    }

    static void onStorage(Session session, Fix request) throws Exception {
        String action = request.get(FixTags.STORAGE_ACTION.getId());
        Map<String, String[]> kept = scanners(session.getServer());
        Fix reply = request.reply().put(FixTags.ACTION_ID.getId(), action);
        List<String> ids = request.getAll(FixTags.STORAGE_ID.getId());
        synchronized (ScannerStorageJob.class) {
            if ("G".equals(action)) {
                String[] scanner = ids.isEmpty() ? null : kept.get(ids.get(0));
                if (scanner == null) {
                    reply.put(FixTags.ERROR_TEXT.getId(), "Unknown scanner: " + (ids.isEmpty() ? "" : ids.get(0)));
                } else {
                    reply.put(FixTags.SERVER_NAME.getId(), scanner[0]).put(FixTags.HASH.getId(), hash(scanner[1]))
                            .put(FixTags.JSON_PAYLOAD.getId(), scanner[1]);
                }
                session.send(reply);
                return;
            }
            if ("S".equals(action)) {
                List<String> names = request.getAll(FixTags.STORAGE_SYMBOL.getId());
                List<String> definitions = request.getAll(FixTags.STORAGE_DATA.getId());
                for (int i = 0; i < names.size() && i < definitions.size(); i++) {
                    String id = ids.size() == names.size() && kept.containsKey(ids.get(i)) ? ids.get(i)
                            : String.valueOf(kept.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
                    kept.put(id, new String[] {names.get(i), definitions.get(i)});
                    page(reply, id, kept.get(id));
                }
            } else if ("U".equals(action)) {
                for (String id : ids) {
                    if (kept.remove(id) != null) {
                        reply.put(FixTags.PAGE_ID.getId(), id);
                    }
                }
            } else {
                for (String id : ids) {
                    if (kept.containsKey(id)) {
                        page(reply, id, kept.get(id));
                    }
                }
            }
        }
        session.send(reply);
    }

    static void page(Fix reply, String id, String[] scanner) {
        reply.put(FixTags.PAGE_ID.getId(), id).put(FixTags.PAGE_NAME.getId(), scanner[0]).put(FixTags.PAGE_EXTRA.getId(), hash(scanner[1]))
                .put(FixTags.PAGE_CONTENT.getId(), scanner[1]);
    }

    /** A scanner's hash: of its definition. */
    static String hash(String definition) {
        return Integer.toHexString(definition.hashCode());
    }
}
