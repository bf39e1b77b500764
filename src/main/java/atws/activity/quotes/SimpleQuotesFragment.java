/*
 * Base for quote-list fragments that show one quote page at a time, each in its own RecyclerView,
 * through a PageSwiper built on a ViewFlipper. On the first resume it connects a FragmentHolder
 * row listener to the subscription and builds the swiper. From then on, selecting a page records
 * its index in the PageTracker, unsubscribes all pages, resubscribes the current adapter, restores
 * its scroll state and schedules a sort. Switching away saves state, unsubscribes and detaches
 * rows. The PageTracker comes from the subscription, and subclasses supply the adapter and the
 * progress-bar handling.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.QuotesView;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.ListDividerDecoration;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import app.platform.SubscriptionManager;
import app.quotes.PageTracker;
import app.quotes.QuoteAdapter;
import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;
import quotesdata.FragmentHolder;
import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;
import contract.item.QuotePersistentItem;
import control.Control;
import control.Record;
import common.StringHelper;
import utils.ChangeTrackingList;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SimpleQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T> implements RootContainerActivity.RootFragment {

    /**
     * Null until the first onResumeGuarded, so the holder and adapter getters return null before
     * then and refreshIfNeeded must not run earlier.
     */
    private PageSwiper m_pageSwiper;

    /**
     * Only logs, and only when logging is enabled.
     */
    public SimpleQuotesFragment() {
        if (Control.isLogEnabled()) CommonUtils2.logDebug("SimpleQuotesFragment()");
    }

    /**
     * An inner class so that it can reach the fragment's page tracker, row listener and
     * m_pageSwiper. Both canShow methods return false, so no neighbouring page is offered for
     * swiping.
     */
    public class PageSwiper extends atws.shared.ui.PageSwiper<QuotesAdapter> {
        public PageSwiper(QuotesView<QuotesAdapter> holder, ViewFlipper swiper) {
            super(holder, swiper, true);
        }

        @Override
        public void onPageSelect(atws.shared.ui.PageSwiper.PageIndex index) {
            int pageIndex = resolveIndex(index);
            pageTracker().setCurrentPageIndex(pageIndex);

            atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> currentHolder = getCurrentHolder();
            // The page views may not exist yet; addMissingPages creates them and the current
            // holder is then fetched again.
            if (currentHolder == null) {
                addMissingPages();
                currentHolder = getCurrentHolder();
            }
            QuotesAdapter adapter = currentHolder.getAdapter();
            // The adapter is told its page has loaded and is given the fragment's row listener.
            // Every page holder is then unsubscribed before this adapter resubscribes, so only the
            // current page keeps a data subscription.
            adapter.onLoaded(adapter.getPage());
            adapter.setRowListener(m_tableRowListener);
            //Force unsubscribe on any other previously subscribed page
            unsubscribeOtherPages();
            // Resubscribe
            adapter.subscribeData();
            checkDataAvailability();
            RecyclerView list = currentHolder.getRecyclerView();
            // The cast requires every page list to use a FixedColumnTableLayoutManager.
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) list.getLayoutManager();
            // Remeasuring is switched on before the saved scroll state is restored; onPageSwitching
            // switches it back off.
            layoutManager.setRemeasureOnLayout(true);
            // The saved scroll state is restored while remeasuring is on, and the layout state is
            // reset afterwards.
            adapter.restoreState(list);
            layoutManager.resetLayoutState(false);
            // Sorting is scheduled before the subscription resubscribes its rows.
            sortPage(adapter);
            quotesSubscription().subscribeRows();
        }

        public static void finishPageLayout(final QuotesAdapter adapter) {
            // Called after the 600 ms delay set in sortPage.
            adapter.refreshVisibleRows();
        }

        public final void unsubscribeOtherPages() {
            for (atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> holder : getPageHolders()) {
                QuotesAdapter adapter = holder.getAdapter();
                // unsubscribeData(false) is called on each page holder, and a true result is
                // logged as a forced unsubscribe.
                if (adapter.unsubscribeData(false)) {
                    QuotesTableRow.logDebug("page " + adapter.getPage() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }

        @Override
        public void onPageSwitching(atws.shared.ui.PageSwiper.PageIndex index) {
            // Save the state
            if (pageTracker() != null) {
                atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> genericHolder = getCurrentHolder();
                if (genericHolder != null) {
                    QuotesAdapter adapter = genericHolder.getAdapter();
                    // State is saved before unsubscribing and detaching so that the list's scroll
                    // position is still captured. The remeasuring turned on in onPageSelect is
                    // switched off afterwards.
                    adapter.saveState(genericHolder.getRecyclerView());
                    // Unsubscribe previous page
                    adapter.unsubscribeData();
                    adapter.detachRows();
                    ((FixedColumnTableLayoutManager) genericHolder.getRecyclerView().getLayoutManager()).setRemeasureOnLayout(false);
                }
            } else {
                // Reached when the subscription is missing, because pageTracker() is then null;
                // nothing is saved in that case.
                CommonUtils2.logWarning("onBeforeChange with no current page");
            }
        }

        @Override
        public void onSwitchStart() {
        }

        @Override
        public boolean canShowPrevious() {
            // Together with canShowNext, this keeps the user from swiping to another page.
            return false;
        }

        @Override
        public boolean canShowNext() {
            return false;
        }

        public void sortCurrentPage() {
            // Does nothing when no page holder is current.
            final atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> holder = getCurrentHolder();
            if (holder != null) {
                sortPage(holder.getAdapter());
            }
        }

        /**
         * Finishes the page layout after a delay when the page data is ready,
         * otherwise defers the sort to the adapter.
         */
        public final void sortPage(final QuotesAdapter adapter) {
            // When the data is ready, the view is taken from the fragment's swiper and the given
            // adapter is refreshed 600 ms later. With no current holder, nothing happens even
            // though the data is ready.
            if (adapter.isDataReady()) {
                final atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> holder = m_pageSwiper.getCurrentHolder();
                if (holder != null) {
                    holder.getRecyclerView().postDelayed(new Runnable() {
                        public void run() {
                            finishPageLayout(adapter);
                        }
                    }, 600);
                }
            } else {
                // When the data is not ready yet, the sort is left to the adapter to perform
                // later.
                adapter.deferSort();
            }
        }
    }

    /**
     * Sets up one page's list: its divider, its click routing, its scroll listeners and its
     * accessibility delegate. release undoes the listener wiring.
     */
    public class PageViewHolder extends atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> {
        public final OneWayScrollPaceableRecyclerView recyclerView2;
        public final VisibleRowsScrollListener scrollListener;
        /**
         * Kept so that release can remove it; it stays null when the subclass hook returns none.
         */
        private final RecyclerView.OnScrollListener m_pageScrollListener;

        public PageViewHolder(QuotesAdapter adapter, View rootView, OneWayScrollPaceableRecyclerView recyclerView, ListDividerDecoration divider) {
            super(adapter, rootView, recyclerView);
            recyclerView2 = recyclerView;
            recyclerView2.addItemDecoration(divider);
            // A null item animator turns off RecyclerView's change animations for the quote rows.
            recyclerView2.setItemAnimator(null);
            recyclerView2.allowHorizontalScroll(false);
            // The list and the adapter share the same click listener.
            recyclerView2.setOnRowClickListener(m_listItemClick);
            // a tapped row asks its adapter's listener (the row takes the tap before the list)
            adapter.setRowClickListener(m_listItemClick);

            // Kept in a field so that release can remove it and onAttached can refresh the visible
            // rows.
            scrollListener = new VisibleRowsScrollListener();
            recyclerView2.addOnScrollListener(scrollListener);

            // A subclass hook; the default returns null, and then no extra listener is added.
            m_pageScrollListener = SimpleQuotesFragment.this.quotePageScrollListener();
            if (m_pageScrollListener != null) {
                recyclerView2.addOnScrollListener(m_pageScrollListener);
            }
            // The page root is tagged with its list, so code that holds only the root can reach
            // the list.
            rootView.setTag(recyclerView2);
            AccessibilityUtils.postDefaultDelegate(recyclerView2);
        }

        @Override
        public void release() {
            // Removes the row click listener and the scroll listeners added in the constructor;
            // the item decoration stays on the list.
            super.release();
            OneWayScrollPaceableRecyclerView pageView = getRecyclerView();
            pageView.setOnRowClickListener(null);
            pageView.removeOnScrollListener(scrollListener);
            if (m_pageScrollListener != null) {
                pageView.removeOnScrollListener(m_pageScrollListener);
            }
        }

        @Override
        public void onAttached() {
            super.onAttached();
            // Computes the visible rows right away on attach instead of waiting for a scroll
            // event.
            scrollListener.updateVisibleRows(recyclerView2, true);
        }
    }

    @Override
    public QuotesAdapter getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        // Returns null before the swiper exists or when no page holder is current.
        atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> holder = m_pageSwiper != null ? getCurrPageControlHolder() : null;
        return holder != null ? holder.getAdapter() : null;
    }

    @Override
    public atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> getCurrPageControlHolder() {
        return m_pageSwiper != null ? m_pageSwiper.getCurrentHolder() : null;
    }

    @Override
    public void restoreCurrentPage() {
        atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> holder = getCurrPageControlHolder();
        if (holder != null) {
            // Does nothing until a page holder exists, which includes the first resume before any
            // page is shown.
            getCurrentAdapter().restoreState(holder.getRecyclerView());
        }
    }

    @Override
    public final BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // By default the key is derived from the launching BaseActivity's key. The parent key is
        // null when the fragment is detached or its host is not a BaseActivity.
        if (createSpecificSubscriptionKey()) {
            FragmentActivity launcherActivity = getActivity();
            BaseSubscription.SubscriptionKey parentKey = launcherActivity instanceof BaseActivity
                    ? ((BaseActivity) launcherActivity).createSubscriptionKey() : null;
            return SubscriptionManager.mainActivityKey(parentKey);
        }
        return super.createSubscriptionKey();
    }

    /**
     * Subclasses return false to use the inherited subscription key instead.
     */
    public boolean createSpecificSubscriptionKey() {
        return true;
    }

    @Override
    public atws.shared.ui.PageSwiper.PageViewHolder createPageViewHolder(QuoteAdapter adapter) {
        // Bridges the older adapter type; the cast requires the adapter to be a QuotesAdapter.
        return createPageViewHolder((QuotesAdapter) adapter);
    }

    public atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> createPageViewHolder(QuotesAdapter adapter) {
        // Each page view is inflated without a parent and gets its own divider from divider().
        View pageView = getLayoutInflater().inflate(R.layout.simple_quote_page, null, false);
        OneWayScrollPaceableRecyclerView recyclerView = pageView.findViewById(R.id.quotes_list);
        ListDividerDecoration divider = divider();
        return new PageViewHolder(adapter, pageView, recyclerView, divider);
    }

    public ListDividerDecoration divider() {
        return new ListDividerDecoration(getContext());
    }

    @Override
    public boolean isNavigationRoot() {
        BaseActivity activity = getBaseActivity();
        // The fragment is a root only when its hosting BaseActivity opens in the root; with no
        // such activity it is not.
        return activity != null ? activity.openInRoot() : false;
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        // Non-root screens show a back arrow.
        return isNavigationRoot() ? TwsToolbar.defaultNavigationDrawable() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public int resolveIndex(atws.shared.ui.PageSwiper.PageIndex index) {
        // The requested index is ignored; the tracker's current page index is returned.
        return currentPageIndex();
    }

    @Override
    public void doPageSortOnFirstLayout() {
        // A sort requested before the swiper exists is dropped.
        if (m_pageSwiper != null) {
            m_pageSwiper.sortCurrentPage();
        }
    }

    /**
     * Reloads the pages when the subscription needs a reload.
     */
    @Override
    public void refreshIfNeeded(boolean ignoreInitialTabIndex) {
        QuotesSubscription subscription = quotesSubscription();
        if (subscription.isNeedsReload()) {
            // The flag is cleared before anything else, so a later call does nothing until the
            // flag is set again.
            subscription.setNeedsReload(false);
            subscription.onUnsubscribe();

            // The adapter holder is cleared before the pages are rebuilt; the subscription is then
            // resubscribed, data availability is checked and the current page's scroll state is
            // restored.
            subscription.setAdapterHolder(null);
            m_pageSwiper.reloadPages();

            subscription.onSubscribe();
            checkDataAvailability();
            restoreCurrentPage();
            ignoreInitialTabIndex(ignoreInitialTabIndex);
        }
    }

    /**
     * Override this if you need to configure any scroll listener
     * for quote page
     */
    public RecyclerView.OnScrollListener quotePageScrollListener() {
        return null;
    }

    @Override
    public void onResumeGuarded() {
        boolean secondResume;
        if (m_pageSwiper == null) {
            // A subscription that already has the scanner rows flag keeps its FragmentHolder, and
            // that holder is pointed at this fragment. Otherwise a new holder is created and
            // registered on the subscription.
            if (!quotesSubscription().hasScannerRowsFlag()) {
                m_tableRowListener = new FragmentHolder(this);
                quotesSubscription().setFragmentHolder(m_tableRowListener);
            } else {
                m_tableRowListener = quotesSubscription().getFragmentHolder();
                m_tableRowListener.setFragment(this);
            }
            // Needs the fragment's view, which exists by the time the fragment resumes.
            m_pageSwiper = new PageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper));
            secondResume = true;
        } else {
            secondResume = false;
        }
        // On the resume that builds the swiper, no page holder may exist yet, and then this call
        // does nothing.
        restoreCurrentPage();
        super.onResumeGuarded();
        if (secondResume) {
            // A sort on first layout is requested only on the resume that built the swiper
            // (secondResume true).
            requestPageSortOnFirstLayout();
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int currentPageIndex() {
        return pageTracker().getCurrentPageIndex();
    }

    /**
     * Returns true if we allow user to do manipulation with global search.
     */
    @Override
    public boolean allowGlobalSearch() {
        return false;
    }

    @Override
    public boolean allowThreeDotMenu() {
        return false;
    }

    @Override
    public boolean startSearch(Activity activity) {
        // The chosen contract returns through onActivityResultGuarded under the SEARCH_CONTRACT
        // request code.
        startActivityForResult(SelectContractIntents.baseIntent(activity), RequestCodes.SEARCH_CONTRACT);
        return true;
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    /**
     * Hook to notify about expanded data is loaded.
     */
    public void onExpandedRowDataUpdate(ExpanderRowData expandedRowData) {
    }

    /**
     * Open requested tab in watchlist library.
     */
    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tabName) {
    }

    /**
     * Called when new content was loaded into the page table.
     * pageRecord contains first column(symbol) order.
     */
    @Override
    public void onPageContentChanged(final String[] pageRecord) {
        QuotesAdapter adapter = getCurrentAdapter();
        ChangeTrackingList content = adapter.getPage().getRows();
        // Iterates over a copy because content is modified inside the loop.
        List<QuotePersistentItem> symbols = new ArrayList<QuotePersistentItem>(content);
        List<String> pageTickers = Arrays.asList(pageRecord);
        for (QuotePersistentItem item : symbols) {
            String ticker = item.getGeneratedId();
            // Each row with a non-empty id is removed and then reinserted at that id's position in
            // pageRecord. Rows whose ids are missing from pageRecord are dropped, and rows with
            // empty ids stay where they are. Example: rows [A,B,C] with pageRecord [C,A]: A goes
            // to index 1, giving [B,A,C]; B is dropped, giving [A,C]; C goes to index 0, giving
            // [C,A].
            int targetIndex = StringHelper.isNotEmpty(ticker) ? pageTickers.indexOf(ticker) : -1;
            if (StringHelper.isNotEmpty(ticker)) {
                content.remove(item);
            }
            if (targetIndex >= 0) {
                content.add(targetIndex, item);
            }
        }
        // Page listeners are notified after the reorder, and then the current adapter is paused.
        pageTracker().notifyPagesChanged();
        adapter.onPause();
    }

    @Override
    public PageSwiper pageSwiper() {
        return m_pageSwiper;
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return true;
    }

    @Override
    public void addRowClicked() {
        QuotePage page = pageTracker().getCurrentPage();
        // A quote can be added only to an editable page that either already has rows or whose
        // subscription can subscribe now.
        if (page.isEditable() && (!page.getRows().isEmpty() || ((QuotesSubscription) getSubscription()).canSubscribeNow())) {
            onAddQuote();
        }
    }

    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey sk, Object... args) {
        // The cast is unchecked: a plain QuotesSubscription is created whatever T is.
        return (T) new QuotesSubscription(sk, layoutType());
    }

    @Override
    public abstract QuotesAdapter createQuotesAdapter(QuotePage page, boolean subscribeData);

    @Override
    public PageTracker pageTracker() {
        // Null before the subscription exists; callers such as onPageSwitching check for this.
        return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
    }

    @Override
    public void contractRowClicked(QuotesTableRow row, QuotesAdapter adapter, int rowClicked) {
        Record r = row.getRecord();
        // A row without a record only logs an error and opens nothing.
        if (r == null) {
            CommonUtils2.logErrorMessage("SimpleQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
            return;
        }

        ((QuotesSubscription) getSubscription()).openContractDetails(getActivity(), r, () -> {
            // The subscription decides whether this callback runs; when it does, it opens the
            // details for this row, with includeAllContractsInQd choosing whether all contracts
            // are included.
            openContractDetails(adapter, row, includeAllContractsInQd());
        });
    }

    @Override
    public abstract void hideProgressBar();

    @Override
    public abstract void showProgressBar();
}
