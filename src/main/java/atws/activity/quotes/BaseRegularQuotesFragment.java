/*
 * Shows a watchlist as a set of swipeable quote pages, each with its own table, kept in step with
 * a tab strip above them. The subscription owns a page tracker that holds the page list and the
 * current index, and that index is the shared state. Tabs and the QuotePageSwiper both change it,
 * and each side re-selects the other. On a page change the outgoing adapter saves its scroll state
 * and unsubscribes, then the incoming one is subscribed, restored and refreshed. Dialogs chosen by
 * numeric id and results from other screens change the tracker, and a reload through
 * refreshIfNeeded rebuilds the pages and tabs.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.fenlemex.WatchlistLibraryWebAppActivity;
import atws.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import atws.activity.fenlemex.WatchlistNameInputFilter;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.selectcontract.LightweightSearcher;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.QuotesView;
import atws.shared.ui.component.RenderStats;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.ListDividerDecoration;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.InputValidator;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import com.google.android.material.tabs.TabLayout;

import app.contract3.ComboContract;

import contract.item.QuotePersistentItem;

import app.belrelia.BelreLiaUi;

import control.Control;
import control.Record;

import crypto.BelreLiaOrigin;

import app.dialog.MessageDialog2;

import expander.ExpandedRowState;

import app.layouts.TableColumnFactory;

import app.model.DisplayItem;

import app.navigation.AppPlatformHolder;
import app.navigation.DialogFactory;

import app.orders.Contract;

import app.platform.SubscriptionManager;

import app.quotes.PageTracker;
import app.quotes.QuoteAdapter;
import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;
import app.quotes.RowListener;

import quotesdata.FragmentHolder;
import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;

import app.resources.AndroidResources;

import app.scanner.ScannerActivityBase;

import app.store.ScannerDetails;

import utils.StringUtils;

import app.ui.AppUiUtil;

import utils.AppConfig;
import utils.Callback;
import utils.CommonUtils2;
import utils.TwsLocalBroadcastObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

abstract public class BaseRegularQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment implements ConfigMenuHost {
    /**
     * Animates the loading sign: each tick adds one dot until there are three, then clears it, and
     * posts itself again after ANIMATION_DELAY. Starting from "", the text runs ".", "..", "...",
     * "", so one full cycle takes four ticks, which is 1200 ms.
     */
    private final Runnable m_loadingRunnable = new Runnable() {
        public void run() {
            // Ends the self-posting chain once the subscription reports canUseCcpStorage, or once
            // the fragment has no activity, so ticks stop after detach.
            if (((QuotesSubscription) getSubscription()).canUseCcpStorage() || getActivity() == null) {
                return;
            }
            CharSequence text = m_loadingSign.getText();
            int len = text.length();
            // With len 3 ("...") the text resets to empty; with 0 to 2 dots one more dot is added.
            CharSequence newText = len < 3 ? text + "." : "";
            m_loadingSign.setText(newText);
            // Posts itself again; showProgressBar removes any pending copy before it starts a
            // chain, so only one chain runs at a time.
            m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
        }
    };

    /**
     * The loading layout and quotes layout are found in onCreateViewGuarded; showProgressBar and
     * hideProgressBar make one visible and the other gone.
     */
    private View m_loadingLayout;
    private TextView m_loadingSign;
    private View m_quotesLayout;
    /**
     * Assigned only in onResumeGuarded, on the first resume, and still null before that;
     * isAnimationRunning, getCurrPageControlHolder and getCurrentAdapter check it for null, while
     * gotoPage and the page commands assume it exists.
     */
    private QuotePageSwiper m_pageSwiper;
    /**
     * Set in createPageIndicator; tab positions match the tracker's page indices, because initTabs
     * adds one tab per page in tracker order.
     */
    private TabLayout m_tabView;
    /**
     * Edit field of the add-page dialog, captured when onCreateAddPageDialog builds it; the
     * validator reads this field at validation time.
     */
    private EditText m_pageNameEditor;

    /**
     * Delay in milliseconds between frames of the loading-dot animation.
     */
    private static final int ANIMATION_DELAY = 300;

    /**
     * A search asked for before the swiper exists is kept here; searchForTickerIfNeeded replays it
     * once onResumeGuarded has built the swiper, and a completed search sets it back to null.
     */
    private CharSequence m_toSearchFor = null;

    /**
     * Null until displayImportDialogIfNeeded runs, then holds its result; onAttachGuarded shows
     * the watchlist library tooltip only when this is false.
     */
    private Boolean m_needsFenleMexImport;
    /**
     * Bundle key for a string resource id that onCreateRenamePageDialog uses as the dialog title
     * in place of the default rename title.
     */
    public static final String RENAME_PAGE_TITLE = "BaseQuotesFragment.Dialog.Rename.PageTitle";

    public BaseRegularQuotesFragment() {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logDebug("BaseQuotesFragment()");
        }
    }

    /**
     * On the first resume it builds the row listener and the page swiper. On every resume it then
     * runs the base resume, restores the current page's scroll state, expands the single row on
     * the current adapter and focuses the pager.
     */
    @Override
    public void onResumeGuarded() {
        // Runs only while the swiper is still null, which in this class is only before the first
        // resume, so later resumes reuse the existing pages.
        if (m_pageSwiper == null) {
            // Without the scanner-rows flag, a new FragmentHolder is made and stored in the
            // subscription. With the flag, the holder the subscription already keeps is reused and
            // pointed at this fragment instance.
            if (!quotesSubscription().hasScannerRowsFlag()) {
                m_tableRowListener = new FragmentHolder(this);
                quotesSubscription().setFragmentHolder(m_tableRowListener);
            } else {
                m_tableRowListener = quotesSubscription().getFragmentHolder();
                m_tableRowListener.setFragment(this);
            }

            boolean populateOnlyCurrentPage;
            // With transitions enabled, only the current page is filled when the items across all
            // pages exceed 1000. For example, 1200 items fill one page and 800 fill all of them.
            // With transitions disabled, only the current page is always filled.
            if (PageSwiper.isTransitionEnabled()) {
                int allItemsCount = pageTracker().getAllItemsCount();
                populateOnlyCurrentPage = allItemsCount > ALL_PAGES_ITEMS_COUNT_THRESHOLD;
                if (populateOnlyCurrentPage) {
                    CommonUtils2.logMessageWithFlag(String.format("QuotesActivity populating only one current page since all pages items %s > %s", allItemsCount, ALL_PAGES_ITEMS_COUNT_THRESHOLD), true);
                }
            } else {
                populateOnlyCurrentPage = true;
                CommonUtils2.logMessageWithFlag("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }
            // Requires the fragment view to exist, because the swiper wraps the ViewFlipper found
            // in it.
            m_pageSwiper = new QuotePageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper), populateOnlyCurrentPage);
            // The swiper exists now, so a search saved in m_toSearchFor can run.
            searchForTickerIfNeeded();
        }
        super.onResumeGuarded();
        restoreCurrentPage();
        getCurrentAdapter().expandSingleRow();
        m_pageSwiper.focusPager();
    }

    @Override
    public void refreshIfNeeded(boolean ignoreInitialTab) {
        QuotesSubscription subscription = quotesSubscription();
        boolean trackerUpdated = subscription.isNeedsReload();
        QuotesTableRow.logDebug("BaseQuotesFragment.refreshIfNeeded() pageTrackerUpdated=" + trackerUpdated);
        if (trackerUpdated) {
            // Old tabs are removed first so that initTabs at the end adds exactly one tab per
            // reloaded page.
            m_tabView.removeAllTabs();
            subscription.clearReloadPending();
            QuotesTableRow.logDebug(" page or pages was changed - refresh pageSwiper view");
            subscription.onUnsubscribe();
            subscription.setAdapterHolder(null);
            m_pageSwiper.reloadPages();
            subscription.onSubscribe();
            checkDataAvailability();
            restoreCurrentPage();
            // Stores the flag that the posted block in initTabs reads; onTabsEdited passes true,
            // so a tab index still in the fragment arguments cannot override the current page
            // after editing.
            ignoreInitialTabIndex(ignoreInitialTab);
            initTabsAndUpdateIndicators();
        }
    }

    /**
     * Tabs are built before the indicator update so that updatePageIndicator finds enough tabs to
     * select the current one.
     */
    private void initTabsAndUpdateIndicators() {
        initTabs();
        updatePageIndicator();
    }

    /**
     * Adds one tab per tracker page, each added unselected. Selection is done afterwards in a
     * posted block so that it runs after the tabs are in place.
     */
    private void initTabs() {
        for (QuotePage quotePage : pageTracker().getPages()) {
            m_tabView.addTab(m_tabView.newTab().setText(pageTracker().getPageName(quotePage)), false);
        }
        // Chooses the tracker's current index, unless the arguments carry a tab index of 0 or more
        // and the ignore flag is off. That argument is removed, so it applies only once. For
        // example, an argument of 2 with four tabs selects tab 2, while 5 with four tabs selects
        // nothing because of the count check below.
        m_tabView.post(() -> {
            int selectedTabIndex = currentPageIndex();
            Bundle arguments = getArguments();
            int id = arguments != null ? arguments.getInt("atws.form.quotes.id_or_name", -1) : -1;
            if (id > -1 && !ignoreInitialTabIndex()) {
                arguments.remove("atws.form.quotes.id_or_name");
                selectedTabIndex = id;
                CommonUtils2.logMessage(String.format("intent instruction to select %s Tab", selectedTabIndex));
            }
            // The bounds check guards getTabAt against an index past the last tab.
            if (m_tabView.getTabCount() > selectedTabIndex) {
                m_tabView.getTabAt(selectedTabIndex).select();
            }
        });
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    /**
     * Acts only once the current page is loaded. An editable page with contracts, or one the
     * subscription lets fill from empty, opens add-quote. A read-only page is copied through
     * copyCurrentPage, and an editable empty page that may not be filled does nothing.
     */
    @Override
    public void addRowClicked() {
        QuotePage page = pageTracker().getCurrentPage();
        if (page.isLoaded()) {
            if (!page.isReadOnly() && (!page.getContracts().isEmpty() || ((QuotesSubscription) getSubscription()).canAddToEmptyPage())) {
                onAddQuote();
            } else if (page.isReadOnly()) {
                copyCurrentPage();
            }
        }
    }

    @Override
    public void contractRowClicked(QuotesTableRow row, QuotesAdapter adapter, int position) {
        if (row.isEnabled2() && !row.isFlagged()) {
            if (!row.isFlagged()) {
                adapter.expandRowAt(position);
            }
        } else {
            Record record = row.getRecord();
            if (record == null) {
                CommonUtils2.logErrorMessage("BaseRegularQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
                return;
            }
            ((QuotesSubscription) getSubscription()).openContractDetails(getActivity(), record, () -> openContractDetails(adapter, row, includeAllContractsInQd()));
        }
    }

    @Override
    public void onListItemClick(final int pos, final RecyclerView.Adapter p_adapter) {
        if (isAnimationRunning()) {
            CommonUtils2.logDebug("animation is running - do nothing on list item click");
            return;
        }
        super.onListItemClick(pos, p_adapter);
    }

    /**
     * True only when the swiper exists and reports a page change in progress.
     */
    public boolean isAnimationRunning() {
        return m_pageSwiper != null && m_pageSwiper.isPageChanging();
    }

    /**
     * Holds one page's view and its row list. The constructor sets the divider, turns off item
     * animations, forwards horizontal-scroll state to the swiper, routes row taps and attaches a
     * visible-rows scroll listener. The page view's tag points at its list.
     */
    public class QuotePageViewHolder extends PageSwiper.PageViewHolder<QuotesAdapter> {
        public final VisibleRowsScrollListener scrollListener;
        public final OneWayScrollPaceableRecyclerView rowsList;

        public QuotePageViewHolder(QuotesAdapter adapter, View page, OneWayScrollPaceableRecyclerView rowsList) {
            super(adapter, page, rowsList);
            this.rowsList = rowsList;
            rowsList.addItemDecoration(new ListDividerDecoration(getContext()));
            rowsList.setItemAnimator(null);
            // Whenever the list reports whether it can scroll horizontally, onHScrolled passes
            // that flag on to the swiper's swipe method.
            rowsList.setHScrollListener(this::onHScrolled);
            rowsList.setOnRowClickListener(m_listItemClick);
            // a tapped row asks its adapter's listener (the row takes the tap before the list)
            adapter.setRowClickListener(m_listItemClick);
            scrollListener = new VisibleRowsScrollListener();
            rowsList.addOnScrollListener(scrollListener);
            page.setTag(rowsList);
        }

        private void onHScrolled(boolean canScroll) {
            pageSwiper().swipe(canScroll);
        }

        /**
         * After the base release it clears the horizontal-scroll listener, the row click listener
         * and the scroll listener that the constructor registered on the list.
         */
        @Override
        public void release() {
            super.release();
            OneWayScrollPaceableRecyclerView listView = getRecyclerView();
            listView.setHScrollListener(null);
            listView.setOnRowClickListener(null);
            listView.removeOnScrollListener(scrollListener);
        }

        /**
         * After attaching, the visible rows are computed again from the list with the flag set to
         * true.
         */
        @Override
        public void onAttached() {
            super.onAttached();
            scrollListener.updateVisibleRows(rowsList, true);
        }
    }

    /**
     * Adds subscription handling to page switching. onPageSwitching saves the state of the
     * outgoing page and unsubscribes it. onPageSelect updates the tracker index, subscribes the
     * incoming page, restores its scroll state and schedules a refresh of its rows.
     */
    public class QuotePageSwiper extends PageSwiper<QuotesAdapter> {

        public QuotePageSwiper(QuotesView<QuotesAdapter> quotesView, ViewFlipper viewFlipper, boolean populateOnlyCurrentPage) {
            super(quotesView, viewFlipper, populateOnlyCurrentPage);
        }

        /**
         * Does nothing when there is no current holder; otherwise it runs the same refresh-or-load
         * step as onPageSelect.
         */
        public void loadCurrentPage() {
            PageViewHolder<QuotesAdapter> currentHolder = getCurrentHolder();
            if (currentHolder != null) {
                scheduleRowsRefresh(currentHolder.getAdapter());
            }
        }

        /**
         * When the adapter's data is ready, its visible rows are refreshed 600 ms later through a
         * post on the current holder's list; with no current holder nothing is scheduled. When the
         * data is not ready, onLoaded runs at once with the adapter's page.
         */
        public final void scheduleRowsRefresh(final QuotesAdapter adapter) {
            if (adapter.isDataReady()) {
                PageViewHolder<QuotesAdapter> currentHolder = m_pageSwiper.getCurrentHolder();
                if (currentHolder != null) {
                    // refresh in 0.6 second
                    currentHolder.getRecyclerView().postDelayed(() -> refreshAdapterRows(adapter), 600L);
                }
            } else {
                adapter.onLoaded(adapter.getPage());
            }
        }

        public static void refreshAdapterRows(QuotesAdapter adapter) {
            adapter.refreshVisibleRows();
        }

        /**
         * The direction comes from comparing the target with the tracker's current index. For
         * example, going from 1 to 3 animates forward, from 3 to 1 animates backward, and 2 to 2
         * shows the page without animation. afterChange is passed in all three cases.
         */
        public void gotoPageAnimated(int p_newPage, Runnable afterChange) {
            PageIndex pageIndex = new PageIndex(p_newPage);
            int oldIndex = currentPageIndex();
            if (p_newPage > oldIndex) {
                showPageForward(pageIndex, afterChange);
            } else if (p_newPage < oldIndex) {
                showPageBackward(pageIndex, afterChange);
            } else {
                CommonUtils2.logMessage("QuotePageSwiper.gotoPage() no page change animation required");
                showPageWithoutAnimation(pageIndex, afterChange);
            }
        }

        public void gotoPage2(int p_newPage) {
            gotoPageAnimated(p_newPage, null);
        }

        /**
         * Set in onPageSwitching, and only when RenderStats is enabled; onSwitchStart and
         * onPageSelect log the time since then in milliseconds. For example, 45,000,000 ns divided
         * by 1e6 logs 45.0 ms.
         */
        public long animationStartTime;

        @Override
        public void onSwitchStart() {
            if (RenderStats.enabled) {
                CommonUtils2.logErrorMessage("animationStarted in " + (System.nanoTime() - animationStartTime) / 1e6 + " ms");
                RenderStats.logStats("animationStarted");
            }
        }

        @Override
        public void onPageViewRemoved(View pageView) {
            if (RenderStats.enabled) {
                RenderStats.logAndReset("onAfterChange+");
            }
        }

        /**
         * False while there is no subscription, and so no tracker; otherwise the tracker decides.
         * canShowNext follows the same rule.
         */
        @Override
        public boolean canShowPrevious() {
            return pageTracker() != null && pageTracker().hasPreviousPage();
        }

        @Override
        public boolean canShowNext() {
            return pageTracker() != null && pageTracker().hasNextPage();
        }

        /**
         * Runs after the swiper lands on a page. It syncs the tracker index, makes sure a holder
         * exists, then subscribes the new page's adapter, restores its layout and scroll state,
         * and schedules a refresh of its rows.
         */
        @Override
        public void onPageSelect(PageIndex curIndex) {
            // Turns the tabs back on; onViewCreatedGuarded turns them off when no page holder
            // exists yet.
            m_tabView.setEnabled(true);

            // NEXT and PREVIOUS are resolved against the tracker's old index, so this must run
            // before setCurrentPageIndex. From page 2, NEXT resolves to 3.
            int newPage = resolveIndex(curIndex);

            pageTracker().setCurrentPageIndex(newPage);
            PageViewHolder<QuotesAdapter> holder = getCurrentHolder();

            // When no holder exists for the new index, the missing pages are added and the lookup
            // runs again; the code after this expects a holder.
            if (holder == null) {
                addMissingPages();
                holder = getCurrentHolder();
            }

            QuotesAdapter currentAdapter = holder.getAdapter();

            if (BaseRegularQuotesFragment.this instanceof QuotesFragment) {
                final String pageMsg = "onAfterChange.currentAdapter.loadPage:" + currentAdapter.getPage();
                QuotesTableRow.logDebug(pageMsg);
            }

            // Data is loaded and the shared row listener from onResumeGuarded is attached before
            // subscribing.
            currentAdapter.onLoaded(currentAdapter.getPage());
            currentAdapter.setRowListener(m_tableRowListener);

            // Every held page is unsubscribed, the current one included, and only then is the
            // current one subscribed; in the other order the current page would end up
            // unsubscribed.
            unsubscribeOtherPages();
            currentAdapter.subscribeData();

            updatePageIndicator();
            checkDataAvailability();

            RecyclerView list = holder.getRecyclerView();
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) list.getLayoutManager();
            // Remeasuring is turned on before the scroll state is restored and the layout state is
            // reset; onPageSwitching turns it off for the outgoing page.
            layoutManager.setRemeasureOnLayout(true);
            currentAdapter.restoreState(list);
            layoutManager.resetLayoutState(false);

            // refreshes the rows later if the data is ready, loads it otherwise
            scheduleRowsRefresh(currentAdapter);

            // After the page-level subscription, row subscriptions are requested through the
            // subscription.
            quotesSubscription().subscribeRows();

            if (RenderStats.enabled) {
                CommonUtils2.logErrorMessage("animationFinished in " + (System.nanoTime() - animationStartTime) / 1e6 + " ms");
            }
            getActivity().removeDialog(82);
        }

        /**
         * Unsubscribes the adapters of all held pages; the current one is subscribed again afterwards.
         */
        public final void unsubscribeOtherPages() {
            for (PageSwiper.PageViewHolder<QuotesAdapter> pageViewHolder : getPageHolders()) {
                QuotesAdapter otherAdapter = pageViewHolder.getAdapter();

                // Unsubscribe returns true only if the page was forcefully unsubscribed
                if (otherAdapter.unsubscribeData(false)) {
                    QuotesTableRow.logDebug("page " + otherAdapter.getPage() + " was forcefully unsubscribed while subscribing other page");
                }
            }
        }


        @Override
        public void onPageSwitching(PageIndex curIndex) {
            if (RenderStats.enabled) {
                RenderStats.logAndReset("onBeforeChange");
                animationStartTime = System.nanoTime();
            }

            PageTracker pageTracker = pageTracker();
            if (pageTracker != null) {
                PageViewHolder<QuotesAdapter> currentHolder = getCurrentHolder();
                if (currentHolder != null) {
                    QuotesAdapter adapter = currentHolder.getAdapter();
                    QuotesTableRow.logDebug("QuotePageSwiper.onBeforeChange page index " + resolveIndex(curIndex) + "; currentPageIndex:" + pageTracker.getCurrentPageIndex() + "; page:"
                            + adapter.getPage() + "; isSubscribed=" + adapter.isSubscribed());

                    adapter.saveState(currentHolder.getRecyclerView());
                    adapter.unsubscribeData();
                    adapter.detachRows();

                    ((FixedColumnTableLayoutManager) currentHolder.getRecyclerView().getLayoutManager()).setRemeasureOnLayout(false);
                }
            } else {
                CommonUtils2.logWarning("onBeforeChange with no current page");
            }
        }

        @Override
        public void reloadPages() {
            super.reloadPages();
            int index = pageTracker().getCurrentPageIndex();
            CommonUtils2.logMessage("QuotePageSwiper.refreshView() pageIndex=" + index);
            gotoPage2(index);
        }

    }

    /**
     * Total item count across all pages above which onResumeGuarded fills only the current page.
     */
    private static final int ALL_PAGES_ITEMS_COUNT_THRESHOLD = 1000;

    @Override
    public PageSwiper.PageViewHolder<QuotesAdapter> getCurrPageControlHolder() {
        return m_pageSwiper != null ? m_pageSwiper.getCurrentHolder() : null;
    }

    /**
     * Limit that the add-tab click checks against the tracker's page count.
     */
    public int pageNumberLimit() {
        return PageTracker.MAX_PAGES;
    }

    @Override
    public int currentPageIndex() {
        return pageTracker().getCurrentPageIndex();
    }

    @Override
    public PageTracker pageTracker() {
        // Null while there is no subscription; canShowPrevious, canShowNext and the add-tab click
        // check for this.
        return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
    }

    @Override
    public int resolveIndex(PageSwiper.PageIndex index) {
        return index == PageSwiper.PageIndex.NEXT ? currentPageIndex() + 1
                : index == PageSwiper.PageIndex.PREVIOUS ? currentPageIndex() - 1 : index == null ? currentPageIndex() : index.getIndex();
    }

    @Override
    public void restoreCurrentPage() {
        PageSwiper.PageViewHolder<QuotesAdapter> currPageControlHolder = getCurrPageControlHolder();
        if (currPageControlHolder != null) {
            getCurrentAdapter().restoreState(currPageControlHolder.getRecyclerView());
        }
    }

    /**
     * Before the swiper exists, the query is stored and nothing else happens. Afterwards a
     * trimmed, upper-cased query is matched as a prefix of each row's description, underlying or
     * trading class. Matches are de-duplicated by contract reference through equals, so a contract
     * found on two pages counts once.
     */
    public void searchForTicker(CharSequence toSearchFor) {
        if (m_pageSwiper != null) {
            String toSearch = toSearchFor.toString().trim();
            // A blank query returns here, before m_toSearchFor is cleared.
            if (toSearch.length() == 0) {
                return;
            }
            String toFind = toSearch.toUpperCase();
            final List<QuotePersistentItem> found = new ArrayList<>();
            final List<ComboContract> conIdExRefs = new ArrayList<>();

            List<QuotePage> pages = pageTracker().getPages();
            int pageIdx = -1;
            String cos = null;
            for (int i = 0, ps = pages.size(); i < ps; i++) {
                QuotePage qp = pages.get(i);
                List<QuotePersistentItem> contracts = qp.getRows();
                for (int j = 0, cs = contracts.size(); j < cs; j++) {
                    QuotePersistentItem contract = contracts.get(j);
                    String desc = contract.getDescription1();
                    boolean match = StringUtils.isNotEmpty(desc) && desc.toUpperCase().startsWith(toFind);
                    if (!match) {
                        match = StringUtils.nullToEmpty(contract.getUnderlying()).toUpperCase().startsWith(toFind);
                    }
                    if (!match) {
                        match = StringUtils.nullToEmpty(contract.getTradingClass()).toUpperCase().startsWith(toFind);
                    }
                    if (match) {
                        ComboContract contractId = contract.getConIdExRef();
                        // The first row with a given reference is kept and its page index and
                        // unique key are recorded, while later duplicates are skipped. With
                        // exactly one result, pageIdx is the page where that contract first
                        // appears. Rows with a null reference all count as one entry, because
                        // contains matches null.
                        if (!conIdExRefs.contains(contractId)) {
                            found.add(contract);
                            conIdExRefs.add(contractId);

                            ComboContract co = contract.getConIdExRef();
                            cos = co != null ? co.getUniqueKey() : null;
                            pageIdx = i;
                        }
                    }
                }
            }

            int totalResults = found.size();
            // With no results a toast appears. With one, the fragment moves to its page and then
            // expands the row by its unique key. With more, a results screen opens titled with the
            // upper-cased query.
            if (totalResults == 0) {
                Toast.makeText(getContext(), AndroidResources.getString(R.string.NO_TICKERS_FOUND), Toast.LENGTH_SHORT).show();
            } else {
                if (totalResults == 1) {
                    String co = cos;
                    gotoPage(pageIdx, new Runnable() {
                        public void run() {
                            expandRow(co, true);
                        }
                    });
                } else {
                    displaySearchResultsActivity(toFind, found, totalResults);
                }
            }
            m_toSearchFor = null;
        } else {
            m_toSearchFor = toSearchFor;
        }
    }

    /**
     * Copies the first totalResults items into Contract objects and passes them with the query as
     * the page name; totalResults must not exceed found.size(). Opening the screen is left to
     * behaviour().
     */
    public void displaySearchResultsActivity(String pageName, List<QuotePersistentItem> found, int totalResults) {

        final Intent intent = new Intent(getContext(), QuotesSearchActivity.class);
        final Contract[] arrayToPass = new Contract[totalResults];
        for (int i = 0; i < totalResults; i++) {
            QuotePersistentItem contract = found.get(i);
            arrayToPass[i] = new Contract(contract);
        }
        intent.putExtra("atws.quotes.contracts", arrayToPass);
        intent.putExtra("atws.quotes.pageName", pageName);

        behaviour().openSearchResults(intent);
    }

    /**
     * Replays a search saved while the swiper did not exist yet.
     */
    public void searchForTickerIfNeeded() {
        if (m_toSearchFor != null) {
            searchForTicker(m_toSearchFor);
        }
    }

    /**
     * Both gotoPage overloads expect the swiper to exist, as they call it without a null check.
     */
    public void gotoPage(int p_page) {
        m_pageSwiper.gotoPage2(p_page);
    }

    public void gotoPage(int p_page, final Runnable afterChange) {
        m_pageSwiper.gotoPageAnimated(p_page, afterChange);
    }

    /**
     * An empty key does nothing. Otherwise the expand rules run on the current adapter and the
     * cell for that key is updated with -1. With runWithReset, and only while attached, the list
     * later scrolls to the selected row. For example, a selected row at sorted index 7 leads to
     * scrollToPosition(7), posted so that it runs after pending layout.
     */
    public void expandRow(final String cos, final boolean runWithReset) {
        if (StringUtils.isNotEmpty(cos)) {
            final QuotesAdapter adapter = getCurrentAdapter();
            adapter.applyExpandLogic();
            adapter.updateCell(cos, -1);

            if (runWithReset && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        List<QuotesTableRow> sortedRows = adapter.getSortedRows();
                        QuotesTableRow selectedRow = (QuotesTableRow) adapter.getSelectedRow();
                        if (sortedRows != null && selectedRow != null) {
                            int rowIndex = sortedRows.indexOf(selectedRow);
                            PageSwiper.PageViewHolder<QuotesAdapter> pageControlHolder = getCurrPageControlHolder();
                            // Skips the scroll when the selected row is not among the sorted rows
                            // (indexOf gives -1) or there is no current page holder.
                            if (rowIndex >= 0 && pageControlHolder != null) {
                                final OneWayScrollPaceableRecyclerView recyclerView = pageControlHolder.getRecyclerView();
                                recyclerView.post(() -> scrollTo(recyclerView, rowIndex));
                            }
                        }
                    }

                    private static void scrollTo(OneWayScrollPaceableRecyclerView recyclerView, int rowIndex) {
                        recyclerView.scrollToPosition(rowIndex);
                    }
                });
            }
        }
    }

    @Override
    public void scrollToRowInt(QuotesAdapter adapter, int idx, QuotePersistentItem quotePersistentItem) {
        QuotesTableRow r = (QuotesTableRow) adapter.getRowAt(idx);
        if (r.isEnabled2()) {
            expandRow(r.getSource().getConIdExSymbol(), false);
        }
    }

    /**
     * Selects the tab for the tracker's current index when enough tabs exist. That selection fires
     * onTabSelected, which skips navigation because the position already equals the current index,
     * so there is no loop.
     */
    public void updatePageIndicator() {
        int currentPage = currentPageIndex();
        if (m_tabView != null && m_tabView.getTabCount() > currentPage) {
            m_tabView.getTabAt(currentPage).select();
        }
    }

    /**
     * Returns a new, empty list on each call.
     */
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> result = new ArrayList<>();
        return result;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quotes_new, container, false);

        m_quotesLayout = view.findViewById(R.id.quotes_layout);
        m_loadingLayout = view.findViewById(R.id.loading_layout);
        m_loadingSign = view.findViewById(R.id.loading_sign);

        View add = view.findViewById(R.id.add_tab_text);

        add.setOnClickListener((e) -> {
            PageTracker tracker = pageTracker();
            if (tracker != null) {
                // Adding a tab is refused once the page count reaches PageTracker.MAX_PAGES; the
                // swiper then jumps back to the current page.
                if (tracker.getPageCount() < pageNumberLimit()) {
                    // Id 103 is built by onCreateAddPageDialog.
                    showDialog(103);
                } else {
                    BaseUIUtil.showSnackbarNoOffset(getActivity(), getView(), AndroidResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(pageNumberLimit())), false);
                    // Going back to the current index shows that page again without animation,
                    // because the index does not change.
                    m_pageSwiper.gotoPage2(currentPageIndex());
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        createPageIndicator();
        if (getCurrPageControlHolder() == null) {
            m_tabView.setEnabled(false);
        }
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Collections.singletonList("atws.SCROLL_UP_ACTION"),
                (context, intent) -> {
                    // Acts only when the swiper and its current holder exist. The lambda returns
                    // Unit.INSTANCE as the Kotlin callback type requires.
                    if (m_pageSwiper != null && m_pageSwiper.getCurrentHolder() != null) {
                        OneWayScrollPaceableRecyclerView recyclerView = m_pageSwiper.getCurrentHolder().getRecyclerView();
                        if (recyclerView != null) {
                            recyclerView.smoothScrollToPosition(-10);
                        }
                    }
                    return Unit.INSTANCE;
                }
        ));
    }

    /**
     * Builds the tabs and listens for selection: a tapped tab at a different position sends the
     * swiper to that page. Reselect and unselect are ignored. The indicator is then synced to the
     * current page.
     */
    public void createPageIndicator() {
        m_tabView = (TabLayout) findViewById(R.id.tabs);
        initTabs();
        m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position != currentPageIndex()) {
                    m_pageSwiper.gotoPage2(position);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
        updatePageIndicator();
    }

    @Override
    public QuotePageSwiper pageSwiper() {
        return m_pageSwiper;
    }


    public void showNextPage() {
        m_pageSwiper.showNextPage();
    }

    public void showPrevPage() {
        m_pageSwiper.showPreviousPage();
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        if (m_pageSwiper != null) {
            PageSwiper.PageViewHolder<QuotesAdapter> currPageControlHolder = getCurrPageControlHolder();
            if (currPageControlHolder != null) {
                return currPageControlHolder.getAdapter();
            }
        }
        return null;
    }

    @Override
    public QuotesAdapter getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    public void hideTabs() {
        View hideTabs = findViewById(R.id.tabs);
        hideTabs.setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        switch (id) {
            case 103:
                return onCreateAddPageDialog(id);
            case 141:
                // The library tab stays null unless the args carry one; a null tab selects the
                // save-to-storage path in both buttons below.
                WatchlistToCcpStorageMgr.LibraryTab libraryTab = null;
                if (null != args && args.containsKey("atws.activity.ccp_cloud.watchlist.tab")) {
                    libraryTab = (WatchlistToCcpStorageMgr.LibraryTab) args.getSerializable("atws.activity.ccp_cloud.watchlist.tab");
                }
                CommonUtils2.logMessageWithFlag("BaseQuotesFragment: show WATCH_LIST_CCP_S3_IMPORT_DIALOG, libraryTab=" + libraryTab, true);
                // The SYSTEM tab gets the predefined-lists message; the USER tab and null get the
                // general import question.
                var message = WatchlistToCcpStorageMgr.LibraryTab.SYSTEM == libraryTab ?
                        AndroidResources.getJoinedString(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS, "${mobileTws}") :
                        AndroidResources.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);
                // libraryTab is assigned twice, so it is not effectively final; the lambdas below
                // need this copy.
                var tabForDialog = libraryTab;
                return BaseUIUtil.createAlertBuilder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.YES, (dialog, id2) -> {
                            CommonUtils2.logMessage("BaseQuotesFragment: user confirmed WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                            if (tabForDialog == null) {
                                quotesSubscription().saveWatchlistToCcp(true);
                            } else {
                                openWatchlistLibrary(tabForDialog);
                            }
                            WatchlistToCcpStorageMgr.resetUserMigrationFlags();
                        })
                        .setNegativeButton(R.string.NO, (dialog, id2) -> {
                            CommonUtils2.logMessage("BaseQuotesFragment: user rejected WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                            WatchlistToCcpStorageMgr.resetUserMigrationFlags();
                            if (tabForDialog == null) {
                                quotesSubscription().saveWatchlistToCcp(false);
                            }
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).baseLogic().handleImportRejected((BaseActivity) activity);
                            }
                        })
                        .setCancelable(false).create();

            case 5:
                return onCreateRenamePageDialog(id, args);
            case 80:
                // Confirming stores the setting, sets the loading flag and calls onResumeGuarded
                // again. Because the swiper already exists, that call skips construction and only
                // runs the base resume, the restore, the row expand and the pager focus.
                return BaseUIUtil.createTitledDialog(getContext(), "", R.string.SYNC_COLUMNS, R.string.CANCEL, () -> {
                    TwsPersistentSettings.instance.setSyncColumnsLayout(true);
                    quotesSubscription().setLoadingFlag(true);
                    onResumeGuarded();
                }, null, AndroidResources.getString(R.string.SYNC_COLUMNS) + "?");
            case 202:
                return BaseUIUtil.createTitledDialog(getContext(), AndroidResources.getString(R.string.UNSYNC_COLUMNS_DESCRIPTION), R.string.UNSYNC_COLUMNS, R.string.CANCEL, () -> {
                    TwsPersistentSettings.instance.setSyncColumnsLayout(false);
                    quotesSubscription().setLoadingFlag(true);
                    onResumeGuarded();
                }, null, AndroidResources.getString(R.string.UNSYNC_COLUMNS) + "?");

            default:
                return super.onCreateDialog(id, args, activity);
        }
    }

    /**
     * The validator trims the name. An empty name shows a snackbar. A free name adds the page,
     * rebuilds the tabs and jumps to page 0, while a taken name shows a snackbar. The field is
     * cleared in both non-empty cases, and every path returns true.
     */
    private Dialog onCreateAddPageDialog(int id) {
        InputValidator validator = cs -> {
            String newName = m_pageNameEditor.getText().toString().trim();

            FragmentActivity activity = getActivity();

            if (StringUtils.isEmptyText(newName)) {
                BaseUIUtil.showSnackbarNoOffset(activity, getView(), AndroidResources.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                return true;
            }

            PageTracker mgr = pageTracker();
            if (mgr.isPageNameAvailable(newName)) {
                mgr.addPage(newName);
                registerPage();
                m_pageSwiper.gotoPage2(0);
            } else {
                BaseUIUtil.showSnackbarNoOffset(activity, getView(), AndroidResources.getString(R.string.PAGE_NAME_ALREADY_USED), false);
            }
            m_pageNameEditor.getText().clear();
            return true;
        };
        InputValidator.DialogWithInput dialog = AppUiUtil.createRenameDialog(R.layout.page_add_dialog, activity(), id, AndroidResources.getString(R.string.NAME_YOUR_WATCHLIST), AndroidResources.getString(R.string.WATCHLIST_NAME), null, AndroidResources.getString(R.string.SAVE), validator);

        // When the dialog closes, the tab for the current page is selected again, so the strip
        // matches the shown page.
        dialog.getDialog().setOnDismissListener(dialog1 -> {
            if (m_tabView.getTabCount() > currentPageIndex()) {
                m_tabView.getTabAt(currentPageIndex()).select();
            }
        });
        // Captured after the dialog is built; the validator reads the field only when it runs, so
        // it sees this editor.
        m_pageNameEditor = dialog.getEditText();
        m_pageNameEditor.setFilters(new InputFilter[]{new WatchlistNameInputFilter(getActivity())});

        return dialog.getDialog();
    }

    /**
     * The validator renames the current page when the tracker accepts the name. If not, it shows a
     * toast and returns false, unlike the add dialog. The title comes from RENAME_PAGE_TITLE in
     * the args, or the default rename title.
     */
    private Dialog onCreateRenamePageDialog(int id, Bundle extras) {
        InputValidator validator = cs -> {
            String newName = m_pageRenameEditor.getText().toString().trim();
            if (pageTracker().isRenameAvailable(newName)) {
                renamePage(newName);
            } else {
                Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        };

        int titleId = (extras == null || !extras.containsKey(RENAME_PAGE_TITLE)) ? R.string.RENAME_WATCHLIST : extras.getInt(RENAME_PAGE_TITLE);

        InputValidator.DialogWithInput dialog = AppUiUtil.createRenameDialog(R.layout.page_add_dialog, activity(), id, AndroidResources.getString(titleId), AndroidResources.getString(R.string.WATCHLIST_NAME), null, AndroidResources.getString(R.string.SAVE), validator);
        m_pageRenameEditor = dialog.getEditText();
        m_pageRenameEditor.setFilters(new InputFilter[]{new WatchlistNameInputFilter(getActivity())});
        return dialog.getDialog();
    }

    /**
     * A blank name is ignored. Otherwise the tracker renames the current page, and the matching
     * tab's text is updated when that tab exists.
     */
    private void renamePage(String newName) {
        if (!StringUtils.isEmptyText(newName)) {
            pageTracker().renameCurrentPage(newName);
            if (m_tabView != null && m_tabView.getTabCount() > currentPageIndex()) {
                m_tabView.getTabAt(currentPageIndex()).setText(newName);
            }
        }
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 5: {
                PageTracker mgr = pageTracker();
                // When there is no tracker, the editor is left as is, yet the case still returns
                // true.
                if (mgr != null) {
                    QuotePage page = mgr.getCurrentPage();
                    String oldName = "";
                    if (page != null) {
                        oldName = mgr.getPageName(page);
                    }

                    if (oldName.length() > 32) {
                        oldName = oldName.substring(0, 32);
                    }
                    m_pageRenameEditor.setText(oldName);
                    if (StringUtils.isNotEmpty(oldName)) {
                        m_pageRenameEditor.setSelection(0, m_pageRenameEditor.getText().length());
                    }
                }
                return true;
            }
            case 80:
                MessageDialog2 messageDialog = (MessageDialog2) dialog;
                messageDialog.setMessage(AndroidResources.getString(R.string.SYNC_COLUMNS_DESCRIPTION_));
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * On the UI thread it clears the tracker's changed flag, marks a reload pending so that the
     * check in refreshIfNeeded passes, and clears the loading flag. It then refreshes, ignoring
     * any tab index from the arguments.
     */
    private void onTabsEdited() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                pageTracker().setChanged(false);
                quotesSubscription().markReloadPending();
                quotesSubscription().setLoadingFlag(false);
                refreshIfNeeded(true);
            }
        });
    }

    /**
     * The current adapter is marked not ready for layout at once. On the next pass of the calling
     * thread's looper it subscribes again, fully resets the list's layout state when a list
     * exists, and notifies the change.
     */
    private void onColumnsEdited() {
        final QuotesAdapter adapter = getCurrentAdapter();
        adapter.setLayoutReady(false);
        new Handler().post(new Runnable() {
            public void run() {
                adapter.subscribeData();
                PageSwiper.PageViewHolder<QuotesAdapter> holder = getCurrPageControlHolder();
                RecyclerView list = holder != null ? holder.getRecyclerView() : null;
                if (list != null) {
                    ((FixedColumnTableLayoutManager) list.getLayoutManager()).resetLayoutState(true);
                }
                adapter.notifyChange();
            }
        });
    }


    /**
     * Tabs are rebuilt after the swiper gains a holder for the new page, so the tab count matches
     * the page list again.
     */
    private void registerPage() {
        m_tabView.removeAllTabs();
        m_pageSwiper.addMissingPages();
        initTabsAndUpdateIndicators();
    }

    /**
     * The two arrays run in parallel: page names and, at the same index, a String array of row
     * keys. For each named page that exists, each key is looked up among the current adapter's
     * rows. The row is added when found, or when missing rows are allowed, and not already on that
     * page. A name the tracker does not know gives -1 and is skipped, so the values array must be
     * at least as long as the names array.
     */
    public void moveQuoteRows(String[] editedTabWasOrder, Object[] editedTabWasOrderValues) {
        QuotesAdapter adapter = getCurrentAdapter();
        for (int i = 0; i < editedTabWasOrder.length; i++) {
            String tabName = editedTabWasOrder[i];
            String[] values = (String[]) editedTabWasOrderValues[i];
            int movedPageIdx = pageTracker().indexOfPage(tabName);
            if (values.length > 0 && movedPageIdx >= 0) {
                QuotePage p = pageTracker().getPage(movedPageIdx);
                for (String coSymbols : values) {
                    QuotePersistentItem item = BaseQuotesFragment.getRowByConidFromRows(adapter.getRows(), coSymbols);
                    if ((item != null || AppConfig.getInstance().allowMissingRows()) && !p.getRows().contains(item)) {
                        p.addItem(item);
                    } else {
                        CommonUtils2.logErrorMessage("onSymbolsEdited: Failed to add symbol to page " + coSymbols);
                    }
                }
            }
        }
    }

    /**
     * Null data or null extras do nothing. Rows moved to other pages are applied first, then
     * modified page content, and finally data availability is checked again.
     */
    public void onSymbolsEdited(Intent data) {
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null) {
            if (extras.containsKey("atws.form.quotes.quotesOtherPageList")) {
                String[] editedTabWasOrder = extras.getStringArray("atws.form.quotes.quotesOtherPageList");
                Object[] editedTabWasOrderValues = (Object[]) extras.getSerializable("atws.form.quotes.quotesOtherPageListValues");
                if (editedTabWasOrderValues != null && editedTabWasOrderValues.length > 0) {
                    moveQuoteRows(editedTabWasOrder, editedTabWasOrderValues);
                }
            }
            String[] modifiedEditedContent = extras.getStringArray("atws.form.quotes.quotesPageContentModified");
            if (modifiedEditedContent != null) {
                onPageContentChanged(modifiedEditedContent);
            }
            checkDataAvailability();
        }
    }


    public void openTabEditPage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            QuoteTabEditActivity.openTabEditPage(activity);
        }
    }

    /**
     * Opens the column chooser for the shared column setup of the current page and this layout
     * type; the result arrives through the COLUMNS_CHOOSER request code.
     */
    public void onColumnsConfigure(BaseActivity activity) {
        WebAppColumnsChooserActivity.startActivityForResult(activity, TableColumnFactory.sharedColumn(getCurrentAdapter().getPage(), layoutType()));
    }

    @Override
    public void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SYMBOL_SEARCH_CHOOSER_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String tickerToSearch = data.getStringExtra("atws.selectcontract.local_search_text");
                    if (tickerToSearch != null) {
                        searchForTicker(tickerToSearch);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.EDIT_PAGE && data != null) {
                onSymbolsEdited(data);
            } else if (requestCode == RequestCodes.COLUMNS_CHOOSER) {
                onColumnsEdited();
            } else if (requestCode == RequestCodes.REQUEST_OPEN_TAB_EDIT) {
                onTabsEdited();
            } else {
                super.onActivityResultInt(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        if (Control.isDebugEnabled()) {
            CommonUtils2.logDebug(" QuotesFragment.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }
        if (requestCode == RequestCodes.COLUMNS_CHOOSER) {
            quotesSubscription().markReloadPending();
        } else if (requestCode == RequestCodes.SCANNER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ScannerDetails scannerDetails = ScannerActivityBase.scannerParamsFromIntent(data);
                quotesSubscription().saveChangedScanner(scannerDetails);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String scannerError = data.getStringExtra("SCANNER_ERROR");
                BaseUIUtil.showSnackbarNoOffset(getActivity(), ((BaseActivity) getActivity()).contentView(), scannerError, false);
            }
        }
        super.setActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a local search in watchlist mode; its result comes back through
     * onActivityResultDelayed, where searchForTicker runs. It always returns true.
     */
    public boolean startSearch(Activity book) {
        Intent searchIntent = SelectContractIntents.createLocalSearchIntent(book, AndroidResources.getString(R.string.GO_TO_SYMBOL_ON_WATCHLIST), LightweightSearcher.SearchMode.WATCHLIST);
        startActivityForResult(searchIntent, RequestCodes.SYMBOL_SEARCH_CHOOSER_CODE);
        return true;
    }

    /**
     * The first true check picks the case. The scanner check shows dialog 141 with no bundle, so
     * Yes saves to storage. Otherwise the edit check shows it with the USER tab, and then the
     * subscribe check shows it with the SYSTEM tab. For example, a false first check and a true
     * edit check make Yes open the library on the USER tab. The result is stored in
     * m_needsFenleMexImport and returned.
     */
    public boolean displayImportDialogIfNeeded() {
        QuotesSubscription quotesSubscription = (QuotesSubscription) getOrCreateSubscription();

        boolean askConfirmS3import = quotesSubscription.canUseScanner();
        CommonUtils2.logMessageWithFlag("displayImportDialogIfNeeded() allowCloud=" + Control.getInstance().getAllowedFeatures().isCloudAllowed() +
                "; askConfirmS3import=" + askConfirmS3import, true);
        boolean needImport = false;
        Bundle bundle = null;
        if (askConfirmS3import) {
            CommonUtils2.logMessageWithFlag("displayImportDialogIfNeeded.needS3Import", true);
            needImport = true;
        } else if (quotesSubscription.canEditWatchlist()) {
            CommonUtils2.logMessage("displayImportDialogIfNeeded.reservedIdsFound");
            bundle = new Bundle();
            bundle.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.USER);
            needImport = true;
        } else if (quotesSubscription.canSubscribeWatchlist()) {
            CommonUtils2.logMessage("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");
            bundle = new Bundle();
            bundle.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.SYSTEM);
            needImport = true;
        }

        CommonUtils2.logMessageWithFlag("displayImportDialogIfNeeded:needImport=" + needImport, true);
        if (needImport) {
            showDialog(141, bundle);
        }
        return m_needsFenleMexImport = needImport;
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);

        if (m_needsFenleMexImport != null && !m_needsFenleMexImport) {
            Tooltip tooltip = TooltipFactory.getInstance().create(context, TooltipType.WATCHLIST_LIBRARY, Gravity.END | Gravity.TOP);
            View view = this.getActivity().findViewById(R.id.vertical_ellipsis_icon_id);
            ((BaseActivity) this.getActivity()).showTooltip(tooltip, view);
        }
    }


    /**
     * Placeholder row holder. When the FAB feature is not supported, two views are hidden and a
     * missing one is logged. On reset, the subscription's pending ids are added to the
     * clarification view, and only when there are some.
     */
    public class FakeRowViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder {

        /**
         * Field initializers run after super(itemView), so itemView is already set when this view
         * is built.
         */
        public final BelreLiaUi clarificationView = new BelreLiaUi(itemView, -1);

        public FakeRowViewHolder(View itemView) {
            super(itemView);
            if (!Control.getInstance().getAllowedFeatures().isFabSupported()) {
                View gfis = itemView.findViewById(R.id.gfis);
                View fabPlaceholder = itemView.findViewById(R.id.fab_placeholder);
                if (gfis != null) {
                    gfis.setVisibility(View.GONE);
                } else {
                    CommonUtils2.logErrorMessage("Missing GFIS view from fake row - unexpected");
                }
                if (fabPlaceholder != null) {
                    fabPlaceholder.setVisibility(View.GONE);
                } else {
                    CommonUtils2.logErrorMessage("Missing FAB placeholder view from fake row - unexpected");
                }
            }
        }

        @Override
        public void reset() {
            List<String> pendingIds = ((QuotesSubscription) BaseRegularQuotesFragment.this.getSubscription()).getPendingIds();
            if (!pendingIds.isEmpty()) {
                clarificationView.addClarificationTypes(pendingIds, BelreLiaOrigin.CONTRACT);
            }
        }
    }

    /**
     * Differs from QuotesAdapter only in building its placeholder rows as FakeRowViewHolder.
     */
    public class PageQuotesAdapter extends QuotesAdapter {
        public PageQuotesAdapter(BaseActivityDelegate activity, QuotePage page, boolean showHeader, RowListener rowListener, QuotesSubscription subscription, String layout) {
            super(activity, page, showHeader, rowListener, subscription, layout);
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View item) {
            return new FakeRowViewHolder(item);
        }
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean showHeader) {
        return new PageQuotesAdapter(this, page, showHeader, m_tableRowListener, quotesSubscription(), layoutType());
    }

    /**
     * The cast selects the ExpanderRowData overload instead of calling this one again; a state of
     * any other type throws ClassCastException.
     */
    public void onExpandedRowDataUpdate(ExpandedRowState expandedRowState) {
        onExpandedRowDataUpdate((ExpanderRowData) expandedRowState);
    }

    /**
     * Applies the row state as the sort model of the current adapter, and only when an adapter
     * exists.
     */
    public void onExpandedRowDataUpdate(ExpanderRowData expandedRowState) {
        BaseFixedColumnTableRowAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.applySortModel(expandedRowState);
        }
    }

    @Override
    public PageSwiper.PageViewHolder createPageViewHolder(QuoteAdapter adapter) {
        return createPageViewHolder((QuotesAdapter) adapter);
    }

    /**
     * Inflates a page with no parent and wraps it and its row list in a QuotePageViewHolder, which
     * wires the list's listeners.
     */
    public PageSwiper.PageViewHolder<QuotesAdapter> createPageViewHolder(QuotesAdapter adapter) {
        View page = getLayoutInflater().inflate(R.layout.quote_page, null, false);
        OneWayScrollPaceableRecyclerView rowsList = page.findViewById(R.id.quotes_list);
        return new QuotePageViewHolder(adapter, page, rowsList);
    }

    /**
     * Adds the current page to the stored watchlists. On success the primary panel, if any,
     * reloads its pages and the tab-edit refresh rebuilds this view. On error a snackbar shows the
     * message.
     */
    public void copyCurrentPage() {
        WatchlistToCcpStorageMgr.addWatchlistFromLibrary(pageTracker().getCurrentPage(), new Callback() {
            @Override
            public void onSuccess(Object source) {
                QuotesSubscription primaryPanel = SubscriptionManager.getPrimaryPanel();
                if (primaryPanel != null) {
                    primaryPanel.reloadPages(false);
                }
                onTabsEdited();
            }

            @Override
            public void onError(String message) {
                BaseUIUtil.showSnackbarNoOffset(BaseRegularQuotesFragment.this.getActivity(), getView(), message, false);
            }
        });
    }

    @Override
    public void addContractToNewPage(PageTracker pageTracker, final Contract[] contracts, int newPage, final int quickSearchPosition) {
        if (newPage == -1) {
            pageTracker.createNewPage();
            registerPage();
            newPage = 0;
        }
        pageSwiper().gotoPageAnimated(newPage, new Runnable() {
            public void run() {
                addContracts(contracts, quickSearchPosition);
                VerticalEllipsisForConfig.showHidePageConfigurationIcon(getActivity().getWindow().getDecorView(), DialogFactory.hasConfigItems(getActivity()));
            }
        });
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        CommonUtils2.logMessage(" openWatchlistLibrary:" + libraryTab);
        hideProgressBar();
        refreshIfNeeded(false);
        Activity ownerActivity = getActivityIfSafe();
        if (ownerActivity == null) {
            ownerActivity = AppPlatformHolder.getCurrentActivity();
        }
        if (ownerActivity != null) {
            ownerActivity.startActivity(WatchlistLibraryWebAppActivity.createIntent(ownerActivity, WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION, libraryTab));
        } else {
            CommonUtils2.logMessage("BaseRegularQuotesFragment.openWatchlistLibrary failed, no activity found");
        }
    }



    /**
     * Edit field of the rename dialog, set when onCreateRenamePageDialog builds it. Case 5 of
     * onPrepareDialog uses it, which relies on the dialog having been created first.
     */
    private EditText m_pageRenameEditor;


    @Override
    public void showProgressBar() {
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);
        m_loadingSign.removeCallbacks(m_loadingRunnable);
        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }


    @Override
    public void hideProgressBar() {
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A title that the tracker does not know, giving -1, is ignored.
     */
    public void goToPage(String title) {
        int position = pageTracker().indexOfPage(title);
        if (position != -1) {
            gotoPage(position);
        }
    }

    public void addOrRemoveFabPlaceHolder() {
    }

    @Override
    public String layoutType() {
        return "WATCHLIST";
    }

    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }
}
