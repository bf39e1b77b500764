/*
 * Shows the orders, trades, transfers and recurring pages in a tab pager whose page list depends
 * on whether the argument bundle holds a symbol search or a conid-exchange. The four child
 * fragments are built lazily by accessor methods that pass on this fragment's argument bundle, or
 * are captured in onAttachFragment when the framework attaches them, and the pager adapter hands
 * those same instances back. A search result arrives in onActivityResultGuarded, which writes the
 * query into the arguments and sends a symbol filter to every child. exitFromSearch, back presses
 * and the submit snackbar undo this and reload the pages, while filterChanged keeps the toolbar
 * title, navigation icon and search button in step with the active filter.
 */
package atws.activity.jaltavio;

import utils.CommonUtils2;
import account.AccountRefreshListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.SubscriptionHolder;
import atws.activity.base.ToolbarHost;
import atws.activity.main.RootContainerActivity;
import atws.activity.portfolio.PortfolioOrdersFragment;
import atws.activity.recurringinvesttment.TwsTorviTecFragment;
import atws.activity.selectcontract.LightweightSearcher;
import atws.activity.trades.TradesFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.CounterBadgeTextView;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.AppBase;

import trade.Trade;

import logic.NormalizedKey;
import logic.OrderFilter;

import app.contract3.ContractDescription2;
import app.contract3.SecType;

import app.jaltavio.columns.CounterViewModel;
import app.jaltavio.columns.OrdersBundleUtils;

import app.orders.Contract;

import app.quote.SymbolKey;

import app.resources.AndroidResources;

import utils.StringUtils;


import control.Control;

import java.util.List;

import org.json.JSONException;

public class OrdersTradesFragment extends BaseFragment implements SubscriptionHolder, AppBase, RootContainerActivity.RootFragment, ConfigMenuHost {

    /**
     * The three mode strings are what extraDataForPersistent returns, chosen by which search extra
     * the arguments carry.
     */
    public static final String NO_FILTER_MODE = "noFilter";
    public static final String FILTER_BY_SYMBOL_MODE = "filterBySymbol";
    public static final String FILTER_BY_CONIDEX_MODE = "filterByConidex";
    private OrdersFragment m_ordersFragment;
    private TradesFragment m_tradesFragment;
    private TransactionsContainerFragment m_transactionsFragment;
    private TwsTorviTecFragment m_recurringFragment;
    private CharSequence m_titleText;
    private AccountChoicerHolder m_accountChooser;
    private Tooltip m_wlLibTooltip;
    /**
     * Registered with the recurring-invest manager in onResumeGuarded and removed in
     * onPauseGuarded; an account change rebuilds the page list in a posted runnable, and the null
     * check skips the callback if the adapter has not been built yet.
     */
    private final AccountRefreshListener m_recInvListener = () -> BaseTwsPlatform.post(() -> {
        if (this.m_adapter != null) {
            this.m_adapter.reloadPages();
        }
    });
    /**
     * Pager, tabs and adapter are only set in onCreateViewGuarded, so methods that read them
     * unguarded need the view to exist.
     */
    private ViewPager2 m_pager;
    private TabLayout m_tabs;
    private OrdersTradesPagerAdapter m_adapter;
    /**
     * Created in onCreateGuarded, before the view, so the tab configurator and the observer in
     * onViewCreatedGuarded can read it.
     */
    private CounterViewModel m_viewModel;

    /**
     * Global search is offered only while no local search text is stored in the arguments.
     */
    public boolean allowGlobalSearch() {
        return !OrdersBundleUtils.hasLocalSearchText(getArguments());
    }

    /**
     * Delegates to the child behind the current pager position; any position that is not orders,
     * trades or transfers falls through to the recurring page.
     */
    public List<PageConfigContext<?>> configItemsList() {
        int pos = m_pager.getCurrentItem();
        if (m_adapter.isOrdersPage(pos)) {
            return ordersFragment().configItemsList();
        } else if (m_adapter.isTradesPage(pos)) {
            return tradesFragment().configItemsList();
        } else if (m_adapter.isTransactionsPage(pos)) {
            return transactionsFragment().configItemsList();
        } else {
            return recurringFragment().configItemsList();
        }
    }

    /**
     * Returns the null subscription; each child page owns its own subscription, created by its
     * accessor.
     */
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... arg) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    /**
     * The tax-optimizer tooltip appears only when the trades list is non-empty, the trades page
     * allows that web app, the trades tab is selected and the tooltip type has not been shown
     * before. The tooltip is built once and reused, anchored to the overflow icon looked up in the
     * host activity, which must be a BaseActivity for the cast to hold.
     */
    public void dataSetChanged(List<Trade> list) {
        if (!CommonUtils2.isEmptyCollection(list) && tradesFragment().taxOptimizerWebAppAllowed()) {
            if (selectedTab() == OrdersTradesPageType.TRADES) {
                TooltipType type = TooltipType.TAXOPT;
                if (!type.isShown()) {
                    if (m_wlLibTooltip == null) {
                        m_wlLibTooltip = TooltipFactory.getInstance().create(getContext(), type, Gravity.TOP | Gravity.END);
                    }
                    View profitLossIcon = getActivity().findViewById(R.id.vertical_ellipsis_icon_id);
                    ((BaseActivity) getActivity()).showTooltip(m_wlLibTooltip, profitLossIcon);
                }
            }
        }
    }

    /**
     * Calling each accessor first builds any missing child, so all four pages have a subscription
     * before they are displayed.
     */
    public void earlySubscriptionInit() {
        ordersFragment().getOrCreateSubscription();
        tradesFragment().getOrCreateSubscription();
        transactionsFragment().getOrCreateSubscription();
        recurringFragment().getOrCreateSubscription();
    }

    /**
     * Filters are reset only when there is no current filter or it holds a value; orders are
     * refiltered right away only if the stored tab is orders, and filterChanged(false) also
     * notifies trades and orders. The search extras are then removed from this bundle and from the
     * children's bundles, and reloadPages rebuilds the list, which now uses the unfiltered page
     * set because filterApplied returns false.
     */
    public void exitFromSearch() {
        OrderFilter filter = getCurrentFilter();
        if (filter == null || OrderFilter.hasValue(filter)) {
            resetFilter();
            if (OrdersTradesPageType.byCodeName(TwsPersistentSettings.instance.getOrdersTradesTabName()) == OrdersTradesPageType.ORDERS) {
                filterOrders();
            }
            filterChanged(false);
        }
        getArguments().remove("atws.activity.conidExchange");
        getArguments().remove("atws.selectcontract.local_search_text");
        OrdersBundleUtils.clearSearchExtras(getArguments());
        OrdersBundleUtils.clearSearchExtras(tradesFragment().getArguments());
        OrdersBundleUtils.clearSearchExtras(ordersFragment().getArguments());
        if (ordersFragment() instanceof PortfolioOrdersFragment) {
            ((PortfolioOrdersFragment) ordersFragment()).onExitFromSearch();
        }
        tradesFragment().onExitFromParameterizedQueryContractSearch();
        m_adapter.reloadPages();
    }

    /**
     * A conid-exchange wins over local search text when both are present.
     */
    public String extraDataForPersistent() {
        Bundle args = getArguments();
        if (OrdersBundleUtils.hasConidExchange(args)) {
            return FILTER_BY_CONIDEX_MODE;
        } else if (OrdersBundleUtils.hasLocalSearchText(args)) {
            return FILTER_BY_SYMBOL_MODE;
        } else {
            return NO_FILTER_MODE;
        }
    }

    public void filterOrders() {
        ordersFragment().onFilter();
    }

    /**
     * Returns null before the view exists and while the transfers page is current, since that page
     * exposes no filter here.
     */
    public OrderFilter getCurrentFilter() {
        if (m_pager != null) {
            int pos = m_pager.getCurrentItem();
            if (m_adapter.isOrdersPage(pos)) {
                return ordersFragment().filter();
            } else if (m_adapter.isTradesPage(pos)) {
                return tradesFragment().filter();
            } else if (m_adapter.isRecurringPage(pos)) {
                return recurringFragment().filter();
            }
        }
        return null;
    }

    /**
     * When a parent fragment exists but is not an AppBase, this returns null without falling back
     * to the activity.
     */
    public AppBase getParent() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            if (parentFragment instanceof AppBase) {
                return (AppBase) parentFragment;
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null && (activity instanceof AppBase)) {
                return (AppBase) activity;
            }
        }
        return null;
    }

    public String getTitle() {
        return (m_titleText != null) ? m_titleText.toString() :
                AndroidResources.getString(R.string.ORDERS_AND_TRADES);
    }

    @Override
    public boolean isNavigationRoot() {
        // Only the unfiltered page is a navigation root.
        OrderFilter filter = getCurrentFilter();
        return filter == null || !OrderFilter.hasValue(filter);
    }

    /**
     * The two request codes are checked separately. A local search result is used only with a
     * non-empty query: the conid-exchange extra is removed so the text becomes the only search
     * extra, the trades page enters contract-search mode, a symbol key built from the query is
     * pushed to all children with an immediate fetch, and orders are refiltered.
     */
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) && (requestCode == RequestCodes.COLUMNS_CHOOSER)) {
            ordersFragment().columnsChanged(true);
        }

        if ((resultCode == Activity.RESULT_OK) && (requestCode == RequestCodes.LOCAL_SEARCH_REQUEST)) {
            if (data != null) {
                String postQuery = data.getStringExtra("atws.selectcontract.local_search_text");
                Bundle args = getArguments();
                if (args != null && StringUtils.isNotEmpty(postQuery)) {
                    args.remove("atws.activity.conidExchange");
                    args.putString("atws.selectcontract.local_search_text", postQuery);
                    tradesFragment().onEnterParameterizedQueryContractSearch();
                    NormalizedKey filter = SymbolKey.forSymbol(postQuery);
                    setFilter(filter, true);
                    filterOrders();
                }
            }
        }
    }

    /**
     * Records each child as the framework attaches it, including restored ones, so the accessors
     * reuse those instances rather than building new ones. Once the trades child is known,
     * filterChanged(true) refreshes the toolbar without notifying the children.
     */
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        if (childFragment instanceof OrdersFragment) {
            m_ordersFragment = (OrdersFragment) childFragment;
        } else if (childFragment instanceof TradesFragment) {
            m_tradesFragment = (TradesFragment) childFragment;
        } else if (childFragment instanceof TransactionsContainerFragment) {
            m_transactionsFragment = (TransactionsContainerFragment) childFragment;
        } else if (childFragment instanceof TwsTorviTecFragment) {
            m_recurringFragment = (TwsTorviTecFragment) childFragment;
        }
        if (m_tradesFragment != null) {
            filterChanged(true);
        }
    }

    /**
     * The back press is consumed only while a local search is active, and then that search is
     * exited.
     */
    public boolean onBackPressed() {
        return exitFromSearchIfPossible();
    }

    private boolean exitFromSearchIfPossible() {
        if (OrdersBundleUtils.hasLocalSearchText(getArguments())) {
            exitFromSearch();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dialogs are looked up in orders first, then trades, then the superclass; the first non-null
     * one is returned.
     */
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        Dialog dialog = ordersFragment().onCreateDialog(id, args, activity);
        if (dialog == null) {
            dialog = tradesFragment().onCreateDialog(id, args, activity);
        }
        return dialog != null ? dialog : super.onCreateDialog(id, args, activity);
    }

    /**
     * Scoped to this fragment, so the counter values live as long as the fragment.
     */
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_viewModel = new ViewModelProvider(this).get(CounterViewModel.class);
    }

    /**
     * The account selector is hidden when allocation is not displayed and no account id is
     * selected.
     */
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.orders_and_trades, container, false);
        m_accountChooser = AccountChoicerHolder.createSimple(getActivity());
        ViewGroup container2 = v.findViewById(R.id.account_selector_container);
        m_accountChooser.attachTo(container2);
        if (!Control.getInstance().isAllocationDisplayed() && StringUtils.isEmptyText(Control.getInstance().selectedAccountId())) {
            container2.setVisibility(View.GONE);
        }

        m_pager = v.findViewById(R.id.viewpager);
        m_tabs = v.findViewById(R.id.tabs);
        // The children are built before the adapter, so createFragment returns these instances
        // instead of new ones.
        ordersFragment();
        tradesFragment();
        transactionsFragment();
        recurringFragment();

        m_adapter = new OrdersTradesPagerAdapter(this);
        // An offscreen limit equal to the page count keeps every page alive, and swiping is turned
        // off, so the page changes only through tabs or setCurrentItem.
        m_pager.setOffscreenPageLimit(m_adapter.getItemCount());
        m_pager.setUserInputEnabled(false);

        m_pager.setAdapter(m_adapter);
        // Runs after setAdapter because setCurrentItem needs the adapter's item count.
        setCurrentPage();

        // Each tab gets the custom layout that holds the counter badge; the badge is refreshed on
        // every tab setup because the orders tab's view may only just have been created.
        new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> {
            tab.setCustomView(R.layout.tws_tab_item);
            tab.setText(m_adapter.getPageTitle(position));
            updateOrderCountBadge(m_viewModel.getCounterValues());
        }).attach();

        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Persisting the code name lets setCurrentPage, exitFromSearch and
                // orderSubmitSnackbarAction see the last tab the user picked.
                TwsPersistentSettings.instance.setOrdersTradesTabName(m_adapter.pageAt(position).codeName());
                super.onPageSelected(position);
            }
        });
        return v;
    }

    public Boolean onNavMenuClick(View view) {
        return exitFromSearchIfPossible();
    }

    /**
     * Pairs with onResumeGuarded: the chooser is paused and the account listener removed so it
     * does not fire while paused.
     */
    public void onPauseGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.pause();
        }
        TorviTecManager.getInstance().removeAccountListener(m_recInvListener);
        super.onPauseGuarded();
    }

    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (ordersFragment().onPrepareDialog(id, dialog, args)) {
            return true;
        } else if (tradesFragment().onPrepareDialog(id, dialog, args)) {
            return true;
        } else {
            return super.onPrepareDialog(id, dialog, args);
        }
    }

    public void onResumeGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.resume();
        }
        // Pages are reloaded and the toolbar refreshed only when both the orders and trades
        // children exist.
        if (m_tradesFragment != null && m_ordersFragment != null) {
            m_adapter.reloadPages();
            filterChanged(true);
        }
        TorviTecManager.getInstance().addAccountListener(m_recInvListener);
    }

    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_viewModel.observeCounterValues(getViewLifecycleOwner(), counterVal -> updateOrderCountBadge(counterVal));
    }

    /**
     * The orders tab index depends on whether a search filter is applied; -1 means the orders page
     * is not in that layout. If any part of the tab, custom view or badge chain is missing, the
     * method returns quietly. While filtered, the badge shows "0" whatever the counter says.
     */
    private void updateOrderCountBadge(String codeVal) {
        boolean isFiltered = filterApplied();
        int index = OrdersTradesPageType.ORDERS.position(isFiltered);
        if (index == -1 || m_tabs == null) {
            return;
        }
        TabLayout.Tab tab = m_tabs.getTabAt(index);
        if (tab == null) {
            return;
        }
        View headerView = tab.getCustomView();
        if (headerView == null) {
            return;
        }
        CounterBadgeTextView badge = headerView.findViewById(R.id.counter);
        if (badge == null) {
            return;
        }
        String value = BaseUIUtil.formatBadgeCount(codeVal);
        badge.setText(isFiltered ? "0" : value);
    }

    /**
     * Resets every filter, resubscribes trades and drops both search extras before calling
     * exitFromSearch, then restores the default toolbar title; it always reports the action as
     * handled.
     */
    public boolean orderSubmitSnackbarAction() {
        resetFilter();
        if (OrdersTradesPageType.byCodeName(TwsPersistentSettings.instance.getOrdersTradesTabName()) == OrdersTradesPageType.ORDERS) {
            filterOrders();
        }
        filterChanged(false);
        tradesFragment().resubscribe();
        getArguments().remove("atws.activity.conidExchange");
        getArguments().remove("atws.selectcontract.local_search_text");
        exitFromSearch();
        setTwsToolbarTitle(null);
        return true;
    }

    /**
     * Built at most once, sharing this fragment's argument bundle and creator activity and
     * subscribing right away; an instance attached by the framework may be another OrdersFragment
     * type, hence the instanceof checks elsewhere.
     */
    public OrdersFragment ordersFragment() {
        if (m_ordersFragment == null) {
            m_ordersFragment = new PortfolioOrdersFragment();
            m_ordersFragment.setArguments(getArguments());
            m_ordersFragment.creatorActivity(creatorActivity());
            m_ordersFragment.getOrCreateSubscription();
        }
        return m_ordersFragment;
    }

    /**
     * Moves to the page of the given type if it is in the current list; true is returned even when
     * the type is absent.
     */
    public boolean processTradeLaunchpadClick(OrdersTradesPageType type) {
        List<OrdersTradesPageType> pages = m_adapter.pages;
        int selectedTab = pages.indexOf(type);
        if (selectedTab != -1) {
            m_pager.setCurrentItem(selectedTab);
        }
        return true;
    }

    /**
     * Only while a local search is active does this exit the search, replace the arguments with
     * the new extras and pick the page for them; otherwise the arguments are left as they are and
     * false is returned.
     */
    public boolean reconfigureIfNeeded(Bundle newExtras) {
        if (OrdersBundleUtils.hasLocalSearchText(getArguments())) {
            exitFromSearch();
            setArguments(newExtras);
            setCurrentPage();
            return true;
        } else {
            return false;
        }
    }

    public TwsTorviTecFragment recurringFragment() {
        if (m_recurringFragment == null) {
            m_recurringFragment = new TwsTorviTecFragment();
            m_recurringFragment.setArguments(getArguments());
            m_recurringFragment.creatorActivity(creatorActivity());
            m_recurringFragment.getOrCreateSubscription();
        }
        return m_recurringFragment;
    }

    /**
     * Orders and recurring lose their filter, and orders also lose the conid-exchange, while
     * trades fall back to the filter for the selected day rather than to none.
     */
    public void resetFilter() {
        ordersFragment().filter(null, true);
        ordersFragment().changeConidEx(null);
        tradesFragment().filter(tradesFragment().filterForSelectedDay(), true);
        recurringFragment().filter(null, true);
    }

    /**
     * Resolves the current position against the adapter's list, so it needs the view to have been
     * created.
     */
    public OrdersTradesPageType selectedTab() {
        return m_adapter.pageAt(m_pager.getCurrentItem());
    }

    /**
     * Decided by the search extras in the arguments, not by the children's own filters, so the
     * page layout follows the bundle.
     */
    private boolean filterApplied() {
        final Bundle args = getArguments();
        return OrdersBundleUtils.hasLocalSearchText(args) || OrdersBundleUtils.hasConidExchange(args);
    }

    /**
     * With silentChange true only the toolbar is updated; with false trades and orders are also
     * told to refilter.
     */
    private void filterChanged(boolean silentChange) {
        final OrderFilter currentFltr = getCurrentFilter();
        final boolean isFiltered = OrderFilter.hasValue(currentFltr);
        final Bundle args = getArguments();
        if (OrdersBundleUtils.hasConidExchange(args)) {
            Contract c = Contract.fromBundle(args);
            // This title from the bundle is used when the contract or its description cannot be
            // read.
            CharSequence conidExchangeTitle = BaseUIUtil.conidExchangeTitle(args);
            if (c != null && c.getContractDescription() != null) {
                ContractDescription2 description = c.getContractDescription();
                String part2 = description.getDescriptionPart2();
                String part3 = description.getDescriptionPart3();
                // CFD titles are built from the symbol and sec type parts
                if (SecType.fromCode(c.getSecTypeCode()) == SecType.CFD) {
                    part2 = description.getSymbol();
                    part3 = description.getSecType();
                }
                conidExchangeTitle = ContractDescription2.buildDescriptionSimple(description.getContract(), c.getSecTypeCode(),
                        description.getSymbol(), part2, part3, description.getDescriptionPart5(), description.isEventTrader());
            }
            setTwsToolbarTitle(conidExchangeTitle);
        } else {
            // Without a conid-exchange, the title is the filter value while a filter is set, and
            // the default string otherwise.
            setTwsToolbarTitle(isFiltered ? currentFltr.getValue() : null);
        }
        ToolbarHost host = accessor();
        if (host != null) {
            // While filtered, the toolbar shows a back arrow and hides search, so the user leaves
            // the filter before starting a new search.
            host.setNavigationType(isFiltered ?
                    TwsToolbar.NavDefaultDrawable.BACK : TwsToolbar.defaultNavigationDrawable());
            host.setSearchVisibility(isFiltered ? View.GONE : View.VISIBLE);
        }
        if (!silentChange) {
            tradesFragment().filterChanged();
            ordersFragment().onFilter();
        }
    }

    /**
     * Uses |= rather than || so every child receives the filter even after an earlier one reports
     * a change.
     */
    public boolean setFilter(NormalizedKey filter, boolean immediateFetch) {
        boolean changed = ordersFragment().filter(filter, immediateFetch);
        changed |= tradesFragment().filter(filter, immediateFetch);
        changed |= recurringFragment().filter(filter, immediateFetch);
        return changed;
    }

    /**
     * Starts the local search screen with the request code that onActivityResultGuarded handles,
     * after telling a portfolio orders child that a search is starting.
     */
    public boolean startSearch(Activity activity) {
        if (ordersFragment() instanceof PortfolioOrdersFragment) {
            ((PortfolioOrdersFragment) ordersFragment()).onOrdersTradesGlobalSearchEntered();
        }
        activity.startActivityForResult(SelectContractIntents.createLocalSearchIntent(
                activity, AndroidResources.getString(R.string.GO_TO_SYMBOL_ON_ORDERS_AND_TRADES),
                LightweightSearcher.SearchMode.ORDERS_AND_TRADES), RequestCodes.LOCAL_SEARCH_REQUEST);

        return true;
    }

    public TradesFragment tradesFragment() {
        if (m_tradesFragment == null) {
            m_tradesFragment = new TradesFragment();
            m_tradesFragment.setArguments(getArguments());
            m_tradesFragment.creatorActivity(creatorActivity());
            m_tradesFragment.getOrCreateSubscription();
        }
        return m_tradesFragment;
    }

    public TransactionsContainerFragment transactionsFragment() {
        if (m_transactionsFragment == null) {
            m_transactionsFragment = new TransactionsContainerFragment();
            m_transactionsFragment.setArguments(getArguments());
            m_transactionsFragment.creatorActivity(creatorActivity());
            m_transactionsFragment.getOrCreateSubscription();
        }
        return m_transactionsFragment;
    }

    public boolean supportsWideScreen() {
        return false;
    }

    /**
     * A destination tab in the arguments wins over the persisted tab; an unknown name gives no
     * page and the pager stays where it is. The index is taken from a freshly loaded list, which
     * uses the same arguments as the adapter's.
     */
    private void setCurrentPage() {
        final Bundle args = getArguments();
        String name = null;
        if (args != null) {
            name = args.getString("atws.activity.orderstrades.destination.tab");
        }
        OrdersTradesPageType page = OrdersTradesPageType.byCodeName(name != null ? name :
                TwsPersistentSettings.instance.getOrdersTradesTabName());
        if (page != null) {
            int pageIdx = m_adapter.loadPages().indexOf(page);
            if (pageIdx != -1) {
                m_pager.setCurrentItem(pageIdx);
            }
        }
    }

    /**
     * A null or empty title falls back to the default string; any other title gets bidi handling,
     * and the toolbar then reads it through getTitle.
     */
    private void setTwsToolbarTitle(CharSequence newTitle) {
        m_titleText = (StringUtils.isNotEmpty(newTitle)) ? BaseUIUtil.applyBidi(newTitle) :
                AndroidResources.getString(R.string.ORDERS_AND_TRADES);
        ToolbarHost host = accessor();
        if (host != null) {
            host.setTitle(getTitle(), getTitleView());
        }
    }

    /**
     * Maps positions to page types; the list is rebuilt from filterApplied by reloadPages, and
     * stable item ids let the base adapter keep or drop page fragments across rebuilds.
     */
    public class OrdersTradesPagerAdapter extends FragmentStateAdapter {
        /**
         * The initializer reads the outer fragment's arguments, so the bundle present when the
         * adapter is built decides the first page set.
         */
        public List<OrdersTradesPageType> pages = loadPages();

        public OrdersTradesPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        public OrdersTradesPageType pageAt(int position) {
            return pages.get(position);
        }

        public final List<OrdersTradesPageType> loadPages() {
            return OrdersTradesPageType.getPages(filterApplied());
        }

        public boolean isOrdersPage(int position) {
            return pageAt(position) == OrdersTradesPageType.ORDERS;
        }

        public boolean isRecurringPage(int position) {
            return pageAt(position) == OrdersTradesPageType.RECURRING;
        }

        public boolean isTradesPage(int position) {
            return pageAt(position) == OrdersTradesPageType.TRADES;
        }

        public boolean isTransactionsPage(int position) {
            return pageAt(position) == OrdersTradesPageType.TRANSACTIONS;
        }

        public void reloadPages() {
            pages = loadPages();
            // The notification is posted to the UI thread because reloadPages is also called from
            // the account listener.
            runOnUiThread(() -> refresh());
        }

        private void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Matches by the hash of each page's code name, the same id getItemId returns, so after a
         * rebuild fragments for pages still listed are kept and the rest are removed.
         */
        @Override
        public boolean containsItem(long itemId) {
            return pages.stream().anyMatch(tabName -> matchesItemId(itemId, tabName));
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the shared child instances held in this fragment's fields; an unknown page
            // type gives null.
            if (isOrdersPage(position)) {
                return ordersFragment();
            } else if (isTradesPage(position)) {
                return tradesFragment();
            } else if (isTransactionsPage(position)) {
                return transactionsFragment();
            } else if (isRecurringPage(position)) {
                return recurringFragment();
            } else {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        /**
         * An id matches a page when it equals the hash of that page's code name.
         */
        public static boolean matchesItemId(long itemId, OrdersTradesPageType tabName) {
            return tabName.codeName().hashCode() == itemId;
        }

        @Override
        public long getItemId(int position) {
            return pages.get(position).codeName().hashCode();
        }

        /**
         * Returns null for a page type outside the four listed.
         */
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            if (isOrdersPage(position)) {
                title = AndroidResources.getString(R.string.ORDERS);
            } else if (isTradesPage(position)) {
                title = AndroidResources.getString(R.string.TRADES);
            } else if (isTransactionsPage(position)) {
                title = AndroidResources.getString(R.string.TRANSFERS);
            } else if (isRecurringPage(position)) {
                title = AndroidResources.getString(R.string.RECURRING);
            }
            return title;
        }
    }
}
