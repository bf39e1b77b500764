/*
 * Base for a fragment that shows watchlist pages of quote rows in a table, keeps market data
 * subscribed only for rows near the viewport, and feeds contracts picked in other screens back
 * into the current page. Lifecycle hooks drive the flow: create sets the behaviour and restores
 * pending data-availability choices, resume subscribes the current adapter's rows and runs any
 * stored activity result, and pause saves the page tracker. A nested scroll listener turns
 * scrolling into a row frame with extra rows on each side, sets each row's visible flag and asks
 * the subscription to resubscribe. Results from search, scanner and quote details are wrapped in
 * one-shot runnables that run on the next resume or post-resume. Page content changes are merged
 * into the existing rows so kept rows retain their data while the page is rewritten in the new
 * order.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.AsyncActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.FragmentMode;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.quotes.ImpactQuotesPageEditActivity;
import atws.shared.activity.base.DataAvailabilityCallback;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.PendingChanges;
import atws.shared.app.DeviceInfo;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.ui.QuotesView;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import app.platform.ClientController;
import app.platform.SubscriptionManager;

import app.orders.Contract;

import control.AllowedFeatures;
import control.ColumnDataSource;
import control.Control;
import control.MarketDataAvailability;
import control.Record;

import contract.item.QuotePersistentItem;

import app.layouts.TableColumnFactory;

import app.store.BaseItem;

import app.navigation.AppPlatformHolder;

import quotesdata.FragmentHolder;
import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesListView;
import quotelist.QuotesListener;
import app.quotes2.QuotesSubscription;

import quotepages.AddQuoteRow;
import app.quotes.PageTracker;
import app.quotes.QuoteAdapter;
import app.quotes.QuotePage;
import app.quotes.QuotesActivity2;
import app.quotes.QuotesTableRow;

import app.resources.AndroidResources;


import utils.AppConfig;
import utils.CommonUtils2;
import utils.ErrorReporter;
import utils.FlaggedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the page swiper, the current adapter and page holder, and the row click
 * actions; the shared subscription is always cast to QuotesSubscription.
 */
public abstract class BaseQuotesFragment<T extends QuotesSubscription> extends BaseFragment<T> implements QuotesView, DataAvailabilityCallback, ExpandedRowSubscription.ExpandedRowListener, QuotesListener, QuotesActivity2, QuotesListView {

    /**
     * When set, the subscribed frame shrinks to the first visible row plus one extra row on each
     * side, giving a three-row frame.
     */
    public static boolean s_simulateShortVisibleQuotesFrame;
    /**
     * Lower bound on the extra rows subscribed beyond each edge of the viewport; half the viewport
     * row count is used when that is larger.
     */
    public static final int MIN_EXTRA_ROWS_TO_SUBSCRIBE = 5;

    /**
     * Chosen once in onCreateGuarded from the fragment mode; it decides how contract details,
     * search and search results screens are launched.
     */
    private QuotesBehaviour m_behaviour;
    /**
     * Holds data-availability choices waiting for the user; saved into and restored from the
     * instance-state bundle so they survive recreation.
     */
    private PendingChanges m_dataAvailabilityStorage;
    /**
     * True when the fragment is recreated from a saved bundle; passed to refreshIfNeeded on every
     * resume until changed through the setter.
     */
    private boolean m_ignoreInitialTabIndex;
    public FragmentHolder m_tableRowListener;
    /**
     * Non-null only while the market-data dialog exists, so further availability requests update
     * its message instead of opening a second dialog.
     */
    private AlertDialog m_mktDataDialog;
    /**
     * One-shot result handler run during onResumeGuarded; it clears this field itself before
     * handling the result.
     */
    private Runnable m_onActivityResultRunnable;
    /**
     * One-shot handler for quote-details results, run in onPostResumeGuarded after resume work is
     * done.
     */
    private Runnable m_onActivityResultRunnableDelayed;
    /**
     * Set in onViewCreatedGuarded; posts, delayed scrolls and layout listeners all depend on it,
     * so those methods must not run before the view exists.
     */
    private View m_rootView;
    /**
     * Lazily computed; zero means not yet computed.
     */
    private int m_viewportRowsCount;

    public BaseQuotesFragment() {
        if (Control.isVerboseLogging()) {
            CommonUtils2.logDebug("BaseQuotesFragment()");
        }
    }

    @Override
    public abstract Activity activity();

    @Override
    abstract public PageTracker pageTracker();

    /**
     * Posting to the root view defers the attach call until after the current message, so the
     * holder seen is the one current after the adapter change.
     */
    public void onQuotesAdapterChanged() {
        QuotesTableRow.logDebug("BQF.onQuotesAdapterChanged() updateVisibleRows...");
        m_rootView.post(() -> {
            PageSwiper.PageViewHolder<QuotesAdapter> holder = getCurrPageControlHolder();
            if (holder != null) {
                holder.onAttached();
            }
        });
    }

    public abstract int currentPageIndex();

    abstract public String getTitle();

    @Override
    public abstract boolean needMarketDataAvailabilityUpdates();

    abstract public QuotesAdapter getCurrentAdapter();

    abstract public void contractRowClicked(QuotesTableRow tableRow, QuotesAdapter adapter, int pos);

    abstract public void addRowClicked();

    abstract public void restoreCurrentPage();

    @Override
    abstract public void refreshIfNeeded(boolean byInitTabs);

    abstract public PageSwiper.PageViewHolder<QuotesAdapter> getCurrPageControlHolder();

    abstract public String layoutType();

    @Override
    abstract public PageSwiper.PageViewHolder createPageViewHolder(QuoteAdapter adapter);

    @Override
    abstract public QuotesAdapter createQuotesAdapter(QuotePage quotePage, boolean resort);

    @Override
    abstract public void showProgressBar();

    @Override
    abstract public void hideProgressBar();

    @Override
    abstract public void onExpandedRowDataUpdate(ExpanderRowData expandedRowSubscription);

    @Override
    abstract public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab portfoliosTab);

    @Override
    abstract public int resolveIndex(PageSwiper.PageIndex pageIndex);

    abstract public PageSwiper pageSwiper();

    public QuotesBehaviour behaviour() {
        return m_behaviour;
    }

    public void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // A non-null bundle means a recreation, so the initial tab index from the launch is
        // ignored.
        m_ignoreInitialTabIndex = bundle != null;
        m_behaviour = FragmentMode.isSingleFragmentMode()
                ? new SingleFragmentBehaviour()
                : new MultiFragmentBehaviour();
        // Uses the same bundle key as onSaveInstanceGuarded; a fresh store is used only when there
        // is no bundle at all.
        m_dataAvailabilityStorage = bundle != null
                ? (PendingChanges) bundle.getParcelable("atws.form.quotes.mktDataAvailability")
                : new PendingChanges();

        // The subscription is obtained here so that later calls to getSubscription in the
        // lifecycle find it.
        getOrCreateSubscription();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle bundle) {
        super.onSaveInstanceGuarded(bundle);

        bundle.putParcelable("atws.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);

        // The scroll state is saved only when both an adapter and its recycler view exist;
        // otherwise nothing is stored for the list.
        QuotesAdapter curr = getCurrentAdapter();
        if (curr != null) {
            OneWayScrollPaceableRecyclerView rv = getCurrentRecyclerView();
            if (rv != null) {
                curr.saveState(rv);
            }
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The root view must be stored before applyScrollToItemIfNeeded, which registers a
        // listener on it.
        m_rootView = view;
        applyScrollToItemIfNeeded();
    }

    private OneWayScrollPaceableRecyclerView getCurrentRecyclerView() {
        PageSwiper.PageViewHolder<QuotesAdapter> holder = getCurrPageControlHolder();
        return holder != null ? holder.getRecyclerView() : null;
    }

    // special handling for just added contact conid
    private void applyScrollToItemIfNeeded() {
        // Runs only when the launching intent names a just-added contract and the subscription has
        // not yet marked it handled; the flag lives on the subscription, so the scroll happens
        // once.
        if (getActivity().getIntent().hasExtra("atws.quotes.addedquoteconidex") && !((QuotesSubscription) getSubscription()).isSelectedFlag()) {
            m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so only the first layout pass triggers
                    // the lookup.
                    m_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final String conIdEx = getActivity().getIntent().getStringExtra("atws.quotes.addedquoteconidex");
                    QuotesAdapter adapter = getCurrentAdapter();

                    // Lookup is by conid-exchange string over the adapter's rows; rows without a
                    // source are skipped.
                    final QuotePersistentItem item = getRowByConidFromRows(adapter.getRows(), conIdEx);

                    ((QuotesSubscription) getSubscription()).setSelectedFlag(true);

                    // Outside debug mode a missing row is only logged; otherwise the delayed
                    // scroll is scheduled.
                    if (item == null && !AppConfig.getInstance().isDebugMode()) {
                        CommonUtils2.logErrorMessage("Failed to locate scroll to item for conid!" + conIdEx);
                    } else {
                        delayedScrollToItem(item);
                    }
                }
            });
        }
    }

    private void delayedScrollToItem(final QuotePersistentItem item) {
        // Waits one second before scrolling so the adapter's rows can settle first.
        m_rootView.postDelayed(new Runnable() {
            @Override public void run() {
                // Skipped when the fragment is detached or no longer resumed by the time the delay
                // ends.
                if (getActivity() == null || !isResumed()) {
                    return;
                }

                QuotesAdapter adapter = getCurrentAdapter();
                // Rows are matched by identity of their source object, not by conid, so a row
                // rebuilt with a new item is not found and no scroll happens.
                int idx = adapter.indexOfRow(r -> r.getSource() == item);

                if (idx != -1) {
                    scrollToRowInt(adapter, idx, item);
                }
            }
        }, 1000);
    }

    public void scrollToRowInt(QuotesAdapter qa, int position, QuotePersistentItem item) {
        PageSwiper.PageViewHolder<QuotesAdapter> holder = getCurrPageControlHolder();
        if (holder != null) {
            // Scrolls the current page's recycler view, if there is one, to the given adapter
            // position.
            holder.getRecyclerView().smoothScrollToPosition(position);
        }
    }

    @Override
    public QuotesSubscription quotesSubscription() {
        return (QuotesSubscription) getSubscription();
    }

    /**
     * Linear search; null entries are skipped, the first match wins for duplicates, and -1 means
     * absent.
     */
    private static int getQuoteIndex(String[] newArr, String key) {
        int i = 0;
        while (i < newArr.length) {
            if (newArr[i] != null && newArr[i].equals(key)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the first row source whose conid-exchange string equals the given one; equalStrings
     * is used, so null sources compare as a null id.
     */
    public static QuotePersistentItem getRowByConidFromRows(final List<QuotesTableRow> rows, String conid) {
        for (int i = 0; i < rows.size(); i++) {
            QuotePersistentItem item = rows.get(i).getSource();
            String currConid = item != null ? item.getConIdExSymbol() : null;
            if (CommonUtils2.equalStrings(currConid, conid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Entries stay null for rows without a source, such as the add row, so positions stay aligned
     * with the row list.
     */
    public static String[] getConidExchArray(List<QuotesTableRow> rows) {
        String[] result = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).hasSource()) {
                result[i] = rows.get(i).getSource().getConIdExSymbol();
            }
        }
        return result;
    }

    /**
     * Rewrites the page to follow the new conid order, keeping only rows already present; example:
     * rows A, B, C plus the add row and new order C, A, D give removal of B, the page rebuilt as
     * C, A, and rows C, A plus a fresh add row. D is dropped because no row exists for it. Returns
     * false when no row is kept.
     */
    private boolean merge(List<QuotesTableRow> rows, String[] newArr) {
        List<QuotesTableRow> toRemove = new ArrayList<>();
        // remove from adapter -> remove from model (db)
        String[] oldArr = getConidExchArray(rows);
        // Old entries that are null, such as the add row, are never queued for removal.
        for (int i = 0; i < oldArr.length; i++) {
            if (oldArr[i] != null && getQuoteIndex(newArr, oldArr[i]) == -1) {
                toRemove.add(rows.get(i));
            }
        }

        ((QuotesSubscription) getSubscription()).removeRows(toRemove);

        // add to adapter
        oldArr = getConidExchArray(rows);
        QuotePage page = ((QuotesSubscription) getSubscription()).pageTracker().getCurrentPage();
        // The page model is cleared and refilled in the new order from the kept rows only.
        page.clear();

        toRemove.clear();
        for (String newConIdEx : newArr) {
            if (newConIdEx != null) {
                int pos = getQuoteIndex(oldArr, newConIdEx);
                if (pos != -1) {
                    QuotesTableRow row = rows.get(pos);
                    page.addItem(row.getSource());
                    toRemove.add(row);
                }
            }
        }
        // The kept rows replace the list contents in place, so the caller's list object now holds
        // the new order.
        rows.clear();
        rows.addAll(toRemove);

        boolean result = !rows.isEmpty();
        if (result) {
            // add an empty row to the end for showing "add" button
            rows.add(new AddQuoteRow());
        }

        // The tracker is saved after every merge so the rewritten page order persists.
        pageTracker().save();
        if (getCurrentAdapter() != null) {
            getCurrentAdapter().expandSingleRow();
        }

        return result;
    }

    /**
     * Launch strategy for the three screens the quotes table can open; the two implementations
     * differ in how contract details are handled.
     */
    public interface QuotesBehaviour {
        void openContractDetails2(Intent intent);

        void openContractSearch(Intent intent);

        void openSearchResults(Intent intent);
    }

    /**
     * Launches every screen from the host activity for a result; a missing activity is logged and
     * nothing is opened.
     */
    public class SingleFragmentBehaviour implements QuotesBehaviour {

        public SingleFragmentBehaviour() {}

        @Override
        public void openContractDetails2(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
            } else {
                CommonUtils2.logErrorMessage("Activity is null, cannot open contract details.");
            }
        }

        @Override
        public void openContractSearch(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
            } else {
                CommonUtils2.logErrorMessage("Activity is null, cannot open contract search.");
            }
        }

        @Override
        public void openSearchResults(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.SEARCH_RESULTS);
            } else {
                CommonUtils2.logErrorMessage("Activity is null, cannot open search results.");
            }
        }
    }

    /**
     * Launches search and search results like the single-fragment mode; contract details requests
     * are not launched here.
     */
    public class MultiFragmentBehaviour implements QuotesBehaviour {

        public MultiFragmentBehaviour() {}

        @Override
        public void openContractSearch(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.SELECT_CONTRACT);
            } else {
                CommonUtils2.logErrorMessage("Activity is null, cannot open contract search.");
            }
        }

        @Override
        public void openSearchResults(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, RequestCodes.SEARCH_RESULTS);
            } else {
                CommonUtils2.logErrorMessage("Activity is null, cannot open search results.");
            }
        }

        @Override
        public void openContractDetails2(Intent intent) {
        }
    }

    // Merges the rows of the current page with the new conidex order
    public void onPageContentChanged(String[] conidex) {
        QuotesAdapter qa = getCurrentAdapter();
        PageSwiper pageSwiper = pageSwiper();
        if (pageSwiper == null || qa == null) {
            if (!merge(((QuotesSubscription) getSubscription()).getAllRows(), conidex) && pageSwiper != null) {
                pageSwiper.reloadPages();
            }
        } else {
            // With an adapter the merge runs on its own rows; a ready adapter is reloaded fully,
            // otherwise only visible rows are refreshed, and an empty result reloads all pages.
            boolean merged = merge(qa.getRows(), conidex);
            if (merged) {
                if (qa.isDataReady()) {
                    qa.reloadAndNotify();
                } else {
                    qa.refreshVisibleRows();
                }

                qa.notifyChange();
            } else {
                pageSwiper().reloadPages();
            }
        }
    }

    @Override
    public void onResumeGuarded() {
        // A subscription still flagged as loading is unpaused, told to subscribe, and its flag
        // cleared, so this happens on the first resume after loading only.
        if (quotesSubscription().isLoadingFlag()) {
            // Subscribe after loading process was finished
            pageTracker().setPaused(false);
            quotesSubscription().propagateSubscribeRequest(true);
            quotesSubscription().setLoadingFlag(false);
        }

        // Passing the ignore flag lets a recreated fragment keep its restored tab instead of
        // jumping to the launch index.
        refreshIfNeeded(m_ignoreInitialTabIndex);

        // A stored search or scanner result is applied before the current page is restored, so new
        // rows are in the model when the page is shown.
        if (m_onActivityResultRunnable != null)
            m_onActivityResultRunnable.run();

        restoreCurrentPage();

        // The current adapter is assumed present here; the rest of resume uses it without a null
        // check.
        QuotesAdapter qa = getCurrentAdapter();
        qa.notifyChange();

        super.onResumeGuarded();

        // With no column settings from the controller, the shared column layout for this page and
        // layout type is reapplied and columns rebuilt before data is subscribed.
        if (!ClientController.getInstance().hasColumnSettings()) {
            qa.setColumnsInitialized(false);
            TableColumnFactory.sharedColumn(qa.getPage(), layoutType()).apply();
            qa.initColumns();
            qa.notifyChange();
        }

        qa.subscribeData();

        QuotesTableRow.logDebug("BaseQuotesFragment.onResumeGuarded: setSubscribed " + qa);

        // Availability is classified from the rows' current records before the rows are
        // subscribed.
        checkDataAvailability();
        if (Control.isVerboseLogging()) {
            CommonUtils2.logMessage("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
        }

        quotesSubscription().subscribeRows();

        // subscribe the rows once more after the next layout pass
        m_rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                m_rootView.removeOnLayoutChangeListener(this);
                quotesSubscription().subscribeRows();
            }
        });
    }

    @Override
    public void onPostResumeGuarded() {
        // Runs a quote-details result after resume work, so it sees subscribed rows and a restored
        // page.
        if (m_onActivityResultRunnableDelayed != null)
            m_onActivityResultRunnableDelayed.run();
    }

    /**
     * Only when logged in: the scan stops at the first frozen row, which makes the state FROZEN;
     * otherwise any snapshot or virtual row gives REALTIME, and rows without availability are
     * skipped; with none of those the state is DELAYED.
     */
    public void checkDataAvailability() {
        ClientController.getInstance().getLoginMode();
        if (ClientController.getInstance().isLoggedIn()) {
            Boolean rt = null;
            boolean frozen = false;
            for (QuotesTableRow tableRow : getCurrentAdapter().getRows()) {
                ColumnDataSource cds = tableRow.record();
                String availability = cds == null ? null : cds.getMarketDataAvailability();
                if (availability == null) {
                    continue;
                }
                if (MarketDataAvailability.isFrozen(availability)) {
                    frozen = true;
                    rt = Boolean.FALSE;
                    break;
                } else if (MarketDataAvailability.isSnapshotOrVirtual(availability)) {
                    rt = Boolean.TRUE;
                }
            }
            MarketDataAvailability state;
            if (frozen) {
                state = MarketDataAvailability.FROZEN;
            } else if (rt == Boolean.TRUE) {
                state = MarketDataAvailability.REALTIME;
            } else {
                state = MarketDataAvailability.DELAYED;
            }
        }
    }

    @Override
    public boolean canProvideQuotes() {
        return QuotesView.super.canProvideQuotes();
    }

    @Override
    public QuotesAdapter getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    @Override
    public void showDataAvailabilityDialog(String availability, BaseItem key) {
        // Each request is queued first, so the dialog message always lists every pending choice,
        // not only the latest.
        m_dataAvailabilityStorage.addPending(availability, key);
        if (m_mktDataDialog == null) {
            // Dialog id 6 is built by onCreateDialog, which also stores the reference used by
            // later requests.
            showDialog(6);
        } else {
            m_mktDataDialog.setMessage(m_dataAvailabilityStorage.describePending());
        }
    }

    @Override
    public Dialog onCreateDialog(int dialogId, final Bundle bundle, Activity activity) {
        switch (dialogId) {
            // Id 182 builds an error dialog whose detail text comes from the bundle's real-time
            // errors string, so that bundle must be supplied.
            case 182:
                String rtErrors = bundle.getString("atws.activity.scanner.rt_errors");
                return BaseUIUtil.createErrorDialog(activity, 182, new FlaggedValue(AndroidResources.getString(R.string.SCANNER_REQUEST_FAILED), rtErrors, true));
            case 6:
                m_mktDataDialog = PendingChanges.createDataDialog(activity, this);
                return m_mktDataDialog;
        }
        return super.onCreateDialog(dialogId, bundle, activity);
    }

    @Override
    public void onDataAvailabilitySelected(boolean showRealitme) {
        // The user's choice is applied to every pending entry before the store is cleared.
        m_dataAvailabilityStorage.applyPending(showRealitme);
        clearStorage();
    }

    @Override
    public void clearStorage() {
        // Clearing the dialog reference and removing dialog 6 lets the next request build a new
        // dialog; the adapter is redrawn so rows pick up the applied choice.
        m_dataAvailabilityStorage.clearPending();
        m_mktDataDialog = null;
        getActivity().removeDialog(6);
        getCurrentAdapter().notifyDataSetChanged();
    }

    public boolean includeAllContractsInQd() {
        return true;
    }

    /**
     * Tracks the subscribed row frame for one recycler view; its first and last fields keep the
     * current frame, starting at zero until the first update.
     */
    public class VisibleRowsScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Last scroll state reported by the recycler view; onScrolled compares it with the
         * settling state.
         */
        public int m_lastState;
        /**
         * Set when scroll events arrive during a fling, so the frame update is deferred until the
         * list becomes idle.
         */
        public boolean flingBlock;
        public int firstVisibleRow = 0;
        public int lastVisibleRow = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            int first = lm.getFirstVisibleRow();
            int last = lm.getLastVisibleRow();

            if (Control.isVerboseLogging()) {
                CommonUtils2.logMessage("onScrolled: first=" + first + "; last=" + last + "; lastState=" + m_lastState + "; flingBlock=" + flingBlock);
            } else if (DeviceInfo.isSimulatorFlagged()) {
                QuotesTableRow.logDebug("BQF.onScrolled() dx=" + dx + "; dy=" + dy + "; first=" + first + "; last=" + last +
                        "; m_lastState=" + m_lastState + "; flingBlock=" + flingBlock);
            }

            // While a fling settles, updates are skipped; the block flag makes the idle transition
            // perform one update instead.
            if (m_lastState == RecyclerView.SCROLL_STATE_SETTLING) {// fling action running, ignore and wait for idle state
                QuotesTableRow.logDebug("BQF.onScrolled() updateVisibleRows ignored: flingBlock: lastState == RecyclerView.SCROLL_STATE_SETTLING");
                flingBlock = true;
                return;
            }

            flingBlock = false;
            updateVisibleRows(recyclerView, false);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            m_lastState = newState;

            boolean idle = newState == RecyclerView.SCROLL_STATE_IDLE;
            // Only an idle state after a blocked fling triggers an update; other state changes
            // just record the state.
            if (flingBlock && idle) {
                flingBlock = false;
                if (Control.isVerboseLogging()) {
                    CommonUtils2.logMessage("SCROLL_STATE_IDLE -> subscribeRows...");
                }
                updateVisibleRows(recyclerView, false);
            }
        }

        /**
         * Recomputes the subscribed frame when the visible rows leave it or on force; example:
         * viewport of 20 rows gives max(5, 10) = 10 extra, so visible rows 30 to 50 give frame 20
         * to 60, capped by the adapter's item count.
         */
        public void updateVisibleRows(RecyclerView recyclerView, boolean forceRefresh) {
            final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            // Both edges are taken one lower than the layout manager's visible row numbers before
            // being used as row indexes.
            int first = lm.getFirstVisibleRow() - 1;
            int last = s_simulateShortVisibleQuotesFrame
                    ? first
                    : lm.getLastVisibleRow() - 1;

            if (CommonUtils2.isExtLogEnabled() && ErrorReporter.isDebugEnabled()) {
                CommonUtils2.logMessage(" updateVisibleRows: force=" + forceRefresh +
                        "; first=" + first +
                        "; last=" + last +
                        "; current: first=" + firstVisibleRow +
                        "; last=" + lastVisibleRow);
            } else {
                QuotesTableRow.logDebug("BQF.updateVisibleRows() force=" + forceRefresh +
                        "; first=" + first +
                        "; last=" + last +
                        "; current: first=" + firstVisibleRow +
                        "; last=" + lastVisibleRow);
            }

            boolean needSubscribe = false;

            final QuoteAdapter adapter = (QuoteAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                final List<QuotesTableRow> currentRows = adapter.getRows();
                // A copy of the rows is walked, so visibility is set on the row objects without
                // iterating the adapter's list directly.
                final List<QuotesTableRow> allRows = new ArrayList<>(currentRows);
                final int size = allRows.size();
                int i;
                // A new frame is needed when the visible rows reach outside the current one on
                // either side, or on force.
                if (first < firstVisibleRow || lastVisibleRow < last || forceRefresh) {
                    final int rowsCount = getViewportRowsCount();
                    final int extraRowsToSubscribe = s_simulateShortVisibleQuotesFrame ? 1 : Math.max(MIN_EXTRA_ROWS_TO_SUBSCRIBE, rowsCount / 2);
                    final int totalRows = adapter.getItemCount();
                    firstVisibleRow = Math.max(0, first - extraRowsToSubscribe);
                    lastVisibleRow = Math.min(last + extraRowsToSubscribe, totalRows);

                    CommonUtils2.logMessageWithFlag(" updateVisibleRows: new frame: firstVisibleRow=" + firstVisibleRow +
                            "; lastVisibleRow=" + lastVisibleRow + "; viewportRowsCount=" + rowsCount +
                            "; extraRowsToSubscribe=" + extraRowsToSubscribe, true);

                    // Every row is flagged, inside the frame visible and outside invisible, so the
                    // subscription can drop rows that left the frame.
                    for (i = 0; i < size; i++) {
                        allRows.get(i).setVisible(firstVisibleRow <= i && i <= lastVisibleRow);
                    }
                    needSubscribe = true;
                } else {
                    // Inside the current frame, only visible rows whose visibility was never set
                    // get a value; rows with a value are left alone.
                    for (i = first; i <= last && i < size; i++) {
                        final QuotesTableRow row = allRows.get(i);
                        if (row.getVisible() == null) {
                            boolean visible = firstVisibleRow <= i && i <= lastVisibleRow;
                            QuotesTableRow.logDebug("BQF.updateVisibleRows() - all visible rows are inside of subscribed rows frame, row[" + i + "] visibility is null, set to " + visible);
                            row.setVisible(visible);
                            needSubscribe = true;
                        }
                    }
                }

                if (needSubscribe) {
                    // Resubscribes only while the adapter is subscribed, so scrolling after
                    // unsubscribe does not restart data.
                    if (adapter.isSubscribed()) {
                        quotesSubscription().subscribeRows(); // subscribe/unsubscribe to newly visible/invisible rows
                    } else {
                        CommonUtils2.logWarning("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
                    }
                }
            }
        }
    }

    @Override
    public void onPauseGuarded() {
        // The tracker is saved before the base pause runs; a null tracker is skipped.
        PageTracker pageTracker = pageTracker();
        if (pageTracker != null) {
            pageTracker.save();
        }
        super.onPauseGuarded();
    }

    public void onAddQuote() {
        onAddQuote(null);
    }

    public void onAddQuote(String conid) {
        Context context = getContext();
        if (context != null) {
            // Opens contract search through the behaviour; a fragment without a context opens
            // nothing.
            m_behaviour.openContractSearch(SelectContractIntents.createSelectContractIntent(context, false, null, conid));
        }
    }

    public void onListItemClick(int pos, RecyclerView.Adapter adapter1) {
        final QuotesAdapter qa = (QuotesAdapter) adapter1;
        QuotesTableRow row = qa.getRow(pos);
        // A row without a source is the add row, so clicking it starts adding; rows whose item is
        // invalid ignore the click.
        if (!row.hasSource()) {
            addRowClicked();
        } else {
            final QuotePersistentItem item = row.getSource();
            if (item.isValid()) {
                contractRowClicked(row, qa, pos);
            }
        }
    }

    /**
     * Click listener for the table rows; it forwards position and adapter to onListItemClick.
     */
    public final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = (position, adapter) -> onListItemClick(position, adapter);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is stored as a runnable rather than handled now, so it runs once the fragment
        // resumes.
        setActivityResult(requestCode, resultCode, data);
    }

    public void addContractToNewPage(PageTracker pageTracker, final Contract[] contracts, int pageIndex, int startIndex) {
        // Empty in this class; addContracts stops its loop after calling it, leaving the remaining
        // contracts from the given start index to this method.
        return;
    }

    /**
     * Adds contracts from beginIndex in order; a page index of -2 shows a toast and moves on to
     * the next contract.
     */
    public void addContracts(Contract[] contractArray, int beginIndex) {
        QuotePersistentItem lastItem = null;
        PageTracker pageTracker = pageTracker();
        for (int i = beginIndex; i < contractArray.length; i++) {
            Contract ci = contractArray[i];
            QuotePersistentItem item = ci.getQuoteItem();
            int index = pageTracker.findPageIndex(item);
            if (index == -2) {
                Toast.makeText(getContext(), R.string.CANT_ADD_INSTRUMENTS, Toast.LENGTH_SHORT).show();
            } else if (pageSwiper() != null) {
                // A contract for another page hands the rest of the array to addContractToNewPage
                // and returns, so no scroll or remeasure follows.
                if (index != pageTracker.getCurrentPageIndex()) {
                    addContractToNewPage(pageTracker, contractArray, index, i);
                    return;
                } else {
                    QuotesAdapter adapter = getCurrentAdapter();
                    // Only the first contract added to the current adapter is kept as the scroll
                    // target.
                    if (lastItem == null)
                        lastItem = item;
                    adapter.addRow(item);
                    // A ready adapter reloads fully after each add; otherwise only visible rows
                    // are refreshed.
                    if (adapter.isDataReady()) {
                        adapter.reloadAndNotify();
                    } else {
                        adapter.refreshVisibleRows();
                    }
                }
            } else {
                // Without a swiper, a contract for another page switches the tracker to that page:
                // the current subscription is unsubscribed, a new subscription key registered, and
                // the item added to the new page; later contracts for that page are subscribed as
                // rows.
                if (index != pageTracker.getCurrentPageIndex()) {
                    // create new quotes page
                    quotesSubscription().setSubscribed(false);
                    SubscriptionManager.addSubscriptionKey(createSubscriptionKey());
                    pageTracker.setCurrentPageIndex(index);
                    QuotePage quotePage = pageTracker.getCurrentPage();
                    quotePage.addItem(item);
                } else {
                    quotesSubscription().subscribeRow(new QuotesTableRow(item));
                }
            }
        }
        PageSwiper.PageViewHolder<QuotesAdapter> holder = getCurrPageControlHolder();
        if (holder != null) {
            FixedColumnTableLayoutManager rvm = (FixedColumnTableLayoutManager) holder.getRecyclerView().getLayoutManager();
            // The layout manager remeasures on the next layout so new rows are sized, then the
            // first added item is scrolled to after the delay.
            rvm.setRemeasureOnLayout(true);
            if (lastItem != null)
                delayedScrollToItem(lastItem);
        }
    }

    private void onAddContracts(Intent data) {
        Contract[] array = null;
        Bundle extras = data.getExtras();
        if (extras != null) {
            // A single contract extra takes precedence; the bulk array is read only when it is
            // absent.
            Contract contract = (Contract) extras.getParcelable("atws.contractdetails.data");
            if (contract != null) {
                array = new Contract[] { contract };
            }
            if (array == null) {
                Parcelable[] parcelables = extras.getParcelableArray("atws.contractdetails.data.bulk");
                if (parcelables != null && parcelables.length > 0) {
                    array = new Contract[parcelables.length];
                    int j = 0;
                    // Each parcelable in the bulk array is cast to a contract, keeping the array
                    // order.
                    for (Parcelable i : parcelables) {
                        array[j++] = (Contract) i;
                    }
                }
            }
        }
        if (array != null)
            addContracts(array, 0);
    }

    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        // Only successful contract search or scanner results that carry data are handled; other
        // codes do nothing here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.SELECT_CONTRACT || requestCode == RequestCodes.SEARCH_RESULTS) { // results of contract search or market scanner
                if (data != null) {
                    onAddContracts(data);
                }
            }
        }
    }

    public void setActivityResult(int requestCode, int resultCode, final Intent data) {
        // Successful quote-details results with data go to the post-resume handler; every other
        // result goes to the resume handler, and a second result before resume replaces the first.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.QUOTE_DETAILS && data != null) { // results from quote details
            m_onActivityResultRunnableDelayed = () -> {
                m_onActivityResultRunnableDelayed = null;
                onActivityResultDelayed(requestCode, resultCode, data);
            };
        } else {
            m_onActivityResultRunnable = () -> {
                m_onActivityResultRunnable = null;
                onActivityResultInt(requestCode, resultCode, data);
            };
        }
    }

    public void openContractDetails(final QuotesAdapter adapter, QuotesTableRow row, boolean showContracts) {
        if(row == null) {
            CommonUtils2.logErrorMessage("Attempt to open Contract Details for null row");
        }

        QuotePersistentItem item = row.getSource();
        if(item == null) {
            CommonUtils2.logErrorMessage("Failed to open Contract Details since row is undefined or fake.");
            return;
        }
        Record record = row.getRecord();
        if(record == null) {
            CommonUtils2.logErrorMessage("Attempt to open Contract Details: record is not set into the Row.");
            return;
        }
        // The count is of the data rows (the item count also holds the header and a footer) less a
        // trailing add row; the array of contracts is handed to the details screen for paging.
        int len = adapter.getRows().size();
        // Example: rows A, B, C plus the add row give len 3 and start 0, so three contracts are
        // handed on.
        if (!adapter.getRowAt(len - 1).hasSource()) {
            len--; // last row is "add row"
        }
        // A first row without a source is skipped, shifting each contract's array index down by
        // one.
        int start = !adapter.getRowAt(0).hasSource() ? 1 : 0;
        final Contract[] contracts = new Contract[len - start];
        for (int i = start; i < len; i++) {
            final QuotesTableRow row1 = adapter.getRow(i);
            QuotePersistentItem qpi = row1.getSource();
            contracts[i - start] = new Contract(qpi);
        }

        Intent i = createOpenContractDetailsIntent(item, record, contracts, showContracts);
        // Launching goes through the behaviour, so the multi-fragment mode does not start the
        // details screen from here.
        m_behaviour.openContractDetails2(i);
    }

    public Intent createOpenContractDetailsIntent(QuotePersistentItem persistentItem, Record record, Contract[] contracts, boolean cachPeriods) {
        // The opened contract carries the record's X0 value alongside its item.
        Intent i = new Intent(TwsApp.getInstance(), AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
        Contract c = new Contract(persistentItem, record.getX0Value());
        i.putExtra("atws.contractdetails.data", c);
        // A fresh request id pairs the cached contract list with this intent; contracts are cached
        // under it only when the flag is set, and the id is always put on the intent.
        int rc = AsyncActivityHost.nextRequestId();
        if (cachPeriods)
            PortfolioUtils.setCachedPeriods(rc, contracts);
        i.putExtra("atws.intent.counter", rc);
        return i;
    }

    public void requestPageSortOnFirstLayout() {
        // The listener removes itself on the first global layout, so the sort hook runs once per
        // request.
        m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                m_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                doPageSortOnFirstLayout();
            }
        });
    }

    public void doPageSortOnFirstLayout() {
        // Empty in this class; called once after the first layout requested above.
        return;
    }

    public void openEditPage(BaseActivity activity) {
        List<String> otherQuotesPageNames = new ArrayList<String>();
        PageTracker pageTracker = pageTracker();
        // Sized for every page except one, the current one; hidden pages are not filled, so their
        // slots stay zero at the end.
        int[] maxQuotesPageSizesList = new int[pageTracker.getPages().size() - 1];

        int iQuotesPage = 0;
        for (QuotePage quotesPage : pageTracker.getPages()) {
            String quotesPageName = pageTracker.getPageName(quotesPage);
            // A page missing from the list by identity is looked up again by name before comparing
            // with the current index.
            int pageIndex = pageTracker.getPages().indexOf(quotesPage);
            if (pageIndex < 0) {
                pageIndex = pageTracker.indexOfPage(quotesPageName);
            }
            if (pageIndex != currentPageIndex() && !quotesPage.isHidden()) {
                String id = quotesPage.getId();
                // A page with a non-blank id is listed by id, otherwise by name, the same rule
                // used for the current page below.
                if (CommonUtils2.isNotBlank(id)) {
                    quotesPageName = id;
                }
                otherQuotesPageNames.add(quotesPageName);
                maxQuotesPageSizesList[iQuotesPage++] = quotesPage.getRows().size();
            }
        }

        // The edit screen class depends on whether the impact feature is allowed.
        Intent pageEditIntent = new Intent(activity, AllowedFeatures.isImpact() ? ImpactQuotesPageEditActivity.class : QuotesPageEditActivity.class);
        QuotePage currentQuotesPage = getCurrentAdapter().getPage();
        pageEditIntent.putExtra("atws.form.quotes.quotesPageContent", currentQuotesPage.getContent());

        String id = currentQuotesPage.getId();
        // The current page goes by id when that is not blank, otherwise by name.
        String idOrName = !CommonUtils2.isNotBlank(id) ? currentQuotesPage.getName() : id;
        pageEditIntent.putExtra("atws.form.quotes.id_or_name", idOrName);
        pageEditIntent.putExtra("atws.form.quotes.quotesOtherPageList", otherQuotesPageNames.toArray(new String[otherQuotesPageNames.size()]));
        pageEditIntent.putExtra("atws.form.quotes.quotesOtherPageListSize", maxQuotesPageSizesList);
        // The intent is built first; a null activity is only logged and no screen opens.
        if (activity != null) {
            activity.startActivityForResult(pageEditIntent, RequestCodes.EDIT_PAGE);
        } else {
            CommonUtils2.logErrorMessage("BaseQuotesFragment.openEditPage can't start page edit activity due no ref to activity");
        }
    }

    @Override
    public String getMdDialogMessage() {
        // Same text the dialog uses, listing every pending availability choice.
        return m_dataAvailabilityStorage.describePending().toString();
    }

    public PendingChanges marketDataAvailabilityStorage() {
        return m_dataAvailabilityStorage;
    }

    public int getViewportRowsCount() {
        // Computed once from the screen's longest side, so the count stays the same after
        // rotation.
        if (m_viewportRowsCount == 0) {
            Activity activity = activity();
            final int screenLandscapeSize = BaseUIUtil.getScreenLongestSide(activity);
            m_viewportRowsCount = BaseUIUtil.calculateRowsCount(screenLandscapeSize, true);
        }
        return m_viewportRowsCount;
    }

    public boolean ignoreInitialTabIndex() {
        return m_ignoreInitialTabIndex;
    }

    public void ignoreInitialTabIndex(boolean value) {
        m_ignoreInitialTabIndex = value;
    }
}
