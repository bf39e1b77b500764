/*
 * Answers through a callback whether a search in a given mode is worth running. For WATCHLIST,
 * every row of every watchlist page is checked. The answer is true at the first row whose
 * underlying, title or company name starts with the trimmed text, ignoring case, and blank text
 * answers false. The other named modes answer true without checking anything. Each call to search
 * invokes the callback exactly once, before it returns.
 */
package atws.activity.selectcontract;

import app.quotes.PageTracker;
import app.quotes.QuotePage;

import java.util.concurrent.CopyOnWriteArrayList;

import contract.item.QuotePersistentItem;

import utils.StringUtils;

public class LightweightSearcher {

    public final SearchCallback callback;

    public enum SearchMode {
        WATCHLIST, PORTFOLIO, PARTITIONED_PORTFOLIO, ORDERS, CALENDAR, TRADES, ORDERS_AND_TRADES;
    }

    public LightweightSearcher(SearchCallback callback) {
        this.callback = callback;
    }

    public void search(final SearchMode mode, String text) {
        switch (mode) {
            case WATCHLIST: {
                text = text.trim();
                if (text.length() == 0) {
                    callback.onResult(false);
                    return;
                }
                // The text is upper-cased once and each candidate is upper-cased on comparison.
                // For example, "ap" becomes "AP": underlying "AAPL" fails, but title "Apple Inc"
                // becomes "APPLE INC" and matches.
                text = text.toUpperCase();

                for (QuotePage page : new PageTracker("WATCHLIST").getPages()) {
                    CopyOnWriteArrayList<QuotePersistentItem> items = page.getRows();
                    for (int i = 0; i < items.size(); i++) {
                        QuotePersistentItem persistentItem = items.get(i);
                        String symbol = persistentItem.getUnderlying();
                        // An empty underlying is skipped. Null titles and company names become
                        // empty strings, which cannot start with the non-blank text.
                        boolean match = (StringUtils.isNotEmpty(symbol)) && symbol.toUpperCase().startsWith(text);
                        if (!match) {
                            symbol = StringUtils.nullToEmpty(persistentItem.getTitle());
                            match = symbol.toUpperCase().startsWith(text);
                        }
                        if (!match) {
                            symbol = StringUtils.nullToEmpty(persistentItem.getCompanyName());
                            match = symbol.toUpperCase().startsWith(text);
                        }
                        if (match) {
                            callback.onResult(true);
                            return;
                        }
                    }
                }
                callback.onResult(false);
                return;
            }
            case PORTFOLIO:
            case PARTITIONED_PORTFOLIO:
            case ORDERS:
            case TRADES:
            case ORDERS_AND_TRADES:
            // These modes answer true without inspecting any data.
            case CALENDAR: {
                callback.onResult(true);
                return;
            }
            default: {
                // Every constant is handled above, so this branch answers false only for a
                // constant not listed there.
                callback.onResult(false);
                return;
            }
        }
    }

    public interface SearchCallback {
        /**
         * The value is true when the search is expected to find something.
         */
        void onResult(boolean yes);
    }
}
