/*
 * Drives the watchlist screen. It builds the page configuration menu for the current quote page,
 * reorders or copies rows that were edited elsewhere, and supplies the subscription and the
 * per-page adapter that fill the table. The inner WatchlistQuotesAdapter renders each page. Its
 * FakeRowViewHolder manages the extra row that shows the add, copy, empty or loading state,
 * depending on whether the page is read-only, how many rows it holds and whether the subscription
 * can subscribe yet. A shared Handler defers a landscape scroll until after the list is attached,
 * and the scrollAdjusted flag, cleared after symbol editing, keeps that scroll to once.
 */
package atws.activity.quotes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.fenlemex.ScannersWebAppActivity;
import atws.activity.fenlemex.WatchlistLibraryWebAppActivity;
import atws.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.Filter2;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import app.belrelia.BelreLiaUi;

import common.BaseUtils;

import contract.item.QuotePersistentItem;

import control.Control;

import crypto.BelreLiaOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.platform.ClientController;
import app.platform.SubscriptionManager;

import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;

import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;

import app.resources.AndroidResources;

import app.scanner.ScannerEditLogic;
import app.scanner.ScannerManager;

import app.ui.AppUiUtil;

import utils.ChangeTrackingList;
import utils.CommonUtils2;

public class QuotesFragment extends BaseRegularQuotesFragment implements RootContainerActivity.RootFragment {

    /**
     * Bound to the looper of the thread that creates the fragment; it is used to post the
     * attach-time scroll check so it runs after the current pass rather than during it.
     */
    private final Handler m_handler = new Handler();

    /**
     * Redraws every row of the current adapter so the fake row can show or hide its FAB
     * placeholder; does nothing while no adapter exists yet.
     */
    @Override
    public void addOrRemoveFabPlaceHolder() {
        RecyclerView.Adapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // Items are added in a fixed order: page-specific actions, a separator, the global
        // creation and management actions, a separator, the column sync switch, and a closing
        // separator.
        List<PageConfigContext<?>> pageConfigItemsList = new ArrayList<>();
        // While a page animation runs the menu comes back empty, so no item can act on a page that
        // is still changing.
        if (isAnimationRunning()) {
            CommonUtils2.logDebug("animation is running - no Page Configurable");
            return pageConfigItemsList;
        }
        FragmentActivity activity = getActivity();
        // Without a BaseActivity host there is nothing to start activities or show snackbars from,
        // so an empty list is returned.
        if (!(activity instanceof BaseActivity)) {
            return pageConfigItemsList;
        }

        final BaseActivity baseActivity = (BaseActivity) activity;
        final QuotePage page = pageTracker().getCurrentPage();

        // An editable watchlist offers add only while it has fewer than MAX_ROWS rows, edit only
        // when it has at least one row, and rename always. A read-only watchlist offers only a
        // save-as copy, and only if the user may save watchlists.
        if (page.isWatchlist()) {
            if (!page.isReadOnly()) {
                if (page.getRows().size() < QuotePage.MAX_ROWS) {
                    pageConfigItemsList.add(new PageConfigContext<>(R.string.ADD_INSTRUMENT, PageConfigContext.PageConfigType.ACTION, this::onAddQuote, null, "AddInstrument", R.drawable.ic_tws_overflow_add));
                }
                if (!page.getRows().isEmpty()) {
                    pageConfigItemsList.add(new PageConfigContext<>(R.string.EDIT_INSTRUMENTS, PageConfigContext.PageConfigType.ACTION, () -> openEditPage(baseActivity), null, "EditSymbols", R.drawable.watchlist_edit));
                }
                pageConfigItemsList.add(new PageConfigContext<>(R.string.RENAME_WATCHLIST, PageConfigContext.PageConfigType.ACTION, () -> showDialog(5), null, "EditWatchlistName", R.drawable.ic_rename));
            } else if (Control.getInstance().getAllowedFeatures().canSaveWatchlists()) {
                pageConfigItemsList.add(new PageConfigContext<>(R.string.SAVE_AS_WATCHLIST, PageConfigContext.PageConfigType.ACTION, this::copyCurrentPage, null, "SaveAsWatchlist", R.drawable.ic_duplicate));
            }
        } else if (Control.getInstance().getAllowedFeatures().canUseScanners() && page.isScanner()) {
            PageConfigContext.PageConfigType type = PageConfigContext.PageConfigType.ACTION;
            pageConfigItemsList.add(new PageConfigContext<>(R.string.SAVE_AS_WATCHLIST, type, this::copyCurrentPage, null, "SaveAsWatchlist", R.drawable.ic_duplicate));
            if (!page.isReadOnly() && ScannerEditLogic.canEditScanner(page.getScannerDefinition())) {
                pageConfigItemsList.add(new PageConfigContext<>(R.string.EDIT_SCANNER, type, () -> {
                    if (baseActivity.getContext() != null) {
                        startActivityForResult(ScannerManager.newScannerIntent(baseActivity, page.getName(), page.getScannerDefinition()), RequestCodes.EDIT_SCANNER);
                    }
                }, null, "EditScanner", R.drawable.watchlist_edit));
                pageConfigItemsList.add(new PageConfigContext<>(R.string.RENAME_SCANNER, type, () -> {
                    Bundle args = new Bundle();
                    // The rename dialog is shared with watchlists; this argument switches its
                    // title to the scanner wording.
                    args.putInt("BaseQuotesFragment.Dialog.Rename.PageTitle", R.string.RENAME_SCANNER);
                    showDialog(5, args);
                }, null, "EditScannerName", R.drawable.ic_rename));
            }
        }

        PageConfigContext sep = new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR);
        sep.setKeepOpen(true);
        sep.setSelected(true);
        pageConfigItemsList.add(sep);

        pageConfigItemsList.add(new PageConfigContext<>(R.string.NEW_WATCHLIST, PageConfigContext.PageConfigType.ACTION, () -> {
            // The limit is checked when the item is tapped, not when the menu is built. With a
            // limit of 10 and 10 pages, a snackbar reports the maximum and the creation dialog is
            // not opened.
            if (pageTracker().getPageCount() < pageNumberLimit()) {
                showDialog(103);
            } else {
                BaseUIUtil.showSnackbarNoOffset(baseActivity, getView(), AndroidResources.getFormattedString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(pageNumberLimit())), false);
            }
        }, null, "CreateNewWatchlist", R.drawable.ic_watchlist_new));

        if (Control.getInstance().getAllowedFeatures().canUseScanners()) {
            pageConfigItemsList.add(new PageConfigContext<>(R.string.NEW_ADVANCED_SCANNER, PageConfigContext.PageConfigType.ACTION, () -> {
                Context ctx = getContext();
                if (ctx != null) {
                    Intent intent = new Intent(ctx, ScannersWebAppActivity.class);
                    startActivity(intent);
                }
            }, null, "CreateScanner", R.drawable.ic_scanner));
        }

        // Library management needs both the save-watchlists feature and the client controller's
        // library permission.
        if (Control.getInstance().getAllowedFeatures().canSaveWatchlists() &&
                ClientController.getInstance().watchlistLibraryAllowed()) {
            pageConfigItemsList.add(new PageConfigContext<>(R.string.MANAGE_WATCHLISTS, PageConfigContext.PageConfigType.ACTION, () -> {
                if (baseActivity.getContext() != null) {
                    WatchlistLibraryWebAppSubscription.ScreenOpenMode openMode = WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MONITOR;
                    startActivity(WatchlistLibraryWebAppActivity.createIntent(baseActivity, openMode, WatchlistToCcpStorageMgr.LibraryTab.USER));
                }
            }, null, "BrowseLists", R.drawable.ic_watchlist_manage));
        }

        pageConfigItemsList.add(new PageConfigContext<>(R.string.MANAGE_COLUMNS, PageConfigContext.PageConfigType.ACTION, () -> onColumnsConfigure(baseActivity), null, "EditColumns", R.drawable.ic_manage_columns));
        pageConfigItemsList.add(new PageConfigContext<>(R.string.MANAGE_TABS, PageConfigContext.PageConfigType.ACTION, this::openTabEditPage, null, "ManageTabs", R.drawable.ic_manage_tabs));

        // AppUiUtil appends the privacy items between the management actions and the second
        // separator.
        AppUiUtil.addPrivacyConfig(baseActivity, pageConfigItemsList);

        sep = new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR);
        sep.setKeepOpen(true);
        sep.setSelected(true);
        pageConfigItemsList.add(sep);

        // The switch shows the current sync setting, and tapping it opens one of two dialogs
        // chosen by that same setting, so turning sync on and turning it off go through different
        // dialogs.
        pageConfigItemsList.add(new PageConfigContext<>(AndroidResources.getString(R.string.SYNC_COLUMNS), PageConfigContext.PageConfigType.SWITCH_DISMISS,
                () -> showDialog(TwsPersistentSettings.instance.isSyncColumnsLayout() ? 202 : 80),
                TwsPersistentSettings.instance.isSyncColumnsLayout(), "SyncWatchlistColumns"));

        sep = new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR);
        sep.setKeepOpen(true);
        sep.setSelected(true);
        pageConfigItemsList.add(sep);

        return pageConfigItemsList;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // The key is chained to the host activity's key when the host is a BaseActivity; otherwise
        // the main activity key gets a null parent.
        FragmentActivity activity = getActivity();
        BaseSubscription.SubscriptionKey parentKey = null;
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            parentKey = baseActivity.createSubscriptionKey();
        }
        return SubscriptionManager.mainActivityKey().setParent(parentKey);
    }

    @Override
    public boolean displayImportDialog() {
        return displayImportDialogIfNeeded();
    }

    @Override
    public void doPageSortOnFirstLayout() {
        // Loads the current page once the first layout has happened; a missing swiper means there
        // is nothing to load yet.
        BaseRegularQuotesFragment<QuotesSubscription>.QuotePageSwiper pSwiper = pageSwiper();
        if (pSwiper != null) {
            pSwiper.loadCurrentPage();
        }
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.WATCHLISTS);
    }

    @Override
    public void moveQuoteRows(final String[] pageNames, Object[] objArr) {
        // pageNames[i] pairs with objArr[i], which must be a String[] of row generated ids. Both
        // arrays are walked by the same index, so objArr needs at least as many entries as
        // pageNames.
        ChangeTrackingList quotePersistentItems = getCurrentAdapter().getPage().getRows();
        for (int i = 0; i < pageNames.length; i++) {
            final String pageName = pageNames[i];
            String[] itemsToMove = (String[]) objArr[i];
            List<String> idsToMove = Arrays.asList(itemsToMove);
            // Rows are picked from the current page by generated id; an id with no matching row
            // simply adds nothing.
            List<QuotePersistentItem> rowsToMove = BaseUIUtil.filterList(quotePersistentItems, new Filter2<QuotePersistentItem>() {
                @Override
                public boolean accept(QuotePersistentItem row) {
                    return idsToMove.contains(row.getGeneratedId());
                }
            });

            // A page that has an old name is matched only by that old name, so a renamed page is
            // still found under the name the caller knew; otherwise the current name is compared.
            List<QuotePage> targetPagesCandidates = BaseUIUtil.filterList(pageTracker().getPages(), new Filter2<QuotePage>() {
                @Override
                public boolean accept(QuotePage page) {
                    String oldPageName = page.getOldName();
                    if (BaseUtils.isNotBlank(oldPageName)) {
                        return BaseUtils.equalStrings(oldPageName, pageName);
                    }
                    return BaseUtils.equalStrings(page.getName(), pageName);
                }
            });

            if (!BaseUtils.isEmpty(targetPagesCandidates)) {
                // When several pages match, only the first is used.
                QuotePage targetPage = targetPagesCandidates.get(0);
                final List<QuotePersistentItem> targetExistingRows = targetPage.getRows();

                // Rows whose storage key already exists in the target are dropped, so the same
                // contract is not added twice. For example, moving keys K1 and K2 into a target
                // that holds K2 appends only K1.
                List<QuotePersistentItem> uniqueRowsToMoveForTarget = BaseUIUtil.filterList(rowsToMove, new Filter2<QuotePersistentItem>() {
                    @Override
                    public boolean accept(QuotePersistentItem persistentItem) {
                        for (QuotePersistentItem existingItem : targetExistingRows) {
                            if (BaseUtils.equalObjects(existingItem.getStorageKey(), persistentItem.getStorageKey())) {
                                return false;
                            }
                        }
                        return true;
                    }
                });

                // Rows are only appended to the target here; the current page's list is not
                // changed by this method.
                targetPage.getRows().addAll(uniqueRowsToMoveForTarget);

                CommonUtils2.logMessage(String.format("QuotesFragment.moveQuoteRows '%s' to '%s'", rowsToMove, targetPage));
            } else {
                CommonUtils2.logErrorMessage(String.format("QuotesFragment.moveQuoteRows failed: didn't find '%s' watchlist", pageName));
            }
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageContentChanged(final String[] pageElements) {
        // Reorders the current page to match pageElements, a list of generated ids. Each row with
        // an id is removed and reinserted at its id's index, rows whose id is absent are dropped,
        // and rows without an id stay in place. Looping over a copy keeps the iteration steady
        // while rootRows changes. Example: rows A, B, C with ids a, b, c and pageElements [c, a].
        // A moves to index 1, giving B, A, C; B is removed, giving A, C; C is reinserted at 0,
        // giving C, A.
        ChangeTrackingList rootRows = getCurrentAdapter().getPage().getRows();
        List<QuotePersistentItem> rowsCopy = new ArrayList<>(rootRows);
        List<String> targetIdsList = Arrays.asList(pageElements);
        for (QuotePersistentItem row : rowsCopy) {
            String rowUUID = row.getGeneratedId();
            if (BaseUtils.isNotBlank(rowUUID)) {
                rootRows.remove(row);
            }
            int targetPos = -1;
            if (BaseUtils.isNotBlank(rowUUID)) {
                targetPos = targetIdsList.indexOf(rowUUID);
            }
            if (targetPos >= 0) {
                rootRows.add(targetPos, row);
            }
        }
        // The tracker is saved first, then the adapter is reloaded with the same page object so
        // the table shows the new order.
        pageTracker().save();

        getCurrentAdapter().onLoaded(getCurrentAdapter().getPage());
    }

    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();
        // Runs the import dialog check after resume completes; displayImportDialog exposes the
        // same check to callers.
        displayImportDialogIfNeeded();
    }

    @Override
    public void onResumeGuarded() {
        // The swiper state is read before the base class resumes, and only when no swiper existed
        // on entry is the first-layout page sort requested.
        boolean needLayout = pageSwiper() == null;
        super.onResumeGuarded();
        if (needLayout) {
            requestPageSortOnFirstLayout();
        }
    }

    @Override
    public void onSymbolsEdited(Intent data) {
        super.onSymbolsEdited(data);
        // The cast relies on createQuotesAdapter always building a WatchlistQuotesAdapter.
        // Clearing scrollAdjusted lets the landscape half-height scroll run again once the page is
        // restored.
        final WatchlistQuotesAdapter adapter = (WatchlistQuotesAdapter) getCurrentAdapter();
        if (adapter != null) {
            adapter.setScrollAdjusted(false);
            restoreCurrentPage();
        }
    }

    /**
     * Per-page adapter that keeps its QuotePage in watchlist and logs subscription changes;
     * scrollAdjusted records whether the landscape scroll for an empty page has already been done.
     */
    public class WatchlistQuotesAdapter extends BaseRegularQuotesFragment<QuotesSubscription>.PageQuotesAdapter {
        public final QuotePage watchlist;
        public boolean scrollAdjusted = false;

        public WatchlistQuotesAdapter(QuotePage quotePage, boolean isFullScreen) {
            super(QuotesFragment.this, quotePage, isFullScreen, QuotesFragment.this.m_tableRowListener, (QuotesSubscription) QuotesFragment.this.getSubscription(), "WATCHLIST");
            watchlist = quotePage;
        }

        @Override
        public int getTableWidth() {
            int n = super.getTableWidth();
            // Subtracts twice the text scale from the base width and truncates the result. For
            // example, a base width of 1000 with a text scale of 1.5 gives 997.
            return (int) (n - BaseUIUtil.getTextScale() * 2.0F);
        }

        @Override
        public void onResume() {
            QuotesTableRow.logDebug("OnResume->IntQuotesAdapter.setSubscribed:" + watchlist);
            super.onResume();
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View fakeContainer) {
            return new FakeRowViewHolder(fakeContainer);
        }

        @Override
        public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Posted so the check runs after the current attach completes; if the fragment is no
            // longer resumed by then, it only logs a warning.
            QuotesFragment.this.m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (QuotesFragment.this.isResumed()) {
                        // On an empty page the child at index 1 is taken as the add-contract row.
                        // The scroll is skipped in portrait and once scrollAdjusted is set, so it
                        // happens at most once until setScrollAdjusted(false) is called.
                        if (getPage().getRows().isEmpty() && recyclerView.getChildCount() > 1) {
                            View addContractRow = recyclerView.getChildAt(1);
                            if (addContractRow != null) {
                                if (!scrollAdjusted) {
                                    if (!BaseUIUtil.isPortrait(QuotesFragment.this.getContext())) {
                                        scrollAdjusted = true;
                                        // scroll once by half of the list height
                                        PageSwiper.PageViewHolder currentHolder = QuotesFragment.this.pageSwiper().getCurrentHolder();
                                        if (currentHolder != null) {
                                            OneWayScrollPaceableRecyclerView watchlistRecyclerView = currentHolder.getRecyclerView();
                                            // Integer division: a list 801 pixels high scrolls by
                                            // 400.
                                            watchlistRecyclerView.smoothScrollBy(0, watchlistRecyclerView.getHeight() / 2);
                                        }
                                    }
                                }
                            } else {
                                CommonUtils2.logErrorMessage("no ADD contract row found to adjust for page " + getPage());
                            }
                        }
                    } else {
                        CommonUtils2.logWarning("QuotesAdapter restore ignored since fragment already detached from activity");
                    }
                }
            });
        }

        @Override
        public void subscribeData() {
            QuotesTableRow.logDebug(String.format("IntQuotesAdapter.subscribe: %s (prev subscribed=%s)", watchlist, subscribed));
            super.subscribeData();
        }

        @Override
        public boolean unsubscribeData(boolean keepAccountSubscribed) {
            QuotesTableRow.logDebug(String.format("IntQuotesAdapter.unsubscribeData: %s, prev subscribed=%s", watchlist, subscribed));
            return super.unsubscribeData(keepAccountSubscribed);
        }

        @Override
        public void notifyRowChanged(QuotesTableRow row) {
            super.notifyRowChanged(row);
            ((QuotesSubscription) QuotesFragment.this.getSubscription()).onSecTypesArrived();
        }

        @Override
        public void reloadCurrentPage() {
            QuotesTableRow.logDebug("IntQuotesAdapter.reloadCurrentPage:" + watchlist);
            super.reloadCurrentPage();
        }

        public void setScrollAdjusted(boolean scrollAdjusted) {
            this.scrollAdjusted = scrollAdjusted;
        }

        /**
         * A click on the fake row's add or copy view: the page's add flow, or its copy when the
         * page is read-only.
         */
        public void onFakeRowClick(int position) {
            addRowClicked();
        }

        public final boolean hasNonEmptyContracts() {
            // True when at least one row passes QuotesAdapter.ROW_FILTER. This result, not the raw
            // row count, decides between the add row and the empty or loading views in reset.
            return !BaseUIUtil.filterList(watchlist.getRows(), QuotesAdapter.ROW_FILTER).isEmpty();
        }

        /**
         * Holder for the placeholder row below the quotes. The add button, add row and copy row
         * all route clicks to onFakeRowClick with the holder's position. A layout may lack any of
         * these views, so each lookup is null-checked before a listener is set.
         */
        public class FakeRowViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder implements View.OnClickListener {
            public final View addRowView;
            public final View copyRowView;
            public final BelreLiaUi contractsTable;
            public final TextView loadingView;
            public final View emptyView;
            public final View fabPlaceholder;

            public FakeRowViewHolder(View itemView) {
                super(itemView);

                final Button addContractBtn = itemView.findViewById(R.id.add_contract_button);
                if (addContractBtn != null) {
                    addContractBtn.setOnClickListener(this);
                }

                loadingView = itemView.findViewById(R.id.FAKE_ROW_LOADING);
                addRowView = itemView.findViewById(R.id.FAKE_ROW_ADD);
                emptyView = itemView.findViewById(R.id.FAKE_ROW_EMPTY);
                copyRowView = itemView.findViewById(R.id.FAKE_ROW_COPY);
                contractsTable = new BelreLiaUi(itemView, -1);
                fabPlaceholder = itemView.findViewById(R.id.fab_placeholder);
                if (addRowView != null) {
                    addRowView.setOnClickListener(this);
                }
                if (copyRowView != null) {
                    copyRowView.setOnClickListener(this);
                }
            }

            @Override
            public void reset() {
                if (Control.isExtLogEnabled()) {
                    CommonUtils2.logMessage("Quotes row inflate fake views add:" + addRowView + " empty:" + emptyView);
                }

                QuotesSubscription s = (QuotesSubscription) QuotesFragment.this.getSubscription();
                // The visibility logic needs all four views; a layout lacking any of them skips
                // this block entirely.
                if (loadingView != null && addRowView != null && emptyView != null && copyRowView != null) {
                    List<String> pendingAddIds = s.getPendingIds();

                    if (!watchlist.isReadOnly()) {
                        // On an editable page with contracts, the add row and FAB placeholder are
                        // shown, and any ids pending in the subscription are handed to
                        // contractsTable.
                        if (hasNonEmptyContracts()) {
                            fabPlaceholder.setVisibility(View.VISIBLE);
                            addRowView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);

                            if (!pendingAddIds.isEmpty()) {
                                addContracts(pendingAddIds);
                            }
                        } else {
                            // Without any contract passing the filter, the loading view shows
                            // while canSubscribeNow is false and the empty view shows once it is
                            // true; the two are never visible together.
                            boolean showLoading = !s.canSubscribeNow();

                            fabPlaceholder.setVisibility(View.GONE);
                            addRowView.setVisibility(View.GONE);
                            emptyView.setVisibility(showLoading ? View.GONE : View.VISIBLE);
                            loadingView.setVisibility(showLoading ? View.VISIBLE : View.GONE);
                        }
                        copyRowView.setVisibility(View.GONE);
                    } else {
                        // On a read-only page only the copy row can appear, gated by the
                        // save-watchlists feature. Loading shows only while the page has no rows
                        // and the subscription cannot subscribe yet.
                        fabPlaceholder.setVisibility(View.GONE);
                        addRowView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);

                        if (!pendingAddIds.isEmpty()) {
                            addContracts(pendingAddIds);
                        }

                        copyRowView.setVisibility(Control.getInstance().getAllowedFeatures().canSaveWatchlists() ? View.VISIBLE : View.GONE);

                        boolean showLoading = !s.canSubscribeNow() && watchlist.getRows().isEmpty();
                        loadingView.setVisibility(showLoading ? View.VISIBLE : View.GONE);
                    }

                    if (Control.isExtLogEnabled()) {
                        CommonUtils2.logMessage("Quotes row inflated fake views container:" + itemView + " add:" + addRowView + " empty:" + emptyView);
                    }
                    // Applied after both branches, so it overrides them: at MAX_ROWS rows the add
                    // row is hidden even on an editable page with contracts.
                    if (watchlist.getRows().size() >= QuotePage.MAX_ROWS) {
                        // limit number of contracts in the watchlist
                        addRowView.setVisibility(View.GONE);
                    }
                }

                // A scanner page whose layout has no empty view uses a text view instead. It is
                // shown only when there are zero rows, reading NO_DATA once the subscription can
                // subscribe and LOADING before that. The spacer shows only when rows exist.
                if (emptyView == null && watchlist.isScanner()) {
                    boolean isEmpty = watchlist.getRows().size() == 0;
                    TextView textView = itemView.findViewById(R.id.empty_list_view_text);
                    if (textView != null) {
                        BaseUIUtil.setVisible(textView, isEmpty);
                        textView.setText(s.canSubscribeNow() ? R.string.NO_DATA : R.string.LOADING);
                        BaseUIUtil.setVisible(itemView.findViewById(R.id.scanner_fakerow_spacer), !isEmpty);
                    }
                }
            }

            public void addContracts(List<String> contracts) {
                this.contractsTable.addClarificationTypes(contracts, BelreLiaOrigin.CONTRACT);
            }

            @Override
            public void onClick(View v) {
                WatchlistQuotesAdapter.this.onFakeRowClick(this.position);
            }
        }
    }

    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... objArr) {
        // The subscription is built with the fragment's layout type; each page adapter then casts
        // getSubscription() back to QuotesSubscription.
        return new QuotesSubscription(key, layoutType());
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean isFullscreen) {
        // Every page adapter is a WatchlistQuotesAdapter, which the cast in onSymbolsEdited
        // depends on.
        return new QuotesFragment.WatchlistQuotesAdapter(page, isFullscreen);
    }
}
