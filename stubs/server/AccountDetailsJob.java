// A plain stand-in for the broker's server (not the real one): Impact's account details.
package server;

import app.text.tags.FixTags;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Impact's account details ("n", AccountFieldsMessage with the account's display id, alias "I"):
 * the reply's JSON_PAYLOAD holds the sections that impact.accountdetails.Sections parses (name,
 * entries and hidden entries of name, value and styles), computed from the account's cash,
 * positions and quotes as the portfolio's account values are; an account the stand-in doesn't
 * have is refused with ERROR_TEXT.
 */
public final class AccountDetailsJob {
    private AccountDetailsJob() {
    }

    public static void register(BrokerServer server) {
        server.register("n", AccountDetailsJob::onDetails);
    }

    static void onDetails(Session session, Fix request) throws JSONException {
        State state = session.getServer().getState();
        Account account = state.account(request.get(FixTags.ACCOUNT_ID.getId()));
        if (account == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No such account"));
            return;
        }
        PortfolioJob.Values values = new PortfolioJob.Values(state, account);
        JSONObject balances = section("Balances")
                .put("entries", new JSONArray().put(entry("Net liquidation", values.netLiquidation))
                        .put(entry("Cash", values.cash)).put(entry("Gross position value", values.grossPositionValue)))
                .put("hiddenEntries", new JSONArray().put(entry("Unrealized P&L", values.unrealizedPnl).put("style",
                        new JSONArray().put("AMOUNT").put("GREEN_RED_FG"))));
        JSONObject margin = section("Margin")
                .put("entries", new JSONArray().put(entry("Initial margin", values.initialMargin))
                        .put(entry("Maintenance margin", values.maintenanceMargin))
                        .put(entry("Available funds", values.availableFunds()))
                        .put(entry("Buying power", values.buyingPower())));
        JSONObject details = new JSONObject().put("baseCurrency", account.getBaseCurrency())
                .put("sections", new JSONArray().put(balances).put(margin));
        session.send(request.reply().put(FixTags.JSON_PAYLOAD.getId(), details.toString()));
    }

    private static JSONObject section(String name) throws JSONException {
        return new JSONObject().put("name", name);
    }

    /** An amount, as the row formats it (AMOUNT: grouped, with the base currency's sign). */
    private static JSONObject entry(String name, double value) throws JSONException {
        return new JSONObject().put("name", name).put("value", String.format(Locale.ROOT, "%.2f", value))
                .put("style", new JSONArray().put("AMOUNT"));
    }
}
