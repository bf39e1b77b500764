// A plain stand-in for the broker's server (not the real one): the navigation menu's account summary.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The portfolio totals ("UT", UPortfolioType.TOTALS_ONLY) that the main screen's navigation menu
 * asks for while it is open (PortfolioTotalsManager): the request names the values it wants in 7159
 * ROW_TYPES_FLAGS ("1," and the names split by ':'). The answer is the account's partition (as
 * PortfolioJob sends it) whose CURRENCY field holds them as key=value records, which Partition
 * hands to AccountValues.applyValues: net liquidation (unl), buying power (ubpwr), cash (tcvr) and
 * the day's P&L (udpl: the unrealized P&L, the stand-in's day starting at the positions' average
 * costs), computed as PortfolioJob's account values are. Other names are left out.
 */
public final class AccountSummaryJob {
    private AccountSummaryJob() {
    }

    public static void register(BrokerServer server) {
        server.register("UT", AccountSummaryJob::onTotals);
    }

    static void onTotals(Session session, Fix request) {
        if ("1".equals(request.get(FixTags.UNSUBSCRIBE_FLAG.getId()))) {
            return;
        }
        String account = request.has(FixTags.ACCOUNT.getId()) ? request.get(FixTags.ACCOUNT.getId()) : session.getAccount();
        State state = session.getServer().getState();
        if (state.account(account) == null) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "No account " + account));
            return;
        }
        PortfolioJob.Values values = new PortfolioJob.Values(state, state.account(account));
        String flags = request.get(FixTags.ROW_TYPES_FLAGS.getId());
        Map<String, Double> known = new HashMap<>();
        known.put("unl", values.netLiquidation);
        known.put("ubpwr", values.buyingPower());
        known.put("tcvr", values.cash);
        known.put("udpl", values.unrealizedPnl);
        List<String> totals = new ArrayList<>();
        for (String name : flags == null ? new String[0] : flags.substring(flags.indexOf(',') + 1).split(":")) {
            if (known.containsKey(name)) {
                totals.add(name + "=" + PortfolioJob.money(known.get(name)));
            }
        }
        session.send(request.reply().put(FixTags.ACCOUNT.getId(), account)
                .put(FixTags.PARTITION_TAG_DESC.getId(), 1)
                .put(FixTags.PARTITION_ID.getId(), 1)
                .put(FixTags.SUB_TYPE_ID.getId(), 1)
                .put(FixTags.LABEL.getId(), account)
                .put(FixTags.CURRENCY.getId(), String.join(FixUtils.RS_STRING, totals)));
    }
}
