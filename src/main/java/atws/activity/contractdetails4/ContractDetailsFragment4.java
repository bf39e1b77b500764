/*
 * Runs one contract's details screen: a price panel in a collapsible app bar, a market-data child
 * fragment added once, a page pager with a tab strip built from ContractDetails4PagerAdapter, a
 * bottom buttons panel, and a bottom sheet holding the account chooser. Record updates reach
 * updateFromRecordUi, which saves the record into the shared ContractDetailsModel, may rebuild the
 * tabs, and then repaints the price panel and buttons. Flags held by the subscription ask for tab
 * or button refreshes; they are consumed on resume and after state restore. Local broadcasts are
 * matched to BroadcastAction handlers that collapse the app bar or allow one nested scroll. Views
 * are built in onCreateViewGuarded, listeners are added in onViewCreatedGuarded, and
 * onDestroyViewGuarded drops the pager fields, so pager-reading methods need a live view.
 */
package atws.activity.contractdetails4;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.FragmentLogic;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails.BottomSheetToHeaderViewModel;
import atws.activity.contractdetails.ChildNavigationHost;
import atws.activity.contractdetails.ContractButtonsPanel;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails2.ButtonsPanelHost;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.mktpanel.ContractDetails4MktDataFragment;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.component.AllocationDialogController;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import account.AccountSelectionListener;
import atws.shared.app.BaseTwsPlatform;
import account.AllocationAccount;

import app.columnids.MarketField;

import app.contract3.SecType;

import control.Control;
import control.MktDataChangeSet;
import control.Record;

import app.jaltavio.LiveOrderRow;

import app.recent.RecentVisitedStore;

import utils.StringUtils;

import app.ui.AppUiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContractDetailsFragment4 extends ContractDetails4BaseFragment<ContractDetailsSubscription> implements ConfigMenuHost, ChildNavigationHost {

    /**
     * Offscreen page limit: ViewPager2 keeps up to this many pages on each side of the current one
     * alive instead of recycling them.
     */
    private static final int MAX_PAGES_WITHOUT_RECYCLING = 10;
    /**
     * Page count above which the tab strip scrolls; for example 3 pages give fixed tabs, 4 pages
     * give scrollable ones.
     */
    private static final int FIXED_TABS_COUNT = 3;

    /**
     * Quote page position, used as the fallback when the pager leaves the options page.
     */
    private static final int QUOTE_TAB_IDX = 0;

    private CoordinatorLayout m_coordinatorLayout;
    private AppBarLayout m_appbarLayout;

    private View m_bottomButtonsPanel;
    private ContractDetails4ButtonsPanel m_buttonsPanel;

    private ContractDetails4BottomSheet m_bottomSheetViewHolder;
    private ViewGroup m_toolbar;

    private TabLayout m_tabs;
    private TabLayoutMediator m_tabMediator;
    private TabPageChangeCallback m_tabsCallback;
    private ViewPager2 m_tabsPager;
    private ContractDetails4PagerAdapter m_tabsPagerAdapter;
    /**
     * Position last chosen by the user; restored by a non-restart tab rebuild and not updated for
     * the options page while legacy option chains are on.
     */
    private int m_lastSelectedTabNum = QUOTE_TAB_IDX;

    /**
     * Created in onViewCreatedGuarded, so it is null before then; pause, resume and view teardown
     * check for that.
     */
    private AccountChooserPanel m_accSelectLogic;

    private PricePanelViewModel4 m_pricePanelViewModel;

    private ContractDetailsHighlighter m_highlightManager;

    /**
     * Root view kept so refreshTabs can rebuild the tabs after creation; refreshTabs logs and
     * skips the rebuild while it is null.
     */
    public View m_contentView;

    /**
     * Hides the tab strip when the adapter holds a single page.
     */
    private final RecyclerView.AdapterDataObserver m_fragmentAdapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Only a count of exactly one hides the strip: 1 page hides it, while 0 or 2 pages
            // show it.
            BaseUIUtil.setVisible(m_tabs, m_tabsPagerAdapter.getItemCount() != 1);
        }
    };

    @Override
    public int bottomSheetHeight() {
        // Before the bottom sheet holder exists, the height comes from the superclass.
        if (m_bottomSheetViewHolder != null) {
            return m_bottomSheetViewHolder.getHeaderHeight();
        } else {
            return super.bottomSheetHeight();
        }
    }

    @Override
    public FragmentLogic createFragmentLogic() {
        return new FragmentLogic(this) {
            @Override
            public boolean shouldSaveState() {
                return true;
            }
        };
    }

    /**
     * Works only while the view exists, because the price panel view model is created in
     * onCreateViewGuarded and released in onDestroyViewGuarded.
     */
    public View feedbackView() {
        return m_pricePanelViewModel.getDefaultView();
    }

    public View notificationsView() {
        return m_pricePanelViewModel.getNotificationButton();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        // Each child that is a BaseActivityDelegate gets the result first; only a
        // CONTRACT_DETAILS_REQUEST that ended with RESULT_OK then refreshes the price panel's
        // expand control.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseActivityDelegate) {
                ((BaseActivityDelegate) fragment).onActivityResultGuarded(requestCode, resultCode, intent);
            }
        }
        if (requestCode == RequestCodes.CONTRACT_DETAILS_REQUEST && resultCode == Activity.RESULT_OK) {
            if (m_pricePanelViewModel != null) {
                m_pricePanelViewModel.updateExpandVisibility();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Visible record children are asked in order and the first that consumes the press wins. A
        // child whose arguments carry tab_key is asked only if that key equals the current page's
        // descriptor name, so a still-visible page of another tab cannot take the press. Children
        // without tab_key are always asked.
        for (RecordFragment fragment : RecordFragment.filterFragments(getChildFragmentManager(), child -> child.isVisible())) {
            Bundle args = fragment.getArguments();
            boolean forward = true;
            if (args != null && args.containsKey("tab_key")) {
                ContractDetails4TabDescriptor desc = m_tabsPagerAdapter.getDescriptor(m_tabsPager.getCurrentItem());
                forward = StringUtils.equalStrings(args.getString("tab_key"), desc.name());
            }
            if (forward && fragment.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the config menu closes, the options page may be swapped for the legacy chains screen;
     * then the page-config highlighter is reported as shown.
     */
    public void onConfigMenuDismissed() {
        switchToLegacyOptionChainsIfNeeded();
        if (m_highlightManager != null && m_pricePanelViewModel != null) {
            m_highlightManager.onHighlighterShown(m_pricePanelViewModel.getPageConfigHighlighter());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only a landscape or portrait value resets the pager; an undefined orientation leaves it
        // alone. The page-change callback is handed over with it.
        if (m_tabsPager != null && (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            AppUiUtil.resetViewPager(m_tabsPager, Collections.singletonList(m_tabsCallback), logger());
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        // The superclass gets the first chance. After that, each record child is asked in turn,
        // visible or not, and the first non-null dialog is returned, or null if none builds one.
        Dialog dialog = super.onCreateDialog(id, args, activity);
        if (dialog != null) {
            return dialog;
        }
        Iterator<RecordFragment> it = RecordFragment.filterFragments(getChildFragmentManager(), _recordFragment -> true).iterator();
        while (it.hasNext()) {
            RecordFragment fragment = it.next();
            dialog = fragment.onCreateDialog(id, args, activity);
            if (dialog != null) {
                return dialog;
            }
        }
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        logger().log("ContractDetails4 open for: " + fragmentLogic().getContractDetailsData().getContract(), true);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contract_details_4_fragment, container, false);
        ContractDetailsModel m = fragmentLogic().getContractDetailsData();
        Record r = m.getRecord();

        // The market-data fragment is added only on first creation; after recreation the
        // FragmentManager restores it under the same tag. commitNow makes it findable by the
        // lookup just below.
        if (savedInstanceState == null) {
            ContractDetails4SectionDescriptor marketDepthSectionDescriptor = ContractDetails4SectionDescriptor.MKT_DATA;
            Bundle mktDataFragmentBundle = ContractDetails4SectionDescriptor.prepareFragmentBundle(marketDepthSectionDescriptor, r, fragmentLogic().getContractDetailsData(),
                    ContractDetails4SectionDescriptor.SectionPosition.TOP, fragmentLogic().getCounter(), fragmentLogic().getCarouselIdx()
            );
            String tag = marketDepthSectionDescriptor.fragmentTag();
            getChildFragmentManager().beginTransaction().add(R.id.mkt_data_holder, ContractDetails4MktDataFragment.class, mktDataFragmentBundle, tag)
                    .commitNow();
        }

        // This lookup covers both the freshly added and the restored fragment; a null result is
        // only logged, and the expander then does nothing here.
        ContractDetails4MktDataFragment mktDataFrag = (ContractDetails4MktDataFragment) getChildFragmentManager().findFragmentByTag(ContractDetails4SectionDescriptor.MKT_DATA.fragmentTag());
        if (mktDataFrag != null) {
            // Tapping the market-data expander collapses the price panel; if the view model were
            // missing, the tap is only logged.
            mktDataFrag.registerListenerForExpanderClick(() -> {
                if (m_pricePanelViewModel != null) {
                    m_pricePanelViewModel.collapse();
                } else {
                    logger().err(".registerListenerForExpanderClick price panel was not collapse. View model was not initialized");
                }
            });
        } else {
            logger().err(".onCreateViewGuarded listener for expander was not registered. mktDataFrag is null");
        }

        m_toolbar = view.findViewById(R.id.toolbar);
        m_appbarLayout = view.findViewById(R.id.appBarLayout);
        // The view model gets savedInstanceState, which onSaveInstanceGuarded fills through
        // saveState, so the panel can resume its previous state.
        m_pricePanelViewModel = new PricePanelViewModel4(view, m_appbarLayout, this, m.getRecord(), m.getContract(), savedInstanceState);
        // The search button opens the inline contract search with the BAG type code and the joined
        // codes of all active types.
        view.findViewById(R.id.toolbar_search).setOnClickListener(v -> {
            Intent intent = SelectContractIntents.createInlineSearchIntent(v.getContext(), new String[]{SecType.BAG.toString()}, null,
                    SecType.joinCodes(SecType.getActiveTypes()));
            startActivity(intent);
        });
        ImageView back = view.findViewById(R.id.back_navigation);
        // Auto-mirroring flips the back arrow in right-to-left layouts.
        back.getDrawable().setAutoMirrored(true);
        Activity activity = getActivity();
        // The back button finishes the host activity; with no activity attached, no listener is
        // set.
        if (activity != null) {
            back.setOnClickListener(v -> activity.finish());
        }

        m_coordinatorLayout = view.findViewById(R.id.coordinator);
        m_appbarLayout = view.findViewById(R.id.appBarLayout);
        // Builds the adapter, pager, page callback and tab strip; the buttons panel host below and
        // onResumeGuarded read m_tabsPager and m_tabsPagerAdapter.
        setupTabs(view, m);
        TextView tv = view.findViewById(R.id.watermark_text);
        BaseUIUtil.updateVisibilityText(tv);
        m_bottomButtonsPanel = view.findViewById(R.id.buy_sell_bottom_panel);
        // The host answers the panel's questions from the model and the current page; trade
        // buttons count as hidden when the current descriptor does not show the trade buttons
        // panel.
        m_buttonsPanel = new ContractDetails4ButtonsPanel(new ButtonsPanelHost() {
            @Override
            public boolean hasChartPeriods() {
                return m.hasChartPeriods();
            }

            @Override
            public boolean isChartAllowed() {
                return m.canShowChart();
            }

            @Override
            public Record record() {
                return m.getRecord();
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsFragment4.this.getActivity();
            }

            @Override
            public boolean isTradeButtonsHidden() {
                return !m_tabsPagerAdapter.getDescriptor(m_tabsPager.getCurrentItem()).showTradeButtonsPanel();
            }

            @Override
            public View getPanelView() {
                return m_bottomButtonsPanel;
            }

            @Override
            public boolean isEditable() {
                return StudyPeriodHelper.isRecordEditable(record());
            }

            @Override
            public void onButtonClicked(int buttonId) {
                // Buy opens an order with side 'B' and sell with side 'S'; any other id is
                // ignored.
                switch (buttonId) {
                    case R.id.btn_buy:
                        createOrder('B');
                        break;
                    case R.id.btn_sell:
                        createOrder('S');
                        break;
                    case R.id.add_to_watchlist:
                        addToWatchlist();
                        break;
                    case R.id.create_alert:
                        createAlert();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean isSubscriptionReady() {
                // Readiness does not wait on the subscription; it is always reported as ready.
                return true;
            }
        });
        m_bottomSheetViewHolder = new ContractDetails4BottomSheet(view.findViewById(R.id.bottom_sheet));
        m_contentView = view;
        // Runs last because it needs the price panel view model built above.
        setupPrivacyMode();
        return view;
    }

    @Override
    public void onDestroyViewGuarded() {
        // Teardown removes the broadcast receiver, page callback and adapter observer first, then
        // pauses the account listener. It then detaches the adapter from the pager and nulls the
        // fields, so the null check in adjustPagerForTab stops any posted work.
        unregisterBroadcastReceiver(m_broadcastsReceiver);
        if (m_tabsCallback != null) {
            m_tabsPager.unregisterOnPageChangeCallback(m_tabsCallback);
            m_tabsCallback = null;
        }
        // The adapter is assumed non-null here, since onCreateViewGuarded always runs setupTabs.
        m_tabsPagerAdapter.unregisterAdapterDataObserver(m_fragmentAdapterObserver);
        m_highlightManager = null;
        super.onDestroyViewGuarded();
        if (m_accSelectLogic != null) {
            AccountChooserPanel.pauseAccountSelect(m_accSelectLogic);
        }
        // From here until a new view is created, methods that read m_tabsPager or
        // m_tabsPagerAdapter without a check, such as onResumeGuarded and configItemsList, must
        // not run.
        m_tabsPager.setAdapter(null);
        m_tabsPager = null;
        m_tabsPagerAdapter = null;
        m_tabMediator = null;
        m_buttonsPanel = null;
        m_bottomButtonsPanel = null;
        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.release();
            m_pricePanelViewModel = null;
        }
    }

    @Override
    public void onPauseGuarded() {
        // The price panel listener is removed before the superclass pause and added back after the
        // superclass resume, which keeps the two steps mirrored.
        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.unregisterListener();
        }
        super.onPauseGuarded();
        if (m_accSelectLogic != null) {
            AccountChooserPanel.pauseAccountSelect(m_accSelectLogic);
        }
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Same order as onCreateDialog: the superclass first, then each record child, stopping at
        // the first that prepares the dialog.
        if (super.onPrepareDialog(id, dialog, args)) {
            return true;
        }
        Iterator<RecordFragment> it = RecordFragment.filterFragments(getChildFragmentManager(), _recordFragment -> true).iterator();
        while (it.hasNext()) {
            RecordFragment fragment = it.next();
            if (fragment.onPrepareDialog(id, dialog, args)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Resume order: the privacy toggle, then pending refreshes (which may rebuild the tabs),
        // the account listener, the price listener, the options redirect, an account reload and
        // the recent-visit record.
        updatePrivacyMode();
        processPendingActions();
        if (m_accSelectLogic != null) {
            AccountChooserPanel.resumeAccountSelect(m_accSelectLogic);
        }
        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.registerListener();
        }
        // If the pager comes back on the options page while legacy option chains are on, it is
        // moved to the quote page.
        if (m_tabsPagerAdapter.getDescriptor(m_tabsPager.getCurrentItem()) == ContractDetails4TabDescriptor.options) {
            if (TwsPersistentSettings.instance.isShowLegacyOptionChains()) {
                m_tabsPager.setCurrentItem(QUOTE_TAB_IDX);
            }
        }
        // Accounts are reloaded and the visit is recorded on every resume, not only on first
        // display.
        TorviTecManager.getInstance().reloadAccounts(requireContext());
        updateRecentItems();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // The view model must still exist when state is saved.
        m_pricePanelViewModel.saveState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        m_pricePanelViewModel.onViewAttached();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyViewGuarded, so broadcasts are handled only
        // while the view exists.
        registerBroadcastReceiver(m_broadcastsReceiver);
        // The header forwards taps on live order rows to the bottom sheet sections through
        // onOrderRowClicked.
        BottomSheetHeaderView head = new ContractPnlSection(this, row -> onOrderRowClicked(row));
        m_bottomSheetViewHolder.setHeader(head);
        // The chooser's constructor subscribes to account changes at once, before the first
        // resume.
        m_accSelectLogic = new AccountChooserPanel(view.findViewById(R.id.bottom_sheet));
        m_bottomSheetViewHolder.showBottomSheetSections(getChildFragmentManager(), fragmentLogic());

        // The welcome snackbar is shown only while the persistent flag is set;
        // showRevertToLegacySnackbar clears the flag.
        if (TwsPersistentSettings.instance.isServeRevertToast()) {
            showRevertToLegacySnackbar();
        }
        // One highlighter is built from the price panel's two highlighters and the app bar, and is
        // shared as the panel's section listener and as the sheet header's table.
        m_highlightManager = new ContractDetailsHighlighter(
                m_pricePanelViewModel.getMarketExpandHighlighter(),
                m_pricePanelViewModel.getPageConfigHighlighter(),
                m_appbarLayout);
        m_pricePanelViewModel.setSectionListener(m_highlightManager);
        head.setTable(m_highlightManager);
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // After a restore, pending refreshes run here as well as in onResumeGuarded;
        // getAndSet(false) lets each flag trigger only once.
        if (savedInstanceState != null) {
            processPendingActions();
        }
        m_bottomSheetViewHolder.notifyHeaderState();
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // The current descriptor is read before the activity check, so the pager must already
        // exist.
        ContractDetails4TabDescriptor desc = m_tabsPagerAdapter.getDescriptor(m_tabsPager.getCurrentItem());
        if (getActivity() != null) {
            // The page configs use a model rebuilt from the fragment arguments, not the fragment
            // logic's model.
            return ContractDetailsPageActions.createPageConfigs(new ContractDetailsModel(getArguments()), this, desc);
        } else {
            logger().err(".configItemsList can't build list of items. Activity is null");
            return new ArrayList<>();
        }

    }

    private void onOrderRowClicked(LiveOrderRow item) {
        m_bottomSheetViewHolder.forwardLiveOrderClick(getChildFragmentManager(), item);
    }

    private void createOrder(char orderSide) {
        ContractDetailsModel m = fragmentLogic().getContractDetailsData();
        ContractDetailsActUtils.openOrderActivity(this, m.getRecord(), null, m.getDataSource(), orderSide, false);
    }

    private void addToWatchlist() {
        // The watchlist sheet opens only while a root view exists, using the quote item of the
        // model's data source.
        if (rootView() != null) {
            AddToWatchlistsBottomSheetDialogFragment.Companion.showForQuote(fragmentLogic().getContractDetailsData().getDataSource().getQuoteItem(), getChildFragmentManager(), null);
        }
    }

    private void createAlert() {
        ContractDetailsModel model = new ContractDetailsModel(getArguments(), true);
        ContractDetailsPageActions.openPriceAlert(model, getActivity());
    }

    private TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        // Called for each position when the mediator builds tabs. With 5 pages, positions 0 to 3
        // get titles and position 4 gets a hidden tab; with 1 page, position 0 is the last one and
        // is hidden, and the observer hides the strip as well.
        return (tab, position) -> {
            if (position == m_tabsPagerAdapter.getItemCount() - 1) {
                // The last page gets no visible tab
                BaseUIUtil.setVisible(tab.view, false);
            } else {
                tab.setText(m_tabsPagerAdapter.getPageTitle(position));
            }
        };
    }

    /**
     * Rebuilds the tabs for the current contract.
     *
     * @param restart when true the last selected tab is reset and the pager stays on the first page
     */
    private void refreshTabs(boolean restart) {
        // A restart resets the remembered position and skips setCurrentItem below, so the rebuilt
        // pager opens on its first page.
        if (restart) {
            m_lastSelectedTabNum = 0;
        }

        // The subscription reloads its tabs before the adapter is rebuilt from the model.
        if (getSubscription() != null) {
            getSubscription().reloadTabs();
        }

        if (m_contentView != null) {
            setupTabs(m_contentView, fragmentLogic().getContractDetailsData());
            if (!restart) {
                // A non-restart rebuild goes back to the remembered page; for example, a user on
                // position 2 stays on position 2 after a tab update.
                m_tabsPager.setCurrentItem(m_lastSelectedTabNum);
            }
            if (getContext() != null) {
                // After the rebuild, a local broadcast with the fragment logic's refresh action is
                // sent.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(fragmentLogic().getRefreshAction()));
            } else {
                logger().err(".refreshTabs can't sent broadcast. Context is null");
            }
        } else {
            logger().err(".refreshTabs can't setup tabs. Content view is null");
        }
    }

    /**
     * getAndSet(false) reads and clears each flag in one step. A full refresh takes precedence: if
     * both tab flags are set, only the refresh flag is cleared now and the update flag stays set
     * until the next call. The buttons flag is handled on its own.
     */
    private void processPendingActions() {
        ContractDetailsSubscription subscription = getOrCreateSubscription();
        if (subscription.pendingTabsRefresh().getAndSet(false)) {
            refreshTabs(true);
        } else if (subscription.pendingTabsUpdate().getAndSet(false)) {
            refreshTabs(false);
        }
        if (subscription.pendingButtonsRefresh().getAndSet(false)) {
            refreshButtonsPanel();
        }
    }

    public void refreshButtonsPanel() {
        // Needs a live view, since the panel is built in onCreateViewGuarded and nulled on view
        // teardown.
        m_buttonsPanel.refresh();
    }

    private CdScrollBehavior getAppBarBehavior() {
        // Returns null when the app bar's behavior is not a CdScrollBehavior, and callers then
        // skip their scroll changes.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) m_appbarLayout.getLayoutParams()).getBehavior();
        return behavior instanceof CdScrollBehavior ? (CdScrollBehavior) behavior : null;
    }

    /**
     * Maps local broadcast action strings to handlers; codeNames builds the receiver's filter, so
     * each constant's action is registered.
     */
    public enum BroadcastAction {
        MAXIMAZE_SPACE_FOR_CONTENT("MAXIMIZE_SPACE_FOR_CONTENT") {
            @Override
            public void process(ContractDetailsFragment4 f, Intent intent) {
                // Collapses the app bar so the content below it gets the most space.
                f.m_appbarLayout.setExpanded(false);
            }
        },
        /**
         * A top overscroll from a web view arms the behavior's one-time nested scroll, which
         * CdScrollBehavior clears after it lets one scroll through.
         */
        WEBVIEW_OVERSCROLL("WebViewOverscrollAction") {
            @Override
            public void process(ContractDetailsFragment4 f, Intent intent) {
                CdScrollBehavior behavior = f.getAppBarBehavior();
                if (behavior != null) {
                    // negative value means top overscroll
                    if (intent.getIntExtra("WebViewVerticalOverscroll", 0) < 0) {
                        behavior.allowNestedScroll(true);
                    }
                }
            }
        };
        private final String m_codeName;

        public abstract void process(ContractDetailsFragment4 f, Intent intent);

        private BroadcastAction(String codeName) {
            m_codeName = codeName;
        }

        /**
         * Linear search over the constants; returns null when no code name matches, which the
         * receiver logs.
         */
        public static BroadcastAction byCodeName(String codeName) {
            for (BroadcastAction item : BroadcastAction.values()) {
                if (StringUtils.equalStrings(item.m_codeName, codeName)) {
                    return item;
                }
            }
            return null;
        }

        public static List<String> codeNames() {
            List<String> res = new ArrayList<>(values().length);
            for (BroadcastAction item : BroadcastAction.values()) {
                res.add(item.m_codeName);
            }
            return res;
        }
    }

    private final BroadcastReceiver m_broadcastsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's action string is the code name; unknown actions are logged and ignored.
            String action = intent.getAction();
            BroadcastAction actionType = BroadcastAction.byCodeName(action);
            if (actionType != null) {
                actionType.process(ContractDetailsFragment4.this, intent);
            } else {
                logger().err(".m_broadcastsReceiver.onReceive unknown action received: " + action);
            }
        }
    };

    private void registerBroadcastReceiver(BroadcastReceiver receiver) {
        Activity activity = getActivity();
        if (activity != null) {
            List<String> actions = BroadcastAction.codeNames();
            if (actions.size() > 0) {
                // Every code name goes into one filter, so a single receiver handles all actions.
                IntentFilter filter = new IntentFilter();
                actions.forEach(it -> filter.addAction(it));
                LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
            } else {
                logger().warning(".registerBroadcastReceiver broadcast receiver was not registered. No suitable actions were found");
            }
        } else {
            logger().err(".registerBroadcastReceiver can't register broadcast receiver . Activity is null");
        }
    }

    private void unregisterBroadcastReceiver(BroadcastReceiver receiver) {
        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        } else {
            logger().err(".onDestroyGuarded can't unregister broadcast receiver. Activity is null");
        }
    }

    private void showRevertToLegacySnackbar() {
        // Indefinite snackbar on the pager, dismissed by its OK action. The flag is cleared as
        // soon as it is shown, so the next view creation does not show it again.
        Snackbar snackbar = Snackbar.make(m_tabsPager, PortfolioUtils.createIconSpan(requireContext(), R.string.NEW_QUOTE_DETAILS_WELCOME), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.OK, v -> snackbar.dismiss());
        snackbar.show();
        TwsPersistentSettings.instance.setServeRevertToast(false);
    }

    public void setupPrivacyMode() {
        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.setupPrivacyToggle();
        } else {
            logger().err(".setupPrivacyMode can't setup privacy mode. Price panel component was not initialized");
        }
    }

    private void updatePrivacyMode() {
        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.updatePrivacyToggle();
        } else {
            logger().err(".updatePrivacyMode can't setup privacy mode. Price panel component was not initialized");
        }
    }

    private void updateRecentItems() {
        ContractDetailsModel m = fragmentLogic().getContractDetailsData();
        Context context = getContext();
        if (context != null) {
            // The visit records the contract with the model's current chart periods.
            RecentVisitedStore.recordVisit(context, m.getContract().getContract(), m.getChartPeriods());
        }
    }

    public void switchToLegacyOptionChainsIfNeeded() {
        int tabPosition = m_tabsPager.getCurrentItem();
        ContractDetails4TabDescriptor desc = m_tabsPagerAdapter.getDescriptor(tabPosition);
        BaseActivity activity = (BaseActivity) getActivity();
        // Nothing happens without a live, non-finishing activity, or while the app is busy.
        if (activity == null || activity.isFinishing() || activity.baseLogic().isAppBusy()) {
            return;
        }
        // Only acts when the current page is the options page and legacy option chains are on.
        if (desc != ContractDetails4TabDescriptor.options || !TwsPersistentSettings.instance.isShowLegacyOptionChains()) {
            return;
        }
        ContractDetailsModel m = new ContractDetailsModel(getArguments(), true);
        String symbol = m.getDataSource().getContractKey();
        String description = m.getContractName();
        String conid = m.getDataSource().getSecTypeCode();
        // A futures security type code asks for futures options; any other code asks for plain
        // options.
        SecType stype = SecType.isFuture(SecType.fromCode(conid)) ? SecType.FUTURES_OPTIONS : SecType.OPTIONS;
        Intent showIntent = OptionChainActivity.getStartActivityIntent(activity, symbol, description, conid, stype.getCode(), false, Integer.MIN_VALUE, true, true);
        activity.startActivity(showIntent);
        // The analytics event carries the conidExchange extra of the launch intent.
        Control.getInstance().getAnalytics().logEvent("LegacyToolOption", showIntent.getStringExtra("atws.activity.conidExchange"));
        // After the launch, the pager leaves options without animation. Example: quote at 0, user
        // on 1 taps options at 3; onPageSelected did not remember 3, so m_lastSelectedTabNum is 1,
        // 3 differs, and the pager returns to 1. If the options page was already the remembered
        // one, the pager goes to quote.
        m_tabsPager.setCurrentItem(tabPosition == m_lastSelectedTabNum ? QUOTE_TAB_IDX : m_lastSelectedTabNum, false);
    }

    /**
     * Runs on view creation and on every tab refresh, so it first detaches the observer and
     * mediator bound to the old adapter.
     */
    private void setupTabs(View view, ContractDetailsModel m) {
        // detach the observer from the previous adapter if any
        if (m_tabsPagerAdapter != null && m_tabsPagerAdapter.hasObservers()) try {
            m_tabsPagerAdapter.unregisterAdapterDataObserver(m_fragmentAdapterObserver);
        } catch (IllegalStateException ignored) {
        }

        // stop the mediator bound to the previous adapter
        if (m_tabMediator != null) {
            m_tabMediator.detach();
        }
        // A fresh adapter is built from the current model on each call.
        m_tabsPagerAdapter = new ContractDetails4PagerAdapter(this, m);
        m_tabsPagerAdapter.registerAdapterDataObserver(m_fragmentAdapterObserver);
        m_tabsPager = view.findViewById(R.id.view_pager);
        m_tabsPager.setOffscreenPageLimit(MAX_PAGES_WITHOUT_RECYCLING);
        // With swiping off, pages change only through the tab strip or setCurrentItem.
        m_tabsPager.setUserInputEnabled(false); // disable page swipe
        m_tabsPager.setAdapter(m_tabsPagerAdapter);
        // The old callback is removed first, so the pager never holds two page callbacks.
        if (m_tabsCallback != null) {
            m_tabsPager.unregisterOnPageChangeCallback(m_tabsCallback);
        }
        m_tabsCallback = new TabPageChangeCallback();
        m_tabsPager.registerOnPageChangeCallback(m_tabsCallback);
        m_tabs = view.findViewById(R.id.tabs);
        // The mediator builds the tabs from the adapter using the strategy above.
        m_tabMediator = new TabLayoutMediator(m_tabs, m_tabsPager, createTabsConfigurationStrategy());
        m_tabMediator.attach();
        if (m_tabsPagerAdapter.getItemCount() > FIXED_TABS_COUNT) {
            m_tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            m_tabs.setTabMode(TabLayout.MODE_FIXED);
        }
        // This fires the observer's onChanged, which sets the strip's visibility for the new page
        // count.
        m_tabsPagerAdapter.notifyDataSetChanged();
    }

    private boolean needsToRefreshTabs(Record r, MktDataChangeSet changes) {
        ContractDetailsSubscription subscription = getSubscription();
        // Without a subscription, no refresh is asked for.
        if (subscription == null) {
            logger().err(".updateFromRecordUi subscription is null");
            return false;
        }
        // Tabs are rebuilt when the subscription asks for it or when the futures exchange field
        // changed in this update.
        return subscription.needsTabsRefresh(r) || futuresExchangeUpdated(changes);
    }

    private boolean futuresExchangeUpdated(MktDataChangeSet changes) {
        // A null change set counts as no exchange change.
        return changes != null && changes.hasDifferentValue(MarketField.FUTURES_EXCHANGE_ID);
    }

    private void updateContractDetailsData(Record r) {
        ContractDetailsModel m = fragmentLogic().getContractDetailsData();

        // The record is saved into the model before the tab check, which reads the model.
        m.saveRecord();

        SecType curSecType = SecType.fromCode(r.getSecType());
        // Chart periods are reset from the record's security type only when they differ.
        if (!curSecType.equals(m.getChartPeriods())) {
            m.setChartPeriods(curSecType);
        }
    }

    public ViewGroup toolbar() {
        return m_toolbar;
    }

    @Override
    public void updateFromRecordUi(Record r, MktDataChangeSet changes) {
        // Order: the model update, a possible full tab rebuild, the price panel with the record's
        // status color, then the buttons panel.
        updateContractDetailsData(r);
        if (needsToRefreshTabs(r, changes)) {
            refreshTabs(true);
        }
        int color = BaseUIUtil.getStatusColor(r, r.getStatus(), false);

        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.applyRecord(r, color);
        }
        m_buttonsPanel.updatePanel();
    }

    @Override
    public ContractDetailsSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsModel model,
                                                              Object... params) {
        // The extra params are not used.
        return new ContractDetailsSubscription(key, fragmentLogic, model);
    }

    @Override
    public BaseSubscription.ProcessPriority subscriptionProcessPriority() {
        return BaseSubscription.ProcessPriority.SUBCRIBE_FIRST_UNSUBSCRIBE_LAST;
    }

    @Override
    public void childNavigation(boolean hasPrevious) {
    }

    @Override
    public String loggerName() {
        return "ContractDetailsFragment4";
    }

    /**
     * Account selection logic.
     */
    public class AccountChooserPanel {

        public final AllocationDialogController chooserComponent;
        public final AccountSelectionListener accountListener;
        public final BottomSheetToHeaderViewModel headerViewModel;

        /**
         * Builds the posted account listener, the chooser dialog controller, the panel click
         * handler and the fragment-scoped header view model, then subscribes.
         */
        public AccountChooserPanel(View rootView) {
            // Posted rather than run directly: account changes arrive on the background worker.
            accountListener = account -> BaseTwsPlatform.post(() -> applyAccount(account));
            chooserComponent = new AllocationDialogController(rootView);
            rootView.findViewById(R.id.acc_chooser_panel).setOnClickListener(AccountChooserPanel.this::onPanelClicked);
            ViewModelProvider viewModelProvider = new ViewModelProvider(ContractDetailsFragment4.this);
            // Scoped to this fragment, so any other holder asking the same fragment's provider for
            // BottomSheetToHeaderViewModel gets this instance.
            headerViewModel = viewModelProvider.get(BottomSheetToHeaderViewModel.class);
            subscribe();
        }

        private void onPanelClicked(View v) {
            chooserComponent.showDialog();
        }

        public final void unsubscribe() {
            Control.getInstance().removeAccountListener(accountListener);
        }

        public final void subscribe() {
            // The listener is added first; the current account is applied only if it differs from
            // the chooser's selection, so a resume does not repeat an unchanged account.
            Control.getInstance().addAccountListener(accountListener);
            AllocationAccount acc = Control.getInstance().getAccount();
            if (!StringUtils.objectsEqual(chooserComponent.getSelectedAccount(), acc)) {
                applyAccount(acc);
            }
        }

        /**
         * Order: the header view model's LiveData, then the chooser, then the notification.
         * LiveData.setValue must run on the main thread, which is why the listener posts.
         */
        public final void applyAccount(AllocationAccount account) {
            headerViewModel.getSelectedAccount().setValue(account);
            chooserComponent.setSelectedAccount(account);
            showAccountDialog(account);
        }

        public final void showAccountDialog(AllocationAccount account) {
            // The notice is shown only for a non-null account and while getActivityIfSafe returns
            // an activity.
            if (account != null && getActivityIfSafe() != null) {
                AppUiUtil.notifyAccountSelected(getChildFragmentManager(), account);
            }
        }

        /**
         * Called from onResumeGuarded; pauseAccountSelect is called from onPauseGuarded and
         * onDestroyViewGuarded.
         */
        public static void resumeAccountSelect(AccountChooserPanel accountChooserLogic) {
            accountChooserLogic.subscribe();
        }

        public static void pauseAccountSelect(AccountChooserPanel accountChooserLogic) {
            accountChooserLogic.unsubscribe();
        }
    }

    public class TabPageChangeCallback extends ViewPager2.OnPageChangeCallback {

        public TabPageChangeCallback() {
        }

        @Override
        public void onPageSelected(int position) {
            ContractDetails4TabDescriptor desc = m_tabsPagerAdapter.getDescriptor(position);
            // the options tab is not remembered while legacy option chains replace it
            if (desc != ContractDetails4TabDescriptor.options || !TwsPersistentSettings.instance.isShowLegacyOptionChains()) {
                m_lastSelectedTabNum = position;
            }
            // The bottom buttons panel and the bottom sheet are shown or hidden together, as the
            // descriptor says.
            final boolean buttonsShown = desc.showBottomButtonsPanel();
            AppUiUtil.setVisible(m_bottomButtonsPanel, buttonsShown);
            m_bottomSheetViewHolder.setVisible(buttonsShown);

            // Posted so that layout has run before adjustPagerForTab reads the coordinator and app
            // bar sizes.
            m_bottomButtonsPanel.post(() -> adjustPagerForTab(desc));

            m_buttonsPanel.updatePanel();

            if (m_appbarLayout != null) {
                CdScrollBehavior scrollBehavior = getAppBarBehavior();
                if (scrollBehavior != null) {
                    // Tells the app bar behavior whether this page needs its restricted nested
                    // scrolling.
                    scrollBehavior.complexScrollBehavior(desc.complexScrollBehavior());
                }
            }
        }

        private void adjustPagerForTab(ContractDetails4TabDescriptor desc) {
            if (m_tabsPager != null) {
                // The pager fills what lies below the app bar: a 1800 px coordinator with an app
                // bar bottom of 600 px gives a 1200 px pager.
                m_tabsPager.getLayoutParams().height = m_coordinatorLayout.getHeight() - m_appbarLayout.getBottom();
                m_tabsPager.requestLayout();
                if (desc == ContractDetails4TabDescriptor.options && TwsPersistentSettings.instance.isShowLegacyOptionChains()) {
                    switchToLegacyOptionChainsIfNeeded();
                } else if (ContractDetails4TabDescriptor.quote.canShowTab(fragmentLogic().getContractDetailsData())
                        && desc != ContractDetails4TabDescriptor.quote) {
                    m_appbarLayout.setExpanded(false);
                }
            }
        }
    }

    /**
     * App bar behavior that can restrict nested scrolling for tabs with complex scrolling.
     */
    public static class CdScrollBehavior extends AppBarLayout.Behavior {

        /**
         * One-time permission set by a web view top overscroll and cleared after it lets one
         * scroll through.
         */
        private boolean m_allowNestedScroll;
        private boolean m_complexScrollBehavior;

        public CdScrollBehavior() {
        }

        public void allowNestedScroll(boolean allowNestedScroll) {
            m_allowNestedScroll = allowNestedScroll;
        }

        public void complexScrollBehavior(boolean complexScrollBehavior) {
            m_complexScrollBehavior = complexScrollBehavior;
        }

        public CdScrollBehavior(Context context, AttributeSet attributes) {
            super(context, attributes);
        }

        @Override
        public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
            boolean allowDefaultScrolling = true;
            if (m_complexScrollBehavior) {
                // In complex mode, the app bar scrolls only when the content consumed downward
                // movement, or when it is armed and there is unconsumed upward movement. Example:
                // armed with dyUnconsumed -30 is allowed and disarms; unarmed with dyConsumed 0
                // and dyUnconsumed -30 is blocked.
                allowDefaultScrolling = (m_allowNestedScroll && dyUnconsumed < 0) || dyConsumed > 0;
                if (allowDefaultScrolling) {
                    m_allowNestedScroll = false;
                }
            }
            // Outside complex mode, every nested scroll takes the default path.
            if (allowDefaultScrolling) {
                super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
            }
        }
    }
}
