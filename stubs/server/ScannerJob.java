// A plain stand-in for the broker's server (not the real one): the market scanners.
package server;

import app.text.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The scanner settings ("ScannerSettings", as app.store.ScannerSettingsHandler reads them: JSON in
 * 8082, the instruments and, when 20224 asks for them, the saved entries) and a scanner run (the
 * "v" of control.ContractRequest.forContract: 20253 instrument, 20292 location, 20204 filters
 * "key=value;..", 20488 scan type), answered as scanner.ScannerCommand and RowGroup read it: the
 * State's contracts of that instrument ranked by the type, one 20484 row each with its conid
 * (20114), then every two seconds an "i" whose 20502 is not a quote's "Q.." id (FixDispatcher
 * hands those to the scanner processor) with the rows' prices. An empty "v" stops it.
 */
public final class ScannerJob {
    static final String RUN = "scanner.run";
    static final Map<String, String> TYPES = new LinkedHashMap<>();
    static final String[] PRICES = {"0", "10", "200", "1000"};
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in scanner");
        thread.setDaemon(true);
        return thread;
    });

    static {
        TYPES.put("TOP_PERC_GAIN", "Top % Gainers");
        TYPES.put("TOP_PERC_LOSE", "Top % Losers");
        TYPES.put("HIGH_PRICE", "Highest Price");
        TYPES.put("LOW_PRICE", "Lowest Price");
    }

    private ScannerJob() {
    }

    public static void register(BrokerServer server) {
        server.register("ScannerSettings", ScannerJob::onSettings);
        server.register("v", ScannerJob::onScan);
    }

    /** The instruments: one per security type of the State's contracts, its exchanges the locations. */
    static void onSettings(Session session, Fix request) throws Exception {
        Map<String, JSONObject> instruments = new LinkedHashMap<>();
        StringBuilder entries = new StringBuilder();
        for (Contract contract : session.getServer().getState().getContracts()) {
            JSONObject instrument = instruments.get(contract.getSecType());
            if (instrument == null) {
                JSONArray types = new JSONArray();
                for (Map.Entry<String, String> type : TYPES.entrySet()) {
                    types.put(item(type.getKey(), type.getValue()));
                }
                JSONArray options = new JSONArray();
                for (String price : PRICES) {
                    options.put(item(price, price));
                }
                instrument = new JSONObject().put("code", contract.getSecType()).put("name", contract.getSecType())
                        .put("scannerTypes", types).put("typeItems", new JSONArray())
                        .put("fields", new JSONArray().put(item("priceAbove", "Price above").put("options", options)));
                instruments.put(contract.getSecType(), instrument);
                entries.append(entries.length() > 0 ? "\n" : "").append(TYPES.get("TOP_PERC_GAIN")).append(' ').append(contract.getSecType()).append('|')
                        .append(contract.getSecType()).append("|TOP_PERC_GAIN|All|");
            }
            JSONArray locations = instrument.getJSONArray("typeItems");
            if (!locations.toString().contains("\"" + contract.getExchange() + "\"")) {
                locations.put(item(contract.getExchange(), contract.getExchange()));
            }
        }
        JSONObject json = new JSONObject().put("instruments", new JSONArray(instruments.values()));
        if ("1".equals(request.get(FixTags.FULL_REFRESH.getId()))) {
            json.put("entries", entries.toString());
        }
        session.send(request.reply().put(FixTags.JSON_PAYLOAD.getId(), json.toString()));
    }

    static JSONObject item(String key, String value) throws Exception {
        return new JSONObject().put("key", key).put("value", value);
    }

    /** Runs the scanner; a contract search's "v" (no 20488) is not the scanner's. */
    static void onScan(Session session, Fix request) {
        ScheduledFuture<?> running = (ScheduledFuture<?>) session.getAttributes().remove(RUN);
        if (running != null) {
            running.cancel(false);
        }
        String type = request.get(FixTags.SCAN_CODE.getId());
        if (type == null && request.get(FixTags.INSTRUMENT.getId()) == null) {
            return;
        }
        State state = session.getServer().getState();
        if (!TYPES.containsKey(type)) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "Unknown scanner type: " + type));
            return;
        }
        List<Contract> found = rank(state, request.get(FixTags.INSTRUMENT.getId()), request.get(FixTags.LOCATION_CODE.getId()),
                request.get(FixTags.FILTERS.getId()), type);
        Fix reply = request.reply().put(FixTags.TITLE_TAG.getId(), TYPES.get(type))
                .put(FixTags.SUBTITLE_TAG.getId(), request.get(FixTags.INSTRUMENT.getId()) + " " + found.size());
        String scanId = "S" + request.get(Fix.ID);
        for (Contract contract : found) {
            reply.put(FixTags.ROW_TAG.getId(), scanId + "." + contract.getConid()).put(FixTags.CONID_TAG.getId(), contract.getConid());
            fields(reply, state, contract, type);
        }
        session.send(reply);
        session.getAttributes().put(RUN, TIMER.scheduleAtFixedRate(() -> {
            Fix update = new Fix("i").put(FixTags.SERVER_ID_TAG.getId(), scanId);
            for (Contract contract : found) {
                fields(update.put(FixTags.ROW_TAG.getId(), scanId + "." + contract.getConid()), state, contract, type);
            }
            session.send(update);
        }, 2, 2, TimeUnit.SECONDS));
    }

    /** The contracts of the instrument at the location (all for "All" or none) above the price filter, ranked by the type. */
    static List<Contract> rank(State state, String instrument, String location, String filters, String type) {
        double above = 0;
        for (String pair : filters == null ? new String[0] : filters.split(";")) {
            if (pair.startsWith("priceAbove=")) {
                above = Double.parseDouble(pair.substring("priceAbove=".length()));
            }
        }
        List<Contract> found = new ArrayList<>();
        for (Contract contract : state.getContracts()) {
            boolean here = location == null || location.isEmpty() || "All".equals(location) || location.equals(contract.getExchange());
            if (contract.getSecType().equals(instrument) && here && state.last(contract.getConid()) > above) {
                found.add(contract);
            }
        }
        Comparator<Contract> order = "TOP_PERC_GAIN".equals(type) || "TOP_PERC_LOSE".equals(type)
                ? Comparator.comparingDouble(contract -> change(state, contract))
                : Comparator.comparingDouble(contract -> state.last(contract.getConid()));
        found.sort("TOP_PERC_LOSE".equals(type) || "LOW_PRICE".equals(type) ? order : order.reversed());
        return found;
    }

    /** The change from the base price, in percent. */
    static double change(State state, Contract contract) {
        return 100 * (state.last(contract.getConid()) - contract.getBasePrice()) / contract.getBasePrice();
    }

    /** A row's fields; its description is the value the type ranks by (the change, or the last price). */
    static void fields(Fix row, State state, Contract contract, String type) {
        row.put(FixTags.SYMBOL.getId(), contract.getLocalSymbol()).put(FixTags.SEC_TYPE.getId(), contract.getSecType())
                .put(FixTags.EXCHANGE.getId(), contract.getExchange()).put(FixTags.COMPANY_NAME.getId(), contract.getDescription())
                .put(FixTags.LAST_PRICE.getId(), state.last(contract.getConid()))
                .put(FixTags.CHANGE_PERCENT.getId(), String.format(Locale.ROOT, "%.2f%%", change(state, contract)))
                .put(FixTags.DESCRIPTION.getId(), type.startsWith("TOP_PERC") ? String.format(Locale.ROOT, "%.2f%%", change(state, contract))
                        : String.format(Locale.ROOT, "%.2f", state.last(contract.getConid())));
    }
}
