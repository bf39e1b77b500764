// A plain stand-in for the broker's server (not the real one): the partitions of the partitioned portfolio.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The partitions that the partitioned portfolio page (PartitionTable, with the PARTITION_PORTFOLIO
 * feature, which LoginJob grants to the user {@link #USER} only) lists as its sections. To a
 * portfolio subscription ("U", "UF") of that user, after PortfolioJob's answer, a second "U" of the
 * request's id carries a partition group (20384) per section, as PositionParser and Partition read
 * them: 20383 its id, 20559 its sub type (2: all positions by contract, which the page expands into
 * the portfolio's positions), 20261 its label and, in 7534, its values as RS-separated key=value
 * pairs (AccountValues: "mv" the market value, "fupl" the unrealized P&L). The sections are the
 * account's positions (all of them) and one per asset class that the account holds, their values
 * summed at the stand-in's quotes.
 */
public final class PartitionsJob {
    /** The user whose login gets the partitioned portfolio. */
    public static final String USER = "partitions";

    private PartitionsJob() {
    }

    public static void register(BrokerServer server) {
        for (String type : new String[] {"U", "UF"}) {
            server.register(type, PartitionsJob::onPortfolio);
        }
    }

    static void onPortfolio(Session session, Fix request) {
        if (!USER.equals(session.getUser()) || "1".equals(request.get(FixTags.UNSUBSCRIBE_FLAG.getId()))) {
            return;
        }
        String account = request.get(FixTags.ACCOUNT.getId());
        account = account == null || account.isEmpty() ? session.getAccount() : account;
        State state = session.getServer().getState();
        double[] all = new double[2];
        Map<String, double[]> classes = new LinkedHashMap<>();
        for (Positions.Position position : Positions.of(state).list(account)) {
            Contract contract = position.contract;
            double last = state.last(contract.getConid());
            double multiplier = Positions.multiplier(contract);
            double[] sums = classes.computeIfAbsent(contract.getSecType(), key -> new double[2]);
            for (double[] s : new double[][] {sums, all}) {
                s[0] += position.quantity * last * multiplier;
                s[1] += position.quantity * (last - position.avgCost) * multiplier;
            }
        }
        Fix reply = request.reply().put(FixTags.ACCOUNT.getId(), account);
        partition(reply, 2, 2, "Positions", all);
        int id = 3;
        for (Map.Entry<String, double[]> entry : classes.entrySet()) {
            partition(reply, id++, 0, entry.getKey(), entry.getValue());
        }
        session.send(reply);
    }

    private static void partition(Fix reply, int id, int subType, String label, double[] sums) {
        reply.put(FixTags.PARTITION_TAG_DESC.getId(), id)
                .put(FixTags.PARTITION_ID.getId(), id);
        if (subType != 0) {
            reply.put(FixTags.SUB_TYPE_ID.getId(), subType);
        }
        reply.put(FixTags.LABEL.getId(), label)
                .put(FixTags.CURRENCY.getId(), "mv=" + PortfolioJob.money(sums[0]) + FixUtils.RS_STRING + "fupl=" + PortfolioJob.money(sums[1]));
    }
}
