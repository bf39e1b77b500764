/*
 * A recent-symbol record with an empty exchange, keyed only by its contract identifier string.
 */
package app.recent;

import app.db.RecentSymbol;

public class RecentVisitedEntry extends RecentSymbol {

    public RecentVisitedEntry(String conidex, long date) {
        super("", conidex, date);
    }

    @Override
    public String getKey() {
        return getConidEx();
    }
}
