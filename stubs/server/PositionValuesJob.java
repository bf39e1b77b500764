// A plain stand-in for the broker's server (not the real one): a held position's cost basis and return.
package server;

import app.text.tags.FixTags;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The quote fields of a held position that the contract details' position section asks with its
 * market value and unrealized P&L: the cost basis (7292, the quantity at the average cost) and the
 * unrealized P&L in percent of it (80, which the section shows as the total return), computed from
 * the account's position and the last price. A contract not held gets neither.
 */
public final class PositionValuesJob {
    private PositionValuesJob() {
    }

    static Map<Integer, Object> quoteFields(Positions.Position position, double last) {
        Map<Integer, Object> fields = new HashMap<>();
        if (position != null && position.quantity != 0) {
            double multiplier = Positions.multiplier(position.contract);
            double cost = position.quantity * position.avgCost * multiplier;
            double pnl = position.quantity * (last - position.avgCost) * multiplier;
            fields.put(FixTags.COST_BASIS.getId(), PortfolioJob.money(cost));
            fields.put(FixTags.UNREALIZED_PNL_PERC.getId(), String.format(Locale.ROOT, "%.2f%%", 100 * pnl / Math.abs(cost)));
        }
        return fields;
    }
}
