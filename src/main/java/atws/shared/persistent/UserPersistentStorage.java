/*
 * Keeps one user's settings in a PreferenceWrapper named after the account, and serves them
 * through AppSettings, mostly one key per getter and setter. A static instance holds the current
 * user's storage: init builds it (or clears it for an empty user), copies the stored time zone to
 * SharedPersistentStorage and forces simplified order entry for new users. The constructor loads
 * in-memory state from the preferences in a fixed order, and reload repeats most of it. Quote
 * pages, FYI intro and section order are encoded on the BackgroundWorker queue, so those writes
 * land after the call returns. Runnables wait in runWhenReady until setInitialized runs them.
 */
package atws.shared.persistent;

import static common.BaseUtils.equalStrings;
import static common.BaseUtils.notNull;
import static common.BaseUtils.isEmpty;
import static common.BaseUtils.isNotEmpty;
import static utils.CommonUtils2.logErrorMessage;
import static utils.CommonUtils2.logMessage;
import static utils.CommonUtils2.logMessageWithFlag;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import atws.activity.account.PortfolioRibbonData;
import atws.activity.exercise.OptionFilter;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CounterMgr;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.Filter2;
import atws.shared.util.BaseUIUtil;

import display.ViewMode;
import fenlemex.WatchlistItem;
import app.contract3.ComboContract;
import app.contract3.SecType;
import control.Control;
import app.fyi.FyiIntroDescriptor;
import app.fyi.IntroStorage;
import app.keyvalue.StringEncoder;
import app.keyvalue.KeyValueMap;
import lombok.SneakyThrows;
import app.manageitems.ManageableItemConfig;
import app.manageitems.ManageableListModel;
import contract.item.QuotePersistentItem;
import app.quotes.PageTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import trades.TradeSortMethod;

import utils.AppConfig;
import utils.ChangeTrackingList;
import utils.CommonUtils2;
import utils.FeaturesHelper;

public class UserPersistentStorage extends CloseAllPositionsStore implements AppSettings {

    /**
     * The current user's storage: null before init, after an init with an empty user and after
     * resetInstance; a later init replaces it.
     */
    public static UserPersistentStorage instance;

    /**
     * Names of the general keys, among them TIME_ZONE, which syncTimeZone reads, the layouts key
     * that initLayouts and saveLayouts use, and the GCM id and version that getGcmRegistrationId
     * reads.
     */
    public static Set<String> generalKeys = new HashSet<>(Arrays.asList(
            "initialized", "BULLETINS", "LAST_READ_BULLETIN_ID", "TIME_ZONE", "LAST_ACTIVE_ACTIVITY", "layouts",
            "gcm_registration_id", "gcm_registration_version", "save_watchlist_to_cloud"
    ));

    /**
     * Names of the quote page keys: the stored pages, the page index, the previously imported
     * pages and the two cloud migration flags, all handled by methods below.
     */
    public static Set<String> quoteKeys = new HashSet<>(Arrays.asList(
            "quote_page_index", "quotes", "prev_imported_pages", "ccp_cloud_migrate_done", "ccp_scanners_cloud_migrate_done"));
    /**
     * Quote pages in memory. initQuotePages fills it from the "quotes" key; saveQuotePages later
     * replaces the whole list with its saved copy on the worker thread, so a reference taken
     * before a save can point at the old list afterwards.
     */
    public ChangeTrackingList<QuotePagePersistentItem> quotePages = new ChangeTrackingList<QuotePagePersistentItem>();
    public ViewMode lastReadBulletin;
    /**
     * Quote items keyed by the exact contract string passed to getQuoteItem; filled lazily and
     * emptied by clearCaches.
     */
    public final Map<String, QuotePersistentItem> contractCache = new HashMap<String, QuotePersistentItem>();
    /**
     * Security types shown in search, parsed by initSearchFilter; setSecTypeEnabled edits this
     * list and writes it back under SEARCH_FILTER.
     */
    public List<SecType> searchFilters;
    public final IntroStorage<FyiIntroDescriptor> fyiIntro = new IntroStorage<FyiIntroDescriptor>();
    public final CdSectionIdsStorage cdSections = new CdSectionIdsStorage();
    /**
     * Parses with KeyValueMap.pairParser instead of the map's default parser; its content is
     * stored under the "messages" key by saveMessages.
     */
    public final KeyValueMap messages = new KeyValueMap() {
        @Override
        public ParserStrategy getParser() {
            return KeyValueMap.pairParser;
        }
    };
    /**
     * Loaded from the "nav_expansions" key by initNavExpansions.
     */
    public final KeyValueMap navExpansions = new KeyValueMap();
    /**
     * Restored from the preferences in the constructor and in reload; each of its save methods is
     * given the preferences to write to.
     */
    public DalbeDexStore stringMaps = new DalbeDexStore();
    public final PreferenceWrapper prefs;
    public final String userName;
    /**
     * Runnables waiting for setInitialized. Guarded by its own monitor: runWhenReady adds and
     * setInitialized drains under that lock, and both run the runnables outside it.
     */
    public final List<Runnable> m_whenReady = new ArrayList<Runnable>();

    /**
     * prefs must be set before any init step reads it. initTradingPermissions runs after
     * initMessages, so saveMessages writes the loaded messages together with the new-user entry.
     * migrateOrderFilters reads TwsPersistentSettings.instance, which must already exist, and
     * initPortfolioRibbon comes last because it may write the default ribbon config through prefs.
     */
    public UserPersistentStorage(String account, Context context) {
        userName = account;
        prefs = new PreferenceWrapper(prefsName(account), context);
        initQuotePages();
        initLastReadBulletin();
        CommonUtils2.logMessageWithFlag("User persistent init!", true);
        initLayouts();
        initMessages();
        initTradingPermissions();
        initNavExpansions();
        initFyiIntro();
        initSearchFilter();
        initCdSections();
        stringMaps.restoreSettings(getPreferences());
        migrateOrderFilters();
        initPortfolioRibbon();
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Each account gets its own preferences file, e.g. account "U1" gives
     * "atws.app.persistance.storage.U1".
     */
    public static String prefsName(String account) {
        return "atws.app.persistance.storage." + account;
    }

    /**
     * An empty user clears the singleton, and syncTimeZone, which reads instance.prefs, is then
     * skipped.
     */
    public static void init(String user, Context app) {
        if (isNotEmpty(user)) {
            // A second init is only logged, not refused; the new storage replaces the old instance
            // below.
            if (instance != null) {
                logErrorMessage("User persistent storage is already initialized!");
            }
            instance = new UserPersistentStorage(user, app);
            logMessageWithFlag("SharedPersistentStorage.init(): " + instance, true);
        } else {
            resetInstance();
        }

        if (instance != null) {
            syncTimeZone();
        }

        AppSettings settings = getInstance();
        if (instance != null) {
            // A new user (userstate unset or true) gets simplified order entry switched on; for
            // others the stored choice is kept and only logged when extended logging is on.
            if (settings.isNewUser()) {
                if (AppConfig.getInstance().isExtLogEnabled()) {
                    logMessageWithFlag("UserPersistentStorage.init: new user, forced \"Order Entry Simplified view to ON\"", true);
                }
                instance.setSimplifiedOrderEntry(true);
            } else if (AppConfig.getInstance().isExtLogEnabled()) {
                logMessageWithFlag(String.format("UserPersistentStorage.init: \"%s\"", settings.isSimplifiedOrderEntry() ? "Order Entry Simplified view" : "Order Entry Complex View"), true);
            }
        }
        // Runs on every init, including the empty-user path that leaves no instance.
        FeaturesHelper.reset();
    }

    /**
     * Copies this user's TIME_ZONE into the shared storage only when the shared one is empty, so a
     * time zone already set there wins. Dereferences instance, so it needs a non-null instance;
     * init checks that before calling.
     */
    public static void syncTimeZone() {
        SharedPersistentStorage sps = SharedPersistentStorage.getInstance();

        if (isEmpty(sps.getTimeZone())) {
            sps.setTimeZone(instance.prefs.getString("TIME_ZONE"));
        }
    }

    /**
     * The same object as peekInstance, typed as AppSettings; null when no user storage exists.
     */
    public static AppSettings getInstance() {
        return instance;
    }

    @Override
    public PreferenceWrapper getSettings() {
        return prefs;
    }

    /**
     * Declares the checked NoUserPersistentStorageException, so callers must handle it;
     * requireInstance throws the same exception without declaring it.
     */
    public static AppSettings requiredInstance() throws NoUserPersistentStorageException {
        return requireInstance();
    }

    @Override
    public boolean shouldSyncToCloudSettings() {
        return true;
    }

    /**
     * Clears the CounterMgr cache before dropping the instance; nothing here removes the stored
     * preferences.
     */
    public static void resetInstance() {
        logMessageWithFlag("User persistent storage reset! " + instance, true);
        CounterMgr.clearCache();

        instance = null;
    }

    public static class NoUserPersistentStorageException extends Exception {
    }

    public static UserPersistentStorage peekInstance() {
        return instance;
    }

    @SneakyThrows
    public static UserPersistentStorage requireInstance() {
        UserPersistentStorage inst = peekInstance();
        if (inst != null) {
            return inst;
        }
        throw new NoUserPersistentStorageException();
    }

    /**
     * Puts the separator only between items, e.g. items encoding to "a", "b", "c" with ";" give
     * "a;b;c"; an empty list gives "".
     */
    public static String encodeAll(List<? extends StringEncoder> items, String separator) {
        StringBuilder builder = new StringBuilder();
        Iterator<? extends StringEncoder> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(iterator.next().encode());
        }
        return builder.toString();
    }

    public boolean isInitializedFromCloud() {
        return prefs.getBoolean("INITIALIZED_FROM_CLOUD");
    }

    /**
     * True when either the local flag or the cloud flag is set; clearInitialization removes both.
     */
    @Override
    public boolean isInitialized() {
        return prefs.getBoolean("initialized") || isInitializedFromCloud();
    }

    /**
     * The flag is written before the queue is drained, so a concurrent runWhenReady either queues
     * its runnable before the copy is taken or sees the flag and runs it itself; none is left
     * waiting. The copy lets the runnables run outside the lock.
     */
    @Override
    public void setInitialized() {
        prefs.setBoolean("initialized", true);
        List<Runnable> waiting;
        synchronized (m_whenReady) {
            waiting = new ArrayList<Runnable>(m_whenReady);
            m_whenReady.clear();
        }
        for (Runnable r : waiting) {
            r.run();
        }
    }

    /**
     * Also drops the stored quote pages and page index, so the next initQuotePages finds no pages;
     * the in-memory quotePages list is not touched.
     */
    @Override
    public void clearInitialization() {
        prefs.remove("INITIALIZED_FROM_CLOUD");
        prefs.remove("initialized");
        prefs.remove("quotes");
        prefs.remove("quote_page_index");
    }

    /**
     * Empty keys and keys that are not present are skipped.
     */
    public void removePreference(String key) {
        if (isPreferenceSet(key)) {
            prefs.remove(key);
        }
    }

    public boolean isPreferenceSet(String key) {
        return isNotEmpty(key) && prefs.hasKey(key);
    }

    /**
     * The id is null when none is stored; ViewMode gets it as is.
     */
    public final void initLastReadBulletin() {
        String lastReadBulletinID = prefs.getString("LAST_READ_BULLETIN_ID");
        lastReadBulletin = new ViewMode(lastReadBulletinID);
    }

    @Override
    public ViewMode getViewMode() {
        return lastReadBulletin;
    }

    /**
     * Only the id is stored; after a restart initLastReadBulletin rebuilds a ViewMode from that id
     * alone.
     */
    @Override
    public void setViewMode(ViewMode bulletin) {
        String id = bulletin.getId();
        prefs.setString("LAST_READ_BULLETIN_ID", id);
        lastReadBulletin = bulletin;
    }

    @Override
    public ChangeTrackingList<QuotePagePersistentItem> getQuotePages() {
        return quotePages;
    }

    public final void initMessages() {
        String content = prefs.getString("messages");
        // A missing or empty value leaves the map as it is.
        if (isNotEmpty(content)) {
            messages.load(content);
        }
    }

    @Override
    public KeyValueMap getKeyValues() {
        return messages;
    }

    @Override
    public void saveMessages() {
        String content = messages.encode();
        prefs.setString("messages", content);
    }

    /**
     * Writes the emptied map back, so the "messages" key holds the encoding of an empty map rather
     * than being removed.
     */
    @Override
    public void clearMessages() {
        messages.clear();
        saveMessages();
    }

    @Override
    public void setHomePageShown(boolean shown) {
        prefs.setBoolean("SHOWN_HOME_PAGE", shown);
    }

    @Override
    public boolean isHomePageShown() {
        return prefs.getBooleanOrDefault("SHOWN_HOME_PAGE", false);
    }

    @Override
    public boolean isPaperAccountNoLongerPreviewAccepted() {
        return prefs.getBooleanOrDefault("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", false);
    }

    @Override
    public void setPaperAccountNoLongerPreviewAccepted(boolean accepted) {
        prefs.setBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", accepted);
    }

    /** The display name of the selected watchlist page; null when none was chosen. */
    @Override
    public String getSelectedWatchlistPage() {
        return prefs.getString("SELECTED_WATCHLIST_PAGE");
    }

    @Override
    public void setSelectedWatchlistPage(String pageName) {
        prefs.setString("SELECTED_WATCHLIST_PAGE", pageName);
    }

    @Override
    public void setTorviTec(boolean ready) {
        prefs.setBoolean("RECURRING_INVESTMENT", ready);
    }

    @Override
    public boolean isTorviTec() {
        return prefs.getBooleanOrDefault("RECURRING_INVESTMENT", false);
    }

    @Override
    public void setRecurringTransactions(boolean transactions) {
        prefs.setBoolean("RECURRING_TRANSACTIONS", transactions);
    }

    @Override
    public boolean isRecurringTransactions() {
        return prefs.getBooleanOrDefault("RECURRING_TRANSACTIONS", false);
    }

    public final void initNavExpansions() {
        String state = prefs.getString("nav_expansions");

        if (isNotEmpty(state)) {
            navExpansions.load(state);
        }
    }

    /**
     * Rebuilds the class from the stored name; a name that no longer resolves is logged and gives
     * null, as does an unset key.
     */
    @Override
    public Class getLastActiveFragment() {
        String clazz = prefs.getString("LAST_ACTIVE_FRAGMENT");
        try {
            if (!isEmpty(clazz)) {
                return Class.forName(clazz);
            }

        } catch (ClassNotFoundException e) {
            logErrorMessage("last fragment class not matched existing class name!" + clazz);
        }
        return null;

    }

    /**
     * Stores the class name that getLastActiveFragment resolves again with Class.forName.
     */
    @Override
    public void setStartFragment(Class<? extends Fragment> fragmentClass) {
        prefs.setString("LAST_ACTIVE_FRAGMENT", fragmentClass.getName());
    }

    @Override
    public void setLastActiveFragmentExtra(String extra) {
        prefs.setString("LAST_ACTIVE_FRAGMENT_EXTRA", extra);
    }

    @Override
    public String getLastActiveFragmentExtra() {
        return prefs.getString("LAST_ACTIVE_FRAGMENT_EXTRA");
    }

    /**
     * Same lookup as getLastActiveFragment, for the activity stored by setLastActiveActivity.
     */
    @Override
    public Class getLastActivityClass() {
        String clazz = prefs.getString("LAST_ACTIVE_ACTIVITY");
        try {
            if (!isEmpty(clazz)) {
                return Class.forName(clazz);
            }
        } catch (ClassNotFoundException e) {
            logErrorMessage("last activity class not matched existing class name!" + clazz);
        }
        return null;
    }

    @Override
    public void setLastActiveActivity(Class<? extends Activity> clazz) {
        prefs.setString("LAST_ACTIVE_ACTIVITY", clazz.getName());
    }



    @Override
    public boolean isOrdAnyMdSeen() {
        return prefs.getBooleanOrDefault("ORDANYMD_SEEN", false);
    }

    @Override
    public void setOrdAnyMdSeen(boolean accepted) {
        prefs.setBoolean("ORDANYMD_SEEN", accepted);
    }



    @Override
    public String getNews2DefaultLanguage() {
        return prefs.getString("NEWS2_DEFAULT_LANGUAGE");
    }

    @Override
    public void setNews2DefaultLanguage(String code) {
        prefs.setString("NEWS2_DEFAULT_LANGUAGE", code);
    }

    @Override
    public void setHasOptionPermission(boolean allowed) {
        prefs.setBoolean("has_option_permission", allowed);
    }

    /**
     * Unset counts as permitted: the default here is true.
     */
    @Override
    public boolean hasOptionPermission() {
        return prefs.getBooleanOrDefault("has_option_permission", true);
    }

    @Override
    public void setOptionExerciseFilterId(String filterId) {
        prefs.setString("OPTION_EXERCISE_SELECTED_FILTER_ID", filterId);
    }

    /**
     * Falls back to the id of the default filter from OptionFilter.OptionFilterLookup while none
     * is stored.
     */
    @Override
    public String getOptionExerciseFilterId() {
        return prefs.getStringOrDefault("OPTION_EXERCISE_SELECTED_FILTER_ID", OptionFilter.OptionFilterLookup.getDefault().getId());
    }

    @Override
    public void setOptionExerciseExpiringInDays(int days) {
        prefs.setInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", days);
    }

    /**
     * Ten days while nothing is stored.
     */
    @Override
    public int getOptionExerciseExpiringInDays() {
        return prefs.getIntOrDefault("OPTION_EXERCISE_EXPIRING_IN_DAYS", 10);
    }

    @Override
    public void setLastUsedAllocation(String id) {
        prefs.setString("ORDER_LAST_USED_ALLOCATION", id);
    }

    @Override
    public String getLastUsedAllocation() {
        return prefs.getString("ORDER_LAST_USED_ALLOCATION");
    }

    @Override
    public void setLastTradeSortId(String method) {
        prefs.setString("LAST_TRADE_SORT_ID", method);
    }

    /**
     * Falls back to the id of TradeSortMethod's default while none is stored.
     */
    @Override
    public String getLastTradeSortId() {
        return prefs.getStringOrDefault("LAST_TRADE_SORT_ID", TradeSortMethod.Companion.getDefault().getId());
    }

    // Returns the stored index once and removes it, or -1 when none is stored
    @Override
    public int takeOptionExerciseFilterIndex() {
        if (prefs.hasKey("OPTION_EXERCISE_SELECTED_FILTER_INDEX")) {
            int res = prefs.getInt("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
            prefs.remove("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
            return res;
        }
        return -1;
    }

    @Override
    public String getPermissionTimestamp() {
        return prefs.getString("permission_timestamp");
    }

    @Override
    public void setPermissionTimestamp(String value) {
        prefs.setString("permission_timestamp", value);
    }

    @Override
    public void setTradingPermissionOptionsTapped(boolean value) {
        prefs.setBoolean("TRADING_PERMISSION_OPTIONS_TAPPED", value);
    }

    @Override
    public boolean isTradingPermissionOptionsTapped() {
        return prefs.getBooleanOrDefault("TRADING_PERMISSION_OPTIONS_TAPPED", false);
    }

    @Override
    public String getShownTooltips() {
        return notNull(prefs.getString("SHOWN_TOOLTIPS"));
    }

    @Override
    public void setShownTooltips(String tooltip) {
        prefs.setString("SHOWN_TOOLTIPS", tooltip);
    }

    @Override
    public boolean hasBottomMenuTransactions() {
        return prefs.getBooleanOrDefault("BOTTOM_MENU_HAS_TRANSACTIONS", false);
    }

    @Override
    public void setBottomMenuHasTransactions(boolean isTransaction) {
        prefs.setBoolean("BOTTOM_MENU_HAS_TRANSACTIONS", isTransaction);
    }

    @Override
    public String getBottomMenuId() {
        return prefs.getString("BOTTOM_MENU_ID");
    }

    @Override
    public void setBottomMenuId(String id) {
        prefs.setString("BOTTOM_MENU_ID", id);
    }

    @Override
    public String getSelectedBottomMenuId() {
        return prefs.getString("bottom_menu_id");
    }

    @Override
    public void setSelectedBottomMenuId(String id) {
        prefs.setString("bottom_menu_id", id);
    }

    @Override
    public String getBelreLiaTimeStamp() {
        return prefs.getString("CONTRACT_CLARIFICATION_TIME_STAMP");
    }

    @Override
    public void setBelreLiaTimeStamp(String timeStamp) {
        prefs.setString("CONTRACT_CLARIFICATION_TIME_STAMP", timeStamp);
    }

    /**
     * Cash rows are shown while the key is unset.
     */
    @Override
    public boolean isDisplayCashRows() {
        return prefs.getBooleanOrDefault("display_cash_rows", true);
    }

    @Override
    public void setDisplayCashRows(boolean display) {
        prefs.setBoolean("display_cash_rows", display);
    }

    @Override
    public LinkedHashSet<String> getCdSectionIds() {
        return cdSections.getPlainIds();
    }

    @Override
    public void setCdSectionIds(LinkedHashSet<String> grand) {
        cdSections.setPlainIds(grand);
    }

    /**
     * Saves without the upgrade force flag; see saveQuotePages.
     */
    @Override
    public void savePages(List<QuotePagePersistentItem> pages, Runnable callback) {
        saveQuotePages(pages, false, callback);
    }

    /**
     * Works on a copy made through each page's copy constructor, so the caller's list may change
     * while the write is queued. It compares the copy with the current quotePages to find dropped
     * watchlists and scanners, hands new placeholder pages and dropped pages to
     * WatchlistToCcpStorageMgr on the calling thread, then on the worker thread serializes the
     * copy, updates the dirty mark, writes "quotes", stamps the change time, swaps quotePages to
     * the copy and runs the callback.
     */
    public void saveQuotePages(final List<QuotePagePersistentItem> pages, final boolean force, final Runnable callback) {
        logMessage("  UserPersistentStorage.saveQuotePages(saveOnUpgrade=" + force + ")... items=" + pages);
        final ChangeTrackingList<QuotePagePersistentItem> pagesCopy = new ChangeTrackingList<QuotePagePersistentItem>();
        for (QuotePagePersistentItem pnt : pages) {
            pagesCopy.add(new QuotePagePersistentItem((pnt)));
        }
        logMessage("   pagesCopy=" + pagesCopy);
        // A watchlist counts as dropped when it is in the current pages but not in the new ones
        // and is not checked; contains goes by the pages' equals.
        final List<WatchlistItem> watchlistsToRemove = BaseUIUtil.filterList(quotePages, new Filter2<WatchlistItem>() {
            @Override
            public boolean accept(WatchlistItem wpi) {
                return wpi.getPageType() == QuotePageType.WATCHLIST // only watchlists should be handled here
                        && !pagesCopy.contains(wpi)
                        && !wpi.isChecked();
            }
        });

        // Scanners missing from the new pages are dropped whether checked or not, unlike
        // watchlists.
        List<WatchlistItem> toRemove = BaseUIUtil.filterList(quotePages, new Filter2<WatchlistItem>() {
            @Override
            public boolean accept(WatchlistItem wpi) {
                return wpi.getPageType() == QuotePageType.SCANNER // only scanners should be handled here
                        && !pagesCopy.contains(wpi);
            }
        });

        List<WatchlistItem> watchlistsToAdd = new ArrayList<WatchlistItem>();
        List<WatchlistItem> scanners = new ArrayList<WatchlistItem>();

        // Only changed placeholder pages are sent as new, after reset() is called on them;
        // placeholders of other types go nowhere. Changed pages that are not placeholders are only
        // written locally through serializeAll below.
        for (QuotePagePersistentItem pni : pagesCopy) {
            if (!pni.hasChanges()) {
                continue;
            }
            if (pni.isPlaceholder()) {
                pni.reset();
                QuotePageType type = pni.getPageType();
                if (type == QuotePageType.WATCHLIST) {
                    watchlistsToAdd.add(pni);
                } else if (type == QuotePageType.SCANNER) {
                    scanners.add(pni);
                }
            }
        }

        // Cleared before the copy becomes quotePages, so saveQuotePagesIfModified and
        // hasPendingChanges do not see the list itself as modified after the save.
        pagesCopy.clearModified();

        WatchlistToCcpStorageMgr.saveWatchlists(watchlistsToAdd, force);
        WatchlistToCcpStorageMgr.saveScannersToCcp(scanners);
        WatchlistToCcpStorageMgr.removeLocalWatchlists(watchlistsToRemove);
        WatchlistToCcpStorageMgr.sendMassScannerRequest(toRemove);

        // Until this task runs, quotePages and the stored "quotes" still hold the old pages.
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                String toWrite = QuotePagePersistentItem.serializeAll(pagesCopy);
                logMessage("    saveQuotePages().run() toWrite=" + toWrite);
                // Must run before "quotes" is overwritten, since it compares toWrite with the old
                // stored value to decide the dirty mark.
                restoreQuotePages(toWrite, pagesCopy);
                prefs.setString("quotes", toWrite);
                setWatchlistChangeTimestamp();
                // The field is reassigned here on the worker thread, after the write.
                quotePages = pagesCopy;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * The pages count as modified when the list itself changed or any page reports changes.
     * Otherwise the callback runs at once on the calling thread instead of after a queued write.
     */
    @Override
    public void saveQuotePagesIfModified(Runnable callback) {
        boolean isModified = quotePages.isModified();
        if (!isModified) {
            for (QuotePagePersistentItem pni : quotePages) {
                if (pni.hasChanges()) {
                    isModified = true;
                    break;
                }
            }
        }
        if (!isModified) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        savePages(quotePages, callback);
    }

    @Override
    public void setWatchlistChangeTimestamp() {
        // Wall-clock milliseconds, unlike the quotes_dirty mark, which uses elapsedRealtime.
        prefs.setLong("WATCH_LIST_CHANGE_TIMESTAMP", System.currentTimeMillis());
    }

    public final void initQuotePages() {
        // Cleared first, so a reload does not append to the old pages; the local variable below
        // shadows the field, hence this.quotePages.
        quotePages.clear();

        String quotePages = prefs.getString("quotes");
        logMessage("UserPersistentStorage.initQuotePages() content=" + quotePages);

        if (!isEmpty(quotePages)) {

            List<QuotePagePersistentItem> result = QuotePagePersistentItem.parseAll(quotePages);
            logMessageWithFlag("UserPersistentStorage.initQuotePages:pages=" + result, true);

            // Parsed pages are capped at PageTracker.MAX_PAGES, and any extra stored pages are
            // dropped silently. A null parse result skips the cap, but addAll below would then get
            // null.
            if (result != null && result.size() > PageTracker.MAX_PAGES) {
                result = result.subList(0, PageTracker.MAX_PAGES);
            }

            this.quotePages.addAll(result);
            // Freshly loaded pages must not count as a pending change, or the next
            // saveQuotePagesIfModified would write them back unchanged.
            this.quotePages.clearModified();
        } else {
            logMessageWithFlag("UserPersistentStorage.initQuotePages:no pages", true);
        }
    }

    @Override
    public void setMidpriceHelpShown(boolean flag) {
        prefs.setBoolean("SHOWN_MIDPRICE_HELP", flag);
    }

    @Override
    public boolean isMidpriceHelpShown() {
        return prefs.getBooleanOrDefault("SHOWN_MIDPRICE_HELP", false);
    }

    @Override
    public int getBottomMenuHintCounter() {
        // Zero while nothing is stored.
        return prefs.getIntOrDefault("BOTTOM_MENU_HINT_COUNTER", 0);
    }

    @Override
    public void setBottomMenuHintCounter(int val) {
        prefs.setInt("BOTTOM_MENU_HINT_COUNTER", val);
    }


    @Override
    public void setShowFilledOrders(boolean show) {
        prefs.setBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", show);
    }

    @Override
    public boolean isShowFilledOrders() {
        return prefs.getBooleanOrDefault("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", true);
    }

    @Override
    public void setShowCancelledOrders(boolean show) {
        prefs.setBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", show);
    }

    @Override
    public boolean isShowCancelledOrders() {
        return prefs.getBooleanOrDefault("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", true);
    }

    // Copies the stored SHOW_ALL_ORDERS value into the order screen filters that are not set yet
    public final void migrateOrderFilters() {
        // Both filters take the same old value, and a filter this storage already has is left
        // alone, so repeating this on every construction changes nothing once both keys exist.
        if (TwsPersistentSettings.instance.hasKey("SHOW_ALL_ORDERS")) {
            if (!prefs.hasKey("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN")) {
                prefs.setBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", TwsPersistentSettings.instance.getBoolean("SHOW_ALL_ORDERS"));
            }
            if (!prefs.hasKey("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN")) {
                prefs.setBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", TwsPersistentSettings.instance.getBoolean("SHOW_ALL_ORDERS"));
            }
        }
    }

    @Override
    public boolean isBottomMenuEdited() {
        return prefs.getBooleanOrDefault("BOTTOM_MENU_EDITED", false);
    }

    @Override
    public void setBottomMenuEdited(boolean isEdited) {
        prefs.setBoolean("BOTTOM_MENU_EDITED", isEdited);
    }

    @Override
    public void setPrivacyModeSnackbarMuted(boolean isMuted) {
        prefs.setBoolean("PRIVACY_MODE_SNACKBAR_MUTED", isMuted);
    }

    @Override
    public boolean isPrivacyModeSnackbarMuted() {
        return prefs.getBooleanOrDefault("PRIVACY_MODE_SNACKBAR_MUTED", false);
    }

    @Override
    public void setFeedbackTooltipShown(boolean shown) {
        prefs.setBoolean("FEED_BACK_TOOLTIP_SHOWN", shown);
    }

    @Override
    public boolean isFeedbackTooltipShown() {
        return prefs.getBooleanOrDefault("FEED_BACK_TOOLTIP_SHOWN", false);
    }

    @Override
    public void setFeedbackPrompted(boolean prompted) {
        prefs.setBoolean("FEEDBACK_PROMPTED", prompted);
    }

    @Override
    public boolean isFeedbackPrompted() {
        return prefs.getBooleanOrDefault("FEEDBACK_PROMPTED", false);
    }

    @Override
    public void setUpnlMode(boolean upnlMode) {
        prefs.setBoolean("CD4_UPNL_MODE", upnlMode);
    }

    @Override
    public boolean isUpnlMode() {
        return prefs.getBooleanOrDefault("CD4_UPNL_MODE", false);
    }

    @Override
    public void setPageSwitchingEnabled(boolean enabled) {
        prefs.setBoolean("PAGE_SWITCHING_ENABLED", enabled);
    }

    @Override
    public boolean isPageSwitchingEnabled() {
        return prefs.getBooleanOrDefault("PAGE_SWITCHING_ENABLED", false);
    }

    @Override
    public boolean isImpactWatchlistNotificationShown() {
        return prefs.getBooleanOrDefault("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", true);
    }

    @Override
    public void setImpactWatchlistNotificationShown(boolean shown) {
        prefs.setBoolean("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", shown);
    }

    @Override
    public void setWatchlistImportShown(boolean b) {
        prefs.setBoolean("SHOWN_WATCHLIST_IMPORT", b);
    }

    @Override
    public boolean isWatchlistImportShown() {
        return prefs.getBooleanOrDefault("SHOWN_WATCHLIST_IMPORT", false);
    }

    @Override
    public void setBottomHelpPopupShown(boolean shown) {
        prefs.setBoolean("BOTTOM_HELP_POPUP_SHOWN", shown);
    }

    @Override
    public boolean isBottomHelpPopupShown() {
        return prefs.getBooleanOrDefault("BOTTOM_HELP_POPUP_SHOWN", false);
    }

    @Override
    public void setQuotePageIndex(int val) {
        prefs.setInt("quote_page_index", val);
    }

    /**
     * Reads the elapsedRealtime mark written by markQuotesDirty; unset (-1) or 0 counts as clean.
     * Without force any mark counts; with force only a stale one does. E.g. mark at 100000 ms, now
     * 130000: delta 30000, so isQuotesDirty(true) is false and isQuotesDirty(false) is true; at
     * 170000 the delta is 70000 ≥ 60000, so both are true.
     */
    @Override
    public boolean isQuotesDirty(boolean force) {
        long modificationTime = prefs.getLongOrDefault("quotes_dirty", -1);
        return modificationTime > 0 && (!force || isDirtyStale(modificationTime));
    }

    /**
     * elapsedRealtime restarts at boot, so a mark from before a reboot can give a negative delta;
     * that case is treated as stale too.
     */
    public final boolean isDirtyStale(long modificationTime) {
        long delta = SystemClock.elapsedRealtime() - modificationTime;
        return delta < 0 || (delta >= 60000);
    }

    @Override
    public void markQuotesDirty() {
        // elapsedRealtime, not wall time, so the mark can only be compared within one boot;
        // isDirtyStale handles the rest.
        prefs.setLong("quotes_dirty", SystemClock.elapsedRealtime());
    }

    private void savePortfolioPages(StringBuilder buf) {
        prefs.setString("PORTFOLIO_PAGES", buf.toString());
    }

    /**
     * Encodes each pair as name:bool and joins them with commas, e.g. (A,true),(B,false) becomes
     * "A:true,B:false". An empty stream gives no reduce result, so nothing is written and the old
     * PORTFOLIO_PAGES value stays.
     */
    @Override
    public void setPairStream(Stream<Pair<String, Boolean>> dates) {
        dates.map(UserPersistentStorage::pairToText)
             .reduce(UserPersistentStorage::joinBuilders)
             .ifPresent(this::savePortfolioPages);
    }

    /**
     * The separator ":" here is what parsePortfolioPage splits on.
     */
    public static StringBuilder pairToText(Pair<String, Boolean> date) {
        return new StringBuilder()
                .append(date.first)
                .append(":")
                .append(date.second);
    }

    /**
     * Appends to and returns the first builder, so reduce builds one growing builder instead of a
     * new one per step.
     */
    public static StringBuilder joinBuilders(StringBuilder buf1, StringBuilder buf2) {
        buf1.append(",");
        buf1.append(buf2);
        return buf1;
    }

    /**
     * Reverses setPairStream: split on "," then on ":" per entry, so page names must not contain
     * either character. An unset or empty value gives an empty stream.
     */
    @Override
    public Stream<Pair<String, Boolean>> getPairStream() {
        String input = prefs.getString("PORTFOLIO_PAGES");
        if (isEmpty(input)) {
            return Stream.empty();
        }
        String[] pages = input.split(",");
        return Arrays.stream(pages).map(UserPersistentStorage::parsePortfolioPage);
    }

    /**
     * Expects the name:bool form that pairToText writes. Boolean.valueOf gives true only for
     * "true" in any case; any other text reads as false.
     */
    public static Pair<String, Boolean> parsePortfolioPage(String input) {
        String[] str = input.split(":");
        return new Pair<>(str[0], Boolean.valueOf(str[1]));
    }

    @Override
    public String getCounters() {
        return prefs.getString("COUNTERS");
    }

    @Override
    public void setCounters(String counters) {
        prefs.setString("COUNTERS", counters);
    }

    @Override
    public int getQuotePageIndex() {
        return prefs.getInt("quote_page_index");
    }

    /**
     * Empties the in-memory quote pages but not the stored ones; the next initQuotePages reloads
     * them from "quotes".
     */
    @Override
    public void clearCaches() {
        contractCache.clear();
        quotePages.clear();
    }

    /**
     * One shared item per contract string: the first call parses the conid and account out of the
     * string with ComboContract and caches the item, later calls return that same object. A null
     * or empty string gives null and caches nothing.
     */
    @Override
    public QuotePersistentItem getQuoteItem(String contract) {
        if (isEmpty(contract)) {
            return null;
        }
        QuotePersistentItem res = contractCache.get(contract);
        if (res == null) {
            int conId = ComboContract.parseConId(contract);
            String account = ComboContract.extractAccount(contract);
            res = new QuotePersistentItem(new ComboContract(conId, account));
            contractCache.put(contract, res);
        }
        return res;
    }

    /**
     * BaseLayoutManager is cleared before loading, so layouts from an earlier load do not carry
     * over; with no stored layouts it stays empty.
     */
    public void initLayouts() {
        BaseLayoutManager.clearAllLayouts();

        String layouts = prefs.getString("layouts");

        if (!isEmpty(layouts)) {
            BaseLayoutManager.loadLayouts(layouts);
        }
    }

    /**
     * An empty serialization is not written, so the stored layouts are kept rather than cleared.
     */
    @Override
    public void saveLayouts() {
        String layouts = BaseLayoutManager.getInstance().serializeLayouts();
        if (isNotEmpty(layouts)) {
            prefs.setString("layouts", layouts);
        }
    }

    public final void initFyiIntro() {
        String msg = prefs.getString("FYI_INTRO_STORAGE_ID_2");
        logMessage("UserPersistentStorage.initFYIIntro() content=" + msg);
        if (!isEmpty(msg)) {
            fyiIntro.load(msg);
        }
    }

    public void setFyiPages(List<FyiIntroDescriptor> fyiPages) {
        fyiIntro.restoreDescriptors(fyiPages);
    }

    /**
     * The descriptors change in memory at once, but the encoding happens when the worker task
     * runs, so it reflects fyiIntro as it is then, including changes made after this call.
     */
    public void saveFyiIntro(List<FyiIntroDescriptor> fyiPages) {
        fyiIntro.saveDescriptors(fyiPages);
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                String msg = fyiIntro.encode();
                logMessage("Saving saveFYIIntro: " + msg);
                prefs.setString("FYI_INTRO_STORAGE_ID_2", msg);
            }
        });
    }

    @Override
    public boolean isSaveWatchlistToCloud() {
        // Syncing watchlists to the cloud is on while the key is unset.
        return prefs.getBooleanOrDefault("save_watchlist_to_cloud", true);
    }

    @Override
    public void setSyncEnabled(boolean saveToCloud) {
        prefs.setBoolean("save_watchlist_to_cloud", saveToCloud);
    }

    @Override
    public void setTradeActionsExpanded(boolean isExpanded) {
        prefs.setBoolean("TRADE_ACTIONS_EXPANDED", isExpanded);
    }

    @Override
    public boolean isTradeActionsExpanded() {
        return prefs.getBooleanOrDefault("TRADE_ACTIONS_EXPANDED", true);
    }

    /**
     * Null only when the key is unset; an empty stored string still goes to parseConfig.
     */
    @Override
    public ManageableItemConfig getManageableItemConfig(String key) {
         String value = prefs.getString(key);

        if (value == null)
            return null;

        return ManageableListModel.parseConfig(value);
    }

    @Override
    public void setManageableItemConfig(String key, ManageableItemConfig config) {
        String str = ManageableListModel.serializeConfig(config);
        prefs.setString(key, str);
    }

    /**
     * Writes the default metric order only when none is stored, so a user's own order survives
     * restarts.
     */
    public final void initPortfolioRibbon() {
        if (getManageableItemConfig("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY") == null) {
            resetPortfolioRibbonMetrics();
        }
    }

    /**
     * Eight metrics in this fixed order with none hidden; it overwrites any order the user had.
     */
    @Override
    public void resetPortfolioRibbonMetrics() {
        List<String> orderedIds = new ArrayList<>();
        orderedIds.add(PortfolioRibbonData.MARKET_VALUE.getId());
        orderedIds.add(PortfolioRibbonData.MAINTENANCE_MARGIN.getId());
        orderedIds.add(PortfolioRibbonData.EXCESS_LIQUIDITY.getId());
        orderedIds.add(PortfolioRibbonData.BUYING_POWER.getId());
        orderedIds.add(PortfolioRibbonData.SMA.getId());
        orderedIds.add(PortfolioRibbonData.DELTA.getId());
        orderedIds.add(PortfolioRibbonData.THETA.getId());
        orderedIds.add(PortfolioRibbonData.VEGA.getId());
        ArrayList<String> hiddenIds = new ArrayList<>();
        setManageableItemConfig("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", new ManageableItemConfig(orderedIds, hiddenIds));
    }

    /**
     * Stored inverted as HIDE_EXCHANGE_CODES, so the unset default (false) means the codes are
     * shown.
     */
    @Override
    public void setShowExchangeCodes(boolean isShowExchangeCodes) {
        prefs.setBoolean("HIDE_EXCHANGE_CODES", !isShowExchangeCodes);
    }

    /**
     * Shown only when the allowed features permit exchange codes and the user has not hidden them;
     * a false permission wins over the stored choice.
     */
    @Override
    public boolean isShowExchangeCodes() {
        return Control.getInstance().getAllowedFeatures().exchangeCodesAllowed() && !prefs.getBooleanOrDefault("HIDE_EXCHANGE_CODES", false);
    }

    @Override
    public void setPushNotificationsEnabled(boolean isAllow) {
        prefs.setBoolean("push_notifications_enabled", isAllow);
    }

    @Override
    public boolean isPushNotificationsEnabled() {
        // Push notifications count as enabled while the key is unset.
        return prefs.getBooleanOrDefault("push_notifications_enabled", true);
    }

    @Override
    public void setPortfolioRibbonDropdownOpened(boolean b) {
        prefs.setBoolean("PORTFOLIO_RIBBON_DROPDOWN_OPENED", b);
    }

    @Override
    public boolean isPortfolioRibbonDropdownOpened() {
        return prefs.getBooleanOrDefault("PORTFOLIO_RIBBON_DROPDOWN_OPENED", false);
    }

    public final void initCdSections() {
        String content = prefs.getString("ORDERED_CD_SECTIONS");
        if (!isEmpty(content)) {
            cdSections.load(content);
        }
    }

    @Override
    public LinkedHashSet<String> getRecentSymbols() {
        return cdSections.getRecentIds();
    }

    @Override
    public void setRecentSymbols(LinkedHashSet<String> recentSectionIds) {
        cdSections.setRecentIds(recentSectionIds);
    }

    /**
     * Keeps searchFilters free of duplicates: adds only if absent, removes only if present, then
     * writes the whole list back, so SEARCH_FILTER gets set even when nothing changed. Needs
     * searchFilters set, which initSearchFilter does in the constructor.
     */
    @Override
    public void setSecTypeEnabled(SecType st, boolean add) {
        if (add && !searchFilters.contains(st)) {
            searchFilters.add(st);
        }
        if (!add && searchFilters.contains(st)) {
            searchFilters.remove(st);
        }
        prefs.setString("SEARCH_FILTER", SecType.joinCodes(searchFilters));
    }

    /**
     * Falls back to the joined active types only when the key is missing; a stored empty string
     * comes back as is, so a user can have every type switched off.
     */
    @Override
    public String getSymbolFilter() {
        String s = prefs.getString("SEARCH_FILTER");
        if (s == null) {
            s = SecType.joinCodes(SecType.getActiveTypes());
        }
        return s;
    }


    public final void initSearchFilter() {
        String content = getSymbolFilter();
        logMessage("UserPersistentStorage.initSearchFilter() content=" + content);
        // Replaces the list object, so a reference to the old searchFilters held elsewhere no
        // longer follows later changes.
        searchFilters = SecType.parseList(content);
    }

    /**
     * Malformed cached JSON is printed and handled like no cache: the result is null.
     */
    @Override
    public JSONObject getPreferencesJson() {
        try {
            String cache = prefs.getString("AB_FEATURES_CACHE");
            return isNotEmpty(cache) ? new JSONObject(cache) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null json removes the cache instead of storing "null".
     */
    @Override
    public void setPreferencesJson(JSONObject json) {
        if (json != null) {
            prefs.setString("AB_FEATURES_CACHE", json.toString());
        } else {
            prefs.remove("AB_FEATURES_CACHE");
        }
    }

    @Override
    public boolean isWatchlistReservedIdsImported() {
        return prefs.getBooleanOrDefault("WATCHLIST_RESERVED_IDS_IMPORTED", false);
    }

    @Override
    public void setWatchlistRegionDefaultsImported(boolean done) {
        prefs.setBoolean("WATCHLIST_REGION_DEFAULTS_IMPORTED", done);
    }


    @Override
    public void setWatchlistReservedIdsImported(boolean done) {
        prefs.setBoolean("WATCHLIST_RESERVED_IDS_IMPORTED", done);
    }

    @Override
    public boolean isWatchlistRegionDefaultsImported() {
        return prefs.getBooleanOrDefault("WATCHLIST_REGION_DEFAULTS_IMPORTED", false);
    }

    @Override
    public void setLastFyiResetTime(long time) {
        prefs.setLong("LAST_FYI_RESET_TIME", time);
    }

    @Override
    public long getLastFyiResetTime() {
        // Zero while no reset time is stored.
        return prefs.getLongOrDefault("LAST_FYI_RESET_TIME", 0L);
    }

    /**
     * These string map methods delegate to stringMaps, passing the preferences each write goes to.
     */
    @Override
    public void setMapForKey(String appId, Map<String, String> data) {
        stringMaps.saveUnderlyingSettings(getPreferences(), appId, data);
    }

    @Override
    public Map<String, String> getAccountAttributes(String appId) {
        return stringMaps.getUnderlyingSettings(appId);
    }

    @Override
    public Map<String, String> getDalbeDexData() {
        return stringMaps.getDalbeDexData();
    }

    @Override
    public Map<String, String> getCustomValues() {
        return stringMaps.getCustomValues();
    }

    @Override
    public void saveCustomValues(Map<String, String> data) {
        stringMaps.saveCustomValues(getPreferences(), data);
    }

    @Override
    public void saveDalbeDexData(Map<String, String> allData) {
        stringMaps.saveData(getPreferences(), allData);
    }

    /**
     * Plain membership in searchFilters; getSymbolFilter's fallback only applies to what was
     * parsed at init.
     */
    @Override
    public boolean isSecTypeVisible(SecType st) {
        return searchFilters.contains(st);
    }

    @Override
    public boolean isSimplifiedOrderEntry() {
        return prefs.getBooleanOrDefault("SIMPLIFIED_ORDER_ENTRY_MODE", false);
    }

    @Override
    public void setSimplifiedOrderEntry(boolean simplified) {
        prefs.setBoolean("SIMPLIFIED_ORDER_ENTRY_MODE", simplified);
    }

    /**
     * Only in the NEW_USER upgrade state: puts an empty US_STOCKS_IN_SHARES entry into messages
     * and saves at once. Since reload calls it too, such a user gets the same entry put and saved
     * again.
     */
    public final void initTradingPermissions() {
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            messages.put("US_STOCKS_IN_SHARES", "");
            saveMessages();
        }
    }

    /**
     * Unset counts as new; clearNewUserState stores false.
     */
    @Override
    public boolean isNewUser() {
        return prefs.getBooleanOrDefault("userstate", true);
    }

    @Override
    public void clearNewUserState() {
        prefs.setBoolean("userstate", false);
    }

    /**
     * Starts from 1 when unset, so the first call stores 0 and isVelvatiaNewUser turns false;
     * further calls go below zero.
     */
    @Override
    public void decrementVelvatiaUserState() {
        prefs.setInt("velvatia_userstate", prefs.getIntOrDefault("velvatia_userstate", 1) - 1);
    }

    @Override
    public boolean isVelvatiaNewUser() {
        // True while the counter is above zero, so for an unset key (1) it is true.
        return prefs.getIntOrDefault("velvatia_userstate", 1) > 0;
    }

    @Override
    public boolean isCloudMigrateDone() {
        return prefs.getBooleanOrDefault("ccp_cloud_migrate_done", false);
    }

    @Override
    public void setCloudMigrateDone(boolean cloudMigrated) {
        prefs.setBoolean("ccp_cloud_migrate_done", cloudMigrated);
    }

    @Override
    public String getWatchlistMigrateSource() {
        return prefs.getString("watchlist_migrate_source");
    }

    @Override
    public boolean isScannersCloudMigrateDone() {
        return prefs.getBoolean("ccp_scanners_cloud_migrate_done");
    }

    @Override
    public void setScannersCloudMigrateDone(boolean value) {
        prefs.setBoolean("ccp_scanners_cloud_migrate_done", value);
    }

    @Override
    public void setTradeLaunchpadWatchlist(String json) {
        prefs.setString("TRADE_LAUNCHPAD_WATCHLIST", json);
    }

    @Override
    public String getTradeLaunchpadWatchlist() {
        return prefs.getString("TRADE_LAUNCHPAD_WATCHLIST");
    }

    /**
     * Joins values with U+FFFC so names holding commas or colons survive. A null list removes the
     * key; an empty list stores "", which getPrevImportedPages reads back as null.
     */
    @Override
    public void setPrevImportedPages(List<String> values) {
        if (values == null) {
            prefs.remove("prev_imported_pages");
        } else {
            StringBuilder b = new StringBuilder();
            for (String value : values) {
                if (b.length() != 0) {
                    b.append("\ufffc");
                }
                b.append(value);
            }
            prefs.setString("prev_imported_pages", b.toString());
        }
    }

    @Override
    public List<String> getPrevImportedPages() {
        String value = prefs.getString("prev_imported_pages");
        if (isNotEmpty(value)) {
            String[] vs = value.split("\ufffc");

            return Arrays.asList(vs);
        }
        return null;
    }

    /**
     * The key is the prefix plus the app id, e.g. app id "x" gives "CD4_WEB_SECTIONSx"; a null id
     * gives the suffix "null".
     */
    public String getCdWebSections(String appId) {
        return prefs.getString("CD4_WEB_SECTIONS" + appId);
    }

    @Override
    public void setCdWebSections(String appId, String data) {
        prefs.setString("CD4_WEB_SECTIONS" + appId, data);
    }

    /**
     * Saves the sections the contract details (4) show in the tab: their tags, joined by commas.
     */
    @Override
    public void saveContractDetails4Sections(String appId, String data) {
        setCdWebSections(appId, data);
    }

    /**
     * One key per scanner id, built like the contract details section keys: prefix followed by the
     * id.
     */
    @Override
    public String getScannerFilters(String id) {
        return prefs.getString("SCANNER_FILTERS" + id);
    }

    @Override
    public void setScannerFilters(String id, String data) {
        prefs.setString("SCANNER_FILTERS" + id, data);
    }

    @Override
    public void setMarketDataPanelExpanded(boolean isExpanded) {
        prefs.setBoolean("CD4_MKT_DATA_PANEL_EXPANDED", isExpanded);
    }

    @Override
    public boolean isMarketDataPanelExpanded() {
        return prefs.getBooleanOrDefault("CD4_MKT_DATA_PANEL_EXPANDED", false);
    }

    @Override
    public void setUnderlyingTabSelected(boolean isExpanded) {
        prefs.setBoolean("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", isExpanded);
    }

    @Override
    public boolean isUnderlyingTabSelected() {
        return prefs.getBooleanOrDefault("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", false);
    }

    @Override
    public long getLastShownToastPendingTasks() {
        // -1 while the toast was never shown.
        return prefs.getLongOrDefault("LAST_SHOWN_TOAST_PENDING_TASKS", -1);
    }

    @Override
    public void setLastShownToastPendingTasks(long lastShown) {
        prefs.setLong("LAST_SHOWN_TOAST_PENDING_TASKS", lastShown);
    }

    @Override
    public long getLastSuccessCqePortalPendingTasks() {
        return prefs.getLongOrDefault("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", -1);
    }

    @Override
    public void setLastSuccessCqePortalPendingTasks(long lastSuccess) {
        prefs.setLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", lastSuccess);
    }

    @Override
    public void setImpactOrderEntryPricePanelExpanded(boolean isExpanded) {
        prefs.setBoolean("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", isExpanded);
    }

    @Override
    public boolean isImpactOrderEntryPricePanelExpanded() {
        return prefs.getBooleanOrDefault("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", true);
    }

    @Override
    public void setPricePanelExpanded(boolean isExpanded) {
        prefs.setBoolean("PRICE_PANEL_EXPANDED", isExpanded);
    }

    @Override
    public boolean isPricePanelExpanded() {
        return prefs.getBooleanOrDefault("PRICE_PANEL_EXPANDED", false);
    }

    @Override
    public void setSuoTransactionsLeaf(boolean isLeaf) {
        prefs.setBoolean("SUO_TRANSACTIONS_LEAF", isLeaf);
    }

    @Override
    public boolean isSuoTransactionsLeaf() {
        return prefs.getBooleanOrDefault("SUO_TRANSACTIONS_LEAF", false);
    }

    @Override
    public String getRawUarData() {
        return prefs.getString("RAW_UAR_DATA");
    }

    @Override
    public void setRawUarData(String rawUarData) {
        prefs.setString("RAW_UAR_DATA", rawUarData);
    }

    @Override
    public String getAllocationGroupsExpandState() {
        return prefs.getString("ALLOCATION_GROUPS_EXPAND_STATE");
    }

    @Override
    public void setAllocationGroupsExpandState(String ids) {
        // notNull keeps a null argument from being passed on to setString.
        prefs.setString("ALLOCATION_GROUPS_EXPAND_STATE", notNull(ids));
    }

    @Override
    public void setAllocationGroupsSecondaryExpandState(String ids) {
        prefs.setString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE", notNull(ids));
    }

    @Override
    public String getAllocationGroupsSecondaryExpandState() {
        return prefs.getString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE");
    }

    @Override
    public void setWebMessagesMuteTime() {
        prefs.setLong("WEB_MSG_MUTE_TIME", System.currentTimeMillis());
    }

    /**
     * Null while no mute time was stored, so callers can tell never muted apart from muted at time
     * zero.
     */
    @Override
    public Long getWebMessagesMuteTime() {
        if (prefs.containsKey("WEB_MSG_MUTE_TIME")) {
            return new Long(prefs.getLong("WEB_MSG_MUTE_TIME"));
        } else {
            return null;
        }
    }

    @Override
    public void setChartZoom(float zoom) {
        prefs.setFloat("CHART_ZOOM", zoom);
    }

    @Override
    public float getChartZoom() {
        // A zoom of 1 while none is stored.
        return prefs.getFloat("CHART_ZOOM", 1f);
    }

    @Override
    public void setPaperUserLoggedInAsApplicant(boolean loggedInAsApplicant) {
        prefs.setBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT", loggedInAsApplicant);
    }

    @Override
    public PreferenceWrapper getPreferences() {
        return prefs;
    }

    @Override
    public boolean allowAutoDelayed() {
        return prefs.getBoolean("allow_auto_delayed");
    }

    @Override
    public void setAllowAutoDelayed(boolean allow) {
        prefs.setBoolean("allow_auto_delayed", allow);
    }

    @Override
    public Map<CdSection, Boolean> getSectionVisibility() {
        return cdSections.getCheckedSections();
    }

    /**
     * Saves through saveCdSections, so the write happens later on the worker thread.
     */
    @Override
    public void setSectionVisibility(Map<CdSection, Boolean> checkedSections) {
        cdSections.setCheckedSections(checkedSections);
        saveCdSections();
    }

    @Override
    public boolean isOptionsToolsOpened() {
        return prefs.getBooleanOrDefault("OPTIONS_TOOLS_OPENED", false);
    }

    @Override
    public void setOptionsToolsOpened(boolean b) {
        prefs.setBoolean("OPTIONS_TOOLS_OPENED", b);
    }

    /**
     * cdSections is encoded when the task runs, not when it is queued, so several calls in a row
     * each write the latest state.
     */
    @Override
    public void saveCdSections() {
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                String toWrite = cdSections.encode();
                prefs.setString("ORDERED_CD_SECTIONS", toWrite);
            }
        });
    }

    @Override
    public boolean hasImported() {
        return prefs.getBoolean("has_imported");
    }

    @Override
    public void setHasImported() {
        prefs.setBoolean("has_imported", true);
    }

    @Override
    public void setDeleteCloudFile(boolean delete) {
        prefs.setBoolean("delete_cloud_file", delete);
    }

    @Override
    public boolean isDeleteCloudFile() {
        return prefs.getBoolean("delete_cloud_file");
    }

    @Override
    public void setUserAccessRightsData(String data) {
        prefs.setString("USER_ACCESS_RIGHTS_DATA", data);
    }

    @Override
    public String getUserAccessRightsData() {
        return prefs.getString("USER_ACCESS_RIGHTS_DATA");
    }

    @Override
    public boolean isScannerMsgSeen() {
        return prefs.getBooleanOrDefault("SCANNER_MSG_SEEN", false);
    }

    @Override
    public void setScannerMsgSeen(boolean seen) {
        prefs.setBoolean("SCANNER_MSG_SEEN", seen);
    }

    /**
     * An empty stored value reads as null, the same as an unset key.
     */
    @Override
    public String getCloudScanners() {
        String res = prefs.getStringOrDefault("cloud_scanners", "");
        return isEmpty(res) ? null : res;
    }

    // The saved registration id is only valid for the app version it was stored with
    @Override
    public String getGcmRegistrationId() {
        String regId;
        int savedVersion;
        // The id and its version are read together under the prefs monitor, so they come from one
        // moment for any writer that locks prefs as well.
        synchronized (prefs) {
            regId = prefs.getStringOrDefault("gcm_registration_id", "");
            if (isEmpty(regId)) {
                return null;
            }
            // Integer.MIN_VALUE never equals a real version code, so an id stored without its
            // version is rejected below.
            savedVersion = prefs.getIntOrDefault("gcm_registration_version", Integer.MIN_VALUE);
        }
        int appVersion = BaseUIUtil.getAppVersionCode();
        if (savedVersion != appVersion) {
            logMessageWithFlag(String.format("UserPersistentStorage: ignoring saved GCM reg ID since App version changed [%s -> %s], is required new registration.",
                    savedVersion, appVersion), true);
            return null;
        }
        return regId;
    }

    /**
     * True when every page's isExpanded is true; any page that is not expanded gives false, and an
     * empty list gives true.
     */
    public final boolean allPagesHidden(List<QuotePagePersistentItem> pages) {
        for (QuotePagePersistentItem pni : pages) {
            if (!pni.isExpanded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the quotes_dirty mark for a pending write: removed when allPagesHidden holds,
     * re-stamped when the quotes are already dirty, newly stamped when toWrite differs from the
     * stored quotes; an unchanged, clean write leaves no mark. Re-stamping restarts the 60-second
     * window of isDirtyStale.
     */
    public final void restoreQuotePages(String toWrite, List<QuotePagePersistentItem> pages) {
        if (allPagesHidden(pages)) {
            clearQuotesDirty();
        } else if (isQuotesDirty(false)) {
            markQuotesDirty();
        } else if (!equalStrings(toWrite, prefs.getString("quotes"))) {
            markQuotesDirty();
        }
    }

    @Override
    public void clearQuotesDirty() {
        prefs.remove("quotes_dirty");
    }

    @Override
    public String getQuoteDetailsTabs() {
        return prefs.getString("QUOTE_DETAILS_TABS");
    }

    @Override
    public void setQuoteDetailsTabs(String text) {
        prefs.setString("QUOTE_DETAILS_TABS", text);
    }

    @Override
    public void setQuoteDetailsShowPnlPerc(boolean displayPnlPerc) {
        prefs.setBoolean("QUOTE_DETAILS_SHOW_PNL_PERC", displayPnlPerc);
    }

    @Override
    public boolean isQuoteDetailsShowPnlPerc() {
        return prefs.getBoolean("QUOTE_DETAILS_SHOW_PNL_PERC");
    }

    @Override
    public void setCloudScanners(String jc) {
        prefs.setString("cloud_scanners", jc);
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        prefs.setBoolean("DEBUG_MODE", debugMode);
    }

    @Override
    public boolean isDebugMode() {
        return prefs.getBooleanOrDefault("DEBUG_MODE", false);
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        prefs.setString("BASE_URL", baseUrl);
    }

    @Override
    public String getBaseUrl() {
        return prefs.getString("BASE_URL");
    }

    /**
     * Removing the key makes getBaseUrl return whatever the preferences give for a missing key.
     */
    @Override
    public void resetBaseUrl() {
        prefs.remove("BASE_URL");
    }

    @Override
    public String getBrokerName() {
        return prefs.getString("BROKER_NAME");
    }

    @Override
    public void setDarkTheme(boolean darkTheme) {
        prefs.setBoolean("DARK_THEME", darkTheme);
    }

    @Override
    public boolean isDarkTheme() {
        return prefs.getBooleanOrDefault("DARK_THEME", false);
    }

    @Override
    public void setFingerprintEnabled(boolean enabled) {
        prefs.setBoolean("FINGERPRINT_ENABLED", enabled);
    }

    @Override
    public boolean isFingerprintEnabled() {
        return prefs.getBooleanOrDefault("FINGERPRINT_ENABLED", false);
    }

    @Override
    public void setBiometricEnabled(boolean biometricEnabled) {
        prefs.setBoolean("BIOMETRIC_ENABLED", biometricEnabled);
    }

    @Override
    public void setNotificationsEnabled(boolean notificationsEnabled) {
        prefs.setBoolean("NOTIFICATIONS_ENABLED", notificationsEnabled);
    }

    @Override
    public void resetNotifications() {
        prefs.remove("NOTIFICATIONS_ENABLED");
    }

    @Override
    public boolean isOfflineMode() {
        return prefs.getBooleanOrDefault("OFFLINE_MODE", false);
    }

    @Override
    public boolean isOfflineAllowed() {
        return prefs.getBooleanOrDefault("OFFLINE_ALLOWED", false);
    }

    @Override
    public void setExpandedByDefault(boolean expandedByDefault) {
        prefs.setBoolean("EXPANDED_BY_DEFAULT", expandedByDefault);
    }

    @Override
    public void setEmailAddress(String emailAddress) {
        prefs.setString("EMAIL_ADDRESS", emailAddress);
    }

    @Override
    public boolean isShowHidden() {
        return prefs.getBooleanOrDefault("SHOW_HIDDEN", false);
    }

    @Override
    public void setVibrationEnabled(boolean vibrate) {
        prefs.setBoolean("VIBRATION_ENABLED", vibrate);
    }

    @Override
    public boolean isVibrationEnabled() {
        // Vibration counts as on while the key is unset.
        return prefs.getBooleanOrDefault("VIBRATION_ENABLED", true);
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        prefs.setBoolean("SOUND_ENABLED", enabled);
    }

    @Override
    public boolean isSoundEnabled() {
        return prefs.getBooleanOrDefault("SOUND_ENABLED", true);
    }

    @Override
    public void setSoundOn(boolean soundOn) {
        prefs.setBoolean("SOUND_ON", soundOn);
    }

    @Override
    public void setLastStartTime(long time) {
        prefs.setLong("LAST_START_TIME", time);
    }

    @Override
    public long getLastStartTime() {
        // Zero while no start time was stored; isFirstRun tells that case apart by key presence.
        return prefs.getLongOrDefault("LAST_START_TIME", 0);
    }

    /**
     * No start time was stored yet for this user.
     */
    @Override
    public boolean isFirstRun() {
        return !prefs.containsKey("LAST_START_TIME");
    }

    @Override
    public void setLastRefreshTime(long time) {
        prefs.setLong("LAST_REFRESH_TIME", time);
    }

    @Override
    public long getLastRefreshTime() {
        return prefs.getLongOrDefault("LAST_REFRESH_TIME", 0);
    }

    @Override
    public void setLocale(String locale) {
        prefs.setString("LOCALE", locale);
    }

    /**
     * The language part of the stored locale (e.g. "en" of "en_US"), or null when no locale is
     * stored.
     */
    @Override
    public String getLanguage() {
        String locale = prefs.getString("LOCALE");
        if (isEmpty(locale)) {
            return null;
        }
        int idx = locale.indexOf('_');
        return idx < 0 ? locale : locale.substring(0, idx);
    }

    @Override
    public String getSecondaryLocale() {
        return prefs.getString("SECONDARY_LOCALE");
    }

    @Override
    public void setTimezone(String timezone) {
        prefs.setString("TIME_ZONE", timezone);
    }

    @Override
    public void setRegion(String region) {
        prefs.setString("REGION", region);
    }

    @Override
    public void setStartupLogin(boolean startupLogin) {
        prefs.setBoolean("STARTUP_LOGIN", startupLogin);
    }

    @Override
    public String getTokenSecret() {
        return prefs.getString("TOKEN_SECRET");
    }

    @Override
    public String getTokenStore() {
        return prefs.getString("TOKEN_STORE");
    }

    @Override
    public String getSessionToken() {
        return prefs.getString("SESSION_TOKEN");
    }

    @Override
    public void setTradingEnabled(boolean tradingEnabled) {
        prefs.setBoolean("TRADING_ENABLED", tradingEnabled);
    }

    @Override
    public boolean isTradingEnabled() {
        return prefs.getBooleanOrDefault("TRADING_ENABLED", true);
    }

    @Override
    public boolean isReadOnly() {
        return prefs.getBooleanOrDefault("READ_ONLY", false);
    }

    /**
     * A read-only request is allowed when the storage is read-only, any other when trading is
     * enabled.
     */
    @Override
    public boolean checkAccessBit(boolean readOnly) {
        return readOnly ? isReadOnly() : isTradingEnabled();
    }

    /**
     * Writes the settings kept in memory (messages, layouts, contract details sections) and notes
     * the time of the save.
     */
    @Override
    public void saveAll() {
        saveMessages();
        saveLayouts();
        // saveCdSections only queues its write, so LAST_SAVE_TIME can be stored before the section
        // order is.
        saveCdSections();
        prefs.setLong("LAST_SAVE_TIME", System.currentTimeMillis());
    }

    @Override
    public long getLastSaveTime() {
        return prefs.getLongOrDefault("LAST_SAVE_TIME", 0);
    }

    @Override
    public void setCompactRows(boolean compactRows) {
        prefs.setBoolean("COMPACT_ROWS", compactRows);
    }

    @Override
    public void setCompactView(boolean compactView) {
        prefs.setBoolean("COMPACT_VIEW", compactView);
    }

    @Override
    public boolean isCompactMode() {
        return prefs.getBooleanOrDefault("COMPACT_MODE", false);
    }

    @Override
    public String getRegistrationId() {
        return prefs.getString("REGISTRATION_ID");
    }

    /**
     * Any non-empty registration id counts as registered.
     */
    @Override
    public boolean isRegistered() {
        return isNotEmpty(getRegistrationId());
    }

    @Override
    public void clearRegistration() {
        prefs.remove("REGISTRATION_ID");
    }

    @Override
    public String getInstallId() {
        return prefs.getString("INSTALL_ID");
    }

    @Override
    public boolean isInstallTracked() {
        return prefs.getBooleanOrDefault("INSTALL_TRACKED", false);
    }

    @Override
    public String getSelectedTab() {
        return prefs.getString("SELECTED_TAB");
    }

    @Override
    public void setSelectedTab(String tab) {
        prefs.setString("SELECTED_TAB", tab);
    }

    @Override
    public int getTabCount() {
        return prefs.getIntOrDefault("TAB_COUNT", 0);
    }

    @Override
    public void setTabCount(int tabCount) {
        prefs.setInt("TAB_COUNT", tabCount);
    }

    @Override
    public void setLandscapeMode(boolean landscapeMode) {
        prefs.setBoolean("LANDSCAPE_MODE", landscapeMode);
    }

    @Override
    public boolean isLandscapeMode() {
        return prefs.getBooleanOrDefault("LANDSCAPE_MODE", false);
    }

    @Override
    public void setPortraitMode(boolean portraitMode) {
        prefs.setBoolean("PORTRAIT_MODE", portraitMode);
    }

    @Override
    public void setOrientationLocked(boolean locked) {
        prefs.setBoolean("ORIENTATION_LOCKED", locked);
    }

    @Override
    public void setTabletLayout(String tabletLayout) {
        prefs.setString("TABLET_LAYOUT", tabletLayout);
    }

    /**
     * containsKey is checked first, so a stored value is told apart from a missing one.
     */
    @Override
    public String getSettingOrNull(String key) {
        return prefs.containsKey(key) ? prefs.getString(key) : null;
    }

    /**
     * Writes straight to the preferences, unlike putPair, which goes through the messages map.
     */
    @Override
    public void putValue(String key, String value) {
        prefs.setString(key, value);
    }

    /**
     * Puts the pair into the messages map and writes the map.
     */
    @Override
    public void putPair(String key, String value) {
        messages.put(key, value);
        saveMessages();
    }

    /**
     * Every key is removed first, so the map replaces all settings rather than merging; each value
     * is stored as a string whatever type its key held before.
     */
    @Override
    public void setAllPreferences(Map<String, String> userSpecific) {
        for (String key : prefs.getKeys()) {
            prefs.remove(key);
        }
        for (Map.Entry<String, String> entry : userSpecific.entrySet()) {
            prefs.setString(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The settings stored under the "SERVER_" prefix, keyed without the prefix.
     */
    @Override
    public Map<String, String> getServerMap() {
        // The prefix is cut off, e.g. "SERVER_host" becomes "host" in the result.
        Map<String, String> result = new HashMap<String, String>();
        for (String key : prefs.getKeys()) {
            if (key.startsWith("SERVER_")) {
                result.put(key.substring("SERVER_".length()), prefs.getString(key));
            }
        }
        return result;
    }

    /**
     * Each option is stored under the "OPTION_" prefix.
     */
    @Override
    public void setOptions(Map<String, String> options) {
        // E.g. the option "mode" goes to the key "OPTION_mode"; existing keys not in the map are
        // left alone.
        for (Map.Entry<String, String> entry : options.entrySet()) {
            prefs.setString("OPTION_" + entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void setFontScale(float fontScale) {
        prefs.setFloat("FONT_SCALE", fontScale);
    }

    @Override
    public float getFontScale() {
        // A font scale of 1 while none is stored.
        return prefs.getFloat("FONT_SCALE", 1f);
    }

    @Override
    public void setUseSystemFont(boolean systemFont) {
        prefs.setBoolean("USE_SYSTEM_FONT", systemFont);
    }

    @Override
    public void setHighContrast(boolean highContrast) {
        prefs.setBoolean("HIGH_CONTRAST", highContrast);
    }

    @Override
    public void setDebugLogEnabled(boolean enabled) {
        prefs.setBoolean("DEBUG_LOG_ENABLED", enabled);
    }

    @Override
    public void setDebugLogging(boolean debugLogging) {
        prefs.setBoolean("DEBUG_LOGGING", debugLogging);
    }

    @Override
    public void setDebugToConsole(boolean console) {
        prefs.setBoolean("DEBUG_TO_CONSOLE", console);
    }

    /**
     * Drops the debug log switches, so they fall back to their defaults.
     */
    @Override
    public void clearDebugLog() {
        prefs.remove("DEBUG_LOG_ENABLED");
        prefs.remove("DEBUG_LOGGING");
        prefs.remove("DEBUG_TO_CONSOLE");
    }

    @Override
    public void setShowPnl(boolean showPnl) {
        prefs.setBoolean("SHOW_PNL", showPnl);
    }

    @Override
    public void setShowCharts(boolean showCharts) {
        prefs.setBoolean("SHOW_CHARTS", showCharts);
    }

    @Override
    public void setShowTips(boolean showTips) {
        prefs.setBoolean("SHOW_TIPS", showTips);
    }

    @Override
    public void setShowBadges(boolean showBadges) {
        prefs.setBoolean("SHOW_BADGES", showBadges);
    }

    @Override
    public void setShowMarketCap(boolean showMarketCap) {
        prefs.setBoolean("SHOW_MARKET_CAP", showMarketCap);
    }

    @Override
    public boolean isShowVolume() {
        return prefs.getBooleanOrDefault("SHOW_VOLUME", true);
    }

    @Override
    public void setDefaultSymbol(String symbol) {
        prefs.setString("DEFAULT_SYMBOL", symbol);
    }

    @Override
    public String getLastSymbol() {
        return prefs.getString("LAST_SYMBOL");
    }

    @Override
    public void setLastSymbol(String lastSymbol) {
        prefs.setString("LAST_SYMBOL", lastSymbol);
    }

    /**
     * Copies the set read from storage into a new list, so duplicates are already gone and
     * changing the result does not touch storage.
     */
    @Override
    public List<String> getFavoriteSymbols() {
        return new ArrayList<String>(readSymbols("FAVORITE_SYMBOLS"));
    }

    @Override
    public void setFavoriteSymbols(List<String> symbols) {
        writeSymbols("FAVORITE_SYMBOLS", symbols);
    }

    /**
     * Empties the favorites list.
     */
    @Override
    public void clearFavorites() {
        writeSymbols("FAVORITE_SYMBOLS", new ArrayList<String>());
    }

    /**
     * Drops the stored favorites, so the list is back to never set.
     */
    @Override
    public void resetFavorites() {
        prefs.remove("FAVORITE_SYMBOLS");
    }

    @Override
    public LinkedHashSet<String> getPinnedSymbols() {
        return readSymbols("PINNED_SYMBOLS");
    }

    @Override
    public void setPinnedSymbols(LinkedHashSet<String> pinned) {
        writeSymbols("PINNED_SYMBOLS", pinned);
    }

    /**
     * Symbols are stored joined by \ufffc, like the previously imported pages.
     */
    public final LinkedHashSet<String> readSymbols(String key) {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        String value = prefs.getString(key);
        if (isNotEmpty(value)) {
            result.addAll(Arrays.asList(value.split("\ufffc")));
        }
        return result;
    }

    /**
     * An empty iterable stores "", which readSymbols reads back as an empty set.
     */
    public final void writeSymbols(String key, Iterable<String> symbols) {
        StringBuilder b = new StringBuilder();
        for (String symbol : symbols) {
            if (b.length() != 0) {
                b.append("\ufffc");
            }
            b.append(symbol);
        }
        prefs.setString(key, b.toString());
    }

    @Override
    public boolean isRememberMe() {
        return prefs.getBooleanOrDefault("REMEMBER_ME", false);
    }

    @Override
    public boolean isLoginRemembered() {
        return prefs.getBooleanOrDefault("LOGIN_REMEMBERED", false);
    }

    @Override
    public boolean isRememberPassword() {
        return prefs.getBooleanOrDefault("REMEMBER_PASSWORD", false);
    }

    @Override
    public int getSessionCount() {
        return prefs.getIntOrDefault("SESSION_COUNT", 0);
    }

    /**
     * Stores 0 rather than removing the key; the getter's default is also 0, so both read the
     * same.
     */
    @Override
    public void resetSessionCount() {
        prefs.setInt("SESSION_COUNT", 0);
    }

    @Override
    public boolean isSessionLocked() {
        return prefs.getBooleanOrDefault("SESSION_LOCKED", false);
    }

    @Override
    public void setSessionActive(boolean active) {
        prefs.setBoolean("SESSION_ACTIVE", active);
    }

    /**
     * The boxed Long is null while no login time was stored.
     */
    @Override
    public Long getLastLoginTime() {
        // Autoboxes the stored long; null only when the key is missing.
        if (prefs.containsKey("LAST_LOGIN_TIME")) {
            return prefs.getLong("LAST_LOGIN_TIME");
        } else {
            return null;
        }
    }

    @Override
    public void setLastLoginTime(long time) {
        prefs.setLong("LAST_LOGIN_TIME", time);
    }

    @Override
    public void setLoginCounterReset(boolean reset) {
        prefs.setBoolean("LOGIN_COUNTER_RESET", reset);
    }

    /**
     * Forgets the login time and the active session mark.
     */
    @Override
    public void clearLoginState() {
        prefs.remove("LAST_LOGIN_TIME");
        prefs.remove("SESSION_ACTIVE");
    }

    @Override
    public void setAutoRefresh(boolean autoRefresh) {
        prefs.setBoolean("AUTO_REFRESH", autoRefresh);
    }

    @Override
    public boolean isAutoScroll() {
        return prefs.getBooleanOrDefault("AUTO_SCROLL", true);
    }

    @Override
    public void setDoubleTap(boolean enabled) {
        prefs.setBoolean("DOUBLE_TAP", enabled);
    }

    @Override
    public void setAccountId(String accountId) {
        prefs.setString("ACCOUNT_ID", accountId);
    }

    @Override
    public String getAccountId() {
        return prefs.getString("ACCOUNT_ID");
    }

    @Override
    public void setAccountFilter(String filter) {
        prefs.setString("ACCOUNT_FILTER", filter);
    }

    @Override
    public String getAccountNickname() {
        return prefs.getString("ACCOUNT_NICKNAME");
    }

    @Override
    public boolean isAccountLinked() {
        return prefs.getBooleanOrDefault("ACCOUNT_LINKED", false);
    }

    @Override
    public boolean isAccountsSorted() {
        return prefs.getBooleanOrDefault("ACCOUNTS_SORTED", false);
    }

    /**
     * Drops the stored account id, filter and nickname.
     */
    @Override
    public void clearAccounts() {
        prefs.remove("ACCOUNT_ID");
        prefs.remove("ACCOUNT_FILTER");
        prefs.remove("ACCOUNT_NICKNAME");
    }

    @Override
    public boolean isWidgetEnabled() {
        return prefs.getBooleanOrDefault("WIDGET_ENABLED", false);
    }

    @Override
    public boolean isWidgetShown() {
        return prefs.getBooleanOrDefault("WIDGET_SHOWN", false);
    }

    @Override
    public void setWidgetKey(String widgetKey) {
        prefs.setString("WIDGET_KEY", widgetKey);
    }

    @Override
    public String getWidgetKey() {
        return prefs.getString("WIDGET_KEY");
    }

    @Override
    public void setTourShown(boolean tourShown) {
        prefs.setBoolean("TOUR_SHOWN", tourShown);
    }

    /**
     * Removing the key puts the tour flag back to whatever its getter uses for a missing key.
     */
    @Override
    public void resetTour() {
        prefs.remove("TOUR_SHOWN");
    }

    @Override
    public boolean isOnboarded() {
        return prefs.getBooleanOrDefault("ONBOARDED", false);
    }

    @Override
    public void resetOnboarding() {
        prefs.remove("ONBOARDED");
    }

    @Override
    public boolean isSecurityEnabled() {
        return prefs.getBooleanOrDefault("SECURITY_ENABLED", false);
    }

    @Override
    public void setPinEnabled(boolean enabled) {
        prefs.setBoolean("PIN_ENABLED", enabled);
    }

    @Override
    public boolean isPinEnabled() {
        return prefs.getBooleanOrDefault("PIN_ENABLED", false);
    }

    @Override
    public void setAnalytics(boolean analytics) {
        prefs.setBoolean("ANALYTICS", analytics);
    }

    @Override
    public boolean isTrackingEnabled() {
        return prefs.getBooleanOrDefault("TRACKING_ENABLED", true);
    }

    @Override
    public boolean isOptedIn() {
        return prefs.getBooleanOrDefault("OPTED_IN", false);
    }

    @Override
    public void setTheme(String theme) {
        prefs.setString("THEME", theme);
    }

    @Override
    public String getThemeName() {
        return prefs.getString("THEME");
    }

    @Override
    public void setDeviceToken(String deviceToken) {
        prefs.setString("DEVICE_TOKEN", deviceToken);
    }

    @Override
    public String getDeviceName() {
        return prefs.getString("DEVICE_NAME");
    }

    @Override
    public String getUserId() {
        return prefs.getString("USER_ID");
    }

    @Override
    public void setWatchlistSorted(boolean sortedWatchlist) {
        prefs.setBoolean("WATCHLIST_SORTED", sortedWatchlist);
    }

    @Override
    public void setRetryCount(int retryCount) {
        prefs.setInt("RETRY_COUNT", retryCount);
    }

    @Override
    public int getRetryLimit() {
        // Three retries while no limit is stored.
        return prefs.getIntOrDefault("RETRY_LIMIT", 3);
    }

    @Override
    public boolean isLegacyMode() {
        return prefs.getBooleanOrDefault("LEGACY_MODE", false);
    }

    @Override
    public boolean isSynced() {
        return prefs.getBooleanOrDefault("SYNCED", false);
    }

    @Override
    public void setGroup(String groupName) {
        prefs.setString("GROUP", groupName);
    }

    @Override
    public boolean isGroupEnabled() {
        return prefs.getBooleanOrDefault("GROUP_ENABLED", false);
    }

    @Override
    public boolean isBetaUser() {
        return prefs.getBooleanOrDefault("BETA_USER", false);
    }

    @Override
    public void setNewsEnabled(boolean enabled) {
        prefs.setBoolean("NEWS_ENABLED", enabled);
    }

    @Override
    public void setPriceAlertsOn(boolean priceAlertsOn) {
        prefs.setBoolean("PRICE_ALERTS_ON", priceAlertsOn);
    }

    @Override
    public boolean isPriceAlertsOn() {
        return prefs.getBooleanOrDefault("PRICE_ALERTS_ON", true);
    }

    @Override
    public boolean isMarketDataEnabled() {
        return prefs.getBooleanOrDefault("MARKET_DATA_ENABLED", true);
    }

    @Override
    public String getLastError() {
        return prefs.getString("LAST_ERROR");
    }

    @Override
    public String getLastOrderId() {
        return prefs.getString("LAST_ORDER_ID");
    }

    @Override
    public boolean isOrderConfirm() {
        return prefs.getBooleanOrDefault("ORDER_CONFIRM", true);
    }

    @Override
    public void setPrivacyMode(boolean privacyMode) {
        prefs.setBoolean("PRIVACY_MODE", privacyMode);
    }

    @Override
    public boolean isPrivacyMode() {
        return prefs.getBooleanOrDefault("PRIVACY_MODE", false);
    }

    @Override
    public void setPrivacyModeChanged(boolean changed) {
        prefs.setBoolean("PRIVACY_MODE_CHANGED", changed);
    }

    @Override
    public void setVisibleOnStart(boolean visibleOnStart) {
        prefs.setBoolean("VISIBLE_ON_START", visibleOnStart);
    }

    @Override
    public void setLaunchActivity(Class<? extends Activity> lastActivityClass) {
        prefs.setString("LAUNCH_ACTIVITY", lastActivityClass.getName());
    }

    /**
     * Same lookup as getLastActivityClass, for the class stored by setLaunchActivity.
     */
    @Override
    public Class getLaunchActivity() {
        String clazz = prefs.getString("LAUNCH_ACTIVITY");
        try {
            if (!isEmpty(clazz)) {
                return Class.forName(clazz);
            }
        } catch (ClassNotFoundException e) {
            logErrorMessage("launch activity class not matched existing class name!" + clazz);
        }
        return null;
    }

    @Override
    public void setUpdateTime(long time) {
        prefs.setLong("UPDATE_TIME", time);
    }

    /**
     * The update time that setUpdateTime stored has come.
     */
    @Override
    public boolean isUpdateDue() {
        // Compares wall-clock milliseconds; false while no update time is stored.
        return prefs.containsKey("UPDATE_TIME") && prefs.getLong("UPDATE_TIME") <= System.currentTimeMillis();
    }

    @Override
    public String getUpdateChannel() {
        return prefs.getString("UPDATE_CHANNEL");
    }

    @Override
    public void setUpdateChannel(String updateChannel) {
        prefs.setString("UPDATE_CHANNEL", updateChannel);
    }

    @Override
    public void setPrefix(String prefix) {
        prefs.setString("PREFIX", prefix);
    }

    @Override
    public String contractDetails4TabOrder() {
        return prefs.getString("CD4_TAB_ORDER");
    }

    @Override
    public void saveContractDetails4Tabs(String tabOrder) {
        prefs.setString("CD4_TAB_ORDER", tabOrder);
    }

    @Override
    public String getClarificationTimestamps() {
        return prefs.getString("CLARIFICATION_TIMESTAMPS");
    }

    @Override
    public void setClarificationTimestamps(String timestamps) {
        prefs.setString("CLARIFICATION_TIMESTAMPS", timestamps);
    }

    @Override
    public String getNewsUrl() {
        // An empty string, not null, while no URL is stored.
        return prefs.getStringOrDefault("NEWS_URL", "");
    }

    @Override
    public boolean ignoreDataAvailability() {
        return prefs.getBooleanOrDefault("IGNORE_DATA_AVAILABILITY", false);
    }

    @Override
    public boolean isDebugKeys() {
        return prefs.getBooleanOrDefault("DEBUG_KEYS", false);
    }

    @Override
    public boolean isExtendedFieldsEnabled() {
        return prefs.getBooleanOrDefault("EXTENDED_FIELDS_ENABLED", false);
    }

    @Override
    public boolean isHomepagePreloadDisabled() {
        return prefs.getBooleanOrDefault("HOMEPAGE_PRELOAD_DISABLED", false);
    }

    @Override
    public boolean isShowOrderDetails() {
        return prefs.getBooleanOrDefault("SHOW_ORDER_DETAILS", false);
    }

    @Override
    public void setShowOrderDetails(boolean show) {
        prefs.setBoolean("SHOW_ORDER_DETAILS", show);
    }

    @Override
    public boolean isWatchlistImportFromLibrary() {
        return prefs.getBooleanOrDefault("WATCHLIST_IMPORT_FROM_LIBRARY", false);
    }

    @Override
    public void setWatchlistImportFromLibrary(boolean value) {
        prefs.setBoolean("WATCHLIST_IMPORT_FROM_LIBRARY", value);
    }

    @Override
    public boolean isWatchlistNotificationDismissed() {
        return prefs.getBooleanOrDefault("WATCHLIST_NOTIFICATION_DISMISSED", false);
    }

    @Override
    public void setWatchlistNotificationDismissed(boolean dismissed) {
        prefs.setBoolean("WATCHLIST_NOTIFICATION_DISMISSED", dismissed);
    }

    @Override
    public boolean isAgreementAccepted() {
        return prefs.getBooleanOrDefault("ALERT_AGREEMENT_ACCEPTED", false);
    }

    @Override
    public void setAgreementAccepted(boolean accepted) {
        prefs.setBoolean("ALERT_AGREEMENT_ACCEPTED", accepted);
    }

    @Override
    public boolean restoreLastPageOnLogin() {
        return prefs.getBooleanOrDefault("RESTORE_LAST_PAGE_ON_LOGIN", false);
    }

    @Override
    public boolean showConsolidatedExchange() {
        return prefs.getBooleanOrDefault("SHOW_CONSOLIDATED_EXCHANGE", false);
    }

    @Override
    public void setShowConsolidatedExchange(boolean show) {
        prefs.setBoolean("SHOW_CONSOLIDATED_EXCHANGE", show);
    }

    @Override
    public boolean showLastExchange() {
        return prefs.getBooleanOrDefault("SHOW_LAST_EXCHANGE", true);
    }

    /**
     * Checks only the list's own modified flag, unlike saveQuotePagesIfModified, which also asks
     * each page for hasChanges.
     */
    @Override
    public boolean hasPendingChanges() {
        return quotePages.isModified();
    }

    /**
     * Passes no callback; any write still happens later on the worker thread.
     */
    @Override
    public void flush() {
        saveQuotePagesIfModified(null);
    }

    /**
     * Both delegate to the inherited close-all-positions store.
     */
    @Override
    public void saveValues(Map<String, String> values) {
        saveCloseAllPositions(values);
    }

    @Override
    public Map<String, String> getStoredValues() {
        return loadCloseAllPositions();
    }

    @Override
    public Map<String, String> getAllPreferences() {
        return prefs.getAllStrings();
    }

    @Override
    public void setVersion(int v) {
        prefs.setInt("STORAGE_VERSION", v);
    }

    @Override
    public int getVersion() {
        // Zero while no storage version was stored.
        return prefs.getIntOrDefault("STORAGE_VERSION", 0);
    }

    /**
     * Reads the stored state again, in the order of the constructor.
     */
    @Override
    public void reload() {
        // Unlike the constructor, migrateOrderFilters and initPortfolioRibbon are not run again,
        // while initTradingPermissions is, so new users get their messages saved once more.
        initQuotePages();
        initLastReadBulletin();
        initLayouts();
        initMessages();
        initTradingPermissions();
        initNavExpansions();
        initFyiIntro();
        initSearchFilter();
        initCdSections();
        stringMaps.restoreSettings(getPreferences());
    }

    /**
     * Removes every stored value of this user and the caches kept in memory.
     */
    @Override
    public void clearData() {
        for (String key : prefs.getKeys()) {
            prefs.remove(key);
        }
        // clearCaches below empties quotePages again and also the contract cache; clearModified
        // keeps isModified from reporting the emptied list as a change to save.
        quotePages.clear();
        quotePages.clearModified();
        messages.clear();
        clearCaches();
    }

    /**
     * The user storage is ready once it is initialized; until then the runnable waits and runs
     * from setInitialized.
     */
    @Override
    public void runWhenReady(Runnable r) {
        boolean ready;
        // Checking the flag and adding under the same lock as setInitialized's drain means a
        // runnable is never missed. It runs on the caller's thread when ready, otherwise later on
        // the thread that calls setInitialized.
        synchronized (m_whenReady) {
            ready = isInitialized();
            if (!ready) {
                m_whenReady.add(r);
            }
        }
        if (ready) {
            r.run();
        }
    }
}
