// A plain stand-in for the broker's server (not the real one): bonds, their issuers and filters.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bonds in the contract search and chooser (atws.activity.selectcontract.ContractSelectActivity).
 * The stand-in's IBM bonds come from two issuers. A search for IBM lists one card whose section is
 * of type BOND (as ContractSelector.isSpecialType reads it), with no number (20404) and an empty
 * conidEx, so the chooser opens, and the issuers of the symbol's bonds (20257, "id" GS "name", RS between
 * issuers, as contract/ContractInfo.getIssuerList reads them). The chooser asks for an issuer's
 * filters ("BondFilter", contracts/BondFilterMessage: 7094 the issuer's id); they go back as JSON
 * (20205, as contract/BondFilteringCommand reads it): per filter its "column_id", "display_text"
 * and "filtering_values" ("value", "text"), the currencies (column "5", where the app looks for
 * USD) and maturity years of the issuer's bonds; an unknown issuer gets the flag 20075 false and
 * an error text (20166). The chooser's contracts request ("h": 20178 the group's conid, the
 * issuer's id under 20290 and, with Apply filters on, the filter JSON under 20187:
 * "filter_values", each "col_id" and "selected_value") is answered by ContractChooserJob with the
 * issuer's bonds that have the chosen values.
 */
public final class BondsJob {
    static final String CURRENCY_COLUMN = "5";
    static final String MATURITY_COLUMN = "maturity";

    /** The issuers' ids and names, and the issuer's id of each bond by its conid. */
    private static final Map<String, String> ISSUERS = new LinkedHashMap<>();
    private static final Map<Integer, String> ISSUER_OF = new ConcurrentHashMap<>();

    static {
        ISSUERS.put("IBM-CORP", "INTL BUSINESS MACHINES CORP");
        ISSUERS.put("IBM-CREDIT", "IBM CREDIT LLC");
    }

    private BondsJob() {
    }

    public static void register(BrokerServer server) {
        State state = server.getState();
        add(state, Contract.bond(800000101, "IBM", "USD", "IBM 4.15 05/15/39", "20390515", 92.5), "IBM-CORP");
        add(state, Contract.bond(800000102, "IBM", "EUR", "IBM 1.25 01/29/27", "20270129", 98.1), "IBM-CORP");
        add(state, Contract.bond(800000103, "IBM", "USD", "IBM 3.0 02/06/29", "20290206", 96.4), "IBM-CREDIT");
        server.register("BondFilter", BondsJob::onFilters);
    }

    private static void add(State state, Contract bond, String issuer) {
        state.add(bond);
        ISSUER_OF.put(bond.getConid(), issuer);
    }

    /** The bond section: no number, and the issuers of the symbol's bonds. */
    static void putSection(Fix reply, State state, Contract bond) {
        List<String> issuers = new ArrayList<>();
        for (Contract contract : bonds(state, bond.getSymbol(), null)) {
            String issuer = ISSUER_OF.get(contract.getConid()) + FixUtils.GS_STRING + ISSUERS.get(ISSUER_OF.get(contract.getConid()));
            if (!issuers.contains(issuer)) {
                issuers.add(issuer);
            }
        }
        reply.put(FixTags.PRECISION_TAG.getId(), 0).put(FixTags.EXPIRY_TAG.getId(), "").put(FixTags.ISSUER_LIST_TAG.getId(), String.join(FixUtils.RS_STRING, issuers));
    }

    static void onFilters(Session session, Fix request) throws JSONException {
        String issuer = request.has(FixTags.CONIDEX.getId()) ? request.get(FixTags.CONIDEX.getId()) : "";
        Fix reply = Fix.replyTo(request);
        List<Contract> bonds = new ArrayList<>();
        for (Contract contract : session.getServer().getState().getContracts()) {
            if (issuer.equals(ISSUER_OF.get(contract.getConid()))) {
                bonds.add(contract);
            }
        }
        if (bonds.isEmpty()) {
            session.send(reply.put(FixTags.BOND_FILTER_FLAG_TAG.getId(), false)
                    .put(FixTags.ERROR_TAG.getId(), "No bonds of issuer " + issuer));
            return;
        }
        JSONArray currencies = new JSONArray();
        JSONArray years = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (Contract bond : bonds) {
            if (!seen.contains(bond.getCurrency())) {
                seen.add(bond.getCurrency());
                currencies.put(new JSONObject().put("value", bond.getCurrency()).put("text", bond.getCurrency()));
            }
            String year = bond.getExpiry().substring(0, 4);
            if (!seen.contains(year)) {
                seen.add(year);
                years.put(new JSONObject().put("value", year).put("text", year));
            }
        }
        JSONArray filters = new JSONArray()
                .put(new JSONObject().put("column_id", CURRENCY_COLUMN).put("display_text", "Currency").put("filtering_values", currencies))
                .put(new JSONObject().put("column_id", MATURITY_COLUMN).put("display_text", "Maturity").put("filtering_values", years));
        session.send(reply.put(FixTags.BOND_FILTER_FLAG_TAG.getId(), true)
                .put(FixTags.FILTERS_JSON_TAG.getId(), new JSONObject().put("has_non_tradable", false).put("filters", filters).toString()));
    }

    /**
     * The bonds of the symbol, of the issuer when given, with the values the filter JSON chooses
     * (none when not given).
     */
    static List<Contract> bonds(State state, String symbol, String issuer, String filter) throws JSONException {
        List<Contract> result = new ArrayList<>();
        JSONArray chosen = filter == null ? null : new JSONObject(filter).optJSONArray("filter_values");
        for (Contract contract : bonds(state, symbol, issuer)) {
            boolean matches = true;
            for (int i = 0; chosen != null && i < chosen.length(); i++) {
                JSONObject value = chosen.getJSONObject(i);
                String have = CURRENCY_COLUMN.equals(value.optString("col_id")) ? contract.getCurrency()
                        : MATURITY_COLUMN.equals(value.optString("col_id")) ? contract.getExpiry().substring(0, 4) : null;
                matches = matches && (have == null || have.equals(value.optString("selected_value")));
            }
            if (matches) {
                result.add(contract);
            }
        }
        return result;
    }

    private static List<Contract> bonds(State state, String symbol, String issuer) {
        List<Contract> result = new ArrayList<>();
        for (Contract contract : state.getContracts()) {
            if ("BOND".equals(contract.getSecType()) && contract.getSymbol().equals(symbol)
                    && (issuer == null || issuer.equals(ISSUER_OF.get(contract.getConid())))) {
                result.add(contract);
            }
        }
        return result;
    }
}
