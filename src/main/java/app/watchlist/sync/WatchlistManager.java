package app.watchlist.sync;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.cloud.CloudStorage;
import app.dialog.MessageDialog;
import app.ids.StringIds;
import app.quotes.PageTracker;
import app.resources.AndroidResources;
import atws.activity.storage.WatchlistSyncActivity;
import atws.app.R;
import app.contract3.ComboContract;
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

    private final Handler m_handler = new Handler(Looper.getMainLooper());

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
        int index = indexOf(quote, entries);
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
    private static int indexOf(QuotePersistentItem quote, List<QuotePersistentItem> quotes) {
        String key = quote.getConIdExRef().getUniqueKey();
        for (int i = 0; i < quotes.size(); i++) {
            if (CommonUtils2.equalStrings(key, quotes.get(i).getConIdExRef().getUniqueKey())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the quotes that the page doesn't hold yet (unless it is read-only or full) and saves the
     * pages: the index in the page of the first one added, or -1 when none was.
     */
    public static int indexOfQuote(QuotePagePersistentItem page, List<QuotePersistentItem> quotes) {
        int index = -1;
        for (QuotePersistentItem quote : quotes) {
            if (addIfMatching(quote, page) && index == -1) {
                index = page.getEntries().size() - 1;
            }
        }
        if (index != -1) {
            getInstance().savePages(getInstance().getPages(), null);
        }
        return index;
    }

    /**
     * Removes the quotes of the same contracts (by their contract reference) from the page and saves
     * the pages: the index in the page the first one removed had, or -1 when none was there.
     */
    public static int indexOfQuoteRef(QuotePagePersistentItem page, List<QuotePersistentItem> quotes) {
        int index = -1;
        for (QuotePersistentItem quote : quotes) {
            int i = indexOf(quote, page.getEntries());
            if (removeFromPage(quote, page) && index == -1) {
                index = i;
            }
        }
        if (index != -1) {
            getInstance().savePages(getInstance().getPages(), null);
        }
        return index;
    }

    public static boolean containsQuote(QuotePersistentItem quote, List<QuotePersistentItem> quotes) {
        return indexOf(quote, quotes) != -1;
    }

    /**
     * Adds the quote to the page unless the page is read-only or full or holds it already.
     *
     * @return true if added.
     */
    public static boolean addIfMatching(QuotePersistentItem quote, QuotePagePersistentItem page) {
        List<QuotePersistentItem> entries = page.getEntries();
        if (page.isReadOnly() || entries.size() >= QuotePage.MAX_ROWS || containsQuote(quote, entries)) {
            return false;
        }
        entries.add(quote);
        return true;
    }

    /**
     * Removes the quote of the same contract from the page; the caller saves the pages.
     *
     * @return true if it was on the page.
     */
    public static boolean removeFromPage(QuotePersistentItem quote, QuotePagePersistentItem page) {
        List<QuotePersistentItem> entries = page.getEntries();
        int index = indexOf(quote, entries);
        if (index == -1) {
            return false;
        }
        entries.remove(index);
        return true;
    }

    /**
     * Runs the task on the main thread after the work already queued there, such as the handling
     * of a page change.
     */
    public void runWhenReady(Runnable task) {
        m_handler.post(task);
    }

    /**
     * Writes the stored watchlists out again (the export the handler's timer waits for): with
     * onlyIfModified only when a page changed since the last write. The handler is told once the
     * write is done (handleServerResult), so its timeout does not fire; without user storage its
     * timeout runs at once.
     */
    public static void refresh(boolean onlyIfModified, final TimeoutHandler handler) {
        AppSettings storage = getStorage();
        if (storage == null) {
            handler.forceTimeout();
            return;
        }
        Runnable done = handler::handleServerResult;
        if (onlyIfModified) {
            storage.saveQuotePagesIfModified(done);
        } else {
            storage.savePages(storage.getQuotePages(), done);
        }
    }

    /**
     * Adds the watchlists of the checked items of the adapter to the list; with enabledOnly the
     * disabled items are left out.
     */
    public static void collectSelected(WatchlistSelectionAdapter adapter, Vector<QuotePagePersistentItem> out, boolean enabledOnly) {
        if (adapter == null) {
            return;
        }
        for (WatchlistSelectionItem item : adapter.getItems()) {
            if (item.isChecked() && !(enabledOnly && item.isDisabled())) {
                out.add(item.getData());
            }
        }
    }

    /**
     * The watchlists checked in either adapter, those of the local adapter first.
     */
    public static Vector<QuotePagePersistentItem> extractAdapterWatchlists(WatchlistSelectionAdapter localAdapter, WatchlistSelectionAdapter remoteAdapter) {
        Vector<QuotePagePersistentItem> selected = new Vector<>();
        collectSelected(localAdapter, selected, false);
        collectSelected(remoteAdapter, selected, false);
        return selected;
    }

    /**
     * The names of the watchlists checked in either adapter.
     */
    public static List<String> collectPageNames(WatchlistSelectionAdapter localAdapter, WatchlistSelectionAdapter remoteAdapter) {
        Vector<QuotePagePersistentItem> selected = new Vector<>();
        collectSelected(localAdapter, selected, false);
        collectSelected(remoteAdapter, selected, false);
        List<String> names = new ArrayList<>();
        for (QuotePagePersistentItem page : selected) {
            names.add(page.getSymbol());
        }
        return names;
    }

    /**
     * The watchlists of a file written by WatchlistXml.buildXml: each WList element under
     * Settings/Watchlists is a page of that name, and each of its rows a quote of the contract in
     * conidEx2, or in conidEx when there is no conidEx2.
     */
    public static Vector<QuotePagePersistentItem> parseWatchlists(byte[] data) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = builder.parse(new ByteArrayInputStream(data));
        Node root = WatchlistXml.ensurePath(document, document, WatchlistXml.SECTION_NAMES);
        Vector<QuotePagePersistentItem> result = new Vector<>();
        NodeList lists = root.getChildNodes();
        for (int i = 0; i < lists.getLength(); i++) {
            Node list = lists.item(i);
            if (!"WList".equals(list.getNodeName())) {
                continue;
            }
            QuotePage page = new QuotePage(((Element) list).getAttribute("name"), false, false, PAGE_DEFAULTS);
            NodeList rows = list.getChildNodes();
            for (int j = 0; j < rows.getLength(); j++) {
                Node row = rows.item(j);
                if (!"row".equals(row.getNodeName())) {
                    continue;
                }
                Element element = (Element) row;
                String key = element.hasAttribute("conidEx2") ? element.getAttribute("conidEx2") : element.getAttribute("conidEx");
                if (CommonUtils2.isNotEmpty(key) && page.getRows().size() < QuotePage.MAX_ROWS) {
                    page.getRows().add(new QuotePersistentItem(new ComboContract(key)));
                }
            }
            result.add(new QuotePagePersistentItem(page));
        }
        return result;
    }

    /**
     * The watchlists of a text such as "$Favorites,416904@CBOE,265598": a token that starts with
     * "$" opens a page of that name, the others are the contracts of the page opened last.
     */
    public static Vector<QuotePagePersistentItem> parseWatchlist(String text) {
        Vector<QuotePagePersistentItem> result = new Vector<>();
        QuotePage page = null;
        for (String token : text.split(",")) {
            String key = token.trim();
            if (key.startsWith("$")) {
                if (page != null) {
                    result.add(new QuotePagePersistentItem(page));
                }
                page = new QuotePage(key.substring(1), false, false, PAGE_DEFAULTS);
            } else if (page != null && !key.isEmpty() && page.getRows().size() < QuotePage.MAX_ROWS) {
                page.getRows().add(new QuotePersistentItem(new ComboContract(key)));
            }
        }
        if (page != null) {
            result.add(new QuotePagePersistentItem(page));
        }
        return result;
    }

    /** The watchlists that the login predefined (in parseWatchlist's text); none when it sent none. */
    public static Vector<QuotePagePersistentItem> parsePredefinedWatchlists(String text) {
        return text == null ? new Vector<>() : parseWatchlist(text);
    }

    /**
     * Fills the items of the two panels of the sync screen: every local watchlist is offered to
     * sync, checked, and disabled when the cloud already holds it; the cloud watchlists are offered
     * to import, unchecked. Those this device already holds are listed only in merge mode, whose
     * merge adds their rows to the local ones.
     */
    public static void partitionWatchlists(Integer modeId, List<QuotePagePersistentItem> localWatchlists,
            List<QuotePagePersistentItem> remoteWatchlists, List<WatchlistSelectionItem> selectLocal,
            List<WatchlistSelectionItem> selectRemote) {
        boolean merge = modeId != null && modeId == StringIds.g0;
        for (QuotePagePersistentItem page : localWatchlists) {
            selectLocal.add(new WatchlistSelectionItem(page, true, remoteWatchlists.contains(page)));
        }
        for (QuotePagePersistentItem page : remoteWatchlists) {
            if (merge || !localWatchlists.contains(page)) {
                selectRemote.add(new WatchlistSelectionItem(page, false, false));
            }
        }
    }

    /**
     * The preselection of the local items for the account's tab: the watchlists whose names the
     * account's storage kept as imported the last time (setPrevImportedPages). No account selects
     * none.
     */
    public static boolean[] buildSelection(String accountId, List<WatchlistSelectionItem> items) {
        boolean[] selection = new boolean[items.size()];
        AppSettings storage = getStorage();
        List<String> names = accountId != null && storage != null ? storage.getPrevImportedPages() : null;
        if (names != null) {
            for (int i = 0; i < selection.length; i++) {
                selection[i] = names.contains(items.get(i).getData().getSymbol());
            }
        }
        return selection;
    }

    /**
     * The watchlists to store after a sync, import or merge: the local watchlists, with the
     * imported ones added. An imported watchlist that is held locally too replaces the local one,
     * or in merge mode (g0) adds to it the rows it lacks. What does not fit (QuotePage.MAX_ROWS
     * rows a page, PageTracker.MAX_PAGES pages) is left out and its watchlist's name is added to
     * truncateInfo. The local watchlists checked to sync (toSync) are among the local ones, so
     * they are kept as they are.
     */
    public static Vector<QuotePagePersistentItem> mergeAll(List<QuotePagePersistentItem> localWatchlists, Vector toSync,
            Vector toImport, int modeId, ArrayList truncateInfo) {
        Vector<QuotePagePersistentItem> merged = new Vector<>();
        if (localWatchlists != null) {
            merged.addAll(localWatchlists);
        }
        for (Object o : toImport) {
            QuotePagePersistentItem imported = (QuotePagePersistentItem) o;
            int index = merged.indexOf(imported);
            if (index < 0) {
                if (merged.size() < PageTracker.MAX_PAGES) {
                    merged.add(new QuotePagePersistentItem(imported));
                } else {
                    truncateInfo.add(imported.getSymbol());
                }
            } else if (modeId == StringIds.g0) {
                QuotePagePersistentItem local = merged.get(index);
                boolean truncated = false;
                for (QuotePersistentItem row : imported.getEntries()) {
                    if (!local.getEntries().contains(row)) {
                        if (local.getEntries().size() < QuotePage.MAX_ROWS) {
                            local.getEntries().add(row);
                        } else {
                            truncated = true;
                        }
                    }
                }
                if (truncated) {
                    truncateInfo.add(local.getSymbol());
                }
            } else {
                merged.set(index, new QuotePagePersistentItem(imported));
            }
        }
        return merged;
    }

    /** The name of the watchlists' file in the cloud storage; a placeholder until the server's is known. */
    public static final String WATCHLIST_FILE_NAME = "watchlists.xml";

    /** The device tab (one of SyncWatchlistsBase.TAB_MODE_IDS) stored for this device; -1 while none is. */
    private static int s_storedMode = -1;

    public static String getWatchlistFileName() {
        return WATCHLIST_FILE_NAME;
    }

    /**
     * The cloud key of the watchlists' file of the device of a sync tab: the first tab's device keeps
     * the plain file name, the others the name with the tab's place. The ".<place>" suffix is a
     * placeholder until the server's is known.
     */
    public static String deviceFileKey(int deviceId) {
        int index = 0;
        while (index < SyncWatchlistsBase.TAB_MODE_IDS.length && SyncWatchlistsBase.TAB_MODE_IDS[index] != deviceId) {
            index++;
        }
        return toCloudKey(index == 0 ? WATCHLIST_FILE_NAME : WATCHLIST_FILE_NAME + "." + index);
    }

    /** The device tab stored for this device, or -1 when none is. */
    public static int readStoredMode() {
        return s_storedMode;
    }

    /**
     * The key of a file in the cloud storage.
     */
    public static String toCloudKey(String fileName) {
        return CloudStorage.encodeKey(fileName);
    }

    /**
     * Tells that watchlists can be kept in sync across devices; yes opens the sync screen, and the
     * other button leaves the reminder for later.
     */
    public static Dialog createSyncDialog(final Activity activity, int dialogId) {
        MessageDialog dialog = new MessageDialog(activity, dialogId);
        dialog.setMessage(AndroidResources.getString(R.string.WATCHLIST_SYNC_DISABLED_INFO));
        dialog.setPositiveButton(AndroidResources.getString(R.string.YES),
                () -> activity.startActivity(new Intent(activity, WatchlistSyncActivity.class)));
        dialog.setNegativeButton(AndroidResources.getString(R.string.REMIND_LATER), dialog::dismiss);
        return dialog;
    }
}
