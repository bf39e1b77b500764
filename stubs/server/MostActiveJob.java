// A plain stand-in for the broker's server (not the real one): Impact's popular and most active stocks.
package server;

import app.text.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The "et" of sub type (6040) "V" (app.contract3.EtRequestV) that Impact's search sends for its
 * Popular lists page (ImpactCompanySubscription.loadPopularCompanies) and its Most active page
 * (MostActiveOptionsSubscription, not in option mode), and that the trading app's Trade page sends
 * for its popular instruments while it has no recent ones (TradeLaunchpadController). The answer, under the request's id, carries
 * in 8082 JSON_PAYLOAD what app.contract2.ContractsParser reads: {"contracts": [{"conidEx",
 * "symbol", "description", "secType"}]}, the State's stocks, the most active first. The stand-in
 * keeps no traded volume: its own rule ranks a stock by how far its last price has moved from its
 * base price (in percent, either way). A stock's quote also gives its Impact effect (7735, the
 * search lists' effect column) when asked: the stand-in's own rating of the company, as the app's
 * icon key for it (helping, hurting; a company it doesn't rate is neutral).
 */
public final class MostActiveJob {
    /** The stand-in's Impact ratings of its companies, by symbol. */
    private static final Map<String, String> EFFECTS = Map.of("AAPL", "impact_helping", "MSFT", "impact_hurting");

    private MostActiveJob() {
    }

    public static void register(BrokerServer server) {
        server.register("et", MostActiveJob::onMostActive);
    }

    /** The quote's Impact effect of a stock (none else). */
    static Map<Integer, Object> quoteFields(Contract contract) {
        return "STK".equals(contract.getSecType()) ? Map.of(FixTags.IMPACT_EFFECT.getId(), EFFECTS.getOrDefault(contract.getSymbol(), "impact_neutral")) : Map.of();
    }

    static void onMostActive(Session session, Fix request) throws Exception {
        if (!"V".equals(request.get(FixTags.SUB_TYPE.getId()))) {
            return;
        }
        State state = session.getServer().getState();
        List<Contract> stocks = new ArrayList<>();
        for (Contract contract : state.getContracts()) {
            if ("STK".equals(contract.getSecType())) {
                stocks.add(contract);
            }
        }
        stocks.sort(Comparator.comparingDouble((Contract contract) -> Math.abs(ScannerJob.change(state, contract))).reversed());
        JSONArray contracts = new JSONArray();
        for (Contract contract : stocks) {
            contracts.put(new JSONObject().put("conidEx", PortfolioJob.conidEx(contract)).put("symbol", contract.getSymbol())
                    .put("description", contract.getDescription()).put("secType", contract.getSecType()));
        }
        session.send(request.reply().put(FixTags.JSON_PAYLOAD.getId(), new JSONObject().put("contracts", contracts).toString()));
    }
}
