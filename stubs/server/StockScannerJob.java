// A plain stand-in for the broker's server (not the real one): the stock scanner's filters and results.
package server;

import app.text.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stock (and ETF) scanner of the Trade page's tile: its filters ("SD" with the settings group
 * 20510, "SM" or "EM", answered as settings2.FiltersHandler reads them: JSON in 8082, "filters", each
 * a name and its options' id and name) and its results ("Instruments", instruments.InstrumentsMessage:
 * 6070 "SQ" or "EQ", 20226 the chosen options' ids as a JSON array, answered with "instruments", each
 * a conid). The filters are computed from the State's contracts of the type: their exchanges, and the
 * price floors of ScannerJob; the results are the contracts at the chosen exchanges above the floor.
 */
public final class StockScannerJob {
    private static final Map<String, String> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("SM", "STK");
        TYPES.put("SQ", "STK");
        TYPES.put("EM", "ETF");
        TYPES.put("EQ", "ETF");
    }

    private StockScannerJob() {
    }

    public static void register(BrokerServer server) {
        server.register("SD", StockScannerJob::onFilters);
        server.register(instruments.InstrumentsMessage.TYPE, StockScannerJob::onInstruments);
    }

    static void onFilters(Session session, Fix request) throws Exception {
        String secType = TYPES.get(request.get(FixTags.SETTINGS_GROUP.getId()));
        JSONArray exchanges = new JSONArray();
        for (Contract contract : session.getServer().getState().getContracts()) {
            if (contract.getSecType().equals(secType) && !exchanges.toString().contains("\"EX:" + contract.getExchange() + "\"")) {
                exchanges.put(new JSONObject().put("id", "EX:" + contract.getExchange()).put("name", contract.getExchange()));
            }
        }
        JSONArray prices = new JSONArray();
        for (String price : ScannerJob.PRICES) {
            prices.put(new JSONObject().put("id", "PRICE:" + price).put("name", "Above " + price));
        }
        JSONArray filters = new JSONArray();
        if (exchanges.length() > 0) {
            filters.put(new JSONObject().put("name", "Exchange").put("multiple", true).put("options", exchanges));
            filters.put(new JSONObject().put("name", "Price").put("options", prices));
        }
        session.send(request.reply().put(FixTags.JSON_PAYLOAD.getId(), new JSONObject().put("filters", filters).toString()));
    }

    static void onInstruments(Session session, Fix request) throws Exception {
        String secType = TYPES.get(request.get(FixTags.SEC_TYPE.getId()));
        String groups = request.get(FixTags.GROUP.getId());
        JSONArray chosen = groups == null || groups.equals("null") ? new JSONArray() : new JSONArray(groups);
        double above = 0;
        boolean anyExchange = true;
        for (int i = 0; i < chosen.length(); i++) {
            String id = chosen.getString(i);
            above = id.startsWith("PRICE:") ? Math.max(above, Double.parseDouble(id.substring(6))) : above;
            anyExchange &= !id.startsWith("EX:");
        }
        State state = session.getServer().getState();
        JSONArray found = new JSONArray();
        for (Contract contract : state.getContracts()) {
            if (contract.getSecType().equals(secType) && state.last(contract.getConid()) > above
                    && (anyExchange || groups.contains("\"EX:" + contract.getExchange() + "\""))) {
                found.put(new JSONObject().put("conid", contract.getConid()));
            }
        }
        session.send(request.reply().put(FixTags.JSON_PAYLOAD.getId(), new JSONObject().put("instruments", found).toString()));
    }
}
