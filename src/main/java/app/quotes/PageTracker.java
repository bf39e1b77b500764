package app.quotes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.contract3.ComboContract;
import app.ids.StringIds;
import app.resources.AndroidResources;
import app.watchlist.sync.WatchlistManager;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import contract.item.QuotePersistentItem;
import utils.CommonUtils2;

/**
 * The quote pages of one quotes screen, read from and saved to the user storage, and the page that
 * is shown.
 */
public class PageTracker {

    /** The most pages a user can have. */
    public static final int MAX_PAGES = 20;

    private final String m_id;
    private final List<QuotePage> m_pages = new CopyOnWriteArrayList<>();
    private int m_currentIndex;
    private boolean m_changed;
    private boolean m_paused;
    private boolean m_initialized;

    public PageTracker(String id) {
        m_id = id;
        // a user without stored pages starts with the default page, as the quotes screen shows one
        reloadPages(true);
    }

    /**
     * Reads the pages again from the user storage; an empty storage gets one default page when
     * asked for.
     */
    public void reloadPages(boolean addDefPageIfNeeded) {
        AppSettings storage = UserPersistentStorage.getInstance();
        if (storage == null) {
            CommonUtils2.logWarning("PageTracker(" + m_id + ").reloadPages: user storage isn't initialized");
            return;
        }
        List<QuotePage> pages = new ArrayList<>();
        for (QuotePagePersistentItem item : storage.getQuotePages()) {
            QuotePage page = new QuotePage(item.getPageType(), item.getSymbol(), item.isHidden(), item.isExpanded(), null, null, false, WatchlistManager.PAGE_DEFAULTS);
            page.updateFrom(item);
            pages.add(page);
        }
        m_pages.clear();
        m_pages.addAll(pages);
        m_changed = false; // the pages are the stored ones: a save of them would write back no change of the tracker's
        if (m_pages.isEmpty() && addDefPageIfNeeded) {
            m_pages.add(new QuotePage(AndroidResources.getString(StringIds.TOP_WATCHLIST), false, false, WatchlistManager.PAGE_DEFAULTS));
            m_changed = true;
        }
        int index = storage.getQuotePageIndex();
        m_currentIndex = (index >= 0 && index < m_pages.size()) ? index : 0;
        m_initialized = true;
    }

    /** Hook for trackers that build their pages themselves; this one reads them from the user storage. */
    public void createPages() {
    }

    /** Whether the pages are kept in the user storage; they are here. */
    public boolean isPersistent() {
        return true;
    }

    /** Whether the user may edit the pages; here they may. */
    public boolean isEditable() {
        return true;
    }

    public boolean isInitialized() {
        return m_initialized;
    }

    public List<QuotePage> getPages() {
        return m_pages;
    }

    public QuotePage getPage(int index) {
        return (index >= 0 && index < m_pages.size()) ? m_pages.get(index) : null;
    }

    public int getPageCount() {
        return m_pages.size();
    }

    public QuotePage getCurrentPage() {
        return getPage(m_currentIndex);
    }

    public int getCurrentPageIndex() {
        return m_currentIndex;
    }

    public void setCurrentPageIndex(int index) {
        if (index < 0 || index >= m_pages.size()) {
            throw new IllegalArgumentException("PageTracker: attempt to set illegal pageIndex=" + index + "; pageCount=" + m_pages.size());
        }
        m_currentIndex = index;
        AppSettings storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            storage.setQuotePageIndex(index);
        }
    }

    public boolean hasPreviousPage() {
        return m_currentIndex > 0;
    }

    public boolean hasNextPage() {
        return m_currentIndex < m_pages.size() - 1;
    }

    /** Rows of all pages together. */
    public int getAllItemsCount() {
        int count = 0;
        for (QuotePage page : m_pages) {
            count += page.getRows().size();
        }
        return count;
    }

    /** The page's name, or its id for a page without a name. */
    public String getPageName(QuotePage page) {
        String name = page.getName();
        return CommonUtils2.isNotBlank(name) ? name : CommonUtils2.nullToEmpty(page.getId());
    }

    /** Index of the page of that name, or -1. */
    public int indexOfPage(String name) {
        for (int i = 0; i < m_pages.size(); i++) {
            if (CommonUtils2.equalsIgnoreCaseNullable(getPageName(m_pages.get(i)), name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isPageNameAvailable(String name) {
        return indexOfPage(name) == -1;
    }

    /** The current page may keep its own name. */
    public boolean isRenameAvailable(String name) {
        int index = indexOfPage(name);
        return index == -1 || index == m_currentIndex;
    }

    /** Adds an empty watchlist of that name as the first page and shows it. */
    public void addPage(String name) {
        m_pages.add(0, new QuotePage(name, false, false, WatchlistManager.PAGE_DEFAULTS));
        setCurrentPageIndex(0);
        notifyPagesChanged();
    }

    /** Adds an empty watchlist under the first free name "&lt;top watchlist&gt; N". */
    public void createNewPage() {
        String base = AndroidResources.getString(StringIds.TOP_WATCHLIST);
        int i = m_pages.size() + 1;
        while (!isPageNameAvailable(base + " " + i)) {
            i++;
        }
        addPage(base + " " + i);
    }

    public void renameCurrentPage(String name) {
        QuotePage page = getCurrentPage();
        if (page != null) {
            page.setName(name);
            notifyPagesChanged();
        }
    }

    /**
     * Index of the page the item is to be added to: the current page when it is editable and has
     * room, else the first other such page, -1 when a new page can be created, -2 when none can.
     */
    public int findPageIndex(QuotePersistentItem item) {
        QuotePage current = getCurrentPage();
        if (canTake(current, item)) {
            return m_currentIndex;
        }
        for (int i = 0; i < m_pages.size(); i++) {
            if (canTake(m_pages.get(i), item)) {
                return i;
            }
        }
        return m_pages.size() < MAX_PAGES ? -1 : -2;
    }

    private static boolean canTake(QuotePage page, QuotePersistentItem item) {
        return page != null && page.isEditable() && page.getRows().size() < QuotePage.MAX_ROWS && !page.getRows().contains(item);
    }

    public void setChanged(boolean changed) {
        m_changed = changed;
    }

    /** While paused, changes are kept in memory and not saved. */
    public void setPaused(boolean paused) {
        m_paused = paused;
    }

    /** Builds the rows that the pages hold: a row for a contract key. */
    public static class RowFactory {
        public QuotePersistentItem createRow(String conidEx) {
            return new QuotePersistentItem(new ComboContract(conidEx));
        }
    }

    private final RowFactory m_rowFactory = new RowFactory();

    public RowFactory getRowFactory() {
        return m_rowFactory;
    }

    /** Adds the row at the end of the page; a page that holds MAX_ROWS rows takes no more. */
    public void addRow(QuotePage page, QuotePersistentItem row) {
        if (page.getRows().size() < QuotePage.MAX_ROWS) {
            page.addItem(row);
        }
    }

    public void notifyPagesChanged() {
        m_changed = true;
        save();
    }

    /** Writes the pages to the user storage when any of them has changed. */
    public void save() {
        AppSettings storage = UserPersistentStorage.getInstance();
        if (m_paused || storage == null) {
            return;
        }
        boolean dirty = m_changed;
        List<QuotePagePersistentItem> items = new ArrayList<>();
        for (QuotePage page : m_pages) {
            dirty |= page.isDirty();
            items.add(new QuotePagePersistentItem(page));
        }
        if (dirty) {
            storage.savePages(items, null);
            for (QuotePage page : m_pages) {
                page.markSaved();
            }
            storage.setQuotePageIndex(m_currentIndex);
            m_changed = false;
        }
    }
}
