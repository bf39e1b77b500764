/*
 * Keeps live market-data subscriptions for the quote rows of the current watchlist or scanner
 * page, and links them to watchlist storage sync and to the fragment that shows the rows.
 * onSubscribe first starts the storage sync. Only when nothing is pending does it call
 * subscribeQuotes at once; otherwise storageListener.onBothResults calls it later. subscribeRows
 * sorts allRows into the visible and invisible subscribed sets and sends every changed record to
 * Control in one batch. The two listener fields take storage callbacks and post UI work through
 * BaseUIUtil.runWhenReady, while listActionPending, needsReload and reloadPending order reloads
 * and adapter notifications. Binding a fragment fills fragmentHolder and the adapter and
 * subscribes the current watchlist; unbinding saves it and clears them.
 */
package app.quotes2;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import quotesdata.FragmentHolder;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.quotes.BaseQuotesFragment;
import atws.app.R;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.ui.table.Filter2;
import atws.shared.util.BaseUIUtil;

import app.platform.SubscriptionManager;

import app.resources.AndroidResources;

import fenlemex.ScannerStorageAction;
import fenlemex.WatchlistItem;
import fenlemex.WatchlistStorageMessage;
import fenlemex.WatchlistStorageMessage.WatchlistStorageAction;

import common.BaseUtils;

import contract.item.QuotePersistentItem;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import app.contract3.ComboContract;
import app.contract3.ContractDetailsLauncher;
import app.contract3.SecType;

import app.quotes.IQuotesSubscription;
import app.quotes.PageTracker;
import app.quotes.QuotePage;
import app.quotes.QuoteAdapter;
import app.quotes.QuotesTableRow;

import portfoliodata.ItemInfo;

import app.store.ScannerDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.CommonUtils2;
import utils.ErrorReporter;

/**
 * Keeps the quote rows of the current watchlist or scanner page subscribed.
 */
public class QuotesSubscription extends AbstractActivityLogic<BaseActivity, ComboContract, ItemInfo> implements
    IQuotesSubscription {
  /**
   * Set by reloadData and markReloadPending so that onUnsubscribe skips the Control-wide
   * unsubscribeAll; onUnsubscribe resets it to false whether it was set or not.
   */
  public boolean reloadPending;
  public boolean selectedFlag;
  public boolean loadingFlag;
  /**
   * Set to true by reloadPages, by handleListAction, and by syncScannerRows when no adapter could
   * be reloaded; read through isNeedsReload.
   */
  public boolean needsReload;

  /**
   * The bound fragment, set in beforeSubscriptionBind and nulled in onUnbindSubscription; storage
   * callbacks check it for null because they can arrive while no fragment is bound.
   */
  public QuotesListView fragment;

  /**
   * Holds the list reference passed to bindItems or setRows, not a copy, so removeRow and
   * insertRow change the caller's list. It stays null until one of those is called; subscribeRows
   * treats null as empty, while removeRows, removeRow, insertRow and onUnsubscribe use it as
   * given.
   */
  public List<QuotesTableRow> allRows;
  /**
   * Rows subscribed directly through adapterHolder; the invisible set below holds rows subscribed
   * through the record listener on their mirror record. subscribeRows puts each row whose
   * visibility is known into exactly one of the two sets.
   */
  public final List<QuotesTableRow> subscribedVisibleRows = new ArrayList<QuotesTableRow>();
  public final List<QuotesTableRow> subscribedInvisibleRows = new ArrayList<QuotesTableRow>();
  /**
   * Callbacks flip this with compareAndSet(false, true), so only the first of them notifies the
   * adapter; onListActionFinished flips it back and notifies again. canSubscribeNow reads it too.
   */
  public final AtomicBoolean listActionPending = new AtomicBoolean();
  /**
   * Static, so one value is shared by every instance; when true, subscribeRows marks a record
   * inactive once its row moves from visible to invisible.
   */
  public static boolean resetRecordFlag = false;
  public boolean hasScannerRows;
  /**
   * Used only in CN builds: subscribeQuotes sets it when the page has rows matched by
   * isSubscribableRow, and onSecTypesArrived clears it once no such rows remain.
   */
  public AtomicBoolean secTypesPending = new AtomicBoolean();
  public PageTracker tracker;
  /**
   * Created in subscribeQuotes for scanner pages and reused there while its page id matches the
   * current page.
   */
  public ScannerSubscription scannerSubscription;

  public FragmentHolder fragmentHolder;
  public AdapterHolder adapterHolder;

  /**
   * Command id returned by getAndSubscribeForWatchlist; unsubscribeWatchlist removes that command
   * and resets this to null.
   */
  public String watchlistId;

  /**
   * The watchlist subscribed in storage. subscribeForCurrentWatchlist compares its conid with the
   * current page to detect a switch, and unsubscribe and unbind set it to null.
   */
  public WatchlistItem ccpWatchlist;

  /**
   * createPageTracker is an overridable method called from the constructor, so under Java rules an
   * override runs before the subclass's own field initialisers.
   */
  public QuotesSubscription(BaseSubscription.SubscriptionKey key, String id) {
    super(key);

    tracker = createPageTracker(id);
    if (shouldRegisterSubscription()) {
      SubscriptionManager.setSubscription(this);
    }
  }

  /**
   * True when the row is not hidden (or has no row type) and its sec type code maps to a null or
   * unknown SecType. For example, a visible row with an unknown code gives true, and a hidden row
   * gives false whatever its code. A non-empty filterSubscribableRows result therefore means some
   * rows still lack a sec type.
   */
  public static boolean isSubscribableRow(final QuotePersistentItem ccpWatchlistRow) {
    final WatchlistStorageMessage.WatchlistRowType rowType = ccpWatchlistRow.getRowType();

    return (rowType == null || !rowType.isHidden()) &&
        SecType.isNullOrUnknown(SecType.fromCode(ccpWatchlistRow.getSecType()));
  }

  /**
   * Sync task handed to the storage manager in onSubscribe. When onSubscribe finds pending saves,
   * this is how subscribeQuotes eventually runs: onBothResults always calls requestSubscribe
   * unless the activity is destroyed.
   */
  public final WatchlistToCcpStorageMgr.SyncTaskBase storageListener = new WatchlistToCcpStorageMgr.SyncTaskBase() {
    @Override
    public void onBothResults(boolean reset, boolean watchlistChanged) {
      if (isDestroyed()) {
        return;
      }

      // Pages are reloaded, without a default page, and the fragment refreshed only on a reset or
      // a changed watchlist; subscribing below happens in every case.
      if (reset || watchlistChanged) {
        reloadPages(false);

        BaseActivityDelegate fragment = getFragment();
        if (fragment != null) {
          ((BaseQuotesFragment) fragment.getFragment()).refreshIfNeeded(false);
        }
      }

      requestSubscribe(QuotesSubscription.this);
    }

    @Override
    public void onScannerAction(ScannerStorageAction action) {
      super.onScannerAction(action);
      // Only the first scanner action since the flag was last cleared notifies the adapter; later
      // ones are absorbed until onListActionFinished resets it.
      if (listActionPending.compareAndSet(false, true)) {
        notifyAdapterChanged(QuotesSubscription.this);
      }
    }
  };

  /**
   * Runs on BackgroundWorker from subscribeForCurrentWatchlist; updates for the subscribed list
   * reach watchlistListener, and the returned command id is kept so the subscription can be
   * removed later.
   */
  private void subscribeWatchlistStorage() {
    if (ccpWatchlist != null) {
      watchlistId = WatchlistToCcpStorageMgr.getAndSubscribeForWatchlist(ccpWatchlist, watchlistListener);
    }
  }

  /**
   * Kept free of duplicates by addPendingId through a linear contains check; onUnsubscribe clears
   * it, and getPendingIds hands out this same list.
   */
  public List<String> pendingIds = new ArrayList<>();

  public void addPendingId(String id) {
    if (!pendingIds.contains(id)) {
      pendingIds.add(id);
    }
  }

  public List<String> getPendingIds() {
    return pendingIds;
  }

  /**
   * buildHelper below creates an ExpandedRowSubscription, and this cast relies on that.
   */
  public ExpandedRowSubscription getExpandedSubscription() {
    return (ExpandedRowSubscription) getHelper();
  }

  /**
   * Receives storage callbacks for the watchlist subscribed in subscribeWatchlistStorage and for
   * the import finished in saveWatchlistToCcp; UI work is posted through runWhenReady.
   */
  public final WatchlistToCcpStorageMgr.WatchlistListener watchlistListener = new WatchlistToCcpStorageMgr.WatchlistListener() {

    @Override
    public void onScannerError(ScannerStorageAction action, String item) {
      BaseActivity activity = activity();

      BaseActivityDelegate fragment = getFragment();
      // The snackbar is shown only while a fragment is bound; with no fragment the error passes
      // silently.
      if (fragment != null) {
        BaseUIUtil.showSnackbarNoOffset(activity,
            fragment.getFragment().getView(),
            AndroidResources.getString(R.string.SCANNER_SYSTEM_ERROR), false);
      }
    }

    @Override
    public void onScannerAction(ScannerStorageAction closeAction) {
      if (listActionPending.compareAndSet(false, true)) {
        notifyAdapterChanged(QuotesSubscription.this);
      }
    }

    @Override
    public void onWatchlistUpdate(final WatchlistStorageAction action, List<QuotePagePersistentItem> data) {
      CommonUtils2.logMessage(String.format("QuotesSubscription.onWatchlistUpdate: action=%s, data:%s",
          action, data));

      BaseUIUtil.runWhenReady(new Runnable() {
        @Override
        public void run() {
          hideProgress(QuotesSubscription.this);

          // The initial list action marks save-on-upgrade pending, and after handleListAction it
          // re-runs subscribeForCurrentWatchlist. handleListAction must run first so that
          // needsReload and the page notification are set before the current page is picked.
          final boolean isInitialListAction = action.initialListAction();
          if (isInitialListAction) {
            WatchlistToCcpStorageMgr.setSaveOnUpgradePending(true);
          }

          handleWatchlistAction(QuotesSubscription.this, action, data);
          if (isInitialListAction) {
            refreshRowsView(QuotesSubscription.this);
          }
        }
      });
    }

    @Override
    public void onWatchlistError(final WatchlistStorageAction action, String msg) {
      hideProgress(QuotesSubscription.this);

      // Only failures of the initial list action or of GET_AND_SUBSCRIBE change the UI; any other
      // failure is just logged, and only when msg is not empty.
      if (action != null && (action.initialListAction() || action == WatchlistStorageAction.GET_AND_SUBSCRIBE)) {
        BaseUIUtil.runWhenReady(new Runnable() {
          @Override
          public void run() {
            // A failed initial list action is treated like a finished one: save-on-upgrade is
            // still marked pending and the current watchlist is subscribed again.
            if (action.initialListAction()) {
              WatchlistToCcpStorageMgr.setSaveOnUpgradePending(true);
              refreshRowsView(QuotesSubscription.this);
            } else if (action == WatchlistStorageAction.GET_AND_SUBSCRIBE) {
              List<QuotePersistentItem> ccpWatchlistItems = ccpWatchlist != null
                  ? ccpWatchlist.getEntries()
                  : null;

              PageTracker tracker = getTracker(QuotesSubscription.this);
              QuotePage visPage = tracker.getCurrentPage();

              List<QuotePersistentItem> rows = visPage != null
                  ? visPage.getRows()
                  : null;

              // When the stored entries and the page rows differ in count, for example 5 entries
              // against 4 rows, the adapter is asked to reload. Equal counts, or either list
              // missing, only notify the adapter.
              if (ccpWatchlistItems != null && rows != null && ccpWatchlistItems.size() != rows.size()) {
                reloadScannerPage(QuotesSubscription.this);
              } else {
                notifyAdapterChanged(QuotesSubscription.this);
              }

              // Set after either branch, so canSubscribeNow returns true once GET_AND_SUBSCRIBE
              // has failed.
              getListActionPending(QuotesSubscription.this).set(true);
            }
          }
        });
      }

      if (BaseUtils.isNotEmpty(msg)) {
        CommonUtils2.logErrorMessage("QuotesSubscription.IWatchlistFromCcpListener failed" + msg);
      }
    }

    @Override
    public void onStart() {
      requestShowProgress(QuotesSubscription.this);
    }

    @Override
    public void onComplete() {
      hideProgress(QuotesSubscription.this);
    }

    @Override
    public void openWatchlistLibrary(final WatchlistToCcpStorageMgr.LibraryTab tab) {
      BaseUIUtil.runWhenReady(new Runnable() {
        @Override
        public void run() {
          // Pages are reloaded before the library opens, so the fragment sees the current page
          // list.
          reloadPages(false);
          if (getFragment(QuotesSubscription.this) != null) {
            getFragment(QuotesSubscription.this).openWatchlistLibrary(tab);
          }
        }
      });
    }

    @Override
    public void onScannersLoaded(final ScannerStorageAction action, List<QuotePagePersistentItem> data) {
      BaseUIUtil.runWhenReady(new Runnable() {
        @Override
        public void run() {
          // indexOf compares each element with ccpWatchlist through equals and gives -1 when none
          // matches, which includes the case where no watchlist is subscribed.
          int indexInList = data.indexOf(ccpWatchlist);

          if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage(String.format("QuotesSubscription.onScannersUpdate:%s/data=%s/page index=%s",
                action,
                data,
                indexInList));
          }

          // On a match, the current page takes its values from the stored item, a non-empty saved
          // hash becomes the scanner definition, and the scanner subscription is updated. With no
          // match, the adapter is notified once.
          if (indexInList >= 0) {
            QuotePagePersistentItem item = data.get(indexInList);

            QuotePage page = pageTracker().getCurrentPage();
            page.updateFrom(item);
            String hash = item.getSavedHash();
            if (BaseUtils.isNotEmpty(hash)) {
              page.setScannerDefinition(hash);
            }
            if (getScannerSubscription(QuotesSubscription.this) != null) {
              getScannerSubscription(QuotesSubscription.this).update();
            }
          } else if (getListActionPending(QuotesSubscription.this).compareAndSet(false, true)) {
            notifyAdapterChanged(QuotesSubscription.this);
          }
        }
      });
    }
  };

  /**
   * The helper is unsubscribed only when its key is this row's combo contract, meaning the
   * expanded row being removed belongs to this row.
   */
  public final void removeSubscriptionFor(final QuotesTableRow row) {
    final Record record = row.getRecord();
    if (record != null) {
      if (BaseUtils.equalObjects(record.getComboContract(), getHelper().getKey())) {
        getHelper().doUnsubscribe(record.getComboContract(), true);
      }
    }
  }

  // Will remove provided rows from this subscription collection.
  public void removeRows(final List<QuotesTableRow> rows) {
    // Released records go to requestMarketDataFor in one batch, the same call subscribeRecords
    // uses for the records that subscribeRows changes. An empty list does nothing.
    if (!rows.isEmpty()) {
      final List<Record> records = new ArrayList<Record>();
      for (QuotesTableRow row : rows) {
        final Record rec = unsubscribeRow(row);
        allRows.remove(row);
        removeSubscriptionFor(row);
        if (rec != null) {
          records.add(rec);
        }
      }

      Control.getInstance().requestMarketDataFor(records);
    }
  }

  @Override
  public KeyedSubscriber<BaseActivity, ComboContract, ItemInfo> buildHelper() {
    return new ExpandedRowSubscription<>(this);
  }

  @Override
  public boolean isLoggedIn() {
    return false;
  }

  @Override
  public void onUnsubscribe() {
    if (CommonUtils2.isExtLogEnabled()) {
      CommonUtils2.logMessage("QuotesSubscription.unsubscribe() subscribedVisible " + subscribedVisibleRows.size() + "; subscribedInvisible " + subscribedInvisibleRows.size());
    }

    super.onUnsubscribe();

    for (QuotesTableRow row : allRows) {
      unsubscribeRow(row);
    }

    if (!reloadPending) {
      if (!allRows.isEmpty()) {
        stopWatchlistSubscription();
      }
    }

    reloadPending = false; // In each case it should be reset to false.

    storageListener.resetAsync();
    ccpWatchlist = null;
    pendingIds.clear();

    CommonUtils2.logMessageWithFlag("QuotesSubscription unsubscribed quotes", true);
  }

  /**
   * Returns the direct record when the row was in the visible set and its mirror record when it
   * was in the invisible set; if somehow in both, the mirror wins because it is assigned last. A
   * row in neither set yields null and nothing is unsubscribed.
   */
  public final Record unsubscribeRow(QuotesTableRow row) {
    Record record = null;

    if (subscribedVisibleRows.remove(row)) {
      row.unsubscribeDirect(adapterHolder, true);
      record = row.getRecord();
    }

    if (subscribedInvisibleRows.remove(row)) {
      row.unsubscribeLinked(adapterHolder.getRecordListener(), true);
      record = row.getRecord() != null ? row.getRecord().getMirrorRecord() : null;
    }

    return record;
  }

  @Override
  public void onUnbindSubscription(BaseActivityDelegate fragment) {
    if (ccpWatchlist != null) {
      WatchlistToCcpStorageMgr.saveWatchlistToCcp(ccpWatchlist);
      ccpWatchlist = null;
    }

    unsubscribeWatchlist();

    fragmentHolder.setFragment(null);
    adapterHolder.clear();
    adapterHolder.setAdapter(null);
    this.fragment = null;
    stopScannerSubscription();
    super.onUnbindSubscription(fragment);
  }

  @Override
  public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
    BaseQuotesFragment newFragment = (BaseQuotesFragment) fragment;
    this.fragment = newFragment;
    fragmentHolder.setFragment(newFragment);

    // An adapter already in the holder is kept; the fragment's current adapter is used only when
    // the holder has none.
    if (adapterHolder != null && adapterHolder.getAdapter() == null) {
      adapterHolder.setAdapter(newFragment.getCurrentAdapter());
    }
    subscribeForCurrentWatchlist();
    super.beforeSubscriptionBind(newFragment);
  }

  @Override
  public void onSubscribe() {
    boolean savedToCcp = WatchlistToCcpStorageMgr.getWatchlistFromFenleMex(WatchlistToCcpStorageMgr.createWatchlistSyncTask(storageListener));
    boolean pendingAutosave = WatchlistToCcpStorageMgr.updateScannersInFenleMex(storageListener);

    if (savedToCcp || pendingAutosave) {
      storageListener.markWaiting();
    } else {
      storageListener.markFinishedAsync();
      //no pending saves, just subscribe
      subscribeQuotes();
    }
  }

  public boolean shouldRegisterSubscription() {
    return true;
  }

  public boolean isShowInvisibleRecords() {
    return true;
  }

  // Will initiate reloading of quotes rows data.
  @Override
  public void reloadData() {
    reloadPending = true;
    onUnsubscribe();
    refreshScannerRows();
    onSubscribe();
  }

  public void openContractDetails(FragmentActivity activity, Record rec, Runnable runnable) {
    // A fresh progress state is created for each launch, so calls do not share one.
    StateDialogSubscription.ActionProgressState pendingAction = new StateDialogSubscription.ActionProgressState();
    (new ContractDetailsLauncher()).openWithCallback(pendingAction, activity, rec.getConidEx(), rec.getSecType(), runnable);
  }

  public void setSelectedFlag(boolean selectedFlag) {
    this.selectedFlag = selectedFlag;
  }

  public boolean isSelectedFlag() {
    return selectedFlag;
  }

  public boolean isNeedsReload() {
    return needsReload;
  }

  public void reloadPagesWithDefault() {
    reloadPages(true);
  }

  public void reloadPages(boolean addDefPageIfNeeded) {
    // Reloads the tracker's pages and marks the subscription as needing a reload; the flag
    // parameter decides whether the tracker may add a default page.
    CommonUtils2.logMessage("QuotesSubscription.reLoadPages(addDefPageIfNeeded=" + addDefPageIfNeeded + ")");
    pageTracker().reloadPages(addDefPageIfNeeded);
    setNeedsReload(true);
  }

  public void onSecTypesArrived() {
    // Only CN builds track missing sec types. Once none of the page's rows match
    // isSubscribableRow, the adapter reload is asked for and the flag cleared, so later calls do
    // nothing until subscribeQuotes sets it again.
    if (!AllowedFeatures.isCnBuild()) {
      return;
    }

    if (secTypesPending.get()) {
      final QuotePage page = pageTracker().getCurrentPage();

      // checking that we still need to 'fix' SecTypes.
      List<QuotePersistentItem> rows = filterSubscribableRows(page);
      if (CommonUtils2.isEmptyCollection(rows)) {
        CommonUtils2.logMessageWithFlag("QuotesSubscription.NO SecTypes: All SecTypes arrived, reloading page", true);
        doReloadScannerPage();
        secTypesPending.set(false);
      }
    }
  }

  /**
   * @param page to filter
   * @return list of filtered rows
   */
  public final List<QuotePersistentItem> filterSubscribableRows(QuotePage page) {
    return BaseUIUtil.filterList(page.getRows(), rhs -> isSubscribableRow(rhs));
  }

  public PageTracker createPageTracker(String id) {
    return new PageTracker(id);
  }

  @Override
  public PageTracker pageTracker() {
    return tracker;
  }

  public void setAdapterHolder(AdapterHolder adapterHolder) {
    this.adapterHolder = adapterHolder;
  }

  /**
   * Will do reloading of current watchlist page - reloading scanner page.
   *
   * @return TRUE if the adapter was asked to reload, FALSE - otherwise.
   */
  public final boolean doReloadScannerPage() {
    // Reloading here means calling the adapter's onPause. Callers such as syncScannerRows fall
    // back to setNeedsReload when this returns false because there is no holder or adapter.
    QuotesAdapter adapter = adapterHolder != null ? adapterHolder.getAdapter() : null;

    if (adapter != null) {
      adapter.onPause();
      return true;
    } else {
      return false;
    }
  }

  public final void handleListAction(WatchlistStorageAction action, List<QuotePagePersistentItem> data) {
    // Operator precedence makes this initial || (saveHash && non-empty data): an initial list
    // action qualifies even with empty data, a save-hash action only with data. needsReload is set
    // only once the tracker is initialised.
    if (action.initialListAction() || (action.saveHashValue()) && !CommonUtils2.isEmptyCollection(data)) {
      if (pageTracker().isInitialized()) {
        setNeedsReload(true);
      }
    }

    if (action.equals(WatchlistStorageAction.GET_AND_SUBSCRIBE)) {
      listActionPending.set(true);
      notifyPageChanged();
    }

    if (fragment != null) {
      fragment.refreshIfNeeded(true);
    }
  }

  public void stopWatchlistSubscription() {
    // Delegates to Control's unsubscribeAll; onUnsubscribe calls it only when no reload is pending
    // and rows exist.
    Control.getInstance().unsubscribeAll();
  }

  /** The rows saved for reuse, by the key they were saved under. */
  public final java.util.Map<String, List<QuotesTableRow>> savedRows = new java.util.HashMap<>();

  /**
   * The rows that the current adapter shows become the subscription's rows, and their records are
   * subscribed as their visibility says.
   */
  public void bindItems(List<QuotesTableRow> rows) {
    // Stores the adapter's list itself and re-runs subscribeRows, so each row is subscribed by its
    // visibility against the sets already held.
    allRows = rows;
    subscribeRows();
  }

  /** Keeps a copy of the rows under the key. */
  public void saveRows(String key, List<QuotesTableRow> rows) {
    savedRows.put(key, new ArrayList<QuotesTableRow>(rows));
  }

  public void setRows(List<QuotesTableRow> rows) {
    // Unlike bindItems, this does not subscribe rows; it only points the expanded helper at the
    // first flagged row. With no flagged row the current key is dropped, with the same key nothing
    // changes, and with another key the old one is dropped before the new key and param are set.
    allRows = rows;

    QuotesTableRow firstRow = null;
    for (QuotesTableRow row : rows) {
      if (row.isFlagged()) {
        firstRow = row;
        break;
      }
    }

    KeyedSubscriber expandedSubscription = getExpandedSubscription();
    Object subscribedId = expandedSubscription.getKey();

    if (firstRow == null) {
      expandedSubscription.doUnsubscribe(subscribedId, true);
    } else {
      ComboContract reqId = firstRow.getConId();

      if (!BaseUtils.equalObjects(subscribedId, reqId)) {
        expandedSubscription.doUnsubscribe(subscribedId, true);
        expandedSubscription.setKeyAndParam(reqId, firstRow.getKey2());
      }
    }
  }

  public void saveChangedScanner(final ScannerDetails scannerDetails) {
    // Runs 300 ms later and reads the current page at that time, not at the call; if the current
    // page is then a watchlist, it logs and returns without change.
    BaseTwsPlatform.postDelayed(new Runnable() {
      @Override
      public void run() {
        QuotePage page = pageTracker().getCurrentPage();
        if (page.isWatchlist()) {
          CommonUtils2.logErrorMessage("QuotesSubscription.saveChangedScanner: got saveScanner for Watchlist=" + page);
          return;
        }

        page.setScannerDefinition(scannerDetails.getDefinition().toString()); // Updating scanner subscription with new values
        page.markModified();

        pageTracker().notifyPagesChanged();
      }
    }, 300L);
  }

  public void onListActionFinished() {
    // Acts only when the flag is set, swapping it to false and notifying the adapter, so repeated
    // calls notify once.
    if (listActionPending.compareAndSet(true, false)) {
      notifyPageChanged();
    }
  }

  public final void subscribeForCurrentWatchlist() {
    // Returns early when this is not the main watchlist subscription, Control is logged out, the
    // feature for the page type is not allowed, the storage list action has not finished, or the
    // page's id has no stored rows.
    if (!isWatchlistPage()) {
      return;
    }

    Control control = Control.getInstance();
    if (!control.isLoggedIn()) {
      return;
    }

    QuotePage page = pageTracker().getCurrentPage();
    boolean isWatchlist = page.isWatchlist();

    if (isWatchlist && !control.getAllowedFeatures().isCcpWatchlistsAllowed()) {
      return;
    }

    if (page.isScanner() && !control.getAllowedFeatures().canUseScanners()) {
      return;
    }

    if (!WatchlistToCcpStorageMgr.isListActionFinished()) {
      CommonUtils2.logMessage("IGNORED subscribeForCurrentWatchlist - ListAction is NOT finished");
      return;
    }

    String pageId = page.getId();
    if (BaseUtils.isNotEmpty(pageId) && CommonUtils2.isEmptyCollection(WatchlistToCcpStorageMgr.findRows(pageId))) {
      return;
    }

    QuotePagePersistentItem newWatchlist = new QuotePagePersistentItem(page);
    String currentId = newWatchlist.getConid();

    // Three outcomes. With no conid, the flag is set, watchlist pages are notified, and an error
    // is logged unless the page is new. With a conid different from ccpWatchlist's, for example
    // switching lists, the old command is removed and the new one subscribed in the background.
    // With the same conid, nothing happens.
    boolean newWatchlistWithoutId = !BaseUtils.isNotEmpty(currentId);
    boolean isChanged = ccpWatchlist == null || !BaseUtils.equalStrings(currentId, ccpWatchlist.getConid());
    if (newWatchlistWithoutId) {
      listActionPending.set(true);
      if (isWatchlist) {
        notifyPageChanged();
      }

      if (!newWatchlist.isNew()) {
        CommonUtils2.logErrorMessage("QuotesSubscription.subscribeForCurrentWatchlist: failed to subscribe for CCP Watchlist since ID is missing ");
      }
    } else if (isChanged) { // unsubscribe previous, update current and subscribe in background
      unsubscribeWatchlist();
      ccpWatchlist = newWatchlist;
      listActionPending.set(false);

      BackgroundWorker.getInstance().enqueue(QuotesSubscription.this::subscribeWatchlistStorage);
      notifyPageChanged();
    }
  }

  public final void unsubscribeWatchlist() {
    // Called before another watchlist is subscribed and on unbind; the id is reset so the next
    // subscription stores its own.
    Control.getInstance().removeCommand(watchlistId);
    watchlistId = null;
  }

  public void markReloadPending() {
    reloadPending = true;
  }

  public void clearReloadPending() {
    reloadPending = false;
  }

  public void replaceRow(QuotePage page, QuotesTableRow oldRow) {
    // Removes oldRow's item from the page first, then removes the row and its subscription through
    // removeRow.
    page.removeQuote(oldRow.getSource());
    removeRow(oldRow);
  }

  public void removeRow(QuotesTableRow row) {
    // Unlike removeRows, the record returned by unsubscribeRow is not sent to Control; the page
    // tracker is notified instead.
    allRows.remove(row);
    unsubscribeRow(row);
    removeSubscriptionFor(row);
    tracker.notifyPagesChanged();
  }

  public final boolean isWatchlistPage() {
    // True when this subscription's key equals the main activity key; the watchlist storage paths
    // run only then.
    return BaseUtils.equalObjects(SubscriptionManager.mainActivityKey(), getKey());
  }

  public final void subscribeQuotes() {
    // Subscribes rows before registering with SubscriptionManager and before super.onSubscribe,
    // then attaches the watchlist or scanner for the page type. The logging before and after shows
    // the row counts in both states.
    final QuotePage page = pageTracker().getCurrentPage();

    if (AllowedFeatures.isCnBuild()) {
      //there is a case when there are no SecTypes
      List<QuotePersistentItem> rows = filterSubscribableRows(page);
      // In CN builds, any page row with a null or unknown sec type sets secTypesPending, and
      // onSecTypesArrived later reloads the page.
      secTypesPending.set(!CommonUtils2.isEmptyCollection(rows));

      if (secTypesPending.get()) {
        CommonUtils2.logMessageWithFlag("QuotesSubscription.NO SecTypes: detected rows with NO SecTypes", true);
      }
    }

    final List<QuotesTableRow> allRows = getAllRows();
    QuotesTableRow.logDebug(String.format("QtSubscr.subscribe:sz=%s (curr=%s, currSize=%s)",
        allRows == null ? "null" : Integer.toString(allRows.size()), page,
        (page != null ? page.getRows().size() : 0)));

    subscribeRows();

    if (shouldRegisterSubscription()) {
      SubscriptionManager.setSubscription(this);
    }
    super.onSubscribe();

    if (isWatchlistPage()) {
      subscribeForCurrentWatchlist();
    }
    if (page.isScanner()) {
      // A scanner subscription is reused only for the same page id; otherwise a new one is
      // created, the flag cleared and the adapter notified.
      if (scannerSubscription != null && BaseUtils.equalStrings(scannerSubscription.getPageId(), page.getId())) {
        scannerSubscription.update();
      } else {
        scannerSubscription = new ScannerSubscription(this);
        listActionPending.set(false);
        notifyPageChanged();
      }
    } else {
      // Non-scanner pages still refresh any scanner subscription that is held.
      refreshScannerRows();
    }

    CommonUtils2.logMessageWithFlag("QuotesSubscription  subscribed quotes", true);

    final List<QuotesTableRow> allRows1 = getAllRows();
    QuotesTableRow.logDebug(String.format("QtSubscr.subscribe END:sz=%s (curr=%s, currSize=%s)",
        allRows1 != null ? Integer.toString(allRows1.size()) : "null", page, page.getRows().size()));
  }

  /**
   * Subscribe single row.
   */
  public void subscribeRow(QuotesTableRow row) {
    // Inserts the row before the last row of allRows, passing false as the invisible argument.
    addRow(row, false);
  }

  /**
   * Resubscribe all rows in one place.
   * NOTE: minimum logging when debug log level is disabled.
   */
  public void subscribeRows() {
    // Works on copies of the two sets, clears the live sets and rebuilds them from allRows. For
    // example, a row that was invisible and is now visible is subscribed directly and unlinked,
    // adding both its record and its mirror to the batch. A row that stays visible is only
    // re-added to the live set and adds nothing.
    final List<Record> records = new ArrayList<Record>();

    List<QuotesTableRow> subscribedVisible = new ArrayList<QuotesTableRow>(subscribedVisibleRows);
    List<QuotesTableRow> subscribedInvisible = new ArrayList<QuotesTableRow>(subscribedInvisibleRows);

    subscribedVisibleRows.clear();
    subscribedInvisibleRows.clear();

    List<QuotesTableRow> newVisibleRows = new ArrayList<QuotesTableRow>();
    List<QuotesTableRow> newInvisibleRows = new ArrayList<QuotesTableRow>();

    final List<QuotesTableRow> currentRows = this.allRows == null ? new ArrayList<QuotesTableRow>() : new ArrayList<QuotesTableRow>(this.allRows);

    final int currentRowsCount = currentRows.size();

    // Full row lists are logged only when extended logging and debug are both on; otherwise only
    // counts go to logDebug.
    final boolean canLog = CommonUtils2.isExtLogEnabled() && ErrorReporter.isDebugEnabled();
    if (canLog) {
      CommonUtils2.logMessage("subscribeRows() ----- allRows.num=" + currentRowsCount + "; subscribedVisibleRows.num=" + subscribedVisible.size() + "; subscribedInvisibleRows.num=" + subscribedInvisible.size());
    } else {
      QuotesTableRow.logDebug("QtSubscr.subscribeRows() IN: allRows.num=" + currentRowsCount + "; subscribedVisibleRows.num=" + subscribedVisible.size() + "; subscribedInvisibleRows.num=" + subscribedInvisible.size());
    }

    for (int rowIndex = 0; rowIndex < currentRowsCount; rowIndex++) {
      QuotesTableRow row = currentRows.get(rowIndex);

      if (row != null) {
        if (row.getSource() != null) { // Checking for the fake rows
          Boolean isVisible = row.getVisible();

          if (isVisible != null) { // Ignoring rows with unknown visibility state for a while

            final boolean oldVisibility = subscribedVisible.remove(row);
            final boolean oldInvisibility = subscribedInvisible.remove(row);

            if (isVisible) {
              if (!oldVisibility) {
                row.subscribeDirect(adapterHolder, true);
                final Record rec = row.getRecord();
                records.add(rec);
                newVisibleRows.add(row);

                if (oldInvisibility) { // Subscribe from invisible to visible.
                  row.unsubscribeLinked(adapterHolder.getRecordListener(), true);
                  records.add(rec.getMirrorRecord());
                }
              }// else Row was subscribed visible before, just ignoring it.

              subscribedVisibleRows.add(row);
            } else {

              if (!oldInvisibility) {
                final Record rec = row.getRecord();

                // When isShowInvisibleRecords returns false, an invisible row gets no linked
                // subscription but is still recorded in the invisible set below.
                if (isShowInvisibleRecords()) {
                  row.subscribeLinked(adapterHolder.getRecordListener(), true);
                  records.add(rec.getMirrorRecord());
                  newInvisibleRows.add(row);
                }

                if (oldVisibility) { // Unsubscribe from visible to invisible.
                  row.unsubscribeDirect(adapterHolder, true);
                  records.add(rec);

                  if (resetRecordFlag) {
                    rec.setActive(false);
                  }
                }

              } // else All invisible rows just ignored.

              subscribedInvisibleRows.add(row);
            }
          } else {
            QuotesTableRow.logDebug("QtSubscr.subscribeRows() row[" + rowIndex + "] not subscribed - row visibility state not yet known");
          }
        } else {
          QuotesTableRow.logDebug("QtSubscr.subscribeRows() row[" + rowIndex + "] not subscribed - fake rows");
        }
      } else {
        QuotesTableRow.logDebug("QtSubscr.subscribeRows() row[" + rowIndex + "] not subscribed - null");
      }
    }

    // Counts of rows that were subscribed before this pass but were not matched in allRows.
    final int oldVisibleRowsCount = subscribedVisible.size();
    final int oldInvisibleRowsCount = subscribedInvisible.size();

    if (canLog) {
      CommonUtils2.logMessage(" subscribedVisibleRows.num=" + oldVisibleRowsCount +
          "; subscribedInvisibleRows.num=" + oldInvisibleRowsCount);

      if (oldVisibleRowsCount > 0) {
        CommonUtils2.logMessage("  subscribedVisibleRows=" + subscribedVisible);
      }
      if (oldInvisibleRowsCount > 0) {
        CommonUtils2.logMessage("  subscribedInvisibleRows=" + subscribedInvisible);
      }
    } else {
      QuotesTableRow.logDebug("QtSubscr.subscribeRows() OUT: allRows.num=" + currentRows.size() +
          "; subscribedVisibleRows.num=" + oldVisibleRowsCount +
          "; subscribedInvisibleRows.num=" + oldInvisibleRowsCount);
    }

    // Collect all remaining unsubscribed rows
    collectRecords(records, subscribedVisible);
    collectRecords(records, subscribedInvisible);

    final int newVisibleRowsCount = newVisibleRows.size();
    final int newInvisibleRowsCount = newInvisibleRows.size();
    final int recordsCount = records.size();
    if (canLog) {
      CommonUtils2.logMessage("  newVisibleRows.num=" + newVisibleRowsCount +
          "; newInvisibleRows.num=" + newInvisibleRowsCount +
          "; recordsToSubscribe.num=" + recordsCount);

      if (newVisibleRowsCount > 0) {
        CommonUtils2.logMessage("  newVisibleRows=" + newVisibleRows);
      }
      if (newInvisibleRowsCount > 0) {
        CommonUtils2.logMessage("  newInvisibleRows=" + newInvisibleRows);
      }
      if (recordsCount > 0) {
        CommonUtils2.logMessage("   records[num=" + recordsCount + "]=" + records);
      }
    } else {
      QuotesTableRow.logDebug("QtSubscr.subscribeRows() newVisibleRows.num=" + newVisibleRowsCount +
          "; newInvisibleRows.num=" + newInvisibleRowsCount +
          "; recordsToSubscribe.num=" + recordsCount);
    }

    // One batch goes to Control; subscribeRecords skips an empty list.
    subscribeRecords(records);

    QuotesTableRow.logDebug("QtSubscr.subscribeRows() END sz=" + currentRows.size());
  }

  /** Hook for subscriptions that subscribe the records of all their rows at once; none here. */
  public void collectAllRecords() {
  }

  /**
   * Will collect all records from provided rows, unsubscribe them.
   *
   * @param toClear    to collect all records in
   * @param allNeedsCancellation to unsubscribe and collect all associated rows into single collection
   */
  public final void collectRecords(List<Record> toClear, List<QuotesTableRow> allNeedsCancellation) {
    // Rows found in neither live set yield null from unsubscribeRow and add nothing.
    for (QuotesTableRow row : allNeedsCancellation) {
      final Record rec = unsubscribeRow(row);
      if (rec != null) {
        toClear.add(rec);
      }
    }
  }

  /**
   * Will insert single row before the last row of allRows collection.
   */
  public void addRow(QuotesTableRow row, boolean invisible) {
    // For 0 rows the index is 0, and for 3 rows it is 2, which puts the new row just before the
    // last one.
    final int rowIndex = getAllRows().size();
    final int indexInCollection = rowIndex > 0 ? rowIndex - 1 : 0;

    insertRow(row, invisible, indexInCollection);
  }

  @Override
  public void onActivityDestroyed(final BaseActivity a) {
    // Scanner rows are refreshed after the base class has handled the destroyed activity; the same
    // applies to fragments below.
    super.onActivityDestroyed(a);

    refreshScannerRows();
  }

  @Override
  public void onFragmentDestroyed(BaseActivityDelegate fragment) {
    super.onFragmentDestroyed(fragment);

    refreshScannerRows();
  }

  public final void refreshScannerRows() {
    // Reads the field once into a local so the null check and the call use the same object.
    ScannerSubscription scanner = scannerSubscription;
    if (scanner != null) {
      scanner.refresh();
    }
  }

  public boolean canEditWatchlist() {
    return isWatchlistPage() && WatchlistToCcpStorageMgr.isReservedIdWatchlistsImported();
  }

  public boolean canUseCcpStorage() {
    // True when CCP watchlists are not allowed or the storage list action has finished.
    return !Control.getInstance().getAllowedFeatures().isCcpWatchlistsAllowed() ||
        WatchlistToCcpStorageMgr.isListActionFinished();
  }

  public boolean canUseScanner() {
    return isWatchlistPage() && WatchlistToCcpStorageMgr.isScannerCcpAllowed();
  }

  public boolean canSubscribeNow() {
    // True when CCP watchlists are not allowed, or listActionPending is set.
    return !Control.getInstance().getAllowedFeatures().isCcpWatchlistsAllowed() || listActionPending.get();
  }

  /** An empty page takes a quote when the subscription can subscribe now (its empty view's Add shows then). */
  public boolean canAddToEmptyPage() {
    return canSubscribeNow();
  }

  public boolean canSubscribeWatchlist() {
    return isWatchlistPage() && WatchlistToCcpStorageMgr.isCcpWatchListsAllowed();
  }

  public void setScannerRowsFlag(boolean isScannerRows) {
    hasScannerRows = isScannerRows;
  }

  public boolean hasScannerRowsFlag() {
    return hasScannerRows;
  }

  public void setLoadingFlag(boolean loading) {
    loadingFlag = loading;
  }

  public boolean isLoadingFlag() {
    return loadingFlag;
  }

  public final void notifyPageChanged() {
    // Does nothing when there is no holder or adapter yet, so callbacks can call it before
    // binding.
    final QuoteAdapter adapter = adapterHolder != null ? adapterHolder.getAdapter() : null;

    if (adapter != null) {
      adapter.notifyChange();
    }
  }

  public final void showProgressBar() {
    // Runs when ready and looks up the fragment again at that time, so an unbind in between turns
    // it into a no-op; hideProgressBar below works the same way.
    BaseUIUtil.runWhenReady(new Runnable() {
      @Override
      public void run() {
        if (getFragment(QuotesSubscription.this) != null) {
          getFragment(QuotesSubscription.this).showProgressBar();
        }
      }
    });
  }

  public final void hideProgressBar() {
    BaseUIUtil.runWhenReady(new Runnable() {
      @Override
      public void run() {
        if (getFragment(QuotesSubscription.this) != null) {
          getFragment(QuotesSubscription.this).hideProgressBar();
        }
      }
    });
  }

  public void subscribeRecords(List<Record> records) {
    if (!records.isEmpty()) {
      Control.getInstance().requestMarketDataFor(records);
    }
  }

  public void subscribeRowWithVisibility(QuotePage page, QuotePersistentItem item, boolean visible) {
    // Adds the item to the page, then wraps it in a new row inserted before the last row.
    page.addItem(item);
    QuotesTableRow row = new QuotesTableRow(item);
    addRow(row, visible);
  }

  public void insertRow(QuotesTableRow row, boolean invisible, int indexInCollection) {
    // An index outside 0..size is appended and logged; for example size 3 with index 5 appends at
    // 3 and logs size 4. The row is subscribed and added to the visible set only while subscribed,
    // whatever the invisible argument.
    int max = allRows.size();
    if (indexInCollection > max || indexInCollection < 0) {
      allRows.add(row);

      CommonUtils2.logErrorMessage(String.format("QuotesSubscription: error during added row's index=%s calculation, list size=%s",
          indexInCollection, allRows.size()));
    } else {
      allRows.add(indexInCollection, row);
    }

    row.setListener(fragmentHolder);
    if (isSubscribed()) {
      row.subscribe(adapterHolder, invisible);
      subscribedVisibleRows.add(row);
    }

    tracker.notifyPagesChanged();
  }

  public void syncScannerRows(final List<ComboContract> items) {
    final QuotePage page = pageTracker().getCurrentPage();

    // Evaluated before the page-type check, so a call on a non-scanner page still sets the flag.
    final boolean firstRun = this.listActionPending.compareAndSet(false, true);

    if (!page.isScanner()) {
      CommonUtils2.logMessage(String.format("QuotesSubscription.syncScannerRows: ignored sine page type=%s", page.getPageType()));
      return;
    }

    BackgroundWorker.getInstance().enqueue(new Runnable() {
      @Override
      public void run() {
        // The diff is computed on BackgroundWorker: rows whose contract is missing from items are
        // removed, and items with no equal QuotePersistentItem among the rows are added. For
        // example, rows {A, B} and items {B, C} remove A and add C. Changes are then applied on
        // the UI thread.
        final List<QuotePersistentItem> rows = page.getRows();
        final List<QuotePersistentItem> toRemove = BaseUIUtil.filterList(rows, new Filter2<QuotePersistentItem>() {
          @Override
          public boolean accept(QuotePersistentItem qpi) {
            return !items.contains(qpi.getComboContract());
          }
        });

        final List<ComboContract> toAdd = BaseUIUtil.filterList(items, new Filter2<ComboContract>() {
          @Override
          public boolean accept(ComboContract cci) {
            return !rows.contains(new QuotePersistentItem(cci));
          }
        });

        CommonUtils2.logMessageWithFlag(String.format("QuotesSubscription.syncScannerRows: toRemove=%s, toAdd=%s, income=%s",
            toRemove.size(), toAdd.size(), items), true);

        if (!CommonUtils2.isEmptyCollection(toAdd) || !CommonUtils2.isEmptyCollection(toRemove)) {
          BaseUIUtil.runWhenReady(new Runnable() {
            @Override
            public void run() {
              if (!CommonUtils2.isEmptyCollection(toRemove)) {
                page.getRows().removeAll(toRemove);
              }

              for (ComboContract cci : toAdd) {
                QuotePersistentItem qpi = new QuotePersistentItem(cci);
                page.addItem(qpi);
              }

              getTracker(QuotesSubscription.this).notifyPagesChanged();
              page.markModified();

              if (adapterHolderOf(QuotesSubscription.this) != null) {
                adapterHolderOf(QuotesSubscription.this).getAdapter();
              }

              // When the adapter cannot be reloaded, needsReload records that a reload is still
              // owed.
              if (!reloadScannerPage(QuotesSubscription.this)) {
                QuotesSubscription.this.setNeedsReload(true);
              }
            }
          });
        } else if (firstRun) {
          BaseUIUtil.runWhenReady(new Runnable() {
            @Override
            public void run() {
              reloadScannerPage(QuotesSubscription.this);
            }
          });
        }
      }
    });
  }

  @Override
  public void setNeedsReload(boolean needsReload) {
    this.needsReload = needsReload;
  }

  @Override
  public List<QuotesTableRow> getAllRows() {
    return allRows;
  }

  public FragmentHolder getFragmentHolder() {
    return fragmentHolder;
  }

  public void setFragmentHolder(FragmentHolder fragmentHolder) {
    this.fragmentHolder = fragmentHolder;
  }

  public AdapterHolder getAdapterHolder() {
    return adapterHolder;
  }

  /**
   * These static forwarders take the instance explicitly; the anonymous listeners above call them
   * with QuotesSubscription.this.
   */
  public static AtomicBoolean getListActionPending(QuotesSubscription s) {
    return s.listActionPending;
  }

  public static void hideProgress(QuotesSubscription s) {
    s.hideProgressBar();
  }

  public static void requestShowProgress(QuotesSubscription s) {
    s.showProgressBar();
  }

  public static void notifyAdapterChanged(QuotesSubscription s) {
    s.notifyPageChanged();
  }

  public static PageTracker getTracker(QuotesSubscription s) {
    return s.tracker;
  }

  public static void handleWatchlistAction(QuotesSubscription s, WatchlistStorageAction action, List<QuotePagePersistentItem> data) {
    s.handleListAction(action, data);
  }

  public static void refreshRowsView(QuotesSubscription s) {
    // Runs subscribeForCurrentWatchlist; listeners use it after list actions so the current page
    // is picked up again.
    s.subscribeForCurrentWatchlist();
  }

  public static WatchlistToCcpStorageMgr.WatchlistListener watchlistListenerOf(QuotesSubscription s) {
    return s.watchlistListener;
  }

  public static QuotesListView getFragment(QuotesSubscription s) {
    return s.fragment;
  }

  public static WatchlistItem getCcpWatchlist(QuotesSubscription s) {
    return s.ccpWatchlist;
  }

  @Override
  public WatchlistToCcpStorageMgr.WatchlistListener getWatchlistListener() {
    return watchlistListener;
  }

  public static AdapterHolder adapterHolderOf(QuotesSubscription s) {
    return s.adapterHolder;
  }

  public static ScannerSubscription getScannerSubscription(QuotesSubscription s) {
    return s.scannerSubscription;
  }

  public static void requestSubscribe(QuotesSubscription s) {
    // Runs the full subscribeQuotes path; storageListener calls it after both sync results arrive.
    s.subscribeQuotes();
  }

  public static boolean reloadScannerPage(QuotesSubscription s) {
    return s.doReloadScannerPage();
  }

  public void saveWatchlistToCcp(final boolean autoSaved) {
    // Finishes the watchlist import in the background. Whether it is applied or skipped, the
    // current watchlist is subscribed again on the UI thread.
    BackgroundWorker.getInstance().enqueue(new Runnable() {
      @Override
      public void run() {
        WatchlistToCcpStorageMgr.finishS3WatchlistsImport(autoSaved, watchlistListenerOf(QuotesSubscription.this), new WatchlistToCcpStorageMgr.ApplyCallback() {
          @Override
          public void onApplied() {
            BaseUIUtil.runWhenReady(new Runnable() {
              @Override
              public void run() {
                refreshRowsView(QuotesSubscription.this);
              }
            });
          }

          @Override
          public void onSkipped() {
            BaseUIUtil.runWhenReady(new Runnable() {
              @Override
              public void run() {
                refreshRowsView(QuotesSubscription.this);
              }
            });
          }
        });
      }
    });
  }

  public final void stopScannerSubscription() {
    // Stops the scanner but leaves the field set, so subscribeQuotes can still call update on it
    // when the page id matches.
    ScannerSubscription scanner = scannerSubscription;
    if (scanner != null) {
      scanner.stop();
    }
  }

}
