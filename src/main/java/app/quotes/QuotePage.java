package app.quotes;

import android.os.Parcelable;

import java.util.function.Predicate;

import app.text.StatusResult;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.Layout2;
import contract.item.QuotePersistentItem;
import utils.ChangeTrackingList;
import utils.CommonUtils2;

/**
 * One page of the quotes screen: a watchlist or a scanner with its rows, its columns layout and
 * the state of its list on screen.
 */
public class QuotePage {

    /** The most rows a page can hold. */
    public static final int MAX_ROWS = 200;

    private final QuotePageType m_pageType;
    private final String m_layoutType;
    private final ChangeTrackingList<QuotePersistentItem> m_rows = new ChangeTrackingList<>();
    private String m_name;
    private String m_oldName;
    private boolean m_hidden;
    private boolean m_expanded;
    private String m_id;
    private String m_hash;
    private boolean m_readOnly;
    private String m_scannerDefinition;
    private boolean m_loaded;
    private boolean m_dirty;
    private Layout2 m_layout;
    private Parcelable m_scrollState;
    private String m_state;
    private StatusResult m_statusResult;
    /** No message or setting of the code carries it yet; false until one does. */
    private boolean m_valuesPage;

    /**
     * A new local watchlist.
     *
     * @param layoutType the layout type the page takes its columns from
     */
    public QuotePage(String name, boolean hidden, boolean expanded, String layoutType) {
        this(name, hidden, expanded, null, null, false, layoutType);
    }

    /**
     * A watchlist; a page without id is local and so loaded at once, one with id gets its rows from
     * the server.
     */
    public QuotePage(String name, boolean hidden, boolean expanded, String id, String hash, boolean readOnly, String layoutType) {
        this(QuotePageType.WATCHLIST, name, hidden, expanded, id, hash, readOnly, layoutType);
    }

    public QuotePage(QuotePageType pageType, String name, boolean hidden, boolean expanded, String id, String hash, boolean readOnly, String layoutType) {
        m_pageType = pageType != null ? pageType : QuotePageType.WATCHLIST;
        m_name = name;
        m_hidden = hidden;
        m_expanded = expanded;
        m_id = id;
        m_hash = hash;
        m_readOnly = readOnly;
        m_layoutType = layoutType;
        m_loaded = CommonUtils2.isEmptyText(id);
    }

    public static QuotePage createScanner(String id, String name, boolean readOnly, String hash, String scannerDefinition, String layoutType) {
        QuotePage page = new QuotePage(QuotePageType.SCANNER, name, false, false, id, hash, readOnly, layoutType);
        page.setScannerDefinition(scannerDefinition);
        return page;
    }

    public String getName() {
        return m_name;
    }

    /** The name the page had before the last rename, or null. */
    public String getOldName() {
        return m_oldName;
    }

    public void setName(String name) {
        if (!CommonUtils2.equalStrings(m_name, name)) {
            m_oldName = m_name;
            m_name = name;
            m_dirty = true;
        }
    }

    public QuotePageType getPageType() {
        return m_pageType;
    }

    public boolean isWatchlist() {
        return m_pageType == QuotePageType.WATCHLIST;
    }

    public boolean isScanner() {
        return m_pageType == QuotePageType.SCANNER;
    }

    public boolean isValuesPage() {
        return m_valuesPage;
    }

    public boolean isHidden() {
        return m_hidden;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public String getId() {
        return m_id;
    }

    public String getHash() {
        return m_hash;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    /** Only a watchlist that is not read-only takes added, moved and removed rows. */
    public boolean isEditable() {
        return isWatchlist() && !m_readOnly;
    }

    /** False while the rows of a page stored on the server have not arrived yet. */
    public boolean isLoaded() {
        return m_loaded;
    }

    /** The JSON that defines the scanner of a scanner page. */
    public String getScannerDefinition() {
        return m_scannerDefinition;
    }

    public void setScannerDefinition(String scannerDefinition) {
        m_scannerDefinition = scannerDefinition;
    }

    public ChangeTrackingList<QuotePersistentItem> getRows() {
        return m_rows;
    }

    /** The page's contracts: its rows. */
    public ChangeTrackingList<QuotePersistentItem> getContracts() {
        return m_rows;
    }

    /** The contract keys of the rows, in their order, as the page editor takes them. */
    public String[] getContent() {
        String[] content = new String[m_rows.size()];
        for (int i = 0; i < content.length; i++) {
            content[i] = m_rows.get(i).getUniqueId();
        }
        return content;
    }

    public void addItem(QuotePersistentItem item) {
        m_rows.add(item);
    }

    public void insertQuote(QuotePersistentItem item, int index) {
        m_rows.add(Math.min(Math.max(index, 0), m_rows.size()), item);
    }

    public boolean removeQuote(QuotePersistentItem item) {
        return m_rows.remove(item);
    }

    /** Index of the first row that matches, or -1. */
    public int findIndex(Predicate<QuotePersistentItem> matcher) {
        for (int i = 0; i < m_rows.size(); i++) {
            if (matcher.test(m_rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        m_rows.clear();
    }

    /** Marks the page as changed, so it is saved again. */
    public void markModified() {
        m_dirty = true;
    }

    /** Called once the page has been saved. */
    public void markSaved() {
        m_dirty = false;
        m_rows.clearModified();
    }

    public boolean isDirty() {
        return m_dirty || m_rows.isModified();
    }

    /**
     * Takes over the name, id, hash, read-only flag, scanner definition and rows that the server
     * sent for this page; the page then counts as loaded.
     */
    public void updateFrom(QuotePagePersistentItem item) {
        m_name = item.getSymbol();
        m_id = item.getConid();
        m_hash = item.getExchange();
        m_readOnly = item.isReadOnly();
        String definition = item.getSavedHash();
        if (CommonUtils2.isNotEmpty(definition)) {
            m_scannerDefinition = definition;
        }
        m_rows.clear();
        m_rows.addAll(item.getEntries());
        m_rows.clearModified();
        m_loaded = true;
    }

    /** The page's own columns layout; pages share one when the columns are synced. */
    public Layout2 getLayout() {
        if (m_layout == null) {
            m_layout = BaseLayoutManager.getInstance().getOrCreateLayout(m_layoutType, m_name);
        }
        return m_layout;
    }

    public Parcelable getScrollState() {
        return m_scrollState;
    }

    public void setScrollState(Parcelable scrollState) {
        m_scrollState = scrollState;
    }

    /** Keeps the key of the expanded row, or null. */
    public void setState(String state) {
        m_state = state;
    }

    /** Forgets where the list stood and which row was expanded, so the page opens at its top. */
    public void resetPlacement() {
        m_scrollState = null;
        m_state = null;
    }

    /** The error the page's rows failed to load with, or null. */
    public StatusResult getStatusResult() {
        return m_statusResult;
    }

    @Override
    public String toString() {
        return m_pageType + "-" + m_name + (CommonUtils2.isNotEmpty(m_id) ? ", ID=" + m_id : "") + (m_readOnly ? ", Read-Only" : "") + ", rows=" + m_rows.size();
    }
}
