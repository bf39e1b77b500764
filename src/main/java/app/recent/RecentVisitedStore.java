/*
 * Keeps the most recently visited contracts through the RecordStore base class. recordVisit opens
 * a store on the application context, adds a timestamped entry for a non-overnight crypto or
 * stock-type contract, then saves and closes the store. The overrides supply the table, store and
 * log names, report 12 as both the maximum and the trim size, and rebuild stored rows as visited
 * entries whose key is the symbol column.
 */
package app.recent;

import android.content.Context;

import app.contract3.ComboContract;
import app.contract3.SecType;
import app.db.RecentSymbol;
import app.db.RecordStore;

public class RecentVisitedStore extends RecordStore {

    public RecentVisitedStore(Context applicationContext) {
        super(applicationContext, "atwsRecentVisited", 5);
    }

    public static void recordVisit(Context context, ComboContract contract, SecType secType) {
        RecentVisitedStore store = new RecentVisitedStore(context.getApplicationContext());
        if (!contract.isOvernight()) {
            String conidex = null;
            // Crypto contracts are keyed by their numeric contract id and stock types by the
            // contract's unique key; any other type leaves conidex null, so nothing is added.
            if (SecType.isCrypto(secType)) {
                conidex = String.valueOf(contract.getConId());
            } else if (secType.isStockType()) {
                conidex = contract.getUniqueKey();
            }
            if (conidex != null) {
                RecentVisitedEntry recentVisitedEntry = new RecentVisitedEntry(conidex, System.currentTimeMillis());
                store.add(recentVisitedEntry);
            }
        }
        // Save and close run on every call, including overnight and unkeyed contracts where
        // nothing was added.
        store.save();
        store.close();
    }

    @Override
    public RecentSymbol createEntry(String exchange, String symbol, long date) {
        // The exchange argument is dropped; the stored symbol becomes the entry's identifier and
        // key.
        return new RecentVisitedEntry(symbol, date);
    }

    @Override
    public String getTableName() {
        return "conidex";
    }

    @Override
    public String getLogTag() {
        return "RecentVisitedHelper";
    }

    @Override
    public int getMaxSize() {
        return 12;
    }

    @Override
    public int getTrimSize() {
        return 12;
    }

    @Override
    public String getStoreName() {
        return "recentVisited";
    }
}
