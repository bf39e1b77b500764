/*
 * Displays a list of trades backed by a `TradesViewModel` subscription and its `TradesDataModel`,
 * with day chips, a regulatory-fee footer, a local text search and a sort choice.
 * `onViewCreatedGuarded` builds the views and the adapter. `onResumeGuarded` then connects the
 * adapter to the data model, applies the symbol or order filter from the arguments and the column
 * flags, and marks the subscription for renewal when either changed. Data-model callbacks
 * (`dataChanged`, `dataSetChanged`, `filterChanged`) refresh the rows, footers, chips and the
 * loading and empty-state views. The view model's loading flag serves as the local-search mode
 * switch, and its observer swaps between the day filter and the all-days filter.
 */
package atws.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.activity.jaltavio.OrdersTradesFragment;
import atws.app.R;
import atws.impact.transactionhistory.ImpactTradeDetailsActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScrollPositionHolder;

import com.google.android.material.textfield.TextInputLayout;

import app.jaltavio.columns.OrdersBundleUtils;

import app.orders.Contract;

import app.contract3.ComboContract;
import app.contract3.ContractDescription2;
import app.contract3.ContractDetails;
import app.contract3.SecType;

import control.AllowedFeatures;
import control.ColumnDataSource;
import control.Control;

import app.columnids.FlagSet;

import logic.NormalizedKey;
import logic.OrderFilter;

import app.navigation.AppPlatformHolder;

import app.resources.AndroidResources;

import app.trades.TradesViewModel;


import trade.Trade;
import tradedata.TradesSortViewModel;

import app.quote.SymbolKey;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import trades.TradeSortMethod;
import trades.TradesSortBottomSheetDialogFragment;

import utils.CommonUtils2;

public class TradesFragment extends BaseFragment<TradesViewModel> implements atws.shared.activity.configmenu.ConfigMenuHost {

    /**
     * Filter kind used when day selection is off; 0x7F has bits 0 to 6 set, so it is the union of
     * every single-bit kind `filterForSelectedDay` can produce for chip indexes 0 to 6.
     */
    public static final int MAX_DAYS_FLAG = 0x7F;
    /**
     * Flag ids always requested from the subscription; `onResumeGuarded` copies this set and adds
     * the adapter's column ids before handing it to `replaceFilter`.
     */
    private static final FlagSet BASE_FLAGS = new FlagSet(
            Integer.valueOf(0),
            Integer.valueOf(23),
            Integer.valueOf(24),
            Integer.valueOf(19),
            Integer.valueOf(28),
            Integer.valueOf(2),
            Integer.valueOf(17),
            Integer.valueOf(15),
            Integer.valueOf(1),
            Integer.valueOf(16),
            Integer.valueOf(18),
            Integer.valueOf(37),
            Integer.valueOf(39),
            Integer.valueOf(40));

    public ListView m_tradesList;
    public TradesAdapter m_adapter;

    private ViewGroup m_listContainer;
    private ViewGroup m_placeholder;
    private ProgressBar m_progressBar;
    private ScrollPositionHolder m_viewPortRestoreLogic;
    private TradeDaysAdapter m_tradesDayAdapter;
    private RecyclerView m_dayRecyclerView;
    private View m_dayRecyclerViewHolder;

    private View m_regulatoryFeesView;

    private View m_filterSortPanel;
    private TextInputLayout m_tilFilter;
    private EditText m_etFilter;
    private ImageView m_ivFilter;
    private ViewGroup m_sortPill;
    private TextView m_tvSortText;
    private TradesSortViewModel m_tradesSortViewModel;
    /**
     * Re-filters the adapter after every edit of the search field, so the list always matches the
     * current query text.
     */
    private final TextWatcher m_filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            applyLocalSearch(getLocalSearchPredicate());
        }
    };
    /**
     * Observes the view model's loading flag, which this fragment treats as local-search mode.
     * Entering search widens the data filter to all days and focuses the field. Leaving it
     * restores the selected day filter (unless a conid or symbol search is active) and shows all
     * rows again.
     */
    private final Observer<Boolean> m_localSearchModeEnabledStateObserver = searching -> {
        updateFilterAndSortIconVisibilities();
        setSevenDaysOfTradeEnabledState(!searching && !isInSearchByConIdExOrSearchByExactSymbolMode());
        if (searching) {
            applyLocalSearch(getLocalSearchPredicate());
            m_etFilter.requestFocus();
            BaseUIUtil.showSoftKeyboard(m_etFilter);
        } else {
            applyLocalSearch(null);
            BaseUIUtil.hideKeyboard(getActivity());
            m_etFilter.clearFocus();
        }
    };

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // The sort view model is scoped to this fragment, so it lives as long as the fragment
        // rather than the host activity.
        if (getActivity() != null) {
            m_tradesSortViewModel = new ViewModelProvider(this).get(TradesSortViewModel.class);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trades, null);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // View references must be assigned before anything below touches them. The sort pill,
        // filter icon and filter field start hidden and are shown later by `updateEmptyState` and
        // `updateFilterAndSortIconVisibilities`.
        assignViewReferences(view);
        BaseUIUtil.setVisible(m_sortPill, false);
        BaseUIUtil.setVisible(m_ivFilter, false);
        m_adapter = createAdapter();

        BaseUIUtil.setVisible(m_tilFilter, false);
        // Day chips appear only when both the feature flag and the `enableSevenDaysTrades` hook
        // allow them. Otherwise `m_tradesDayAdapter` stays null, which `filterChanged` checks for.
        if (Control.getInstance().getAllowedFeatures().isSevenDaysTrades() && enableSevenDaysTrades()) {
            m_tradesDayAdapter = new TradeDaysAdapter(getActivity());
            m_dayRecyclerView.setAdapter(m_tradesDayAdapter);

            // Stores the chip's index as the filter bit. For example, index 2 gives kind 1 << 2 =
            // 4. The data filter is changed and resubscribed only when a chip is selected and
            // search mode is off; in search mode the all-days filter stays in force.
            m_tradesDayAdapter.setSelectionListener((listAdapter, added, removed) -> {
                TradeDaysAdapter.DayItem selected = ((TradeDaysAdapter) listAdapter).getSelectedItem();
                TradesViewModel tradesViewModel = getOrCreateSubscription();
                tradesViewModel.setFilterBit(m_tradesDayAdapter.indexOfItem(selected));
                if (selected != null && !tradesViewModel.isLoading()) {
                    tradesViewModel.setFilter(SymbolKey.ofKind(selected.dayFlag), true);
                }
            });
        } else {
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }

        // Restores the scroll position from the saved state here. `onResumeGuarded` restores again
        // from the fragment arguments once the list has been laid out.
        m_viewPortRestoreLogic = new ScrollPositionHolder(m_tradesList);
        m_viewPortRestoreLogic.restoreState(savedInstanceState);
        m_tradesList.setOnItemClickListener((listAdapter, view1, position, id) -> {
            TradesTableRow itemAsBinding = m_adapter.getItem(position);
            // Header or summary rows are not trades and open nothing.
            if (itemAsBinding != null && itemAsBinding.isTradeRow()) {
                openTradeDetails(itemAsBinding);
            }
        });
        updateListFooters();

        m_sortPill.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                BaseUIUtil.hideKeyboard(activity);
                m_etFilter.clearFocus();
                FragmentManager fm = getChildFragmentManager();
                // The tag lookup keeps a quick double tap from stacking two sort sheets.
                if (fm.findFragmentByTag("TradesSortBottomSheetDialogFragment") == null) {
                    TradesSortBottomSheetDialogFragment.Companion.newInstance()
                            .show(fm, "TradesSortBottomSheetDialogFragment");
                }
            }
        });

        // Returning false from the hook leaves the progress bar and placeholder hidden for good,
        // because `dataChanged` and `updateEmptyState` only manage them when these hooks return
        // true.
        if (!supportsCustomEmptyStatesAndCustomLoading()) {
            BaseUIUtil.setVisible(m_progressBar, false);
            BaseUIUtil.setVisible(m_placeholder, false);
        }
        if (!supportsLocalSearchAndLocalSort()) {
            BaseUIUtil.setVisible(m_filterSortPanel, false);
        }
        // With local sort enabled, the pill shows the sort name, and the list scrolls to the top
        // only when `setSortMethod` reports that the order changed. Without local sort, the
        // adapter is forced to the default method.
        m_tradesSortViewModel.observe(getViewLifecycleOwner(), tradesSortState -> {
            if (supportsLocalSearchAndLocalSort()) {
                m_tvSortText.setText(tradesSortState.getSortMethod().getSortName());
                if (m_tradesSortViewModel.getSortState() != null && m_adapter.setSortMethod(tradesSortState.getSortMethod())) {
                    if (m_tradesList != null) {
                        m_tradesList.smoothScrollToPosition(0);
                    }
                }
            } else {
                m_adapter.setSortMethod(TradeSortMethod.Companion.getDefault());
            }
        });
    }

    private void assignViewReferences(View view) {
        m_listContainer = view.findViewById(R.id.listContainer);
        m_placeholder = view.findViewById(R.id.placeholder);
        m_progressBar = view.findViewById(R.id.progressBar);

        m_dayRecyclerView = view.findViewById(R.id.dayRecyclerView);
        m_dayRecyclerViewHolder = view.findViewById(R.id.dayRecyclerViewHolder);
        m_tradesList = view.findViewById(R.id.trades_list);

        m_filterSortPanel = view.findViewById(R.id.filterSortPanel);
        m_tilFilter = view.findViewById(R.id.tilFilter);
        m_etFilter = view.findViewById(R.id.etFilter);
        m_ivFilter = view.findViewById(R.id.ivFilter);
        m_sortPill = view.findViewById(R.id.sortPill);
        m_tvSortText = view.findViewById(R.id.tvSortText);
    }

    /**
     * True when this fragment's or the parent's arguments carry local search text, or this
     * fragment's arguments carry a conid-exchange. In these cases the filter icon and field are
     * hidden and local search is not set up.
     */
    private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
        Fragment parentFragment = getParentFragment();
        return OrdersBundleUtils.hasLocalSearchText(getArguments())
                || parentFragment != null && OrdersBundleUtils.hasLocalSearchText(parentFragment.getArguments())
                || OrdersBundleUtils.hasConidExchange(getArguments());
    }

    private boolean isSearchByConIdEx() {
        return OrdersBundleUtils.hasConidExchange(getArguments());
    }

    /**
     * The filter icon shows outside search mode and the text field inside it, and neither shows
     * during a conid or exact-symbol search.
     */
    private void updateFilterAndSortIconVisibilities() {
        boolean excludeForAllSymbol = isInSearchByConIdExOrSearchByExactSymbolMode();
        boolean searchMode = getOrCreateSubscription().isLoading();

        BaseUIUtil.setVisible(m_ivFilter, !excludeForAllSymbol && !searchMode);
        BaseUIUtil.setVisible(m_tilFilter, !excludeForAllSymbol && searchMode);
    }

    private void setSevenDaysOfTradeEnabledState(boolean enabled) {
        BaseUIUtil.setVisible(m_dayRecyclerView, enabled);
        // Passing true resubscribes, so each toggle reloads data for one day or for all days.
        SymbolKey filter = enabled ? filterForSelectedDay(): SymbolKey.ofKind(MAX_DAYS_FLAG);
        getOrCreateSubscription().setFilter(filter, true);
    }

    private void setupLocalSearch() {
        TradesViewModel viewModel = getOrCreateSubscription();
        // Uses the view lifecycle as the owner, so the observer is dropped when the view is
        // destroyed.
        viewModel.observeLoading(getViewLifecycleOwner(), m_localSearchModeEnabledStateObserver);
        // Tapping the icon only sets the loading flag; `m_localSearchModeEnabledStateObserver`
        // does the rest of the switch into search mode.
        m_ivFilter.setOnClickListener(v -> viewModel.setLoading(true));
        m_tilFilter.setEndIconOnClickListener(v -> clearLocalSearch());
        m_tilFilter.setStartIconOnClickListener(v -> {
            BaseUIUtil.hideKeyboard(getActivity());
            m_etFilter.clearFocus();
        });
        m_etFilter.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideKeyboard(getActivity());
                m_etFilter.clearFocus();
                return true;
            }
            return false;
        });
        // Removing before adding keeps the watcher registered once, even though this method runs
        // on every resume.
        m_etFilter.removeTextChangedListener(m_filterTextWatcher);
        m_etFilter.addTextChangedListener(m_filterTextWatcher);
    }

    private Predicate<TradesTableRow> getLocalSearchPredicate() {
        // The query is read once when the predicate is built. Callers rebuild it after each edit.
        final String query = m_etFilter.getText().toString().toLowerCase();
        return row -> {
            if (query.isEmpty()) return true;
            // Base rows always pass the query
            if (!(row instanceof TradesTableRow.BaseTradeRow)) {
                Trade trade = row.getTrade();
                if (trade == null) return false;
                String name = row.getReference();
                if (name == null || name.isEmpty()) return false;
                boolean result = false;
                // A row matches when any word of its reference starts with any space-separated
                // part of the query. For example, reference "Apple Inc" and query "inc" give the
                // words [apple, inc]; "inc".startsWith("inc") matches. Rows with no trade or no
                // reference never match a non-empty query.
                String[] words = name.toLowerCase().split(" ");
                for (String word : words) {
                    for (String part : query.split(" ")) {
                        if (!word.isEmpty() && !part.isEmpty() && word.startsWith(part)) {
                            result = true;
                            break;
                        }
                    }
                }
                return result;
            }
            return true;
        };
    }

    /**
     * A null predicate shows all rows. The empty state is recomputed afterwards, because filtering
     * may leave nothing to show.
     */
    private void applyLocalSearch(Predicate<TradesTableRow> filter) {
        m_adapter.setFilter(filter);
        m_adapter.filterAndNotify();
        updateEmptyState();
    }

    public void clearLocalSearch() {
        m_etFilter.setText("");
        applyLocalSearch(null);
        // Clearing the loading flag also ends search mode through the observer.
        getOrCreateSubscription().setLoading(false);
    }

    public boolean enableSevenDaysTrades() {
        return true;
    }

    public void onEnterParameterizedQueryContractSearch() {
        // The observer is detached before clearing, so the reset does not run its day-filter and
        // keyboard steps while the parameterized search takes over.
        getOrCreateSubscription().removeLoadingObserver(m_localSearchModeEnabledStateObserver);
        clearLocalSearch();
    }

    public void onExitFromParameterizedQueryContractSearch() {
        clearLocalSearch();
        updateFilterAndSortIconVisibilities();
        // Local search is wired up again only when it is supported and no conid or symbol search
        // is active, which matches the check in `onResumeGuarded`.
        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> result = new ArrayList<>();
        // Adds the tax-lot action only when `taxOptimizerWebAppAllowed` permits it. A Feedback
        // entry is always added.
        if (taxOptimizerWebAppAllowed()) {
            Runnable action = () -> {
                Activity activity = getActivity();
                if (activity != null) {
                    Intent webAppIntent;
                    // For a conid search, the web app is opened with the contract's conid and
                    // symbol. The underlying comes from the contract in the activity's intent when
                    // there is one; otherwise the symbol and exchange are looked up from the
                    // conid-exchange string.
                    if (isSearchByConIdEx()) {
                        Bundle bundle = getArguments();
                        if (bundle == null) {
                            logger().err(".configItemsList Can't open TAX optimizer webapp due arguments missed");
                            return;
                        }
                        String conidExchange = bundle.getString("atws.activity.conidExchange");
                        int textConId = ComboContract.parseConId(conidExchange);
                        Contract contract = Contract.fromIntent(activity.getIntent());
                        if (contract != null) {
                            ContractDescription2 contractDescription = contract.getContractDescription();
                            ContractDetails contractDetails = Control.getInstance().getRecord(contractDescription.getContract()).getContractDetails();
                            webAppIntent = AppPlatformHolder.getReportIntents().createIntentWithParams(activity, textConId,
                                    contractDescription.getSymbol(), contractDetails != null ? contractDetails.getUnderlying() : null, null, null);
                        } else {
                            ColumnDataSource dataSource = Control.getInstance().findContract(conidExchange);
                            webAppIntent = AppPlatformHolder.getReportIntents().createIntentWithParams(
                                    activity, textConId, dataSource.getSymbol(), dataSource.getExchange(), null, null);
                        }
                    } else {
                        webAppIntent = AppPlatformHolder.getReportIntents().createIntent(activity);
                    }
                    // The prepared intent is handed to `roRwSwitchLogic`, which starts it.
                    roRwSwitchLogic().startRoRwSwitch(webAppIntent);
                } else {
                    logger().err(".configItemsList Can't open TAX optimizer webapp due can't get activity to start");
                }
            };
            result.add(new PageConfigContext<>(AndroidResources.getString(R.string.CHANGE_TAX_LOTS)
                    , PageConfigContext.PageConfigType.ACTION, action
                    , null, "WebTaxOptimizer"));
        }
        result.add(new PageConfigContext<Object>(null,
                PageConfigContext.PageConfigType.FEEDBACK, null, null,
                true, "Feedback", null));
        return result;
    }

    private void openTradeDetails(TradesTableRow binding) {
        SecType secType = binding.getSymbolInfo();
        boolean isBond = SecType.isBond(secType);
        Trade trade = binding.getTrade();
        // Impact builds open a different details screen with the same extras.
        Intent intent = new Intent(getActivity(), AllowedFeatures.isImpact() ? ImpactTradeDetailsActivity.class : TradeDetailsActivity.class);
        intent.putExtra("atws.trade.execId", binding.getSecondaryText());
        // For bonds, the booking id replaces both the description and the symbol extras.
        intent.putExtra("atws.trade.info", isBond ? trade.getBookingId() : binding.getFullDescription());
        intent.putExtra("atws.trade.symbol", isBond ? trade.getBookingId() : binding.getReference());
        intent.putExtra("atws.trade.time", trade.getTradeDate());
        intent.putExtra("atws.activity.secType", secType.toString());
        intent.putExtra("atws.trade.liquidation", binding.isValid());
        startActivity(intent);
    }

    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return true;
    }

    public boolean supportsLocalSearchAndLocalSort() {
        return true;
    }

    /**
     * Builds the list of non-base rows still visible after local filtering. The placeholder shows
     * when loaded data is empty, or when search mode hides every trade row. For example, with data
     * loaded, trades present and a query matching nothing, `filtered` is empty, so the placeholder
     * shows and the list container hides.
     */
    public void updateEmptyState() {
        if (supportsLocalSearchAndLocalSort() && m_adapter != null) {
            List<TradesTableRow> filtered = m_adapter.getRows().stream().filter(it -> !(it instanceof TradesTableRow.BaseTradeRow)).collect(Collectors.toList());
            TradesViewModel viewModel = getOrCreateSubscription();
            boolean isListEmpty = viewModel.getDataModel().getTradesList().isEmpty();
            boolean isDataLoaded = viewModel.getDataModel().isDataLoaded();
            boolean isFilterEmpty = viewModel.getDataModel().isDataLoaded()
                    && viewModel.isLoading()
                    && filtered.isEmpty();
            boolean showPlaceholder = isListEmpty && isDataLoaded || isFilterEmpty;
            BaseUIUtil.setVisible(m_placeholder, showPlaceholder);
            // Because `&&` binds tighter than `||`, the pill shows whenever no conid or symbol
            // search is active, and otherwise only when loaded data is non-empty.
            BaseUIUtil.setVisible(m_sortPill, !isListEmpty && isDataLoaded || !isInSearchByConIdExOrSearchByExactSymbolMode());
            BaseUIUtil.setVisible(m_listContainer, !showPlaceholder && viewModel.getDataModel().isDataLoaded());
        }
    }

    public void dataChanged(TradesDataModel.TradesUpdateEvents updateEvent) {
        // Only loading and update events toggle the progress bar against the list. Footers and
        // rows are rebuilt for every event.
        if (supportsCustomEmptyStatesAndCustomLoading() && (updateEvent == TradesDataModel.TradesUpdateEvents.LOADING
                || updateEvent == TradesDataModel.TradesUpdateEvents.UPDATE)) {
            TradesDataModel tm = getOrCreateSubscription().getDataModel();
            BaseUIUtil.setVisible(m_progressBar, !tm.isDataLoaded());
            BaseUIUtil.setVisible(m_listContainer, tm.isDataLoaded());
            updateEmptyState();
        }
        updateListFooters();
        m_adapter.rebuildRows();
        m_adapter.notifyDataSetChanged();
    }

    public void updateListFooters() {
        addOrRemoveRegulatoryFeeNote();
    }

    /**
     * The footer view is inflated once, the first time sell trades exist. It is removed before
     * being added again, so repeated calls do not stack duplicate footers. It is dropped when no
     * sell trades remain.
     */
    public void addOrRemoveRegulatoryFeeNote() {
        TradesViewModel tm = getOrCreateSubscription();
        if (m_regulatoryFeesView != null) {
            m_tradesList.removeFooterView(m_regulatoryFeesView);
        } else {
            if (tm.getDataModel().hasSellTrades()) {
                m_regulatoryFeesView = getLayoutInflater().inflate(R.layout.regulatory_fees_row, null);
            }
        }
        if (tm.getDataModel().hasSellTrades()) {
            m_tradesList.addFooterView(m_regulatoryFeesView, null, false);
        } else {
            if (m_regulatoryFeesView != null) {
                m_regulatoryFeesView = null;
            }
        }
    }

    public TradesAdapter createAdapter() {
        return new TradesAdapter(this);
    }

    /**
     * Turns the stored chip index into a single-bit filter kind, for example bit 0 gives kind 1.
     */
    public SymbolKey filterForSelectedDay() {
        return SymbolKey.ofKind(1 << getOrCreateSubscription().getFilterBit());
    }

    @Override
    public TradesViewModel createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new TradesViewModel(key);
    }

    public void dataSetChanged(List<Trade> trades) {
        updateEmptyState();
        Fragment fragment = getParentFragment();
        if (fragment instanceof OrdersTradesFragment) {
            ((OrdersTradesFragment) fragment).dataSetChanged(trades);
        }
    }

    /**
     * Returns the result of `setFilter`, which `onResumeGuarded` uses as a changed flag.
     */
    public boolean filter(NormalizedKey filter, boolean resubscribeIfChanged) {
        return getOrCreateSubscription().setFilter(filter, resubscribeIfChanged);
    }

    public SymbolKey filter() {
        return getOrCreateSubscription().getTradeFilter();
    }

    /**
     * A null filter selects the first chip. An empty filter selects the chip at the stored bit.
     * Any other filter, such as a symbol or order filter, hides the chip row. Nothing happens
     * before the adapter exists.
     */
    public void filterChanged() {
        if (m_adapter == null) {
            return;
        }
        TradesViewModel model = getOrCreateSubscription();
        SymbolKey filter = model.getTradeFilter();
        if (filter == null) {
            if (m_tradesDayAdapter != null) {
                m_tradesDayAdapter.setSelectedItem(m_tradesDayAdapter.getItem(0));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else {
            if (SymbolKey.isEmpty(filter)) {
                if (m_tradesDayAdapter != null) {
                    m_tradesDayAdapter.setSelectedItem(m_tradesDayAdapter.getItem(model.getFilterBit()));
                    m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
                }
            } else {
                m_dayRecyclerViewHolder.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResumeGuarded() {
        TradesViewModel viewModel = getOrCreateSubscription();

        // Without arguments, the conid defaults to empty and the order id to Long.MAX_VALUE, which
        // leaves `filterUpdated` false.
        final String conIdEx = getArguments() != null ? getArguments().getString("atws.activity.conidExchange") : "";
        long orderId = getArguments() != null ? getArguments().getLong("atws.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;
        // The symbol/order filter is set only when the conid is not empty, or when a real order id
        // (not 0 or Long.MAX_VALUE) is present. It is set without resubscribing; the subscription
        // is reset below instead.
        boolean filterUpdated = CommonUtils2.isNotEmpty(conIdEx) || !CommonUtils2.isZeroOrMaxLong(orderId)
                ? viewModel.setFilter(SymbolKey.forUpperSymbol(conIdEx).withExpiry(orderId), false)
                : false;
        TradesDataModel dataModel = viewModel.getDataModel();
        m_adapter.setDataModel(dataModel);
        // Builds the flags on a fresh copy, so `BASE_FLAGS` itself is never changed.
        FlagSet adapterFlags = new FlagSet(BASE_FLAGS);
        adapterFlags.addAll(m_adapter.getColumnIds());
        if (Control.getInstance().getAllowedFeatures().isTaxOptimizerWebApp()) {
            adapterFlags.add(34);
        }
        // `replaceFilter` returns whether the flag set changed; that result, with `filterUpdated`,
        // decides below whether the subscription is marked unsubscribed.
        boolean flagsUpdated = viewModel.replaceFilter(adapterFlags);

        m_adapter.rebuildRows();
        m_adapter.notifyDataSetChanged();
        m_adapter.resume();

        // Posting delays the scroll restore until after the list has processed
        // `notifyDataSetChanged` above.
        m_tradesList.post(() -> m_viewPortRestoreLogic.restoreState(getArguments()));
        if (flagsUpdated || filterUpdated) {
            viewModel.setSubscribed(false);
        }
        filterChanged();
        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }
        updateFilterAndSortIconVisibilities();
        // Refreshing the sort view model triggers the sort observer registered in
        // `onViewCreatedGuarded`.
        m_tradesSortViewModel.refresh();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        BaseUIUtil.hideKeyboard(getActivity());
        m_etFilter.clearFocus();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // The scroll state goes into the fragment arguments as well as `outState`, because
        // `onResumeGuarded` restores from the arguments.
        m_viewPortRestoreLogic.saveState(outState);
        m_viewPortRestoreLogic.saveState(getArguments());
        super.onSaveInstanceGuarded(outState);
    }

    public void resubscribe() {
        getOrCreateSubscription().reloadData();
    }

    /**
     * Saves the current scroll position into the arguments, so the next resume returns to it after
     * a resubscription.
     */
    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveState(getArguments());
        }
    }

    /**
     * Returns false when the feature is off. For a conid search, only stock and fund types
     * qualify; a combo (BAG) is first resolved through the contract search, so its resolved type
     * is what gets checked. Without a conid search, the result is true.
     */
    public boolean taxOptimizerWebAppAllowed() {
        if (!Control.getInstance().getAllowedFeatures().isTaxOptimizerWebApp()) return false;
        Bundle presetBundle = getArguments();
        if (presetBundle != null && isSearchByConIdEx()) {
            List<SecType> availableSecTypes = SecType.STOCK_FUND_TYPES;
            SecType secType = SecType.fromCode(presetBundle.getString("atws.activity.secType"));
            if (secType == SecType.BAG) {
                String conIdEx = presetBundle.getString("atws.activity.conidExchange");
                ComboContract comboContract = new ComboContract(conIdEx);
                ContractDescription2 description = Control.getInstance().getContractSearch().resolveContract(comboContract, null, null);
                secType = SecType.fromCode(description.getSecType());
            }
            return availableSecTypes.contains(secType);
        }
        return true;
    }

}
