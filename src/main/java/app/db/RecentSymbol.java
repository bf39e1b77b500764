/*
 * Holds one recent symbol entry, keyed by its symbol, and maps it to the conidex, symbol and date
 * columns for insert or update. Its string form is the conidex.
 */
package app.db;

import android.content.ContentValues;

public class RecentSymbol implements RecordValues {
    public final String symbol;
    public final String conidEx;
    public final long date;

    public RecentSymbol(String symbol, String conidEx, long date) {
        this.symbol = symbol;
        this.conidEx = conidEx;
        this.date = date;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conidex", conidEx);
        contentValues.put("symbol", symbol);
        contentValues.put("date", date);
        return contentValues;
    }

    @Override
    public String getKey() {
        // The symbol is the key for update-or-insert lookups, so two entries with the same symbol
        // share one row.
        return symbol;
    }

    public String getConidEx() {
        return conidEx;
    }

    @Override
    public String toString() {
        return conidEx;
    }
}
