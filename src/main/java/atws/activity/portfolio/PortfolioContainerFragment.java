/*
 * Hosts the portfolio pages in a tabbed ViewPager2, keeps an account chooser attached above them,
 * and builds the configuration menu for whichever page is current. A subscription object outlives
 * view rebuilds. It registers a local receiver that raises an editor-closed flag.
 * refreshTabsIfNeeded runs on every layout change of the root view, clears that flag once, and
 * rebuilds the tabs and navigation menu; while the flag is up, page selections are ignored. The
 * subscription also listens to TradeLaunchpadManager while bound and posts counter updates that
 * refresh the Orders tab badge. Selecting a page persists it and may broadcast an unsubscribe
 * request.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import app.navigation.AppPlatformHolder;
import app.text.CommonUtils2;
import app.ui.AppUiUtil;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.navmenu.MenuIcons;
import atws.activity.navmenu.NavMenuBase;
import atws.activity.portfolio.edit.PortfolioPagesEditActivity;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.CounterBadgeTextView;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.BaseUIUtil;
import atws.ui.manageitems.ManageItemsActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.json.JSONException;

import portfolio.PortfolioListener;
import portfolio.RecentQuotesCounters;
import portfolio.TradeLaunchpadManager;

import utils.TwsLocalBroadcastObserver;

/**
 * Unified Portfolio data widget with tabs. Holds fragment pager,
 * manages user actions and interaction between different pages.
 */
public class PortfolioContainerFragment extends BasePortfolioContainerFragment<PortfolioContainerFragment.PortfolioContainerSubscription> {

    /**
     * Created lazily, and only once, by setAccountChooser; paused and resumed alongside the
     * fragment when it is non-null.
     */
    public AccountChoicerHolder m_accountChooser;
    /**
     * A single instance is kept so createPageChangeListener hands back the same callback every
     * time it is called.
     */
    private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new PageChangeListener();
    /**
     * One-shot switch read by onPageSelected: when true, that call skips saving the tab and resets
     * it to false.
     */
    private boolean m_skipTabSave;
    /**
     * Assigned in onViewCreatedGuarded before the broadcast observer is added, because the
     * observer's handler expands it.
     */
    private AppBarLayout m_appBarLayout;

    /**
     * Does nothing when getActivityIfSafe returns null.
     */
    private void openTabsEditPage() {
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.startActivity(PortfolioPagesEditActivity.createStartIntent(activity));
        }
    }

    /**
     * Builds the menu in three layers: header items first, then the current page's own items, then
     * ManageMetrics and ManageTabs entries when more than one system page is enabled. The header
     * is close-all/convert entries when that feature is allowed, otherwise a portfolio header when
     * a portfolio fragment exists.
     */
    @Override
    public List<PageConfigContext<?>> configItemsList() {
        ViewPager2 pager = pager();
        PortfolioPagerAdapter pagerAdapter = pageAdapter();
        List<PageConfigContext<?>> result;
        // The pager or adapter may not exist yet, so an empty list is returned rather than
        // failing.
        if (pager == null || pagerAdapter == null) {
            logger().err(".configItemsList can't build list of items. pager: " + pager + " pagerAdapter: " + pagerAdapter);
            return new ArrayList<>();
        }

        result = new ArrayList<>();
        if (Control.getInstance().getAllowedFeatures().isCloseAllEnabled()) {
            BaseActivity baseActivity = getBaseActivity();
            if (baseActivity != null) {
                AppUiUtil.addCloseAllPositionsConfig(baseActivity, result, true);
                AppUiUtil.addConvertConfig(baseActivity, result);
            }
        } else {
            BasePortfolioFragment f = portfolioFragment();
            if (f != null) {
                result.add(new PageConfigContext<>(R.layout.portfolio_config_header_item, new PortfolioConfigActions(f), "PortfolioConfigHeader"));
            }
        }

        // Captured before the page items are added, so it points just past the header; this is the
        // default insertion spot for ManageTabs.
        int closeConvertConfigPositionIndex = result.size();
        result.addAll(pagerAdapter.getConfigItems(pager.getCurrentItem()));

        if (PortfolioPages.systemEnabledPages().count() > 1) {
            // -1 means the items are appended at the end of the list
            int manageTabsIndex = closeConvertConfigPositionIndex;

            Optional<PageConfigContext<?>> editColumnsItem = result.stream().filter(i -> "EditColumns".equals(i.getItemId())).findFirst();
            if (editColumnsItem.isPresent()) {
                int editColumnsIndex = result.indexOf(editColumnsItem.get());
                // If EditColumns is the last item, -1 makes both entries be appended instead of
                // inserted.
                manageTabsIndex = editColumnsIndex < result.size() - 1 ? editColumnsIndex + 1 : -1;
            }


            Optional<PageConfigContext<?>> itemContext = result.stream().filter(i -> "ManageMetrics".equals(i.getItemId())).findFirst();
            // The fallback item is built on every call but used only when no ManageMetrics item
            // exists. Its action runs only if a current activity exists: it opens the metrics
            // order/visibility editor and closes the config dialog.
            PageConfigContext<?> manageMetricsConfigItem = itemContext.orElse(
                    new PageConfigContext<>(R.string.RIBBON_MANAGE_METRICS, PageConfigContext.PageConfigType.ACTION, () -> {
                        Activity activity = AppPlatformHolder.getCurrentActivity();
                        if (activity != null) {
                            ManageItemsActivity.start(activity, "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", true);
                            dismissPageConfigurationDialog();
                        }
                    }, null, "ManageMetrics", R.drawable.ic_settings));

            Optional<PageConfigContext<?>> manageTabsItem = result.stream().filter(i -> "ManageTabs".equals(i.getItemId())).findFirst();
            if (!manageTabsItem.isPresent()) {
                PageConfigContext<?> tabsConfigItem = new PageConfigContext<>(R.string.MANAGE_TABS, PageConfigContext.PageConfigType.ACTION,
                        this::openTabsEditPage, null, "ManageTabs", R.drawable.ic_manage_tabs);
                // Example: a header of 2 and page items of 3, with EditColumns at index 3 of 5
                // items, gives manageTabsIndex 4. ManageMetrics goes to 4 and ManageTabs to 5, so
                // both sit right after EditColumns.
                if (manageTabsIndex > -1) {
                    if (!itemContext.isPresent()) {
                        result.add(manageTabsIndex, manageMetricsConfigItem);
                    }
                    result.add(manageTabsIndex + 1, tabsConfigItem);
                } else {
                    if (!itemContext.isPresent()) {
                        result.add(manageMetricsConfigItem);
                    }
                    result.add(tabsConfigItem);
                }

            } else {
                // Example: ManageTabs at index 3 puts ManageMetrics at index 2, ahead of the item
                // that preceded ManageTabs. Math.max keeps the index at 0 when ManageTabs is
                // first.
                if (!itemContext.isPresent()) {
                    int tabsIndex = result.indexOf(manageTabsItem.get());
                    result.add(Math.max(0, tabsIndex - 1), manageMetricsConfigItem);
                }
            }
        }

        return result;
    }

    /**
     * Without a pager or adapter, the extended-log setting decides, so the menu can still be
     * offered in that mode.
     */
    @Override
    public boolean configItemsPresent() {
        ViewPager2 pager = pager();
        PortfolioPagerAdapter pagerAdapter = pageAdapter();
        if (pager == null || pagerAdapter == null) {
            return PersistentSettings.instance.isExtendedLog();
        } else {
            return pagerAdapter.hasConfigItems(pager.getCurrentItem());
        }
    }

    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return m_pageChangeListener;
    }

    /**
     * Every tab inflates the custom tab layout. Title, description, new-badge visibility and
     * counter text come from the adapter for that position; with no adapter, the tab keeps only
     * the empty custom view.
     */
    @Override
    public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        return (tab, position) -> {
            tab.setCustomView(R.layout.tws_tab_item);
            PortfolioPagerAdapter adapter = pageAdapter();
            if (adapter != null) {
                tab.setText(adapter.getPageTitle(position));
                tab.setContentDescription(adapter.getPageDescription(position));

                View customView = tab.getCustomView();
                if (customView == null) {
                    return;
                }
                BaseUIUtil.setVisible(customView.findViewById(R.id.new_badge), adapter.hasNewBadge2(position));
                TextView counter = customView.findViewById(R.id.counter);
                if (counter != null) {
                    counter.setText(adapter.getPageCount(position));
                }
            }
        };
    }

    @Override
    public void onPauseGuarded() {
        // The account chooser is paused before the base pause runs.
        if (m_accountChooser != null) {
            m_accountChooser.pause();
        }
        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        // The account chooser resumes before the base resume runs.
        if (m_accountChooser != null) {
            m_accountChooser.resume();
        }
        super.onResumeGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        // Looked up before the observer below is registered, since the observer's handler
        // dereferences it without a null check.
        m_appBarLayout = v.findViewById(R.id.appBarLayout);
        // On recreation from saved state, the app bar is forced open unless features are blocked.
        if (null != savedInstanceState && !Control.getInstance().getAllowedFeatures().isBlocked()) {
            m_appBarLayout.setExpanded(true);
        }
        // Registered against the view lifecycle owner rather than the fragment's, tying the
        // observer to this view instance.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Arrays.asList("atws.SCROLL_UP_ACTION",
                "atws.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED"), (context, intent) -> {
            String action = intent.getAction();
            if (action.equals("atws.SCROLL_UP_ACTION")) {
                ViewPager2 pager = pager();
                if (pager != null) {
                    Fragment fragment = fragmentForPosition(pager.getCurrentItem());
                    // Web-backed pages get an unanimated expand; every other page expands with
                    // animation.
                    if (fragment instanceof BaseContainerForWebAppWithAccountSelector ||
                            fragment instanceof WebDrivenFragment) {
                        m_appBarLayout.setExpanded(true, false);
                    } else {
                        m_appBarLayout.setExpanded(true);
                    }
                }
            } else if (action.equals("atws.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")) {
                // Toggling the ribbon drop-down always expands the bar immediately, without
                // animation.
                m_appBarLayout.setExpanded(true, false);
            }
            return Unit.INSTANCE;
        }));

        setAccountChooser();

        // Runs on every layout pass; it is cheap unless the editor-closed flag has been raised.
        v.addOnLayoutChangeListener((v1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            refreshTabsIfNeeded();
        });
    }

    public void refreshTabsIfNeeded() {
        // getAndSet(false) consumes the flag, so several layout passes after one editor close
        // rebuild the tabs only once.
        if (getOrCreateSubscription().getEditorClosedFlag().getAndSet(false)) {
            initTabs(requireView(), true);
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                NavMenuBase menu = ((BaseActivity) activity).navigationDrawer();
                if (menu != null) {
                    menu.refreshNavigation();
                } else {
                    MenuIcons.INSTANCE.getMenuItems(activity, true);
                    logger().warning(".refreshTabs navigation menu items were not updated. Navigation drawer was not found. Menu items provider refreshed");
                }
            } else {
                logger().err(".refreshTabs.onReceive can't update navigation menu. Activity missed");
            }
        }
    }

    /**
     * The holder is created, asked for data and attached to the container only on the first call;
     * later calls reuse it. Returns the spinner view when it is an AccountChoicerView, otherwise
     * null.
     */
    public AccountChoicerView setAccountChooser() {
        ViewGroup accountChooserLayout = (ViewGroup) findViewById(R.id.account_selector_container);
        if (m_accountChooser == null) {
            m_accountChooser = AccountChoicerHolder.createSimple(getContext());
            m_accountChooser.sendRequest(false);
            m_accountChooser.attachTo(accountChooserLayout);
        }
        View view = findViewById(R.id.acc_spinner);
        return view instanceof AccountChoicerView ? (AccountChoicerView) view : null;
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        ViewPager2 pager = pager();
        PortfolioPagerAdapter pagerAdapter = pageAdapter();
        // Without a pager or adapter, the base class default answers.
        if (pager == null || pagerAdapter == null) {
            logger().err(".supportsBottomSheetConfigMenu can't determine visibility of bottom sheet. Default value used");
            return super.supportsBottomSheetConfigMenu();
        }
        return pagerAdapter.supportsBottomSheetConfigMenu2(pager.getCurrentItem());
    }

    @Override
    public PortfolioContainerSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new PortfolioContainerSubscription(key);
    }

    @Override
    public int layoutResId() {
        return R.layout.portfolio_container;
    }

    @Override
    public String loggerName() {
        return "PortfolioContainerFragment";
    }

    /**
     * Registers its editor-closed receiver in the constructor and unregisters it when the fragment
     * is destroyed. The trade launchpad listener is attached on bind and detached on unbind.
     */
    public static class PortfolioContainerSubscription extends BasePortfolioContainerFragment.PortfolioContainerSubscription {
        /**
         * Set by the receiver and read by the page listener while a tab rebuild is pending;
         * refreshTabsIfNeeded clears it.
         */
        public final AtomicBoolean editorClosedFlag = new AtomicBoolean(false);
        public final BroadcastReceiver editorClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (CommonUtils2.equalStrings(intent.getAction(), "PortfolioPagesEditorClosed")) {
                    editorClosedFlag.set(true);
                }
            }
        };
        /**
         * Both callbacks hand their work to BaseTwsPlatform.post rather than touching the UI
         * directly. A plain update clears the badge count, and a counter event applies new values.
         */
        public PortfolioListener portfolioListener = new PortfolioListener() {
            private void clearCounters() {
                PortfolioContainerSubscription.this.updateOrdersBadge(null);
            }

            private void applyCounters(RecentQuotesCounters.CounterValues counterValues) {
                PortfolioContainerSubscription.this.updateOrdersBadge(counterValues);
            }

            @Override
            public void onUpdate(String origMsg) {
                BaseTwsPlatform.post(this::clearCounters);
            }

            @Override
            public void onEvent(RecentQuotesCounters.CounterValues v) {
                BaseTwsPlatform.post(() -> applyCounters(v));
            }
        };

        public PortfolioContainerSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
            LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext())
                    .registerReceiver(editorClosedReceiver, new IntentFilter("PortfolioPagesEditorClosed"));
        }

        @Override
        public void onFragmentUnbound(BaseActivityDelegate fragment) {
            super.onFragmentUnbound(fragment);
            TradeLaunchpadManager.getInstance().removeListener(portfolioListener);
        }

        public AtomicBoolean getEditorClosedFlag() {
            return editorClosedFlag;
        }

        /**
         * Exits unless bound to a PortfolioContainerFragment with a safe activity. It stores the
         * count on the ORDERS page, where null resets it, and only then touches the tab view.
         */
        public final void updateOrdersBadge(RecentQuotesCounters.CounterValues counterValues) {
            // still bound to fragment?
            BaseActivityDelegate delegate = getFragment();
            if (delegate == null || delegate.getActivityIfSafe() == null) {
                return;
            }

            if (!(delegate instanceof PortfolioContainerFragment)) {
                return;
            }

            PortfolioContainerFragment f = (PortfolioContainerFragment) delegate;

            if (counterValues != null) {
                PortfolioPages.ORDERS.count(counterValues.getSymbol());
            } else {
                PortfolioPages.ORDERS.count(null);
            }

            if (f.pageAdapter() == null) {
                return;
            }
            TabLayout tabLayout = f.tabs();
            // Returns -1 when the Orders page is not among the current tabs, which skips the view
            // update.
            int pageIndex = indexForSymbol(PortfolioPages.ORDERS.symbol());
            // A null counterValues resets the stored count but leaves the tab's visible text as it
            // is.
            if (pageIndex != -1 && tabLayout != null && counterValues != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(pageIndex);
                if (tab != null) {
                    View tabView = tab.getCustomView();
                    if (tabView != null) {
                        String strTotal = BaseUIUtil.formatBadgeCount(counterValues.getSymbol());
                        CounterBadgeTextView tw = tabView.findViewById(R.id.counter);
                        tw.setText(strTotal);
                    }
                }
            }
        }

        @Override
        public void onFragmentBound(BaseActivityDelegate delegate) {
            // The listener is added before the base bind logic runs.
            TradeLaunchpadManager.getInstance().addListener(portfolioListener);
            super.onFragmentBound(delegate);
        }

        @Override
        public void onFragmentDestroyed(BaseActivityDelegate fragment) {
            // Unregistered before the base destroy logic runs, matching the registration made in
            // the constructor.
            LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).unregisterReceiver(editorClosedReceiver);
            super.onFragmentDestroyed(fragment);
        }

        @Override
        public String loggerName() {
            return "PortfolioContainerSubscription";
        }
    }

    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {

        @Override
        public void onPageSelected(int position) {
            // While an editor close is pending, selections change nothing: no badge, no persisted
            // extras, no saved tab.
            if (getOrCreateSubscription().getEditorClosedFlag().get()) {
                return;
            }

            PortfolioPagerAdapter pagerAdapter = pageAdapter();
            if (pagerAdapter == null) {
                logger().err(".PageChangeListener.onPageSelected Error: pager adapter is absent");
            } else {
                // The new badge is marked as shown, and that item is re-rendered so the badge
                // state updates.
                if (pagerAdapter.hasNewBadge2(position)) {
                    pagerAdapter.markNewBadgeShown(position);
                    pagerAdapter.notifyItemChanged(position);
                }
            }

            // Fragment extras are stored on every accepted selection, even when the tab save below
            // is skipped.
            AppSettings storage = UserPersistentStorage.getInstance();
            if (storage != null) {
                storage.setLastActiveFragmentExtra(extraDataForPersistent());
            } else {
                logger().err(".PageChangeListener.onPageSelected can't persist fragment extra data. Storage is unavailable");
            }

            if (m_skipTabSave) {
                m_skipTabSave = false;
                return;
            }
            try {
                // An index with no matching page is caught and logged, and the selected tab is not
                // saved.
                PortfolioPages page = pageForPosition(position);
                String symbol = page.symbol();
                PersistentSettings.instance.setPortfolioSelectedTabName(symbol);
                requestUnsubscribe(page);
            } catch (ArrayIndexOutOfBoundsException e) {
                logger().err(".PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
            }
        }

        /**
         * Only the Positions and Options pages broadcast UNSUBSCRIBE_REQUESTED, with the page
         * symbol as the requester; other pages send nothing.
         */
        public final void requestUnsubscribe(PortfolioPages page) {
            if (page == PortfolioPages.POSITIONS || page == PortfolioPages.OPTIONS) {
                Intent intent = new Intent("UNSUBSCRIBE_REQUESTED");
                intent.putExtra("UNSUBSCRIBE_REQUESTER", page.symbol());
                LocalBroadcastManager.getInstance(TwsApp.getInstance()).sendBroadcast(intent);
            }
        }
    }

}
