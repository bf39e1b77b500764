/*
 * Hosts the portfolio pages in a ViewPager2 with a TabLayout, in the order held by a subscription
 * that survives activity recreation. onCreateGuarded loads the page list into the subscription.
 * Once the view exists, initTabs builds the adapter, the page-change callback and the tab
 * mediator. onResumeGuarded then picks the page from the navigation arguments, the persisted tab
 * name or POSITIONS. Each lookup (position to page, page to position, position to child fragment)
 * goes through that one page list, and activity results, dialogs, search and window focus are
 * routed into the hosted page fragments; subclasses supply the layout, tab setup and page-change
 * callback.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.partitions.PartitionedPortfolioFragment;
import atws.activity.selectcontract.LightweightSearcher;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.InteractiveAdvisorsDialog;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import app.platform.SubscriptionManager;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

import partitions.PartitionedPortfolioTableModel;

/**
 * Base parent class for all fragments which can contain
 * Positions/Orders/Trades depending on client specifics.
 */
abstract public class BasePortfolioContainerFragment<SubscT extends BasePortfolioContainerFragment.PortfolioContainerSubscription> extends BaseFragment<SubscT> implements RootContainerActivity.RootFragment, PortfolioPageSwitcher, ConfigMenuHost {

    private TabLayout m_tabs; // TabLayout for positions/orders/trands
    private TabLayoutMediator m_tabsMediator;
    public ViewPager2 m_pager;
    /**
     * Rebuilt on every initTabs call and set to null in onDestroyViewGuarded, so it only exists
     * while the view does.
     */
    private PortfolioPagerAdapter m_pagerAdapter;
    private ViewPager2.OnPageChangeCallback m_pageChangeListener;

    /**
     * Returns the index of current active page.
     */
    private int getCurrentPageIndex() {
        // -1 means no page chosen yet; each later lookup runs only while idx is still -1.
        int idx = -1;
        Bundle args = getArguments();
        PortfolioContainerSubscription subs = getSubscription();
        String pageName;
        // first checking special parameter to be navigated to
        if (args != null &&
                subs != null &&
                (pageName = args.getString("atws.activity.tabbed.page.name")) != null) {
            // indexForSymbol gives -1 when the named page is not in the current list, so a name
            // for a disabled page falls through to the persisted tab.
            idx = subs.indexForSymbol(pageName);
            // For example, arguments naming a page select it on this resume, and the next resume
            // falls back to the persisted tab name instead.
            args.remove("atws.activity.tabbed.page.name"); // consumed, so it is not applied again
        }
        // next checking the persisted last selected tab
        if (idx == -1) {
            String selectedTabPageName = PersistentSettings.instance.getPortfolioSelectedTabName();
            if (CommonUtils2.isNotBlank(selectedTabPageName) && subs != null) {
                idx = subs.indexForSymbol(selectedTabPageName);
            }
        }
        // if none of above succeed switching to POSITIONS page
        if (idx == -1 && subs != null) {
            // POSITIONS can itself be missing from the list when the user disabled it, leaving idx
            // at -1.
            idx = subs.indexForSymbol(PortfolioPages.POSITIONS.symbol());
        }
        // fall back to the first page
        if (idx < 0) {
            // Also covers a null subscription, where none of the lookups above could run.
            idx = 0;
            logger().warning(".setCurrentPage default value (" + idx + ") was set for current page");
        }
        return idx;
    }

    /**
     * Initializes tabs and pager for the given view.
     */
    public void initTabs(View view, boolean loadPages) {
        m_tabs = view.findViewById(R.id.tabs);
        m_pager = view.findViewById(R.id.view_pager);
        m_pager.setUserInputEnabled(false);
        // A second call to initTabs would otherwise leave the old callback registered next to the
        // new one.
        if (m_pager != null && m_pageChangeListener != null) {
            m_pager.unregisterOnPageChangeCallback(m_pageChangeListener);
        }
        // An earlier mediator would otherwise keep driving the tabs alongside the new one.
        if (m_tabsMediator != null) {
            m_tabsMediator.detach();
        }
        // Reloading must happen before the adapter is built, because getItemCount and getItemId
        // read the subscription's page list.
        if (loadPages) {
            getOrCreateSubscription().loadPages();
        }
        m_pagerAdapter = new PortfolioPagerAdapter(this);
        // The limit equals the page count, so every page fragment stays created; for three pages
        // the limit is 3. This lets fragmentForPosition find any page by its tag, not only the
        // visible one.
        m_pager.setOffscreenPageLimit(m_pagerAdapter.getItemCount());
        if (m_pager != null) {
            m_pager.setAdapter(m_pagerAdapter);
            m_pageChangeListener = createPageChangeListener();
            m_pager.registerOnPageChangeCallback(m_pageChangeListener);
        } else {
            logger().err(".initTabs can't initialize pager.");
        }
        if (m_tabs != null && m_pager != null) {
            m_tabsMediator = new TabLayoutMediator(
                    m_tabs,
                    m_pager,
                    createTabsConfigurationStrategy());
            m_tabsMediator.attach();
        } else {
            logger().err(".initTabs can't create tabs layout mediator.");
        }
        // Called after the mediator is attached so the tabs are populated from the current page
        // list.
        m_pagerAdapter.notifyDataSetChanged();
        tabsVisibility();
    }

    /**
     * Resets horizontal scrolling state of the positions page when it is the current one.
     */
    private void resetPortfolioHorizontalScroll() {
        BasePortfolioFragment pfFragment = portfolioFragment();
        if (pfFragment != null) {
            PortfolioPages positionsPage = PortfolioPages.POSITIONS;
            // Only acts when POSITIONS is enabled and is the page currently shown; otherwise the
            // request is ignored.
            if (!positionsPage.userEnabled() ||
                    m_pager == null ||
                    m_pager.getCurrentItem() != positionForPage(positionsPage)) {
                return;
            }
            pfFragment.resetHorizontalScroll();
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Result of the search started by startSearch; its text goes to the positions page.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.LOCAL_SEARCH && data != null) {
            String searchText = data.getStringExtra("atws.selectcontract.local_search_text");
            if (searchText != null) {
                searchSymbolInPortfolio(searchText);
            }
        } else if (requestCode == RequestCodes.RESET_SCROLL) {
            resetPortfolioHorizontalScroll();
        }
        // Workaround to forward result to hosted Fragments
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseActivityDelegate) {
                ((BaseActivityDelegate) fragment).onActivityResultGuarded(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shows search results for the symbol on the positions page.
     */
    private void searchSymbolInPortfolio(String searchTxt) {
        PortfolioPages positionsPage = PortfolioPages.POSITIONS;
        if (!positionsPage.userEnabled() ||
                m_pager == null) {
            logger().err(".searchSymbolInPortfolio can't show search results for symbol " + searchTxt + " due POSITIONS tab disabled");
            return;
        }
        // Switches to positions first so the search result is shown on the visible page.
        if (pageForPosition(m_pager.getCurrentItem()) != positionsPage) {
            setCurrentPage(positionForPage(positionsPage));
        }
        BasePortfolioFragment fragment = portfolioFragment();
        // The plain table takes the text as its sort type and the partitioned table as its filter
        // text; any other fragment type gets nothing.
        if (fragment instanceof PortfolioFragment) {
            ((PortfolioTableModel) ((PortfolioFragment) fragment).adapter().getSelection()).setSortType(searchTxt);
        } else if (fragment instanceof PartitionedPortfolioFragment) {
            ((PartitionedPortfolioTableModel) ((PartitionedPortfolioFragment) fragment).adapter().getSelection()).setFilterText(searchTxt);
        }
    }

    private boolean setCurrentPage(int pageIdx) {
        if (m_pager != null) {
            // false switches without the smooth-scroll animation.
            m_pager.setCurrentItem(pageIdx, false);
            return true;
        }
        logger().err(".setCurrentPage can't set page with index '" + pageIdx + "' due m_pager is null");
        return false;
    }

    /**
     * Controls visibility of Positions/Trades/Orders tabs depending on user configuration.
     * If there is only one option selected than we don't show tab
     * and as soon as more than one options selected tabs becomes visible again.
     *
     * @see atws.activity.portfolio.BasePortfolioContainerFragment#tabsShouldBeVisible()
     */
    private void tabsVisibility() {
        BaseUIUtil.setVisibleAll(tabsShouldBeVisible(), m_tabs);
    }

    public PortfolioPages currentSelectedPage() {
        if (getSubscription() != null) {
            if (m_pager != null) {
                return pageForPosition(m_pager.getCurrentItem());
            } else { // in case m_pager is not created yet, the persisted last selected tab is used to find the page
                // A blank or unknown persisted name gives -1, and the method then returns null.
                int lastSelectedTabPageIdx = getSubscription().indexForSymbol(PersistentSettings.instance.getPortfolioSelectedTabName());
                if (lastSelectedTabPageIdx > -1) {
                    return pageForPosition(lastSelectedTabPageIdx);
                }
            }
        }
        return null;
    }

    @Override
    public String extraDataForPersistent() {
        // The symbol returned is the same key indexForSymbol matches pages on.
        PortfolioPages selectedPage = currentSelectedPage();
        if (selectedPage != null) {
            return selectedPage.symbol();
        }
        logger().err(".extraDataForPersistent can't determine selected page");
        return null;
    }

    /**
     * Wraps the search click listener: the current page's own listener is used when it has one.
     */
    public View.OnClickListener getSearchClickListener(View.OnClickListener listener) {
        // The page is resolved at click time, so the listener follows whichever page is shown. On
        // POSITIONS the adapter's listener starts the portfolio search; other pages fall back to
        // the given listener.
        return view -> {
            View.OnClickListener pageListener = m_pagerAdapter.createPageClickListener(getActivity(), m_pager.getCurrentItem());
            if (pageListener != null) {
                pageListener.onClick(view);
            } else {
                listener.onClick(view);
            }
        };
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.PORTFOLIO);
    }

    @Override
    public Dialog onCreateDialog(int id, final Bundle args, Activity activity) {
        // Workaround to forward dialogs to presented Fragments
        if (m_pager != null) {
            // The current page's fragment gets the first chance to build the dialog; a null result
            // falls through to the handling below.
            Fragment f = fragmentForPosition(m_pager.getCurrentItem());
            if (f instanceof BaseActivityDelegate) {
                Dialog dialog = ((BaseActivityDelegate) f).onCreateDialog(id, args, activity);
                if (dialog != null) {
                    return dialog;
                }
            }
        }
        if (id == 107) {
            return InteractiveAdvisorsDialog.create(getActivity(), args);
        }
        return super.onCreateDialog(id, args, activity);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Pages are loaded before the view exists, so the adapter has a valid count when
        // onViewCreatedGuarded calls initTabs without reloading.
        getOrCreateSubscription().loadPages();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId(), container, false);
    }

    @Override
    public void onDestroyViewGuarded() {
        // Tears down what initTabs built. Clearing the fields makes the next initTabs skip its
        // unregister and detach steps instead of acting on objects from a destroyed view.
        if (m_tabsMediator != null) {
            m_tabsMediator.detach();
            m_tabsMediator = null;
        }
        if (m_pager != null) {
            m_pager.setAdapter(null);
            if (m_pageChangeListener != null) {
                m_pager.unregisterOnPageChangeCallback(m_pageChangeListener);
                m_pageChangeListener = null;
            } else {
                logger().err(".onDestroyViewGuarded can't de-initialize page change listener.");
            }
        } else {
            logger().err(".onDestroyViewGuarded can't de-initialize pager.");
        }
        m_pagerAdapter = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The page is reselected on every resume, so navigation arguments set since the last
        // resume take effect here.
        setCurrentPage(getCurrentPageIndex());
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        initTabs(v, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        BasePortfolioFragment pfFragment = portfolioFragment();
        if (pfFragment != null) {
            pfFragment.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Returns adapter of base m_pager.
     */
    public PortfolioPagerAdapter pageAdapter() {
        return m_pagerAdapter;
    }

    /**
     * Each failing case throws instead of returning null, so callers, including the adapter, must
     * pass a position inside the current page list.
     */
    public PortfolioPages pageForPosition(int position) {
        if (position < 0) {
            throw new IllegalStateException("Index less than zero");
        }
        PortfolioContainerSubscription subs = getSubscription();
        if (subs == null) {
            throw new IllegalStateException("Can't find page for position: " + position + ". Subscription was not found");
        }
        List<PortfolioPages> pages = subs.getPages();
        if (pages.size() <= position) {
            throw new IllegalStateException("Can't find page for position: " + position + ". Position to large");
        }
        PortfolioPages pageForPosition = pages.get(position);
        if (pageForPosition == null) {
            throw new IllegalStateException("Found page for position: " + position + " is null");
        }
        return pageForPosition;
    }

    public Fragment fragmentForPosition(int pagePosition) {
        if (pagePosition < 0) {
            throw new IllegalArgumentException("Position can not be less zero");
        }
        if (m_pagerAdapter != null) {
            if (pagePosition > m_pagerAdapter.getItemCount()) {
                throw new IllegalArgumentException("Position is bigger than fragments quantity");
            }
            // The id comes from the page, not the position, so the lookup stays correct if page
            // order changes.
            long itemId = m_pagerAdapter.getItemId(pagePosition);

            // FragmentStateAdapter tags its fragments "f" plus the item id. The result is null
            // when that page's fragment has not been created yet.
            return getChildFragmentManager().findFragmentByTag("f" + itemId);
        }
        return null;
    }

    public ViewPager2 pager() {
        return m_pager;
    }

    /**
     * The cast assumes the POSITIONS page fragment is a BasePortfolioFragment; this returns null if
     * POSITIONS is not in the page list.
     */
    public BasePortfolioFragment portfolioFragment() {
        PortfolioContainerSubscription subs = getSubscription();
        // Uses indexOf directly instead of positionForPage, so a missing POSITIONS page gives null
        // instead of an exception.
        int position = subs != null ? subs.getPages().indexOf(PortfolioPages.POSITIONS) : -1;
        return position < 0 ? null : (BasePortfolioFragment) fragmentForPosition(position);
    }

    /**
     * Returns the position of specified page
     *
     * @param page - requested page to know position
     * @return index of specified page or exception if there are no such page in current subscription
     */
    public int positionForPage(PortfolioPages page) {
        PortfolioContainerSubscription subs = getSubscription();
        if (subs == null) {
            throw new IllegalStateException("Can't find position for Page: " + page + ". Subscription was not found");
        }
        int position = subs.getPages().indexOf(page);
        if (position < 0) {
            throw new IllegalStateException("Page position was not found. Page: " + page);
        }
        return position;
    }

    @Override
    public boolean reconfigureIfNeeded(Bundle newArguments) {
        // The new arguments may carry a page name, which getCurrentPageIndex consumes on the line
        // below.
        setArguments(newArguments);
        setCurrentPage(getCurrentPageIndex());
        return true;
    }

    @Override
    public boolean startSearch(Activity activity) {
        Intent intent = SelectContractIntents.createLocalSearchIntent(activity, AndroidResources.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO), LightweightSearcher.SearchMode.PORTFOLIO);
        // The chosen text comes back through onActivityResultGuarded under LOCAL_SEARCH.
        activity.startActivityForResult(intent, RequestCodes.LOCAL_SEARCH);
        return true;
    }

    @Override
    public boolean switchToPortfolioPage(PortfolioPageNames page, boolean highlight) {
        // With one page or none no switch is made and false is returned. A known page that is
        // absent from the list makes positionForPage throw.
        if (tabsShouldBeVisible()) {
            PortfolioPages foundPageName = PortfolioPages.byPageName(page);
            if (foundPageName != null) {
                return setCurrentPage(positionForPage(foundPageName));
            } else {
                logger().err(".switchToPage can't switch to page '" + page + "'. Page is unknown");
            }
        }
        return false;
    }

    public TabLayout tabs() {
        return m_tabs;
    }

    /**
     * Portfolio Positions/Orders/Trades tabs should be visible if
     * the subscription holds two or more pages.
     *
     * @see atws.activity.portfolio.BasePortfolioContainerFragment#tabsVisibility()
     */
    public boolean tabsShouldBeVisible() {
        PortfolioContainerSubscription subs = getSubscription();
        return subs != null && subs.getPages().size() > 1;
    }

    @Override
    public boolean containsPartitions() {
        return Control.getInstance().getAllowedFeatures().isBlocked();
    }

    public abstract TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy();

    public abstract ViewPager2.OnPageChangeCallback createPageChangeListener();

    public abstract int layoutResId();

    @Override
    public SubscT createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Always builds the base subscription and casts it to SubscT.
        return (SubscT) new PortfolioContainerSubscription(key);
    }

    public class PortfolioPagerAdapter extends FragmentStateAdapter {
        public PortfolioPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public boolean containsItem(long itemId) {
            // FragmentStateAdapter checks kept fragments against this. A page dropped from the
            // list by loadPages no longer matches any item id, so its fragment is discarded.
            // Unlike the other lookups, this one creates the subscription if it is missing.
            PortfolioContainerSubscription subs = getOrCreateSubscription();
            return subs.getPages()
                    .stream()
                    .anyMatch(pp -> pp.itemId() == itemId);
        }

        @Override
        public Fragment createFragment(int position) {
            // The page supplies both the new fragment and its optional arguments.
            Fragment fragment = pageForPosition(position).createFragmentInstance();
            Bundle args = pageForPosition(position).fragmentArguments();
            if (args != null) {
                fragment.setArguments(args);
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            PortfolioContainerSubscription subs = getSubscription();
            // Reports one page when there is no subscription yet.
            return subs != null ? subs.getPages().size() : 1;
        }

        @Override
        public long getItemId(int position) {
            return pageForPosition(position).itemId();
        }

        public CharSequence getPageTitle(int position) {
            return pageForPosition(position).title();
        }

        public CharSequence getPageDescription(int position) {
            return pageForPosition(position).contentDescription();
        }

        public String getPageCount(int position) {
            return pageForPosition(position).count();
        }

        public boolean hasConfigItems(int position) {

            Fragment existingFragment = fragmentForPosition(position);
            // When the page's fragment does not exist yet, a separate instance is created only to
            // ask it; that instance is not added to the fragment manager.
            Fragment currentFragment = existingFragment != null ? existingFragment : pageForPosition(position).createFragmentInstance();
            if (currentFragment instanceof ConfigMenuHost) {
                return ((ConfigMenuHost) currentFragment).configItemsPresent();
            }
            return false;
        }

        public List<PageConfigContext<?>> getConfigItems(int position) {
            // Only an already created fragment can supply items; otherwise the list is empty.
            Fragment fragment = fragmentForPosition(position);
            if (fragment instanceof ConfigMenuHost) {
                return ((ConfigMenuHost) fragment).configItemsList();
            }
            return new ArrayList<>();
        }

        public View.OnClickListener createPageClickListener(FragmentActivity activity, int position) {
            // POSITIONS is the only page with its own search listener; null tells
            // getSearchClickListener to use the fallback.
            if (pageForPosition(position) == PortfolioPages.POSITIONS) {
                return view -> BasePortfolioContainerFragment.this.startSearch(activity);
            } else {
                return null;
            }
        }

        public boolean hasNewBadge2(int position) {
            return pageForPosition(position).hasNewBadge();
        }

        public void markNewBadgeShown(int position) {
            pageForPosition(position).markNewBadgeAsShown();
        }

        public boolean supportsBottomSheetConfigMenu2(int position) {
            Fragment fragment = fragmentForPosition(position);
            if (fragment instanceof ConfigMenuHost) {
                return ((ConfigMenuHost) fragment).supportsBottomSheetConfigMenu();
            }
            return false;
        }
    }

    /**
     * Data we keep across Activity restore/recreate.
     */
    public static class PortfolioContainerSubscription extends BaseSubscription<Activity> {

        /**
         * Holds the user's order of the system-enabled pages and is replaced as a whole by
         * loadPages.
         */
        public List<PortfolioPages> pages = new ArrayList<>();

        public PortfolioContainerSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
            // registering subscription for config change restore
            SubscriptionManager.setSubscription(this);
        }

        public void loadPages() {
            // Assigns a new list, so unmodifiable views handed out earlier by getPages keep
            // showing the old pages.
            pages = PortfolioPages.userOrderedSystemEnabledPages().collect(Collectors.toList());
        }

        public int indexForSymbol(String symbol) {
            List<PortfolioPages> pages = getPages();
            for (int i = 0; i < pages.size(); i++) {
                // The first page whose symbol matches wins; -1 means no page matched.
                if (CommonUtils2.equalStrings(pages.get(i).symbol(), symbol)) {
                    return i;
                }
            }
            return -1;
        }

        public List<PortfolioPages> getPages() {
            // A read-only view over the current list, not a copy.
            return Collections.unmodifiableList(pages);
        }

        @Override
        public String loggerName() {
            return "BasePortfolioContainerSubscription";
        }

        @Override
        public void onActivityBound(Activity activity) {
        }

        @Override
        public void onActivityUnbound(Activity activity) {
        }

        @Override
        public void onSubscribe() {
        }

        @Override
        public void onUnsubscribe() {
        }
    }
}
