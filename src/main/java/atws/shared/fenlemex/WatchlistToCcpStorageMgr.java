/*
 * Keeps the app's stored quote pages (watchlists and scanners) in step with a server-side cloud
 * storage reached through Control messages. A session sync starts in getWatchlistFromFenleMex,
 * which builds an init-setup, save-with-hash or list request from local state. Replies are parsed
 * on BackgroundWorker by sendUpdateAsync and merged into UserPersistentStorage by
 * processCcpWatchlistResponse, whose first-run path picks reserved-id pages, held cloud-migrated
 * pages or region defaults fetched through the REST links and SSO parameters. Several static
 * AtomicBoolean flags shared by these paths gate once-per-session work until resetState clears
 * them. Listener callbacks report each outcome, and SyncTaskBase gathers one watchlist and one
 * scanner result before it calls onBothResults.
 */
package atws.shared.fenlemex;

import atws.shared.activity.base.WatchlistSource;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.Filter2;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ResultCallback;

import fenlemex.ScannerStorageAction;
import fenlemex.ScannerStorageHandler;
import fenlemex.ScannerStorageMessage;
import fenlemex.WatchlistItem;
import fenlemex.WatchlistStorageMessage;
import fenlemex.WatchlistStorageMessage.WatchlistStorageAction;

import control.AllowedFeatures;
import control.Control;
import control.LinksManager;

import app.quotes.PageTracker;
import app.quotes.QuotePage;
import app.quotes2.QuotesSubscription;

import handler.JsonResponseHandler;
import request.RequestCallback;

import app.contract3.ComboContract;

import app.watchlist.sync.WatchlistManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ids.StringIds;

import app.text.tags.FixTags;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;

import app.resources.AndroidResources;

import contract.item.QuotePersistentItem;

import app.links.Link;
import app.links.LinksListener;

import app.navigation.AppPlatformHolder;

import app.store.ScannerDetails;
import store.ScannerResult;
import app.store.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Callback;
import utils.ChangeTrackingList;
import utils.CommonUtils2;
import utils.Logger;

public class WatchlistToCcpStorageMgr {
    /**
     * Set by applyRegionDefaults for impact accounts that are not global traders.
     * syncRegionDefaultsIfNeeded consumes it: it clears the flag before it fetches the REST
     * defaults, so a second call reports onSkipped.
     */
    public static boolean s3ImportPending;
    /**
     * True when the current sync treats the user as starting from scratch.
     * getWatchlistFromFenleMex sets it, and createLocalWatchlistMessage reads it to send an
     * init-setup request instead of a list or a save.
     */
    public static final AtomicBoolean initialSetupFlag = new AtomicBoolean();
    /**
     * Gates the once-per-session storage sync. getWatchlistFromFenleMex flips it with
     * getAndSet(true), so only the first qualifying call sends a request. It stays true even when
     * no message could be built, and resetState clears it.
     */
    public static final AtomicBoolean ccpStorageSynced = new AtomicBoolean();
    /**
     * True after updateScannersInFenleMex got a request id back. While it is set, later calls
     * return false without sending; resetState clears it.
     */
    public static final AtomicBoolean scannerUpdateRunning = new AtomicBoolean();
    /**
     * Conids of watchlists subscribed on the server. updateSubscriptions adds to it,
     * removeLocalWatchlists removes from it, and WatchlistSnapshotQueue skips any id listed here.
     */
    public static final List<String> subscribedWatchlistIds = new CopyOnWriteArrayList();
    /**
     * First id given to predefined pages: page i gets the account String.valueOf(reservedIdBase +
     * i), so three pages get "10", "11" and "12".
     */
    public static int reservedIdBase = 10;
    /**
     * Watchlist pages that processInitSetupResponse held back because they came from a cloud
     * migration source. finishS3WatchlistsImport puts them at the front of the page list when the
     * user confirms the import.
     */
    public static List<QuotePagePersistentItem> pendingS3Watchlists;
    /**
     * Returned by getQuotesListener when no subscription listener exists, so callers can notify
     * without a null check. It ignores every callback.
     */
    public static final WatchlistListener noopListener = new EmptyWatchlistListener();

    /**
     * Completion passed to savePages when nothing has to happen after the save, as after a rename
     * in doActionInLocalStorage.
     */
    public static final Runnable noopRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * When true, the sync paths log extra state. It starts true and nothing in this class changes
     * it.
     */
    public static boolean verboseLogging = true;

    public static final Logger logger = new Logger("WatchlistToCcpStorageMgr.");

    /**
     * Orders pages by conid text. processCcpWatchlistResponse passes it to indexOfWith, so a reply
     * page is first matched to a local page by its id.
     */
    public static final Comparator<QuotePagePersistentItem> pageIdComparator = (z1, z2) -> compareWatchlistIds(z1, z2);

    /**
     * Set when the save-with-hash upgrade request is chosen, when local pages are converted to
     * cloud pages, or when an initial list action gets its reply. It is read through
     * isSaveOnUpgradePending and cleared by setSaveOnUpgradePending(false) or resetState.
     */
    public static final AtomicBoolean saveOnUpgradePending = new AtomicBoolean();
    /** Set while the list action that getWatchlistFromFenleMex sent waits for its reply. */
    public static final AtomicBoolean listActionPending = new AtomicBoolean();

    /**
     * Library tab to show. addRegionDefaultWatchlists asks its listener to open SYSTEM after
     * region defaults were added.
     */
    public enum LibraryTab {
        USER,
        SYSTEM
    }

    /**
     * Operation that doActionInLocalStorage applies to a stored page found through a probe built
     * from its id.
     */
    public enum PageAction {
        REMOVE,
        RENAME;
    }

    /**
     * Fetches one-time snapshots of watchlists strictly one after another. The reply or error for
     * each request schedules the next item on BackgroundWorker, and onAllDone runs once the queue
     * is found empty. An item whose request failed is not put back, so the queue moves on without
     * it.
     */
    public static class WatchlistSnapshotQueue extends EmptyWatchlistListener {
        public final List<WatchlistItem> pendingWatchlists = new ArrayList<>();
        public final Runnable onAllDone;
        public WatchlistItem currentWatchlist;

        public static void runNext(WatchlistSnapshotQueue queue) {
            queue.processNextWatchlist();
        }

        /**
         * The constructor schedules the first step at once, so building the object is enough to
         * start the run, as runAfterSnapshots does.
         */
        public WatchlistSnapshotQueue(List<? extends WatchlistItem> list, Runnable onDone) {
            pendingWatchlists.addAll(list);
            onAllDone = onDone;
            scheduleProcessing();
        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List<QuotePagePersistentItem> items) {
            // A reply to the current snapshot only advances the queue. The pages themselves are
            // not kept here; dispatchWatchlistResponse has already handed them to the merge path.
            scheduleProcessing();
        }

        @Override
        public void onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction action, String error) {
            // The failed item was already removed from the queue, so this moves on to the next
            // item rather than asking for the same one again.
            retrySnapshot();
        }

        public final void retrySnapshot() {
            scheduleProcessing();
        }

        public final void scheduleProcessing() {
            // Each step is posted to BackgroundWorker, so the reply callback returns before the
            // next request is built.
            BackgroundWorker.getInstance().enqueue(new Runnable() {
                @Override
                public void run() {
                    runNext(WatchlistSnapshotQueue.this);
                }
            });
        }

        public final void processNextWatchlist() {
            // The completion runs on the step after the last reply, or at once on the first step
            // when the list was empty.
            if (CommonUtils2.isEmptyCollection(pendingWatchlists)) {
                onAllDone.run();
                return;
            }
            WatchlistItem item = pendingWatchlists.remove(0);
            String conId = item.getConid();
            // Items with no conid, or with a conid already in subscribedWatchlistIds, need no
            // snapshot. The method recurses straight to the next item, so a run of skipped items
            // is handled inside one posted task.
            if (app.text.CommonUtils2.isEmptyText(conId) || getSubscribedWatchlistIds().contains(conId)) {
                processNextWatchlist();
                return;
            }
            // Records the item whose snapshot is outstanding. This queue object is the listener
            // for that reply.
            currentWatchlist = item;
            getWatchlistSnapshot(item, this);
        }
    }

    /**
     * Listener with empty bodies for every abstract callback, so subclasses override only what
     * they need. onWatchlistAction and onScannerAction keep the interface defaults.
     */
    public static class EmptyWatchlistListener implements WatchlistListener {

        public void onScannersLoaded(ScannerStorageAction action, List<QuotePagePersistentItem> items) {
        }

        public void onScannerError(ScannerStorageAction action, String error) {
        }

        public void onWatchlistUpdate(WatchlistStorageAction action, List<QuotePagePersistentItem> items) {
        }

        public void onWatchlistError(WatchlistStorageAction action, String error) {
        }

        public void onStart() {
        }

        public void onComplete() {
        }

        public void openWatchlistLibrary(LibraryTab tab) {
        }
    }

    /**
     * Callbacks for cloud storage results. onWatchlistUpdate carries the pages a reply changed,
     * onWatchlistAction reports a round that changed nothing or sent nothing, and the error
     * callbacks carry text that may be null.
     */
    public interface WatchlistListener {
        void onScannersLoaded(ScannerStorageAction action, List<QuotePagePersistentItem> items);

        default void onScannerAction(ScannerStorageAction action) {
        }

        void onScannerError(ScannerStorageAction action, String error);

        void onWatchlistUpdate(WatchlistStorageAction action, List<QuotePagePersistentItem> items);

        void onWatchlistError(WatchlistStorageAction action, String error);

        /**
         * By default an action with no update goes to onWatchlistError with a null message, so a
         * listener that overrides only the error callback still learns that the round ended.
         */
        default void onWatchlistAction(WatchlistStorageAction action) {
            onWatchlistError(action, null);
        }

        void onStart();

        void onComplete();

        void openWatchlistLibrary(LibraryTab tab);
    }

    /**
     * Receives predefined or default pages as a raw Vector. The vector may be empty when nothing
     * could be loaded.
     */
    public interface VectorCallback {
        void onVectorReady(Vector<QuotePagePersistentItem> items);
    }

    /**
     * Result of an attempt to apply default, reserved or imported pages: onApplied when the page
     * list was changed, onSkipped when there was nothing to apply or the work was deferred.
     */
    public interface ApplyCallback {
        void onSkipped();

        void onApplied();
    }

    public static void applyRegionDefaults(List<QuotePagePersistentItem> list, WatchlistListener listener, boolean keepReservedIds, ApplyCallback callback) {
        // The vector callback merges the predefined pages into list. The argument named
        // keepReservedIds arrives there as markImported, which decides whether a non-null listener
        // opens the SYSTEM library tab.
        VectorCallback vectorCallback = vector -> addRegionDefaultWatchlists(list, listener, keepReservedIds, callback, vector);
        // For these accounts the REST defaults are still wanted later, so the flag is left for
        // syncRegionDefaultsIfNeeded.
        if (AllowedFeatures.isImpact() && !AllowedFeatures.isGlobalTrader()) {
            s3ImportPending = true;
        }
        // loadPredefinedWatchlists calls back synchronously, so addRegionDefaultWatchlists has
        // already run when this returns.
        loadPredefinedWatchlists(vectorCallback);
    }

    public static void runAfterSnapshots(List<? extends WatchlistItem> items, Runnable onDone) {
        // When cloud watchlists are off or there is nothing to fetch, onDone runs at once on the
        // caller's thread. Otherwise it runs later, from a BackgroundWorker task.
        if (!Control.getInstance().getAllowedFeatures().isCcpWatchlistsAllowed() || CommonUtils2.isEmptyCollection(items)) {
            onDone.run();
            return;
        }
        new WatchlistSnapshotQueue(items, onDone);
    }

    public static void loadPredefinedWatchlists(VectorCallback callback) {
        // The predefined pages are parsed from the string that getPendingUser returns, and the
        // vector is handed on without further checks.
        String predefined = getControlService().getPendingUser();
        logger.log("applyRegionDefaultsInt() predefined=" + predefined);
        Vector predefinedWatchlists = WatchlistManager.parsePredefinedWatchlists(predefined);
        logger.log(" predefinedWatchlists=" + predefinedWatchlists);
        callback.onVectorReady(predefinedWatchlists);
    }

    public static void notifyWatchlistAction(WatchlistListener listener, WatchlistStorageMessage.WatchlistStorageAction action) {
        // A null listener drops the notification.
        if (listener != null) {
            listener.onWatchlistAction(action);
        }
    }

    public static void setWatchlistMigrated(boolean migrated) {
        // Records in user settings whether local pages were moved to cloud storage, and does
        // nothing when user storage is missing. getWatchlistFromFenleMex reads the flag back when
        // it decides whether this is an initial setup.
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.setCloudMigrateDone(migrated);
        }
    }

    public static void saveWatchlistToCcp(WatchlistItem item) {
        // Items without a conid are skipped. For any other item a single-item unsubscribe message
        // is sent, and its reply goes to noopListener.
        if (item == null || app.text.CommonUtils2.isEmptyText(item.getConid())) {
            return;
        }
        sendWatchListMessage(WatchlistStorageMessage.createUnsubscribeOne(item), noopListener);
    }

    public static boolean isScannerCcpAllowed() {
        return getControlService().getAllowedFeatures().isCcpScannersAllowed();
    }

    public static boolean isCcpWatchListsAllowed() {
        return getControlService().getAllowedFeatures().isCcpWatchlistsAllowed();
    }

    /**
     * Commit step shared by the watchlist response paths: drop the removed pages, call reset on
     * the pages unless this is the first cloud use, persist the whole list, then stamp the change
     * time and report the changed pages. The listener is notified only from the save completion,
     * so it sees the saved state.
     */
    public static void applyCcpWatchlistResponse(final WatchlistListener listener, final WatchlistStorageMessage.WatchlistStorageAction action, final UserPersistentStorage storage, final List<QuotePagePersistentItem> localWlList, List<QuotePagePersistentItem> changed, List<QuotePagePersistentItem> removed, boolean fenleMexFirstUse, boolean upgrade) {
        if (!CommonUtils2.isEmptyCollection(removed)) {
            localWlList.removeAll(removed);
            logger.log("processCcpWlResponse: removed watchlist:" + removed, true);
        }
        if (!fenleMexFirstUse) {
            // reset runs on every local page, not only on the changed ones.
            for (QuotePagePersistentItem item : localWlList) {
                item.reset();
            }
        }
        storage.saveQuotePages(localWlList, upgrade, new Runnable() {
            @Override
            public void run() {
                storage.setWatchlistChangeTimestamp();
                if (listener != null) {
                    listener.onWatchlistUpdate(action, changed);
                }
            }
        });
    }

    /**
     * A close request is sent first. The local page is removed and the callback called with success
     * only after a JSON response; a failure is reported to the callback and the local page is kept.
     */
    public static void removeWatchlistById(final String id, final Callback callback) {
        getControlService().sendMessage(ScannerStorageMessage.createClose(id, null), new JsonResponseHandler() {
            @Override
            public void onResponse(JSONObject jSON, MessageProxy proxy) {
                // The symbol of the first matching page is read before the removal, because
                // removeWatchlist drops that page from storage.
                String scannerMarker = null;
                List<QuotePagePersistentItem> items = findWatchlistsById(id);
                if (!CommonUtils2.isEmptyCollection(items)) {
                    scannerMarker = items.get(0).getSymbol();
                }
                // The local removal runs only after the server answered. removeWatchlist gets the
                // id with a null name.
                removeWatchlist(id, null);
                Callback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(scannerMarker);
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Removes a page without a close request. The page is dropped from storage and, if one was
     * found, an unsubscribe for it goes out through removeLocalWatchlists, which also forgets its
     * subscribed id. The callback succeeds even when no page matched, with a null marker.
     */
    public static void removeWatchlistLocally(String id, Callback callback) {
        String scannerMarker = null;
            List<QuotePagePersistentItem> items = findWatchlistsById(id);
            if (!CommonUtils2.isEmptyCollection(items)) {
                scannerMarker = items.get(0).getSymbol();
            }
        QuotePagePersistentItem removed = removeWatchlist(id, null);
        if (removed != null) {
                QuotePagePersistentItem watchlistItem = removed;
                List<WatchlistItem> watchlistItems = new ArrayList<>(Arrays.asList(watchlistItem));
                removeLocalWatchlists(watchlistItems);
        }
        if (callback != null) {
            callback.onSuccess(scannerMarker);
        }
    }

    public static boolean shouldContinueS3Import() {
        // True only when user settings exist and hold the import-from-library flag.
        // processInitSetupResponse sets that flag when it held back cloud-migrated pages.
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            boolean importFromLibrary = settings.isWatchlistImportFromLibrary();
            logger.log("continueWithS3ImportIfNeeded() watchlistImportFromLibrary=" + importFromLibrary);
            return importFromLibrary;
        }
        CommonUtils2.logErrorMessage("continueWithS3ImportIfNeeded() Can't get user persistence");
        return false;
    }

    public static Control getControlService() {
        return Control.getInstance();
    }

    /**
     * Picks the first sync request. It returns null when user storage is not created yet, an
     * init-setup request on a fresh start, a save-with-hash when local watchlists exist but none
     * carry a cloud id or exchange, and a list of local watchlists otherwise. Pages for which
     * isChecked is true are left out of both save and list requests.
     */
    public static WatchlistStorageMessage createLocalWatchlistMessage() {
        boolean initialSetup;
        WatchlistStorageMessage message;
        UserPersistentStorage storage = UserPersistentStorage.peekInstance();
        if (storage == null) {
            return null;
        }
        initialSetup = initialSetupFlag.get();
        logger.log("createLocalWatchlist() initialSetup=" + initialSetup);
        if (initialSetup) {
            logger.log("fresh setup: client starts from scratch");
            return WatchlistStorageMessage.createInitSetup();
        }
        if (verboseLogging) {
            logger.log("non fresh run.");
        }
        List<WatchlistItem> localWlList = getWatchlistsOfType(QuotePageType.WATCHLIST);
        List<WatchlistItem> toWatchlistListRemove = new ArrayList<>();
        for (WatchlistItem wl : localWlList) {
            if (wl.isChecked()) {
                toWatchlistListRemove.add(wl);
            }
        }
        if (!CommonUtils2.isEmptyCollection(toWatchlistListRemove)) {
            localWlList.removeAll(toWatchlistListRemove);
        }
        // The preference is a one-shot marker. Account and symbol are cleared on each watchlist to
        // be sent, and then the preference is removed, so this runs on one sync only.
        if (storage.isPreferenceSet("PAPER_PROD_MIGRATION_APPLIED")) {
            logger.log("createLocalWatchlist: migrated watchlists, reset CCP Cloud attributes", true);
            for (WatchlistItem wl : localWlList) {
                wl.setAccount("");
                wl.setSymbol("");
            }
            storage.removePreference("PAPER_PROD_MIGRATION_APPLIED");
        }
        boolean hasCppCloudAttribute = hasCcpAttribute(QuotePageType.WATCHLIST);
        if (verboseLogging) {
            logger.log("hasCppCloudAttribute=" + hasCppCloudAttribute);
        }
        // Upgrade case: there are local pages, but none is tied to the cloud yet. The migrated and
        // save-on-upgrade flags are set before the request leaves, so they hold even if the reply
        // fails.
        if (!hasCppCloudAttribute && !CommonUtils2.isEmptyCollection(localWlList)) {
            if (verboseLogging) {
                logger.log("have watchlists but without CppCloudAttribute - upgrade case = saveWatchlistOnUpgrade");
            }
            setWatchlistMigrated(true);
            setSaveOnUpgradePending(true);
            message = WatchlistStorageMessage.createSaveWithHash(localWlList);
        } else {
            if (verboseLogging) {
                logger.log("no watchlists or have CppCloudAttribute - just normal listWatchlist");
            }
            message = WatchlistStorageMessage.createListWatchlist(localWlList);
        }
        return message;
    }

    /**
     * Wraps syncTask so each reply first clears listActionPending. Update and error callbacks are
     * posted with runWhenReady, while onWatchlistAction runs on the caller's thread. For that
     * reason a listener that counts on a UI-ready thread gets one only for updates and errors.
     */
    public static WatchlistListener createWatchlistSyncTask(WatchlistListener syncTask) {
        getLogger().log("createWatchlistSyncTask()");
        
        return new EmptyWatchlistListener() {

            // notifyError, notifyUpdate and onListActionReply share the same ordering: onListActionReply runs
            // before the wrapped task is notified, so the upgrade-pending flag is already set when the task reacts.
            private void notifyError(WatchlistStorageAction action, WatchlistListener syncTask, String error) {
                onListActionReply(action);
                syncTask.onWatchlistError(action, error);
            }

            private void notifyUpdate(WatchlistStorageAction action, WatchlistListener syncTask, List list) {
                onListActionReply(action);
                syncTask.onWatchlistUpdate(action, list);
            }

            @Override
            public void onWatchlistUpdate(WatchlistStorageAction action, List<QuotePagePersistentItem> items) {
                getLogger().log(String.format("onWatchlistUpdate: action=%s, data:%s", action, items));
                BaseUIUtil.runWhenReady(() -> notifyUpdate(action, syncTask, items));
            }

            @Override
            public void onWatchlistError(WatchlistStorageAction action, String error) {
                CommonUtils2.logWarning("IWatchlistFromCcpListener.onError: action=" + action + ", error: " + error);
                BaseUIUtil.runWhenReady(() -> notifyError(action, syncTask, error));
            }

            @Override
            public void onWatchlistAction(final WatchlistStorageAction action) {
                onListActionReply(action);
                syncTask.onWatchlistAction(action);
            }

            public void onListActionReply(WatchlistStorageAction action) {
                listActionPending.set(false);
                // Only an initial list action raises the save-on-upgrade flag. Other replies just
                // clear the pending flag.
                if (action.initialListAction()) {
                    setSaveOnUpgradePending(true);
                }
            }
        };
    }

    public static Logger getLogger() {
        return logger;
    }

    public static WatchlistListener getQuotesListener() {
        // Prefers the listener of the active quotes subscription and falls back to noopListener,
        // so the result is never null.
        QuotesSubscription quotesSubscription = AppPlatformHolder.getSubscriptionManager().quotesSubscription();
        WatchlistListener listener;
        if (quotesSubscription != null ) {
            listener = quotesSubscription.getWatchlistListener();
        } else {
            listener = null;
        }
        return listener == null ? noopListener : listener;
    }

    public static QuotePagePersistentItem doActionInLocalStorage(PageAction action, String id, String name) {
        // Finds the stored page equal to a probe QuotePage built from the id, with the name set
        // only for REMOVE. It then removes or renames that page and saves the list. It returns the
        // affected page, or null when storage is missing, no page matches or the action is
        // unknown.
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings == null) {
            CommonUtils2.logErrorMessage("addWatchlistFromLibrary: user storage isn't initialized");
            return null;
        }
        List wlList = settings.getQuotePages();
        QuotePage quotePage = action == PageAction.RENAME ? new QuotePage(null, false, false, id, null, false, WatchlistManager.PAGE_DEFAULTS) : new QuotePage(name, false, false, id, null, false, WatchlistManager.PAGE_DEFAULTS);
        int index = wlList.indexOf(new QuotePagePersistentItem(quotePage));
        if (index < 0) {
            CommonUtils2.logWarning(String.format("doActionInLocalStorage: watchlist with ID=%s wasn't found in storage", id));
            return null;
        }
        QuotePagePersistentItem result;
        if (action == PageAction.REMOVE) {
            result = (QuotePagePersistentItem) wlList.remove(index);
        } else if (action == PageAction.RENAME) {
            result = (QuotePagePersistentItem) wlList.get(index);
            result.setName(name);
        } else {
            CommonUtils2.logErrorMessage("doActionInLocalStorage: unknown action=" + action);
            return null;
        }
        // After a removal, the selected index moves to the last remaining page once the save is
        // done. With 4 pages left it becomes 3; an empty list leaves the index unchanged.
        settings.savePages(wlList, action == PageAction.REMOVE ? new Runnable() {

            @Override
            public void run() {
                int size = settings.getQuotePages().size();
                if (size > 0) {
                    settings.setQuotePageIndex(size - 1);
                }
            }
        } : noopRunnable);
        return result;
    }

    /**
     * The filter applies only to the shown storage list. Items with a non-empty conid are compared on
     * conid; all other items are compared on their symbol.
     */
    public static List<QuotePagePersistentItem> findWatchlistsById(final String id) {
        List watchlists = WatchlistManager.getStorage().getQuotePages();
        return BaseUIUtil.filterList(watchlists, new Filter2<QuotePagePersistentItem>() {
            @Override
            public boolean accept(QuotePagePersistentItem item) {
                String conId = item.getConid();
                if (app.text.CommonUtils2.isNotEmpty(conId)) {
                    return app.text.CommonUtils2.equalStrings(conId, id);
                }
                return app.text.CommonUtils2.equalStrings(item.getSymbol(), id);
            }
        });
    }

    /** The rows of the first stored page with the given id, or null when no page has it. */
    public static List<ComboContract> findRows(String id) {
        List<QuotePagePersistentItem> pages = findWatchlistsById(id);
        return pages == null || pages.isEmpty() ? null : pages.get(0).getRows();
    }

    public static int indexOfWatchlistId(String id) {
        // Matches on conid only, unlike findWatchlistsById, which falls back to the symbol. It
        // returns -1 when storage is missing or no page matches.
        int result = -1;
        PersistentStorage storage = WatchlistManager.getStorage();
		if (storage != null) {
			int index = 0;
			for (QuotePagePersistentItem item : storage.getQuotePages()) {
				if (app.text.CommonUtils2.equalStrings(item.getConid(), id)) {
					return index;
				}
				index++;
			}
		}
		return result;
    }

    public static void finishS3WatchlistsImport(boolean confirmed, WatchlistListener listener, ApplyCallback callback) {
        // Called once the user has answered the cloud import prompt; listener.onComplete runs
        // first. On a confirm with held pages, the stored watchlists are replaced at the front by
        // pendingS3Watchlists and the save action is applied directly. Otherwise region defaults
        // are merged into a copy of the stored pages before the same action runs.
        logger.log("finishS3WatchlistsImport() confirmed=" + confirmed, true);
        listener.onComplete();
        UserPersistentStorage storage = UserPersistentStorage.peekInstance();
        List<QuotePagePersistentItem> pages = new ArrayList<>(storage.getQuotePages());
        ApplyCallback saveAction = new SaveLocalWatchlistsAction(pages, storage, confirmed, listener, callback);
        if (confirmed && pendingS3Watchlists != null) {
            pages.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
            pages.addAll(0, pendingS3Watchlists);
            setWatchlistMigrated(true);
            saveAction.onApplied();
        } else {
            // The listener is non-null and markImported is false here, so
            // addRegionDefaultWatchlists neither records the import in settings nor opens the
            // library.
            applyRegionDefaults(pages, listener, false, saveAction);
        }
    }

    /**
     * Builds a name plus a copy suffix that does not clash with existing pages. The suffix text
     * comes from the COPY_SUFFIX resource, and the regex form of it captures any number after the
     * name. With no matching page the suffix is formatted with an empty string; if the highest
     * number found is 2 it is formatted with " 3"; a match with no digits counts as 0, so the next
     * one is 1.
     */
    public static String generateUniqueName(List<QuotePagePersistentItem> wl, String name) {
        int lastUniqueNumber;
        String nameRegex = " \\" + AndroidResources.getFormattedString(StringIds.COPY_SUFFIX, " *([0-9]*)\\");
        // \Q and \E quote the name, so regex characters in it match literally.
        Pattern pattern = Pattern.compile("\\Q" + name + "\\E" + nameRegex);
        lastUniqueNumber = -1;
        for (QuotePagePersistentItem item : wl) {
            Matcher matcher = pattern.matcher(item.getSymbol());
            // find searches anywhere in the symbol, so a page whose name only contains the pattern
            // also counts.
            if (matcher.find()) {
                String positionString = matcher.group(1);
                int positionNumber = positionString.isEmpty() ? 0 : Integer.parseInt(positionString);
                if (lastUniqueNumber < positionNumber) {
                    lastUniqueNumber = positionNumber;
                }
            }
        }
        String uniqueNumber = " " + AndroidResources.getFormattedString(StringIds.COPY_SUFFIX, lastUniqueNumber == -1 ? "" : " " + (lastUniqueNumber + 1));
        int lengthUniqueNumber = uniqueNumber.length();
        // The result is kept to 32 characters by cutting the name, never the suffix. A
        // 30-character name with an 8-character suffix keeps its first 24 characters plus the
        // suffix.
        if (name.length() + lengthUniqueNumber > 32) {
            if (lengthUniqueNumber > 32) {
                CommonUtils2.logErrorMessage("addWatchlistFromLibrary: can not generate correct length page name.");
            }
            return name.substring(0, 32 - lengthUniqueNumber) + uniqueNumber;
        }
        return name + uniqueNumber;
    }

    public static String getAndSubscribeForWatchlist(WatchlistItem item, final WatchlistListener listener) {
        // Sends a scanner get or a watchlist get-and-subscribe, chosen by page type, and returns
        // the id that sendFixMessage gives back. Replies go to the scanner or the watchlist
        // response path. Errors are mapped back to an action through the ACTION_ID of the request
        // itself.
        boolean scanner = item.getPageType() == QuotePageType.SCANNER;
        final FixMessage requestMessage = scanner ? ScannerStorageMessage.createGet(item.getConid(), item.getExchange()) : WatchlistStorageMessage.createGetAndSubscribe(item);
        ScannerStorageHandler.ScannerStorageCallback callback = new ScannerStorageHandler.ScannerStorageCallback() {

            @Override
            public void onResponse(JSONObject header, MessageProxy response) {
                if (scanner) {
                    // true is passed as the first-use flag, so processCcpScannersResponse keeps
                    // the symbol of a newly saved page.
                    handleScannersResponse(response, listener, true);
                } else {
                    dispatchWatchlistResponse(listener, response);
                }
            }

            @Override
            public void onError(String error) {
                CommonUtils2.logErrorMessage("getAndSubscribeForWatchlist failed:" + error);
                String actionId = FixTags.ACTION_ID.getFrom(requestMessage);
                if (scanner) {
                    listener.onScannerError(ScannerStorageAction.findActionById(actionId), error);
                } else {
                    listener.onWatchlistError(WatchlistStorageMessage.findActionByCode(actionId), error);
                }
            }
        };
        return getControlService().sendFixMessage(requestMessage, callback);
    }

    public static List<WatchlistItem> getWatchlistsOfType(final QuotePageType type) {
        // Returns a new empty list when user storage is missing, otherwise the stored pages of the
        // given type.
        PersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage == null) {
            return new ArrayList<>();
        }
        return BaseUIUtil.filterList(storage.getQuotePages(), item -> matchesType(type, item));
    }

    public static boolean getWatchlistFromFenleMex(WatchlistListener listener) {
        // Starts the session's watchlist sync. Initial setup is marked when cloud watchlists are
        // allowed, migration is not done and the user is new. clearNewUserState then runs whenever
        // storage exists, so later calls see a user who is not new. The method returns true only
        // when a request id came back.
        boolean initialSetup;
        String listId;
        boolean ccpWatchListsAllowed;
        boolean ccpWatchlistStorageSynced;
        listId = null;
        AppSettings storage = UserPersistentStorage.getInstance();
        ccpWatchListsAllowed = isCcpWatchListsAllowed();
        ccpWatchlistStorageSynced = ccpStorageSynced.get();
        logger.log("getWatchlistFromFenleMex() ccpWatchListsAllowed=" + ccpWatchListsAllowed + " ccpWatchlistStorageSynced=" + ccpWatchlistStorageSynced + "; storage=" + storage);
        if (storage != null) {
            boolean fenleMexMigrateDone = storage.isCloudMigrateDone();
            boolean newUser = storage.isNewUser();
            initialSetup = ccpWatchListsAllowed && !fenleMexMigrateDone && newUser;
            if (verboseLogging) {
                logger.log(" isNewUserState=" + newUser + "; fenleMexMigrateDone=" + fenleMexMigrateDone + ";  markInitialSetup: " + initialSetup);
            }
            setInitialSetupFlag(initialSetup);
            storage.clearNewUserState();
        }
        // getAndSet comes last in the condition, so the synced flag is flipped only when the login
        // and feature checks pass. In every other case the listener gets LIST_WATCHLIST as a plain
        // action.
        if (getControlService().isLoggedIn() && ccpWatchListsAllowed && !ccpStorageSynced.getAndSet(true)) {
            WatchlistStorageMessage msg;
            if (verboseLogging) {
                logger.log("ccpWatchlistStorage not Synced");
            }
            msg = createLocalWatchlistMessage();
            // When user storage is missing, the listener gets an update with null items and the
            // synced flag stays set.
            if (msg == null) {
                listener.onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST, null);
                return false;
            }
            // Raised before sending, so isListActionFinished stays false until something clears
            // it, as the listener built by createWatchlistSyncTask does on each reply.
            listActionPending.set(true);
            listId = getControlService().sendWatchlistMessage(msg, new WatchlistFetchListener(msg, listener));
            if (listener != null) {
                listener.onStart();
            }
        } else if (listener != null) {
            listener.onWatchlistAction(WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST);
        }
        return !app.text.CommonUtils2.isEmptyText(listId);
    }

    public static void getWatchlistSnapshot(WatchlistItem item, final WatchlistListener listener) {
        // Sends a one-shot get-and-subscribe for one page through the asynchronous send. Replies
        // go through dispatchWatchlistResponse, and errors are reported with the message's own
        // action.
        final WatchlistStorageMessage message = WatchlistStorageMessage.createGetAndSubscribeOnce(item);
        ScannerStorageHandler.ScannerStorageCallback callback = new ScannerStorageHandler.ScannerStorageCallback() {
            @Override
            public void onError(String error) {
                CommonUtils2.logErrorMessage("getWatchlistSnapshot failed:" + error);
                listener.onWatchlistError(message.getAction(), error);
            }

            @Override
            public void onResponse(JSONObject header, MessageProxy response) {
                dispatchWatchlistResponse(listener, response);
            }
        };
        getControlService().sendWatchlistMessageAsync(message, callback);
    }

    public static boolean isSaveOnUpgradePending() {
        return saveOnUpgradePending.get();
    }

    public static boolean isRegionDefaultWatchlistsImported() {
        // Reads the region-defaults marker from user settings. It gives false, with an error log,
        // when user storage is missing.
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            boolean watchlistRegionDefaultsImported = settings.isWatchlistRegionDefaultsImported();
            logger.log("isRegionDefaultWatchlistsImported() watchlistRegionDefaultsImported=" + watchlistRegionDefaultsImported);
            return watchlistRegionDefaultsImported;
        }
        CommonUtils2.logErrorMessage("isRegionDefaultWatchlistsImported() Can't get user persistence");
        return false;
    }

    public static boolean isReservedIdWatchlistsImported() {
        // Same pattern for the reserved-ids marker: false and an error log without user storage.
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            boolean watchlistReservedIdImported = settings.isWatchlistReservedIdsImported();
            logger.log("isReservedIdWatchlistsImported() watchlistReservedIdImported=" + watchlistReservedIdImported);
            return watchlistReservedIdImported;
        }
        CommonUtils2.logErrorMessage("isReservedIdWatchlistsImported() Can't get user persistence");
        return false;
    }

    public static boolean isReservedIdValid(String value) {
        // Accepts only whole numbers from 1 to 99. "45" gives true; "0", "100", "", null and "abc"
        // give false. The NumberFormatException is caught, so bad text never throws.
        if (app.text.CommonUtils2.isNotEmpty(value)) {
            try {
                int i = Integer.parseInt(value);
                // reserved ids are 1..99
                if (i >= 1 && i <= 99) {
                    return true;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static void applyPredefinedWatchlists(final ApplyCallback callback, Vector predefinedWatchlists) {
        // Puts the fetched REST defaults in front of the stored pages, replacing every stored
        // watchlist, numbers them from reservedIdBase, marks the entries of every page modified
        // and saves. Storage is marked initialized and timestamped before onApplied. An empty
        // vector leaves storage unchanged and reports onSkipped.
        if (!predefinedWatchlists.isEmpty()) {
            final UserPersistentStorage storage = UserPersistentStorage.peekInstance();
            List<QuotePagePersistentItem> tmpWatchlists = new ArrayList(storage.getQuotePages());
            List<WatchlistItem> tmpWatchlist = getWatchlistsOfType(QuotePageType.WATCHLIST);
            tmpWatchlists.removeAll(tmpWatchlist);
            tmpWatchlists.addAll(0, predefinedWatchlists);
            // The ids are set after addAll but on the same objects, so the pages in tmpWatchlists
            // carry them when saved.
            for (int i = 0; i < predefinedWatchlists.size(); i++) {
                ((QuotePagePersistentItem) predefinedWatchlists.get(i)).setAccount(String.valueOf(reservedIdBase + i));
            }
            // Every page, not only the new ones, gets setModified(true) on its entries before the
            // save.
            Iterator it = tmpWatchlists.iterator();
            while (it.hasNext()) {
                ((QuotePagePersistentItem) it.next()).getEntries().setModified(true);
            }
            storage.savePages(tmpWatchlists,
                    new Runnable() {
                @Override
                public void run() {
                    storage.setInitialized();
                    storage.setWatchlistChangeTimestamp();
                    callback.onApplied();
                }
            });
            return;
        }
        callback.onSkipped();
    }

    public static void addRegionDefaultWatchlists(List<QuotePagePersistentItem> tmpWatchlists, WatchlistListener listener, boolean markImported, ApplyCallback callback, Vector predefinedWatchlists) {
        // Unlike applyPredefinedWatchlists, this only edits the given list and saves nothing;
        // saving is left to the callback. The watchlist pages in the list are replaced at the
        // front by predefinedWatchlists.
        List<WatchlistItem> tmpWatchlist = getWatchlistsOfType(QuotePageType.WATCHLIST);
        tmpWatchlists.removeAll(tmpWatchlist);
        tmpWatchlists.addAll(0, predefinedWatchlists);
        // assign ids starting from reservedIdBase
        for (int i = 0; i < predefinedWatchlists.size(); i++) {
            ((QuotePagePersistentItem) predefinedWatchlists.get(i)).setAccount(String.valueOf(reservedIdBase + i));
        }
        logger.log(String.format("applyRegionDefaults:added RegionDefaults watchlists %s", predefinedWatchlists));
        setWatchlistMigrated(true);
        // With no listener, as on the init-setup path, the import is recorded in settings. With a
        // listener and markImported, the SYSTEM library tab is opened instead. A listener with
        // markImported false gets neither.
        if (listener == null) {
            AppSettings settings = UserPersistentStorage.getInstance();
            if (settings != null) {
                settings.setWatchlistRegionDefaultsImported(true);
            }
        } else if (markImported) {
            listener.openWatchlistLibrary(LibraryTab.SYSTEM);
        }
        callback.onApplied();
    }

    public static boolean matchesType(QuotePageType type, WatchlistItem item) {
        // Compares page types by identity, which is enough for the enum.
        return item.getPageType() == type;
    }

    /**
     * Orders pages by conid text after nullToEmpty. processCcpWatchlistResponse uses this to find
     * a local page with the same id before it falls back to equals.
     */
    public static int compareWatchlistIds(QuotePagePersistentItem z1, QuotePagePersistentItem z2) {
        return app.text.CommonUtils2.nullToEmpty(z1.getConid()).compareTo(app.text.CommonUtils2.nullToEmpty(z2.getConid()));
    }

    public static void handleScannersResponse(MessageProxy message, WatchlistListener listener, boolean initialSetup) {
        // The boolean is passed through as the first-use flag of processCcpScannersResponse.
        processCcpScannersResponse(message, listener, initialSetup);
    }

    public static void setInitialSetupFlag(boolean value) {
        initialSetupFlag.set(value);
    }

    public static void dispatchWatchlistResponse(WatchlistListener listener, MessageProxy message) {
        // Only queues the work: the listener is called later from a BackgroundWorker task.
        sendUpdateAsync(listener, message);
    }

    public static List<QuotePagePersistentItem> parseWatchlistsFromResponse(QuotePageType pageType, MessageProxy message) {
        // Builds one page per group in the FIX reply. Groups are split on PAGE_ID when the parsed
        // message has that tag, else on PAGE_NAME. PAGE_EXTRA, PAGE_NAME, PAGE_FLAGS and
        // PAGE_CONTENT fill each page, and PAGE_FLAGS gives the hash flag through hasHashFlag.
        int conIdTag;
        List<FixFieldMap> fieldResponseLists;
        List<QuotePagePersistentItem> ccpWatchlists;
        String messageResponse = message.getMessage();
        conIdTag = FixTags.PAGE_ID.getId();
        fieldResponseLists = FixParser.parseByTag(message.getParsedMessage().containsTag(conIdTag) ? conIdTag : FixTags.PAGE_NAME.getId(), messageResponse);
        ccpWatchlists = new ArrayList<>();
        FixParser.splitGroupsByTags(new int[]{FixTags.PAGE_NAME.getId()}, messageResponse, false);
        for (FixFieldMap fieldResponse : fieldResponseLists) {
            // The conid is read from the PAGE_ID tag even when the groups were split by PAGE_NAME.
            String conId = fieldResponse.getString(conIdTag);
            String size = fieldResponse.getString(FixTags.PAGE_EXTRA.getId());
            String name = fieldResponse.getString(FixTags.PAGE_NAME.getId());
            long lastSubscribed = fieldResponse.getLong(FixTags.PAGE_FLAGS.getId());
            String jsonContracts = fieldResponse.getString(FixTags.PAGE_CONTENT.getId());
            QuotePage page = new QuotePage(pageType, name, false, false, conId, size, WatchlistStorageMessage.hasHashFlag(lastSubscribed), WatchlistManager.PAGE_DEFAULTS);
            // Page content is applied only when it is not empty. Scanner content is stored
            // as raw text, while watchlist content is parsed from the "I" array of the JSON
            // object.
            if (app.text.CommonUtils2.isNotEmpty(jsonContracts)) {
                if (pageType == QuotePageType.SCANNER) {
                    page.setScannerDefinition(jsonContracts);
                } else {
                    try {
                        JSONObject pageJson = new JSONObject(jsonContracts);
                        JSONArray itemsJson = pageJson.optJSONArray("I");
                        for (int i = 0; i < itemsJson.length(); i++) {
                            page.addItem(QuotePersistentItem.fromJson(itemsJson.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        CommonUtils2.logException(e);
                    }
                }
            }
            ccpWatchlists.add(new QuotePagePersistentItem(page));
        }
        return ccpWatchlists;
    }

    public static void forwardWatchlistAction(WatchlistListener listener, WatchlistStorageAction action) {
        notifyWatchlistAction(listener, action);
    }

    public static boolean hasCcpAttribute(QuotePageType type) {
        // True as soon as one page of the type has a non-empty exchange or conid. An empty list
        // gives false.
        for (WatchlistItem item : getWatchlistsOfType(type)) {
            if (app.text.CommonUtils2.isNotEmpty(item.getExchange())
                    || app.text.CommonUtils2.isNotEmpty(item.getConid())) {
                return true;
            }
        }
        return false;
    }

    public static void loadSsoDefaults(String ssoUrl, VectorCallback finalCallback) {
        // The REST URL may be null when no link was found. It is passed on as it is.
        fetchSsoDefaultWatchlist(ssoUrl, finalCallback);
    }

    public static void processCcpScannersResponse(MessageProxy message, WatchlistListener listener, boolean fenleMexFirstUse) {
        // Merges scanner pages from a reply into the stored pages. A stored page found by equals
        // is removed if the reply page is a combo, or updated when updateFromPageIfNeeded reports
        // a change. A page not found is added only for a SAVE reply. Any change resets all pages,
        // saves and then calls onScannersLoaded; without a change the listener gets
        // onScannerAction.
        ScannerStorageAction scannerAction = ScannerStorageAction.findActionById(message.getField(FixTags.ACTION_ID.getId()));
        List<QuotePagePersistentItem> items = parseWatchlistsFromResponse(QuotePageType.SCANNER, message);
        CommonUtils2.logDebug("processCcpScannersResponse:" + scannerAction + ":" + items);
        UserPersistentStorage storage = UserPersistentStorage.peekInstance();
        List<QuotePagePersistentItem> scanners = storage.getQuotePages();
        boolean updated = false;
        List<QuotePagePersistentItem> toRemove = new ArrayList();
        for (QuotePagePersistentItem item : items) {
            int index = scanners.indexOf(item);
            if (index >= 0) {
                QuotePagePersistentItem scanner = scanners.get(index);

                if (WatchlistStorageMessage.isCombo(item)) {
                    toRemove.add(scanner);
                } else if (!scanner.updateFromPageIfNeeded(item, fenleMexFirstUse, null)) {
                    // An unchanged page does not set updated. If no page changes, nothing is
                    // saved.
                    continue;
                }

                // Reached both for an update and for a combo removal, so a removal alone also
                // triggers the save.
                updated = true;
            } else if (scannerAction == ScannerStorageAction.SAVE) {
                if (!fenleMexFirstUse) {
                    // Outside first use, a page the server saved is stored with an empty symbol.
                    item.setSymbol("");
                }
                updated = true;
                scanners.add(item);
            } else {
                CommonUtils2.logErrorMessage(String.format("processCcpScannersResponse: failed to find %s with name='%s', id='%s'", item.getPageType(), item.getSymbol(), item.getConid()));
            }
        }
        if (!CommonUtils2.isEmptyCollection(toRemove)) {
            scanners.removeAll(toRemove);
            logger.log("processCcpWlResponse: removed watchlist:" + toRemove, true);
        }
        if (updated) {
           {
                for (QuotePagePersistentItem item: scanners) {
                    item.reset();
                }
            }
            storage.saveQuotePages(scanners, false, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onScannersLoaded(scannerAction, items);
                    }
                }
            });
        } else if (listener != null) {
            listener.onScannerAction(scannerAction);
        }
    }

    public static List<String> getSubscribedWatchlistIds() {
        // Returns the shared live list, not a copy, so callers see later additions and removals.
        return subscribedWatchlistIds;
    }

    public static void processCcpWatchlistResponse(WatchlistStorageAction action, List<QuotePagePersistentItem> respItems, final WatchlistListener listener, boolean wasInitialSetup) {
        // Merges a watchlist reply. INIT_SETUP goes through processInitSetupResponse. Otherwise,
        // once migration is done, each reply page is matched by conid and then by equals, and
        // unknown pages are only logged. Before migration all local pages count as changed and are
        // saved as an upgrade.
        Logger logger = getLogger();
        logger.log("processCcpWlResponse() wasInitialSetup=" + wasInitialSetup + "; wlAction=" + action + "; respItems=" + respItems);
        final UserPersistentStorage storage = UserPersistentStorage.peekInstance();
        final ChangeTrackingList localWlList = storage.getQuotePages();
        AppSettings settings = UserPersistentStorage.getInstance();
        // Missing user settings count as migration done, so replies are merged page by page.
        boolean fenleMexMigrateDone = settings == null || settings.isCloudMigrateDone();
        final WatchlistStorageAction wlAction = action;
        logger.log(" fenleMexMigrateDone=" + fenleMexMigrateDone + "; localWlList=" + localWlList);
        final List<QuotePagePersistentItem> changed = new ArrayList();
        final List<QuotePagePersistentItem> removed = new ArrayList();
        if (action == WatchlistStorageAction.INIT_SETUP) {
            if (verboseLogging) {
                logger.log("  process INIT_SETUP message");
            }
            processInitSetupResponse(respItems, localWlList, new ApplyCallback() {
                @Override
                public void onApplied() {
                    changed.addAll(localWlList);
                    applyCcpWatchlistResponse(listener, action, storage, localWlList, changed, removed, true, false);
                }

                @Override
                public void onSkipped() {
                    // A deferred or empty setup saves nothing and only forwards the action to the
                    // listener.
                    forwardWatchlistAction(listener, wlAction);
                }
            });
        } else {
            if (verboseLogging) {
                logger.log("  process other message: " + action.name() + ";  fenleMexMigrateDone=" + fenleMexMigrateDone);
            }
            if (fenleMexMigrateDone) {
                for (QuotePagePersistentItem item : respItems) {
                    boolean updatedItem = true;
                    // Null and empty conids compare as equal, so a reply page without an id
                    // matches the first local page without one. equals is tried only when no conid
                    // matched.
                    int ind = localWlList.indexOfWith(item, pageIdComparator);
                    if (ind < 0) {
                        ind = localWlList.indexOf(item);
                    }
                    if (ind >= 0) {
                        QuotePagePersistentItem wl = (QuotePagePersistentItem) localWlList.get(ind);
                        if (WatchlistStorageMessage.isCombo(item)) {
                            // Combo pages are collected for removal, and applyCcpWatchlistResponse
                            // drops them from the list.
                            removed.add(wl);
                        } else if (wl.updateFromPageIfNeeded(item, action.saveHashValue(), null)) {
                            changed.add(wl);
                            updatedItem = true;
                        } else {
                            updatedItem = false;
                        }
                        // Subscription tracking runs for each matched page, changed or not.
                        updateSubscriptions(wl, item, action);
                        if (updatedItem) {
                            // The commit runs once per changed reply page, while changed and
                            // removed keep growing across the loop. Two changed pages therefore
                            // cause two saves, and the second reports both.
                            applyCcpWatchlistResponse(listener, action, storage, localWlList, changed, removed, false, false);
                        } else {
                            notifyWatchlistAction(listener, action);
                        }
                    } else {
                        CommonUtils2.logErrorMessage(String.format("processCcpWlResponse: failed to find watchlist with name='%s', id='%s'", item.getSymbol(), item.getConid()));
                    }
                }
            } else {
                logger.log(" upgrading to CCP watchlists");
                // Every local page is reported as changed and saved with first use and upgrade
                // both true, so no page is reset.
                changed.addAll(localWlList);
                setWatchlistMigrated(true);
                setSaveOnUpgradePending(true);
                applyCcpWatchlistResponse(listener, action, storage, localWlList, changed, removed, true, true);
            }
        }
    }

    public static List<QuotePagePersistentItem> parseWatchlists(QuotePageType pageType, MessageProxy message) {
        return parseWatchlistsFromResponse(pageType, message);
    }

    public static void processInitSetupResponse(final List<QuotePagePersistentItem> respItems, final List<QuotePagePersistentItem> localWlList, final ApplyCallback callback) {
        // Three outcomes. Reply pages with reserved ids replace the local watchlists. Without
        // them, pages that came from a cloud migration source are held for a later import prompt,
        // and otherwise region defaults are loaded. The callback reports onApplied for the first
        // path, onSkipped for held pages, and the region result for the last.
        logger.log("INIT_SETUP - processCcpWlResponseInit");
        List<QuotePagePersistentItem> reservedIdPages = new ArrayList();
        for (QuotePagePersistentItem respItem : respItems) {
            logger.log(" page=" + respItem);
            if (isReservedIdValid(respItem.getConid())) {
                reservedIdPages.add(respItem);
            }
        }
        logger.log(" reservedIdPages=" + reservedIdPages);
        AppSettings storage = UserPersistentStorage.getInstance();
        boolean fromS3 = false;
        if (reservedIdPages.isEmpty()) {
            if (storage != null) {
                String src = storage.getWatchlistMigrateSource();
                logger.log(" watchlistMigrateSource=" + src);
                if (app.text.CommonUtils2.isNotEmpty(src)) {
                    WatchlistSource wlSource = WatchlistSource.get(src);
                    if (wlSource == WatchlistSource.LIVE_CLOUD || wlSource == WatchlistSource.PAPER_CLOUD) {
                        // localWlList is the whole stored list here, so a stored page of any type
                        // counts toward the size.
                        int fetched = localWlList.size();
                        logger.log(" watchlists Migrated from s3, pages size = " + fetched);
                        if (fetched > 0) {
                            fromS3 = true;
                        } else {
                            CommonUtils2.logErrorMessage("  no watchlists downloaded from s3 - will use RegionDefaults");
                        }
                    }
                }
            }
            logger.log(" fromS3=" + fromS3);
            if (fromS3) {
                // The held watchlists are copied before they are taken out of the list. The
                // import-from-library flag lets shouldContinueS3Import report true later. storage
                // is non-null here, because fromS3 can only be set inside the storage check.
                pendingS3Watchlists = new ArrayList<>(BaseUIUtil.filterList(localWlList, item -> matchesType(QuotePageType.WATCHLIST, item)));
                localWlList.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
                storage.setWatchlistImportFromLibrary(true);
                callback.onSkipped();
            } else {
                // Passes a null listener and true, so the region import is recorded in settings
                // when the defaults are added.
                applyRegionDefaults(localWlList, null, true, callback);
            }
        } else {
            localWlList.removeAll(getWatchlistsOfType(QuotePageType.WATCHLIST));
            // The reserved-id pages from the reply go to the front, in reply order.
            localWlList.addAll(0, reservedIdPages);
            logger.log("added watchlists with reserved IDs from CCP cloud " + reservedIdPages);
            setWatchlistMigrated(true);
            if (storage != null) {
                storage.setWatchlistReservedIdsImported(true);
            }
            callback.onApplied();
        }
    }

    public static void forwardWatchlistResponse(WatchlistStorageAction action, List<QuotePagePersistentItem> items, WatchlistListener listener, boolean initialSetup) {
        processCcpWatchlistResponse(action, items, listener, initialSetup);
    }

    public static QuotePagePersistentItem removeWatchlist(String id, String name) {
        // The REMOVE probe carries name, and id may be null, as in the duplicate replacement
        // inside addItemToLibrary.
        return doActionInLocalStorage(PageAction.REMOVE, id, name);
    }

    public static WatchlistListener getSubscriptionListener() {
        return getQuotesListener();
    }

    public static QuotePagePersistentItem renameWatchlist(String id, String name) {
        return doActionInLocalStorage(PageAction.RENAME, id, name);
    }

    /**
     * Clears all session flags and subscribed ids, so the next getWatchlistFromFenleMex and
     * updateScannersInFenleMex calls can run again.
     */
    public static void resetState() {
        initialSetupFlag.set(false);
        saveOnUpgradePending.set(false);
        ccpStorageSynced.set(false);
        scannerUpdateRunning.set(false);
        subscribedWatchlistIds.clear();
        listActionPending.set(false);
    }

    /** The session's storage sync has started and the reply to its list action has come. */
    public static boolean isListActionFinished() {
        return ccpStorageSynced.get() && !listActionPending.get();
    }

    public static AtomicBoolean getInitialSetupFlag() {
        return initialSetupFlag;
    }

    public static void resetUserMigrationFlags() {
        // Clears the region-defaults, reserved-ids and import-from-library markers in user
        // settings. Without user storage it does nothing.
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.setWatchlistRegionDefaultsImported(false);
            settings.setWatchlistReservedIdsImported(false);
            settings.setWatchlistImportFromLibrary(false);
        }
    }

    public static void addItem(QuotePageType type, String conId, String name, boolean readOnly, Callback callback, boolean usePlacement, String symbol, Object url) {
        addItemToLibrary(type, conId, name, readOnly, callback, usePlacement, symbol, url);
    }

    public static void fetchWatchlistSnapshot(final String conId, final boolean existingItem, final Callback<ScannerResult> callback) {
        // Sends a get-by-key for the conid. RunScannerRequest receives the conid, the callback and
        // existingItem for the reply.
        getControlService().sendMessage(ScannerStorageMessage.createGetByKey(conId), new RunScannerRequest(conId, callback, existingItem));
    }

    public static Control getAppService() {
        return getControlService();
    }

    public static void addWatchlist(QuotePageType type, String conId, String name, boolean readOnly, Callback callback, boolean usePlacement) {
        addItemToLibrary(type, conId, name, readOnly, callback, usePlacement, null, null);
    }

    public static void applyWatchlistResponse(WatchlistListener listener, WatchlistStorageAction action, UserPersistentStorage storage, List<QuotePagePersistentItem> localWlList, List<QuotePagePersistentItem> changed, List<QuotePagePersistentItem> removed, boolean fenleMexFirstUse, boolean forceSave) {
        applyCcpWatchlistResponse(listener, action, storage, localWlList, changed, removed, fenleMexFirstUse, forceSave);
    }

    public static void addItemToLibrary(final QuotePageType type, String conId, String name, boolean readOnly, final Callback callback, final boolean usePlacement, String symbol, Object url) {
        // Inserts a new watchlist or scanner page at the front and selects it after the save. If
        // an equal page exists and isChecked is true, that page is first removed by its symbol.
        // Any other duplicate fails with the DUPLICATED_WATCHLIST text. When usePlacement is false
        // the page's placement is reset.
        final AppSettings storage = UserPersistentStorage.getInstance();
        if (storage == null) {
            CommonUtils2.logErrorMessage("addWatchlistFromLibrary: user storage isn't initialized");
            if (callback != null) {
                callback.onError("User storage isn't initialized");
            }
            return;
        }
        final List wlList = storage.getQuotePages();
        QuotePage result;
        if (type == QuotePageType.WATCHLIST) {
            result = new QuotePage(name, false, false, conId, null, readOnly, WatchlistManager.PAGE_DEFAULTS);
        } else {
            // url is cast to String for scanner pages, so it must be a String or null.
            result = QuotePage.createScanner(conId, name, readOnly, symbol, (String) url, WatchlistManager.PAGE_DEFAULTS);
        }
        int inWatchlist = wlList.indexOf(new QuotePagePersistentItem(result));
        if (inWatchlist > -1) {
            QuotePagePersistentItem wl = (QuotePagePersistentItem) wlList.get(inWatchlist);
            if (wl.isChecked()) {
                CommonUtils2.logWarning(String.format("saveWatchlistIntoPersistence: replaced local empty watchlist by [id=%s, name=%s]", conId, name));
                removeWatchlist(null, wl.getSymbol());
            } else {
                CommonUtils2.logErrorMessage("Attempt to add duplicated watchlist " + result);
                if (callback != null) {
                    callback.onError(AndroidResources.getString(StringIds.DUPLICATED_WATCHLIST));
                }
                return;
            }
        }
        if (!usePlacement) {
            result.resetPlacement();
        }
        QuotePagePersistentItem persistentItem = new QuotePagePersistentItem(result);
        wlList.add(0, persistentItem);
        storage.savePages(wlList, new Runnable() {
            @Override
            public void run() {
                storage.setQuotePageIndex(0);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    public static void addWatchlistById(String conId, Callback callback) {
        // The argument becomes the page name, with a null id and placement kept.
        addWatchlist(QuotePageType.WATCHLIST, null, conId, false, callback, true);
    }

    public static void saveScannersToCcp(List<WatchlistItem> scanners) {
        // Empty lists are dropped with a warning, and nothing is sent when scanner storage is off.
        // Replies go to handleScannersResponse as first use, with the quotes listener.
        if (CommonUtils2.isEmptyCollection(scanners)) {
            CommonUtils2.logWarning("saveScanners: nothing to to send to IServer");
            return;
        }
        logger.log("saveWatchList() scanners=" + scanners);
        if (!isScannerCcpAllowed()) {
            return;
        }
        ScannerStorageMessage scannerStorageMessage = ScannerStorageMessage.createSaveAll(scanners);
        getControlService().sendMessage(scannerStorageMessage, new RequestCallback() {
            @Override
            public void onError(String error) {
                WatchlistToCcpStorageMgr.getLogger().log("saveScanners faeled:" + error);
            }

            @Override
            public void onResponse(MessageProxy message) {
                WatchlistToCcpStorageMgr.handleScannersResponse(message, getSubscriptionListener(), true);
            }
        });
    }

    public static void createWatchlist(final String name, final boolean readOnly, final String symbol, String url, final Callback callback) {
        // Creates a scanner page on the server first. It is added locally, through
        // addWatchlistIfRoom, only once the reply carries a PAGE_ID, and the PAGE_NAME field is
        // passed as the name. readOnly becomes the verbose argument.
        List<WatchlistItem> wList = new ArrayList<>();
        wList.add(new QuotePagePersistentItem(QuotePage.createScanner(null, name, readOnly, symbol, url, WatchlistManager.PAGE_DEFAULTS)));
        getControlService().sendMessage(ScannerStorageMessage.createSaveAll(wList), new JsonResponseHandler() {
            @Override
            public void onResponse(JSONObject json, MessageProxy response) {
                String conId = response.getField(FixTags.PAGE_ID.getId());
                String pageId = response.getField(FixTags.PAGE_NAME.getId());
                // addWatchlistIfRoom is called only when the returned PAGE_ID is not empty.
                // Any other reply is reported as a failure with ERROR_TEXT.
                if (app.text.CommonUtils2.isNotEmpty(conId)) {
                    addWatchlistIfRoom(conId, pageId, readOnly, callback);
                } else {
                    onError(response.getField(FixTags.ERROR_TEXT.getId()));
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }

    public static void saveWatchlists(List<WatchlistItem> watchlists, boolean forceSave) {
        // forceSave selects save-with-hash over a plain save. When cloud watchlists are off, the
        // quotes listener gets a SAVE error with null text and nothing is sent.
        if (CommonUtils2.isEmptyCollection(watchlists)) {
            CommonUtils2.logWarning("saveWatchList: nothing to to send to IServer");
            return;
        }
        logger.log("saveWatchList() saveOnUpgrade=" + forceSave + "; watchlist=" + watchlists);
        WatchlistListener listener = getQuotesListener();
        if (!isCcpWatchListsAllowed()) {
            listener.onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction.SAVE, null);
            return;
        }
        sendWatchListMessage(forceSave ? WatchlistStorageMessage.createSaveWithHash(watchlists) : WatchlistStorageMessage.createSave(watchlists), listener);
    }

    public static void addWatchlistIfRoom(String conId, String name, boolean verbose, Callback callback) {
        // Checks the page cap before asking the server for the scanner, and AddScannerRequest
        // handles the reply. At the cap, the callback gets MAX_WATCHLISTS_REACHED formatted with
        // PageTracker.MAX_PAGES.
        if (canAddWatchlist()) {
            getControlService().sendMessage(ScannerStorageMessage.createGet(conId, null), new AddScannerRequest(conId, name, verbose, callback));
        } else {
            callback.onError(AndroidResources.getFormattedString(StringIds.MAX_WATCHLISTS_REACHED, Integer.toString(PageTracker.MAX_PAGES)));
        }
    }

    public static void sendMassScannerRequest(List<WatchlistItem> scanners) {
        // Sends one close-all for the given scanners when scanner storage is on and the list is
        // not empty. Both outcomes are only printed to standard error.
        if (isScannerCcpAllowed() && !CommonUtils2.isEmptyCollection(scanners)) {
            getControlService().sendMessage(ScannerStorageMessage.createCloseAll(scanners), new RequestCallback() {
                @Override
                public void onError(String error) {
                    System.err.println(">>> Mass scanner response = " + error);
                }

                @Override
                public void onResponse(MessageProxy message) {
                    System.err.println(">>> Mass scanner response = " + message);
                }
            });
        }
    }

    public static void addWatchlistFromLibrary(final QuotePage fromPage, final Callback<String> callback) {
        // Copies a library page under a unique name to the front of the local pages and selects it
        // after the save, passing the final name to callback. Nothing is sent to the server here.
        if (canAddWatchlist()) {
            String name;
            QuotePagePersistentItem persistentItem = QuotePagePersistentItem.createCopy(fromPage);
            name = persistentItem.getSymbol();
            final AppSettings storage = UserPersistentStorage.getInstance();
            if (storage == null) {
                CommonUtils2.logErrorMessage("addWatchlistFromLibrary: user storage isn't initialized");
                if (callback != null) {
                    callback.onError("addWatchlistFromLibrary: user storage isn't initialized");
                }
                return;
            }
            final List wlList = storage.getQuotePages();
            persistentItem.setName(generateUniqueName(wlList, name));
            wlList.add(0, persistentItem);
            storage.savePages(wlList, new Runnable() {
                @Override
                public void run() {
                    storage.setQuotePageIndex(0);
                    if (callback != null) {
                        callback.onSuccess(persistentItem.getSymbol());
                    }
                }
            });
            return;
        }
        callback.onError(AndroidResources.getFormattedString(StringIds.MAX_WATCHLISTS_REACHED, Integer.toString(PageTracker.MAX_PAGES)));
    }

    public static void removeLocalWatchlists(List<WatchlistItem> watchlistItems) {
        // Only when cloud watchlists are on: one unsubscribe is sent for all items, and their
        // conids leave subscribedWatchlistIds at once, without waiting for the reply.
        if (isCcpWatchListsAllowed() && !CommonUtils2.isEmptyCollection(watchlistItems)) {
            sendWatchListMessage(WatchlistStorageMessage.createUnsubscribe(watchlistItems), noopListener);
            for (WatchlistItem item : watchlistItems) {
                subscribedWatchlistIds.remove(item.getConid());
            }
            logger.log("removeLocalWatchList: from local storage " + watchlistItems);
        }
    }

    public static void addWatchlistAndSync(String conId, String name, boolean verbose, Runnable onDone) {
        // Adds the page locally first, with placement reset and no callback. It then takes a
        // snapshot of a page built from the same id and name, and onDone runs after that snapshot,
        // or at once when cloud watchlists are off.
        addWatchlist(QuotePageType.WATCHLIST, conId, name, verbose, null, false);
        runAfterSnapshots(Collections.singletonList(new QuotePagePersistentItem(new QuotePage(name, false, false, conId, null, verbose, WatchlistManager.PAGE_DEFAULTS))), onDone);
    }

    public static boolean updateScannersInFenleMex(final WatchlistListener listener) {
        // Syncs scanners once per session. It returns false without sending when logged out, when
        // cloud scanners are not allowed, or when an earlier call left scannerUpdateRunning set.
        Control control = getControlService();
        if (!control.isLoggedIn() || !control.getAllowedFeatures().isCcpScannersAllowed() || scannerUpdateRunning.get()) {
            return false;
        }
        boolean uploadScanners = false;
        final QuotePageType type = QuotePageType.SCANNER;
        boolean hasCcpAttr = hasCcpAttribute(type);
        final AppSettings settings = UserPersistentStorage.getInstance();
        boolean migrationDone = settings != null && settings.isScannersCloudMigrateDone();
        logger.log(String.format("updateScannersInFenleMex: %s, Scanners migration flag=%s", hasCcpAttr ? "Some scanner already is as Watchlist" : "No any scanners as Watchlist", migrationDone ? "DONE" : "Not Performed"), true);
        FixMessage msg;

            // A list request is enough when any scanner already has a cloud id or exchange, when
            // migration is done, or when there are no legacy scanners. Otherwise the legacy
            // scanner string is parsed and uploaded with hashes.
            if ((hasCcpAttr)|| (migrationDone) || app.text.CommonUtils2.isEmptyText(TwsPersistentSettings.instance.getScanners())) {
                    msg = ScannerStorageMessage.createList(getWatchlistsOfType(type));
            } else {
                List<ScannerDetails> scanners = SettingsStore.parseEntries(TwsPersistentSettings.instance.getScanners());
                List<WatchlistItem> watchlists = new ArrayList();
                for (ScannerDetails scanner : scanners) {
                    watchlists.add(new ScannerWatchlistSource(scanner));
                }
                msg = ScannerStorageMessage.createSaveAllWithHash(watchlists);
            }


        // The action is read back from the built message, so the reply handler knows whether a
        // SAVE or a list was sent.
        final ScannerStorageAction action = ScannerStorageAction.findActionById(msg.getFieldValue(FixTags.ACTION_ID.getId()));
        final boolean scannersMigrated = migrationDone;
        uploadScanners = app.text.CommonUtils2.isNotEmpty(control.sendMessage(msg, new RequestCallback() {
            @Override
            public void onResponse(MessageProxy message) {
                // Save replies are only reported as an action. List replies are merged with first
                // use false.
                if (action != ScannerStorageAction.SAVE) {
                    handleScannersResponse(message, listener, false);
                } else {
                    listener.onScannerAction(action);
                }
                // The migration marker is set on the first reply of any action and is never set on
                // an error.
                if (!scannersMigrated && settings != null) {
                    settings.setScannersCloudMigrateDone(true);
                }
            }

            @Override
            public void onError(String error) {
                CommonUtils2.logErrorMessage("updateScannersInFenleMex error = " + error);
                listener.onScannerError(action, error);
            }
        }));
        // The running flag is set only when sendMessage returned a non-empty id. The response and
        // failure callbacks never clear it; only resetState does, and until then every later call
        // returns false early.
        scannerUpdateRunning.set(uploadScanners);
        return uploadScanners;
    }
    
    public static boolean canAddWatchlist() {
        // With N stored pages this is true while N is below PageTracker.MAX_PAGES. Missing storage
        // counts as 0 pages, so it gives true.
        PersistentStorage wlItems = UserPersistentStorage.getInstance();
        List<QuotePagePersistentItem> wlList = null ;
        if (wlItems != null) {
            wlList = wlItems.getQuotePages();
        }
        return (CommonUtils2.isEmptyCollection(wlList) ? 0 : wlList.size()) < PageTracker.MAX_PAGES;
    }

    public static void sendUpdateAsync(final WatchlistListener listener, final MessageProxy message) {
        // Runs on BackgroundWorker. The action is decoded from ACTION_ID; an unknown code is
        // reported as an error with a null action, and UNSUBSCRIBE replies are ignored. An empty
        // parse result is reported with the ERROR_TEXT field, and any exception with its message.
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                String actionCode = message.getField(FixTags.ACTION_ID.getId());
                WatchlistStorageAction action = WatchlistStorageMessage.findActionByCode(actionCode);
                if (action == null) {
                    CommonUtils2.logErrorMessage("sendUpdate: unknown action =" + actionCode);
                    listener.onWatchlistError(null, "unknown action =" + actionCode);
                } else if (action == WatchlistStorageAction.UNSUBSCRIBE){
                    //  do nothing
                } else {
                    try {
                        List<QuotePagePersistentItem> items = WatchlistToCcpStorageMgr.parseWatchlists(QuotePageType.WATCHLIST, message);
                        if (!CommonUtils2.isEmptyCollection(items)) {
                            // Replies that arrive here are never treated as initial setup.
                            forwardWatchlistResponse(action, items, listener, false);
                        } else {
                            listener.onWatchlistError(action, message.getField(FixTags.ERROR_TEXT.getId()));
                        }
                    } catch (Exception e) {
                        CommonUtils2.logException(e);
                        listener.onWatchlistError(action, e.getMessage());
                    }
                }
            }
        });
    }

    public static void syncRegionDefaultsIfNeeded(final ApplyCallback callback) {
        // One-shot: the pending flag is cleared before the fetch, so a failed or empty fetch is
        // not tried again. The REST defaults go to applyPredefinedWatchlists, which reports
        // onSkipped for an empty vector.
        if (!s3ImportPending) {
            callback.onSkipped();
            return;
        }

        s3ImportPending = false;
        fetchRestApiParams(vector -> applyPredefinedWatchlists(callback, vector));
    }

    
    public static void sendWatchListMessage(final WatchlistStorageMessage watchlistStorageMessage, final WatchlistListener listener) {
        // Sends through sendWatchlistMessage. Replies are parsed asynchronously by
        // dispatchWatchlistResponse, and errors are reported with the message's own action.
        getLogger().log("sendWatchListMessage() message=" + watchlistStorageMessage);
        getControlService().sendWatchlistMessage(watchlistStorageMessage, new ScannerStorageHandler.ScannerStorageCallback() {
            @Override
            public void onError(String error) {
                CommonUtils2.logErrorMessage("saveWatchList failed:" + error);
                listener.onWatchlistError(watchlistStorageMessage.getAction(), error);
            }
 
            @Override
            public void onResponse(JSONObject header, MessageProxy message) {
                dispatchWatchlistResponse(listener, message);
            }
        });
    }

    public static void fetchRestApiParams(final VectorCallback callback) {
        // Resolves the first rest_api link and hands its URL to loadSsoDefaults. With no link, or
        // on a report, it continues with a null URL, so the vector callback is still reached.
        LinksManager.getInstance().requestLinks("rest_api", new LinksListener() {

            @Override
            public void onLinks(Map<String, List<Link>> links) {
                List<Link> links2 = (List<Link>) links.get("rest_api");
                Link restUrl;
                String s = null;
                if (CommonUtils2.isNotEmptyCollection(links2) && (restUrl = (Link) links2.get(0)) != null) {
                    s = restUrl.getResolvedUrl();
                }
                loadSsoDefaults(s, callback);
            }

            @Override
            public void report(String err) {
                loadSsoDefaults(null, callback);
            }
        });
    }

    public static void setSaveOnUpgradePending(boolean pending) {
        saveOnUpgradePending.set(pending);
    }

    public static void fetchSsoDefaultWatchlist(String ssoUrl, final VectorCallback callback) {
        // Builds at most one default page, TOP_WATCHLIST, from the contracts array, using each
        // object that has a conid. The page is expanded and pinned when no_settings is true. Any
        // error, a missing or empty array, or bad JSON yields an empty vector, so callers always
        // get a callback.
        RestWebAppSsoParamsMgr.requestSsoParams(AppPlatformHolder.getApplicationHolder().getApplication(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, new TopDefaultWatchlistRequest(ssoUrl, new Callback<String>() {
            @Override
            public void onError(String errMsg) {
                callback.onVectorReady(new Vector());
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Vector<QuotePagePersistentItem> watchlistDefaults = new Vector();
                    JSONObject defaultsJson = new JSONObject(response);
                    boolean noSettings = defaultsJson.optBoolean("no_settings", false);
                    JSONArray contracts = defaultsJson.optJSONArray("contracts");
                    if (contracts == null || contracts.length() == 0) {
                        callback.onVectorReady(new Vector());
                        return;
                    }
                    QuotePage topDefaultWatchlist = new QuotePage(AndroidResources.getString(StringIds.TOP_WATCHLIST), false, false, WatchlistManager.PAGE_DEFAULTS);
                    for (int i = 0; i < contracts.length(); i++) {
                        JSONObject obj = contracts.optJSONObject(i);
                        if (obj != null && obj.has("conid")) {
                            topDefaultWatchlist.addItem(new QuotePersistentItem(new ComboContract(obj.getString("conid"))));
                        }
                    }
                    QuotePagePersistentItem topDefaultPagePersistentItem = new QuotePagePersistentItem(topDefaultWatchlist);
                    topDefaultPagePersistentItem.setExpanded(true);
                    topDefaultPagePersistentItem.setPinned(noSettings);
                    watchlistDefaults.add(topDefaultPagePersistentItem);
                    callback.onVectorReady(watchlistDefaults);
                } catch (JSONException e) {
                    callback.onVectorReady(new Vector());
                }
            }
        }));
    }

    public static void updateSubscriptions(WatchlistItem localItem, WatchlistItem respItem, WatchlistStorageAction action) {
        // Adds a reply conid once. GET_AND_SUBSCRIBE always qualifies; LIST_WATCHLIST qualifies
        // only when the local and reply exchanges match, ignoring case with null handling. Other
        // actions never subscribe.
        String conId = respItem.getConid();
        if (!app.text.CommonUtils2.isEmptyText(conId)
                && !subscribedWatchlistIds.contains(conId)
                && (action == WatchlistStorageAction.GET_AND_SUBSCRIBE
                || action == WatchlistStorageAction.LIST_WATCHLIST && CommonUtils2.equalsIgnoreCaseNullable(localItem.getExchange(), respItem.getExchange()))) {
            subscribedWatchlistIds.add(conId);
        }
    }
    
    /**
     * Collects one watchlist result and one scanner result and calls onBothResults once. Every
     * callback posts through runWhenReady and sets one of the two flags. An update or
     * scanners-loaded counts as success, and an error or a plain action as failure. tryComplete
     * waits until both flags are non-null unless it is forced by scheduleForceComplete.
     */
    public abstract static class SyncTaskBase extends EmptyWatchlistListener {
        public AtomicBoolean watchlistDone;
        public AtomicBoolean scannerDone;
        public AtomicBoolean finished = new AtomicBoolean();

        private void updateFlags(Boolean watchlistSuccess, Boolean scannerSuccess) {
            if (watchlistSuccess != null) {
                // A new AtomicBoolean replaces the old one, so a second result of the same kind
                // overwrites the first. A null argument leaves that flag unchanged.
                watchlistDone = new AtomicBoolean(watchlistSuccess);
            }
            if (scannerSuccess != null) {
                scannerDone = new AtomicBoolean(scannerSuccess);
            }
            tryComplete(false);
        }

        private void resetFlags() {
            // null flags mean no result yet, so the next completion waits for both results again.
            watchlistDone = null;
            scannerDone = null;
            finished.set(false);
        }

        private void markFinished() {
            finished.set(true);
        }

        private void forceComplete() {
            tryComplete(true);
        }

        @Override
        public void onScannersLoaded(ScannerStorageAction action, List<QuotePagePersistentItem> items) {
            postFlags(null, true);
        }

        @Override
        public void onScannerAction(final ScannerStorageAction status) {
            postFlags(null, false);
        }

        @Override
        public void onScannerError(ScannerStorageAction action, String error) {
            postFlags(null, false);
        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageAction action, List<QuotePagePersistentItem> items) {
            postFlags(true, null);
        }

        @Override
        public void onWatchlistError(WatchlistStorageAction action, String error) {
            postFlags(false, null);
        }

        @Override
        public void onWatchlistAction(final WatchlistStorageAction status) {
            postFlags(false, null);
        }

        public final void postFlags(final Boolean watchlistSuccess, final Boolean scannerSuccess) {
            BaseUIUtil.runWhenReady(() -> updateFlags(watchlistSuccess, scannerSuccess));
        }

        public final void tryComplete(final boolean forced) {
            if (finished.get()) {
                return;
            }
            // A forced completion may reach onBothResults while one or both flags are still null,
            // in which case it passes whatever CommonUtils2.isSet gives for them.
            if (!forced && (watchlistDone == null || scannerDone == null)) {
                return;
            }
            // The finished flag is set directly, so a later tryComplete stops at the finished
            // check and onBothResults runs only once.
            markFinished();
            onBothResults(CommonUtils2.isSet(watchlistDone), CommonUtils2.isSet(scannerDone));
        }

        public void resetAsync() {
            BaseUIUtil.runWhenReady(() -> resetFlags());
        }

        public void markFinishedAsync() {
            BaseUIUtil.runWhenReady(() -> markFinished());
        }

        /**
         * Waits for both results again; the results already reported (a list action that was not
         * sent reports at once) are kept, unlike resetAsync.
         */
        public void markWaiting() {
            BaseUIUtil.runWhenReady(() -> finished.set(false));
        }

        public void scheduleForceComplete() {
            // After 5000 ms the task completes with whatever results have arrived, unless it
            // finished before then.
            BaseTwsPlatform.postDelayed(() -> forceComplete(), 5000L);
        }

        public abstract void onBothResults(boolean watchlistDone, boolean withScanners);
    }
}
