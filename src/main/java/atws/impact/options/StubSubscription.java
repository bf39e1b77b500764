package atws.impact.options;

import java.util.List;

import app.quotes.PageTracker;
import app.quotes.QuotePage;
import app.watchlist.sync.WatchlistManager;

/**
 * Page tracker of the option chain: one page held in memory, filled from the chain on each reload,
 * never read from nor saved to the user storage.
 */
public class StubSubscription extends PageTracker {

    public StubSubscription(String id) {
        super(id);
        // changes stay in memory
        setPaused(true);
    }

    @Override
    public void reloadPages(boolean addDefPageIfNeeded) {
        List<QuotePage> pages = getPages();
        if (pages.isEmpty()) {
            pages.add(new QuotePage("", false, false, WatchlistManager.PAGE_DEFAULTS));
        }
    }
}
