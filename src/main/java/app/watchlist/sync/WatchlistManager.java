package app.watchlist.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.quotes.QuotePage;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import contract.item.QuotePersistentItem;
import utils.CommonUtils2;

/**
 * The user's stored watchlists and scanners, and the lookups of quotes on them.
 */
public class WatchlistManager {

    /** The layout type new pages take their default columns from. */
    public static final String PAGE_DEFAULTS = "WATCHLIST";

    private static final WatchlistManager s_instance = new WatchlistManager();

    public static WatchlistManager getInstance() {
        return s_instance;
    }

    /** The user storage, or null before the user has logged in. */
    public static AppSettings getStorage() {
        return UserPersistentStorage.getInstance();
    }

    /** Stored pages of every type, in their order on screen. */
    public List<QuotePagePersistentItem> getPages() {
        AppSettings storage = getStorage();
        return storage != null ? storage.getQuotePages() : Collections.<QuotePagePersistentItem>emptyList();
    }

    /** Stored pages that are watchlists, not scanners. */
    public List<QuotePagePersistentItem> getWatchlists() {
        List<QuotePagePersistentItem> result = new ArrayList<>();
        for (QuotePagePersistentItem page : getPages()) {
            if (page.getPageType() == QuotePageType.WATCHLIST) {
                result.add(page);
            }
        }
        return result;
    }

    public int getCurrentIndex() {
        AppSettings storage = getStorage();
        return storage != null ? storage.getQuotePageIndex() : 0;
    }

    public void setCurrentIndex(int index) {
        AppSettings storage = getStorage();
        if (storage != null) {
            storage.setQuotePageIndex(index);
        }
    }

    public void savePages(List<QuotePagePersistentItem> pages, Runnable callback) {
        AppSettings storage = getStorage();
        if (storage == null) {
            CommonUtils2.logErrorMessage("WatchlistManager.savePages: user storage isn't initialized");
            return;
        }
        storage.savePages(pages, callback);
    }

    /** The stored page equal to the given one (same id, or same name), or null. */
    public static QuotePagePersistentItem findPage(QuotePagePersistentItem page) {
        List<QuotePagePersistentItem> pages = getInstance().getPages();
        int index = pages.indexOf(page);
        return index >= 0 ? pages.get(index) : null;
    }

    /**
     * Adds the quote to the page, or removes it when it is there already, and saves the pages.
     *
     * @return true if added, false if removed, null if the page can't be changed (read-only or
     * full).
     */
    public static Boolean addOrRemoveQuote(QuotePersistentItem quote, QuotePagePersistentItem page) {
        if (page.isReadOnly()) {
            return null;
        }
        List<QuotePersistentItem> entries = page.getEntries();
        int index = indexOfQuote(quote, entries);
        Boolean added;
        if (index != -1) {
            entries.remove(index);
            added = false;
        } else if (entries.size() >= QuotePage.MAX_ROWS) {
            return null;
        } else {
            entries.add(quote);
            added = true;
        }
        getInstance().savePages(getInstance().getPages(), null);
        return added;
    }

    /** Index of the quote of the same contract in the list, or -1. */
    public static int indexOfQuote(QuotePersistentItem quote, List<QuotePersistentItem> quotes) {
        String key = quote.getConIdExRef().getUniqueKey();
        for (int i = 0; i < quotes.size(); i++) {
            if (CommonUtils2.stringsEqual(key, quotes.get(i).getConIdExRef().getUniqueKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Index of this very quote object in the list, or -1. */
    public static int indexOfQuoteRef(QuotePersistentItem quote, List<QuotePersistentItem> quotes) {
        for (int i = 0; i < quotes.size(); i++) {
            if (quotes.get(i) == quote) {
                return i;
            }
        }
        return -1;
    }

    public static boolean containsQuote(QuotePersistentItem quote, List<QuotePersistentItem> quotes) {
        return indexOfQuote(quote, quotes) != -1;
    }
}
