/*
 * Builds and runs a contract details screen: a top panel, an optional integrated chart, child
 * section fragments, a bottom sheet, buy/sell/swap/options buttons, a watchlist toggle and a
 * company logo. A ContractDetailsModel is created lazily from the fragment arguments and supplies
 * the Record. Two PortfolioRecordUpdater listeners receive updates for the main and the underlying
 * record, move to the UI thread, and refresh the panel, chart, buttons and sections. The requested
 * market fields are the static flag sets plus whatever each section and the bottom sheet ask for.
 * The model and subscription are set up in onCreateGuarded, the view holders in
 * onCreateViewGuarded, and the chart, buttons, sections, listener, logo and toolbar in
 * onViewCreatedGuarded, which record updates then depend on.
 */
package atws.impact.contractdetails3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.bottomsheet.BottomSheetHeaderViewHolder;
import app.bottomsheet.BottomSheetViewHolder;
import app.bottomsheet.ContractDetailsListener;
import app.chart.model.ChartType;
import app.chart.model.TimeSeriesKey;
import app.records2.RecordChecks;
import utils.CommonUtils2;
import app.contract3.ContractDetails;
import app.contract3.SecType;
import app.orders.Contract;
import app.records.PortfolioRecordUpdater;
import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.jaltavio.LiveOrderRow;
import app.platform.ClientController;
import app.platform.SubscriptionManager;
import contract.item.QuotePersistentItem;
import app.quotes2.QuotesSubscription;
import app.recent.RecentVisitedStore;
import app.resources.AndroidResources;
import app.tooltip.TopPanelHolder;
import app.ui.AppUiUtil;
import app.watchlist.sync.WatchlistManager;

import account.sheet.AccountSelectorButton;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.contractdetails.ContractButtonsPanel;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails.ChildNavigationHost;
import atws.activity.contractdetails.EnableTradeSso;
import atws.app.R;
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import atws.impact.contractdetails3.sections.ContractDetailsSection;
import atws.impact.options.ImpactOptionChainActivity;
import atws.impact.options.wizard.ImpactOptionsWizardWebAppActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.chart.BarGraphPainter;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartAvailability;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartView;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.Record;

import portfolio.AccountValues;
import portfolio.PositionUtils;
import portfolio.TagSet;

import ixrivik.IxriVik;

import utils.Callback;
import utils.ChangeTrackingList;

import v3.ImpactButtonsPanel;
import v3.ImpactContractDetailsSubscription;
import v3.SectionPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;

/**
 * Abstract: subclasses supply initFooter. The fragment registers itself as the container of every
 * section, returns its chart adapter as the paint callback, and shows sections by tag for
 * SectionPage.
 */
public abstract class ContractDetailsFragment extends BaseFragment<ImpactContractDetailsSubscription> implements ChartSubscription.ChartPaintCallbackHolder, SectionPage, ChildNavigationHost {

    /**
     * Base market fields requested for the main record. The static block below may add one more
     * field to this set.
     */
    private static final FlagSet CD_FLAGS = new FlagSet(MarketField.CD_FIELD_1, MarketField.CD_FIELD_2, MarketField.CD_FIELD_3,
            MarketField.CD_FIELD_4, MarketField.CD_FIELD_5, MarketField.CD_FIELD_6, MarketField.CD_FIELD_7, MarketField.CD_FIELD_8,
            MarketField.CD_FIELD_9, MarketField.CD_FIELD_10, MarketField.CD_FIELD_11, MarketField.CD_FIELD_12, MarketField.CD_FIELD_13,
            MarketField.CD_FIELD_14, MarketField.CD_FIELD_15, MarketField.CD_FIELD_16, MarketField.CD_FIELD_17, MarketField.CD_FIELD_18,
            MarketField.BASE_FIELD, MarketField.CD_FIELD_19, MarketField.CD_FIELD_20, MarketField.CD_FIELD_21);

    /**
     * Fields for the top section. They are folded into MARKET_DATA_FLAGS together with the chart
     * fields.
     */
    private static final FlagSet TOP_SECTION_FLAGS = new FlagSet(MarketField.TOP_SECTION_FIELD_1, MarketField.TOP_SECTION_FIELD_2,
            MarketField.TOP_SECTION_FIELD_3, MarketField.TOP_SECTION_FIELD_4);

    static {
        // Static initializers run in textual order. This block therefore runs before
        // MARKET_DATA_FLAGS is built from CD_FLAGS, so the combined set already holds the extra
        // field when the feature is on.
        if (AllowedFeatures.isMonolithWebapp()) {
            CD_FLAGS.add(MarketField.MONOLITH_FIELD);
        }
    }

    private static final FlagSet CHART_FLAGS = new FlagSet(MarketField.CHART_FIELD_1, MarketField.CHART_FIELD_2, MarketField.CHART_FIELD_3);
    /**
     * Starting set for mktDataFlags. Each call wraps it in a new FlagSet and merges section flags
     * into that new instance, not into this constant.
     */
    private static final FlagSet MARKET_DATA_FLAGS = new FlagSet(CD_FLAGS, TOP_SECTION_FLAGS, CHART_FLAGS);

    /**
     * Fixed portfolio tags returned by RecordListenable.getPortfolio. That method may append one
     * more tag.
     */
    private static final String[] PARTITION_FLAGS = { "c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"};

    /**
     * Shared by prefetchLogo and requestLogo, so the prefetched variant is the one later
     * requested.
     */
    private static final CompanyLogoLoader.CompanyLogoType CONTRACT_DETAILS_COMPANY_LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.ORIGINAL;

    /**
     * Extra bottom gap in pixels, resolved once at class load. updateGfisAdLayout adds it to the
     * bottom sheet header height.
     */
    private static final int s_gfisAdditionalBottomGapDP = AndroidResources.getDimensionPixels(R.dimen.general_gap);

    /**
     * Stays null until initSections runs, and initSections returns early once it is set. Every
     * reader null-checks it, so calls made before the view exists see no sections.
     */
    private List<ContractDetailsSection> m_childFragmentsList;

    /**
     * Created on first use by getOrCreateCdData. Read it through that method so the arguments
     * check always runs.
     */
    private ContractDetailsModel m_cdData;
    /**
     * Null when the record has no integrated chart, and again after onDestroyViewGuarded. Every
     * use checks for null first.
     */
    private ChartAdapter m_chartAdapter;

    /**
     * The single main-record listener. It is handed to the model's chart subscription and exposed
     * through getRecordListenable.
     */
    private final PortfolioRecordUpdater m_recordListenable = new RecordListenable();

    /**
     * Bound to the underlying record at most once, from updateFromRecordUi, when the subscription
     * has no underlying record yet.
     */
    private final PortfolioRecordUpdater m_underLyingRecordListenable = new UnderlyingRecordListenable();
    /**
     * Kept so onDestroyViewGuarded can detach it when the view goes away before the first layout
     * pass has fired it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener m_layoutListener;
    /**
     * Limits the logo prefetch to one per fragment instance. It is checked both at setup and on
     * record updates, so a logo id that only arrives later still triggers exactly one prefetch.
     */
    private boolean m_logoRequested;
    /**
     * The loader can call back off the UI thread, so the logo is applied through runOnUiThread. It
     * is registered in initCompanyLogo and removed in onDestroyViewGuarded and onDestroyGuarded;
     * all calls rely on this single instance.
     */
    private IxriVik.FileLoadListener m_companyLogoCallback = (url, path) -> runOnUiThread(() -> setCompanyLogo(getOrCreateCdData().getRecord()));
    /**
     * Top panel action views. Set only when initToolbar finds an allowed watchlist page. The
     * update loop in onAddToWatchlistInt is reached only through click listeners placed on these
     * same views.
     */
    private List<View> m_addToWatchlist;
    /**
     * Created in onResumeGuarded and released in onPauseGuarded and onDestroyGuarded.
     */
    private AccountSelectorButton m_accountSpinnerHolder;
    private TopPanelHolder m_topPanelHolder;
    private BottomSheetViewHolder m_bottomSheetViewHolder;
    /**
     * Built in initBottomButtons. updateFromRecordUi and updateFromUnderlyingRecordUi call
     * updatePanel on it without a null check.
     */
    private ContractButtonsPanel m_buttonsPanel;

    /**
     * Holds the chart view. It is set to GONE when no integrated chart is shown.
     */
    private ViewGroup m_chartContainer;
    /**
     * Its bottom margin is adjusted by updateGfisAdLayout on each resumed record update.
     */
    private View m_gfisLayout;

    /**
     * Reuses a child fragment already registered under the section's tag, such as one the child
     * FragmentManager restored after recreation. Otherwise it builds one by reflection, adds it to
     * the config's container and commits at once. Returns null when instantiation fails;
     * initSections drops such nulls through its instanceof filter.
     */
    private Fragment addChildFragmentIfNeeded(SectionConfig config, ContractDetails3SectionDescriptor.SectionPosition position, Bundle bundle) {
        String tag = ContractDetails3SectionDescriptor.fragmentTagName(position, config);
        Class<?> clazz = config.getFragmentClass();
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        // A found fragment is returned as it is, without new arguments, so restored sections keep
        // their original bundle.
        if (fragment == null) {
            try {
                // Class.newInstance needs an accessible no-arg constructor. Any failure, including
                // the cast, falls into the catch block and yields null.
                fragment = (Fragment) clazz.newInstance();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Integer containerId = config.getContainerId();
                // The Integer container id is unboxed here. A null id throws inside the try block
                // and is logged like any other failure.
                transaction = transaction.add(containerId.intValue(), fragment, tag);
                // Expandable sections start hidden. updateChildFragments or showSection reveals
                // them later.
                if (config.isExpandable()) {
                    transaction.hide(fragment);
                }
                // commitNow attaches the fragment synchronously, so it is in the manager, and
                // onAttachFragment has run, before this method returns.
                transaction.commitNow();
            } catch (Exception e) {
                logger().err(".addChildFragmentIfNeeded can't instantiate fragment for name: " + clazz.getName() +  "\nException: " + e.getMessage());
                fragment = null;
            }
        }
        return fragment;
    }

    /**
     * Toggles this contract's quote on the given page. Returns true when it was added, false when
     * removed, and null on failure. On any non-null result it flags the main quotes subscription
     * as loading and shows the matching snackbar.
     */
    private Boolean addOrRemoveQuoteToPage(QuotePagePersistentItem quotePage) {
        Boolean success = WatchlistManager.addOrRemoveQuote(getOrCreateCdData().getDataSource().getQuoteItem(), quotePage);
        if (success != null) {
            final BaseSubscription.SubscriptionKey root = SubscriptionManager.rootContainerKey;
            // The key is the main activity key with the root container as parent. The lookup may
            // find nothing, hence the null check.
            final QuotesSubscription quotesSubscription = (QuotesSubscription) SubscriptionManager.getSubscription(SubscriptionManager.mainActivityKey().setParent(root));
            if (quotesSubscription != null) {
                quotesSubscription.setLoadingFlag(true);
            }
            showSnackbar(AndroidResources.getString(success ? R.string.IMPACT_ADDED_TO_WATCHLIST : R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST));
        } else {
            showSnackbar(AndroidResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
        }

        return success;
    }

    /**
     * The bottom buttons panel reports itself available exactly when the model says a chart can be
     * shown.
     */
    private boolean canTrade() {
        return getOrCreateCdData().canShowChart();
    }

    public static Control control() {
        return Control.getInstance();
    }

    /**
     * Preconditions: a subscription and an activity must exist, otherwise it throws.
     * m_chartContainer must already be assigned, as it is in onViewCreatedGuarded. Chart sizing
     * waits for the first global layout, because the container reports zero width and height
     * before layout.
     */
    private ChartAdapter createChart() {
        ImpactContractDetailsSubscription impactContractDetailsSubscription = getSubscription();
        if (impactContractDetailsSubscription == null) {
            throw new IllegalStateException("Can't create chart. Subscription is null");
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Can't create chart. Activity is null");
        }

        ChartSubscription chartSubscription = impactContractDetailsSubscription.getChartSubscription();

        ChartAdapter chartAdapter = new ChartAdapter(activity, m_chartContainer, false, chartSubscription, ChartView.Mode.impactApp, record()) {
            @Override
            public int getTopOffset() {
                // The offset grows by the chart toolbar's top margin. For example, a base offset
                // of 10 px and a 24 px margin give 34 px.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getView().findViewById(R.id.chart_toolbar).getLayoutParams();
                return super.getTopOffset() + lp.topMargin;
            }
        };

        View chartView = chartAdapter.getView();
        m_chartContainer.addView(chartView);

        // A one-shot listener: it removes itself on the first callback and then sizes the chart
        // from the laid-out container.
        m_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // Runs from a post, so the view may have been destroyed in between. It re-checks the
            // adapter and the activity before touching the chart.
            private void updateChartAfterLayout(final ChartSubscription chartSubscription) {
                if (m_chartAdapter == null) {
                    return;
                }

                if (getActivityIfSafe() != null) {
                    chartSubscription.onBeforeStart(ContractDetailsFragment.this);
                    updateChartSize(m_chartContainer);
                    m_chartAdapter.getView().requestLayout();
                }
            }

            @Override
            public void onGlobalLayout() {
                // Removing itself first means later layout passes never re-enter this code.
                // Clearing the field keeps onDestroyViewGuarded from removing it twice.
                m_chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                m_layoutListener = null;

                if (m_chartAdapter == null) {
                    return;
                }

                // Requests another layout and defers sizing with post, so the width and height
                // read in updateChartSize come from a completed pass.
                m_chartContainer.requestLayout();
                m_chartContainer.post(() -> updateChartAfterLayout(chartSubscription));
            }
        };
        m_chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener);

        // The wrapper looks up the balloon views in its constructor, so the root layout must
        // already be inflated here.
        chartAdapter.getChartView().balloonListener(new ChartBalloonWrapper());
        return chartAdapter;
    }

    /**
     * May return null when no integrated chart was created or the view is gone.
     */
    @Override
    public ChartPaintCallback getChartPaintCallback() {
        return m_chartAdapter;
    }

    /**
     * Runs on pause and on destroy. onResumeGuarded creates a fresh holder each time.
     */
    private void destroyAccSpinnerHolder() {
        if (m_accountSpinnerHolder != null) {
            m_accountSpinnerHolder.unregisterListener();
        }
        m_accountSpinnerHolder = null;
    }

    /**
     * Returns null when storage is unavailable or holds no quote pages. Otherwise it returns the
     * first page in stored order.
     */
    private QuotePagePersistentItem getFirstQuotePage() {
        PersistentStorage persistentStorage = storage();
        if (persistentStorage != null) {
            List<QuotePagePersistentItem> quotePages = persistentStorage.getQuotePages();
            if (!quotePages.isEmpty()) {
                return quotePages.get(0);
            }
        }
        return null;
    }

    /**
     * Lazily builds the model from the arguments and throws when there are none. Later calls
     * return the cached instance.
     */
    private ContractDetailsModel getOrCreateCdData() {
        ContractDetailsModel cdd = m_cdData;
        if (cdd == null) {
            Bundle bundle = getArguments();
            if (bundle == null) {
                throw new IllegalStateException("Can't create CD data. Fragment has not arguments");
            }

            // Assigns both the field and the local in one step, so the returned value matches what
            // is cached.
            m_cdData = cdd = new ContractDetailsModel(bundle);
        }
        return cdd;
    }

    /**
     * The anonymous listener bridges the panel to this fragment. Clicks, availability and records
     * all resolve through the fragment at call time, not at construction.
     */
    private void initBottomButtons() {
        m_buttonsPanel = new ImpactButtonsPanel(new ContractDetailsListener() {
            @Override
            public boolean isCollapsible() {
                return PositionUtils.isCombinable(record());
            }

            @Override
            public boolean isSwapAvailable() {
                return ContractDetailsFragment.isSwapAvailable(record());
            }

            @Override
            public void onButtonClicked(int buttonId) {
                // Buy and sell open the order screen with side 'B' or 'S', no position closing and
                // no preselected account.
                if (buttonId == R.id.btn_buy) {
                    ContractDetailsFragment.this.createOrder('B', false, null);
                } else if (buttonId == R.id.btn_sell) {
                    ContractDetailsFragment.this.createOrder('S', false, null);
                } else if (buttonId == R.id.btn_swap) {
                    // In read-only mode a read-write upgrade is requested instead. The
                    // RoRwSwitchLogic below opens the swap dialog when the base class does not
                    // handle the upgrade response.
                    if (control().isReadOnly()) {
                        ContractDetailsFragment.this.roRwSwitchLogic().sendRoRwUpgrade(null);
                    } else {
                        ContractDetailsFragment.this.onSwapClick();
                    }
                } else if (buttonId == R.id.btn_options) {
                    ImpactContractDetailsSubscription impactContractDetailsSubscription = ContractDetailsFragment.this.getSubscription();
                    if (impactContractDetailsSubscription == null) {
                        logger().err("ImpactButtonsPanelAdapterProvider.onButtonClick can't process event. Subscription was not found");
                        return;
                    }

                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        logger().err("ImpactButtonsPanelAdapterProvider.onButtonClick can't process event. Activity was not found");
                        return;
                    }

                    // With subscription-based options the subscription is only refreshed.
                    // Otherwise an activity is started, and which one depends on whether an
                    // underlying record exists.
                    if (control().getAllowedFeatures().useSubscriptionForOptions()) {
                        impactContractDetailsSubscription.refresh();
                    } else {
                        Record dataSource = impactContractDetailsSubscription.getUnderlyingRecord();
                        Intent startActivityIntent;

                        // With no underlying record, this contract itself is opened: in the wizard
                        // web app when persistence is enabled, otherwise in the option chain
                        // together with the contract name.
                        if (dataSource == null) {
                            if (RecordChecks.isPersistentEnabled()) {
                                startActivityIntent = ImpactOptionsWizardWebAppActivity.getStartActivityIntent(activity, getOrCreateCdData().getDataSource().getContractKey());
                            } else {
                                startActivityIntent = ImpactOptionChainActivity.createBaseIntent(activity, getOrCreateCdData().getDataSource().getContractKey(), getOrCreateCdData().getContractName());
                            }
                        } else {
                            ContractDetails contractDetails = dataSource.getContractDetails();
                            // With an underlying record, the chain opens for the underlying's
                            // conidEx and underlying name. The name is empty when contract details
                            // are missing. This contract's key is passed as well.
                            startActivityIntent = ImpactOptionChainActivity.getStartActivityIntentForOption(activity, dataSource.getConidEx(), contractDetails != null ? contractDetails.getUnderlying() : "", getOrCreateCdData().getDataSource().getContractKey());
                        }

                        ContractDetailsFragment.this.startActivity(startActivityIntent);
                    }
                }
            }

            @Override
            public boolean isAvailable() {
                return ContractDetailsFragment.this.canTrade();
            }

            @Override
            public View getPanelView() {
                return findViewById(R.id.buttons_panel);
            }

            @Override
            public Record getSecondaryRecord() {
                // Returns null, after logging, when no subscription exists.
                ImpactContractDetailsSubscription subscription = getSubscription();
                if (subscription == null) {
                    logger().err(".initBottomButtons underlying record can't be found. Subscription is null");
                    return null;
                }

                return subscription.getUnderlyingRecord();
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsFragment.this.getActivity();
            }

            @Override
            public Record record() {
                return ContractDetailsFragment.this.record();
            }
        });
    }

    /**
     * Registers the file-load listener before any prefetch, so a load that finishes later still
     * reapplies the logo. It also applies the logo right away through setCompanyLogo.
     */
    private void initCompanyLogo() {
        Record record = getOrCreateCdData().getRecord();

        CompanyLogoLoader.getInstance().addListener(m_companyLogoCallback);
        // A prefetch happens only when the record has a logo id and none was requested yet for
        // this fragment.
        if (CommonUtils2.isNotEmpty(record.companyLogoId()) && !m_logoRequested) {
            CompanyLogoLoader.getInstance().prefetchLogo(record, CONTRACT_DETAILS_COMPANY_LOGO_TYPE);
            m_logoRequested = true;
        }
        setCompanyLogo(record);
    }

    /**
     * getOrCreateSubscription is evaluated before the call, so a subscription always exists when
     * the listener is handed over.
     */
    private void initRecordListener() {
        getOrCreateCdData().ensureChartSubscription(getOrCreateSubscription(), m_recordListenable);
    }

    /**
     * Idempotent: once the list exists it returns at once. It throws IllegalArgumentException when
     * the arguments lack the parcelable contract, because the SecType used to pick section
     * descriptors comes from it.
     */
    private void initSections() {
        if (m_childFragmentsList != null) {
            return;
        }

        Bundle extras = getArguments();
        final Contract contract;
        if (extras != null) {
            contract = extras.getParcelable("atws.contractdetails.data");
        } else {
            contract = null;
        }

        if (contract == null) {
            throw new IllegalArgumentException("Can't initialize sections. Contract details parceable data was not found");
        }

        Record record = record();
        AppType appType = AppType.currentApp();
        ContractDetailsModel cdData = getOrCreateCdData();
        SecType secType = SecType.fromCode(contract.getSecTypeCode());
        // MAIN descriptors come first, then MAIN_TOP. Each is created or reused, and anything that
        // is not a ContractDetailsSection is dropped. For example, 3 MAIN configs and 1 MAIN_TOP
        // config with one failed instantiation leave 3 sections.
        m_childFragmentsList = Stream.of(ContractDetails3SectionDescriptor.SectionPosition.MAIN, ContractDetails3SectionDescriptor.SectionPosition.MAIN_TOP)
                        .flatMap(sectionPosition ->
                                ContractDetails3SectionDescriptor
                                        .descriptors(appType, record, secType, sectionPosition)
                                        .map(config -> addChildFragmentIfNeeded(config, sectionPosition, ContractDetails3SectionDescriptor.prepareFragmentBundle(config, cdData))))
                        .filter(fragment -> fragment instanceof ContractDetailsSection)
                        .map(fragment -> (ContractDetailsSection) fragment)
                        .peek(fragment -> {
                            // Runs during collect, so every kept section has its container and an
                            // initial record before the list is stored.
                            fragment.setContainer(this);
                            fragment.updateUiFromRecord(record);
                        })
                        .collect(Collectors.toList());
    }

    /**
     * Shows the watchlist toggle only when the first page is non-null, writable and of WATCHLIST
     * type. The icon and description reflect whether the quote is already on that page. An empty
     * entry list counts as not selected.
     */
    private void initToolbar() {
        QuotePagePersistentItem quotePage = getFirstQuotePage();
        QuotePersistentItem quotePersistentItem = getOrCreateCdData().getDataSource().getQuoteItem();
        if (isQuotePageAllowed(quotePage)) {
            ChangeTrackingList<QuotePersistentItem> entries = quotePage.getEntries();
            boolean isSelected = CommonUtils2.isNotEmpty(entries) && WatchlistManager.containsQuote(quotePersistentItem, entries);

            m_addToWatchlist = m_topPanelHolder.getActionViews();

            for (View addToWatchlist : m_addToWatchlist) {
                ((ImageView)addToWatchlist).setImageResource(isSelected ? R.drawable.ic_select_checked : R.drawable.ic_select_add);
                addToWatchlist.setContentDescription(AndroidResources.getString(isSelected ? R.string.REMOVE_FROM_WATCHLIST : R.string.IMPACT_ADD_TO_WATCHLIST));
                // The click handler re-reads the first page at click time rather than using the
                // page captured here.
                addToWatchlist.setOnClickListener(v -> onAddToWatchlist());
                addToWatchlist.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forwards the open flag to the subscription as a pending refresh. Without a subscription it
     * only logs.
     */
    @Override
    public void childNavigation(boolean open) {
        final ImpactContractDetailsSubscription subscription = getSubscription();
        if (subscription == null) {
            logger().err(".childNavigation can't process. Subscription was not found");
            return;
        }

        subscription.setPendingRefresh(open);
    }

    private boolean isQuotePageAllowed(QuotePagePersistentItem quotePage) {
        return quotePage != null && !quotePage.isReadOnly() && quotePage.getPageType() == QuotePageType.WATCHLIST;
    }

    /**
     * A null record is treated as UNKNOWN with SSO off. True only when the record's SSO permission
     * does not combine with non-empty time zones, the type is stock-or-fund but not a fund, and
     * swaps are globally allowed. For example, a stock without SSO gives true and a fund gives
     * false.
     */
    public static boolean isSwapAvailable(Record record) {
        SecType secType = record == null ? SecType.UNKNOWN : SecType.fromCode(record.getSecType());
        boolean sso = record != null && EnableTradeSso.isPermissionEnabled(record) && !CommonUtils2.isEmptyObject(record.getSupportedTimeZones());
        return !sso && !SecType.isFund(secType) && SecType.isStockOrFund(secType) && AllowedFeatures.isSwapAllowed();
    }

    private void showSnackbar(String title) {
        AppUiUtil.showSnackOrToast(rootView(), title);
    }

    /**
     * When the page is checked, it is first registered by symbol with the CCP storage manager, and
     * the toggle proceeds only on that success. Otherwise the success path runs immediately.
     * Failures show an error snackbar and log the reason.
     */
    private void onAddToWatchlist() {
        final QuotePagePersistentItem quotePage = getFirstQuotePage();
        if (isQuotePageAllowed(quotePage)) {
            Callback callback = new Callback() {
                @Override
                public void onError(String reason) {
                    showSnackbar(AndroidResources.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
                    logger().err(".onAddToWatchlist callback fail reason=" + reason);
                }

                @Override
                public void onSuccess(Object result) {
                    onAddToWatchlistInt(quotePage);
                }
            };

            if (quotePage.isChecked()) {
                WatchlistToCcpStorageMgr.addWatchlistById(quotePage.getSymbol(), callback);
            } else {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Waits for snapshots of the page, then for the UI to be ready. It looks each page up again
     * and keeps only those still found, so a page that disappeared is skipped.
     */
    private void onAddToWatchlistInt(final QuotePagePersistentItem quotePage) {
        List<QuotePagePersistentItem> quotePagePersistentItems = Arrays.asList(WatchlistManager.findPage(quotePage));

        WatchlistToCcpStorageMgr.runAfterSnapshots(quotePagePersistentItems, () -> BaseUIUtil.runWhenReady(() -> {
            List<QuotePagePersistentItem> pages = new ArrayList<>();

            for (QuotePagePersistentItem page : quotePagePersistentItems) {
                QuotePagePersistentItem item = WatchlistManager.findPage(page);
                if (item != null) {
                    pages.add(item);
                }
            }

            // Only the first re-found page is toggled.
            if (!pages.isEmpty()) {
                QuotePagePersistentItem page = pages.get(0);
                final Boolean success = addOrRemoveQuoteToPage(page);

                // Icons are updated only after a successful toggle and after the pages are saved.
                // true shows the checked icon and the remove text; false shows the add icon and
                // the add text.
                if (success != null) {
                    storage().saveQuotePagesIfModified(() -> BaseUIUtil.runWhenReady(() -> {
                        for (final View view : m_addToWatchlist) {
                            ((ImageView)view).setImageResource(success ? R.drawable.ic_select_checked : R.drawable.ic_select_add);
                            view.setContentDescription(AndroidResources.getString(success ? R.string.REMOVE_FROM_WATCHLIST : R.string.IMPACT_ADD_TO_WATCHLIST));
                        }
                    }));
                }
            }
        }));
    }

    private void onOrderRowClicked(final LiveOrderRow order) {
        // Uses the child fragment manager, so anything the bottom sheet shows belongs to this
        // fragment.
        m_bottomSheetViewHolder.onOrderItemClicked(getChildFragmentManager(), order);
    }

    private void onSwapClick() {
        // Uses the parent fragment manager, so the swap dialog is owned by the host, not by this
        // fragment.
        SwapBottomSheetDialogFragment.showContractDialog(record(), getParentFragmentManager());
    }

    /**
     * When the model's chart periods do not equal the record's current SecType, it resets them
     * from that SecType and records the visit again with the new value.
     */
    private void secTypeUpdate() {
        ContractDetailsModel data = getOrCreateCdData();
        SecType secType = SecType.fromCode(record().getSecType());
        if (!secType.equals(data.getChartPeriods())) {
            data.setChartPeriods(secType);
            updateRecentItems();
        }
    }

    private void setCompanyLogo(Record contractDetailsRecord) {
        // The top panel holder's hash code serves as the request key. A null logo leaves the
        // current photo as it is. The holder is non-null only while the view exists, which is why
        // the listener is removed before the holder is cleared.
        CompanyLogoLoader.getInstance().requestLogo(contractDetailsRecord, CONTRACT_DETAILS_COMPANY_LOGO_TYPE, m_topPanelHolder.hashCode(), logo -> {
            if (logo != null) {
                m_topPanelHolder.setPhoto(logo);
            }
        });
    }

    private boolean showIntegratedChart() {
        return ChartAvailability.isIntegratedChartAvailable(record());
    }

    public static AppSettings storage() {
        return WatchlistManager.getStorage();
    }

    /**
     * Sizes the chart to its parent's laid-out size, for example 1080 by 600 px. A missing adapter
     * makes it a no-op.
     */
    private void updateChartSize(ViewGroup chartParent) {
        if (m_chartAdapter == null) {
            return;
        }

        int width = chartParent.getWidth();
        int height = chartParent.getHeight();

        m_chartAdapter.setSize(width, height);
    }

    /**
     * Pushes the record to every section, then shows or hides sections. Without a monolith id,
     * hidden sections that can be visible and are named in the record's section list are shown and
     * subscribed; none are hidden. With a monolith id, the GT_MONOLITH section is shown when
     * hidden, and other visible listed sections are hidden and unsubscribed.
     */
    private void updateChildFragments(Record record) {
        FragmentManager fragmentManager = getChildFragmentManager();
        String monolithId = record.monolithWebappWidgets();
        List<String> sectionNames = record.instanceSection();

        if (m_childFragmentsList != null) {
            for (ContractDetailsSection contractDetailsSection : m_childFragmentsList) {
                if (contractDetailsSection instanceof Fragment) {
                    Fragment fragment = (Fragment) contractDetailsSection;
                    BaseSubscription subscription = contractDetailsSection.getSubscription();
                    contractDetailsSection.updateUiFromRecord(record);

                    if (monolithId == null) {
                        // For example, with section names [A, B], a hidden section named A whose
                        // canBeVisible is true is shown and subscribed. A section named C stays
                        // hidden.
                        if (sectionNames != null && !fragment.isVisible() && contractDetailsSection.canBeVisible() && sectionNames.contains(contractDetailsSection.sectionName())) {
                            fragmentManager.beginTransaction().show(fragment).commitNow();
                            if (subscription != null) {
                                subscription.setSubscribed(true);
                            } else {
                                logger().err(".updateChildFragments. Can't subscribe fragment: " + fragment + " due subscription is null");
                            }
                        }
                    } else {
                        if (ContractDetails3SectionDescriptor.GT_MONOLITH.codeName().equals(contractDetailsSection.sectionName()) && !fragment.isVisible() && contractDetailsSection.canBeVisible()) {
                            fragmentManager.beginTransaction().show(fragment).commitNow();
                            if (subscription != null) {
                                subscription.setSubscribed(true);
                            } else {
                                logger().err(".updateChildFragments. Can't subscribe fragment: " + fragment + " due subscription is null");
                            }
                        } else if (sectionNames != null && fragment.isVisible() && sectionNames.contains(contractDetailsSection.sectionName())) {
                            fragmentManager.beginTransaction().hide(fragment).commitNow();
                            if (subscription != null) {
                                subscription.setSubscribed(false);
                            } else {
                                logger().err(".updateChildFragments. Can't unsubscribe fragment: " + fragment + " due subscription is null");
                            }
                        }
                    }
                }
            }
        }

        // The bottom sheet is refreshed even when the section list is still null.
        m_bottomSheetViewHolder.updateSectionsFromRecord(record);
    }

    /**
     * UI work runs only while resumed, so updates that arrive while paused are skipped until the
     * next update after resume. secTypeUpdate runs in every case.
     */
    private void updateFromRecordUi() {
        if (isResumed()) {
            updateTitleIfNeeded();

            if (m_gfisLayout != null) {
                updateGfisAdLayout(m_gfisLayout);
            }

            Record record = record();
            final ImpactContractDetailsSubscription subscription = getSubscription();
            String underlyingStr = record.getPreferredDisplayName();
            // Binds the underlying listener once, using the record's preferred display name as the
            // conidEx lookup key. It is skipped when that name is empty or an underlying record is
            // already bound.
            if (subscription != null && subscription.getUnderlyingRecord() == null && CommonUtils2.isNotEmpty(underlyingStr)) {
                subscription.bindRecordAndListener(control().getRecordByConidEx(underlyingStr), m_underLyingRecordListenable, true);
            }

            m_topPanelHolder.bindRecord(record);
            if (m_chartAdapter != null) {
                m_chartAdapter.updateRecord(record);
            }
            m_buttonsPanel.updatePanel();
            // Repeats the setup-time prefetch check, in case the logo id arrived only with this
            // update.
            if (CommonUtils2.isNotEmpty(record.companyLogoId()) && !m_logoRequested) {
                CompanyLogoLoader.getInstance().prefetchLogo(record, CONTRACT_DETAILS_COMPANY_LOGO_TYPE);
                m_logoRequested = true;
            }

            updateChildFragments(record);
        }
        secTypeUpdate();
    }

    /**
     * Sections receive the underlying record only while resumed. Paused updates are dropped.
     */
    private void updateFromUnderlyingRecordUi(Record underlyingRecord) {
        if (isResumed()) {
            m_buttonsPanel.updatePanel();
            if (m_childFragmentsList != null) {
                m_childFragmentsList.stream().filter(fragment -> fragment instanceof Fragment).forEach(fragment -> {
                    fragment.updateFromUnderlyingRecordUi(underlyingRecord);
                });
            }
        }
    }

    /**
     * Needs a context and silently does nothing without one. It runs on create and whenever
     * secTypeUpdate changes the chart periods.
     */
    private void updateRecentItems() {
        Context context = getContext();
        if (context != null) {
            RecentVisitedStore.recordVisit(context, getOrCreateCdData().contract.getContract(), getOrCreateCdData().getChartPeriods());
        }
    }

    /**
     * Returns early, with a log entry, when there is no context or the model was never created.
     */
    private void updateTitleIfNeeded() {
        Context context = getContext();
        if (context == null) {
            logger().err(".updateTitleIfNeeded failed. Context was not found");
            return;
        }

        ContractDetailsModel data = m_cdData;
        if (data == null) {
            logger().err(".updateTitleIfNeeded failed. Contract details data was not initialized");
            return;
        }

        m_topPanelHolder.updateTitles(record(), getOrCreateCdData().getChartPeriods(), getOrCreateCdData().getContract().getDescription(), BaseUIUtil.getRecordTextWithColor(context, data.getRecord()));
    }

    /**
     * Passes this fragment, the current record and the model's data source to the shared
     * order-screen helper. A null account leaves the choice to that helper.
     */
    public void createOrder(char side, boolean closePosition, AccountValues acct) {
        ContractDetailsActUtils.openOrderActivity(this, record(), acct, getOrCreateCdData().getDataSource(), side, closePosition);
    }

    /**
     * Called from onViewCreatedGuarded with the footer view found in the inflated layout.
     */
    public abstract void initFooter(View view);

    /**
     * Whenever the base logic does not handle the upgrade response, the swap dialog is opened. The
     * method always reports the intent as handled.
     */
    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {

            @Override
            public boolean handleRoRwUpgradeIntent(Activity activity, Intent response) {
                if (super.handleRoRwUpgradeIntent(activity, response)) {
                    return true;
                }

                onSwapClick();
                return true;
            }

            @Override
            public String getName() {
                return "ContractDetailsFragment.RoRwSwitchLogic";
            }
        };
    }

    /**
     * The display mode is the status color derived from the record's market data availability.
     */
    public int getDisplayMode(Record record) {
        return BaseUIUtil.getStatusColor(record, record.getMarketDataAvailability(), false);
    }

    public PortfolioRecordUpdater getRecordListenable() {
        return m_recordListenable;
    }

    /**
     * Looks up by the full fragment tag. It returns null when nothing is found, and also returns
     * null, after logging, when the fragment is not a section.
     */
    public ContractDetailsSection getSectionFragment(String fragmentName) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
        if (fragment instanceof ContractDetailsSection) {
            return (ContractDetailsSection) fragment;
        }
        if (fragment != null) {
            logger().err(".getSectionFragment fragment was found but it is not implement IContractDetailsFragment interface. Fragment: " + fragment);
        }
        return null;
    }

    /**
     * Queried live from the child manager, so the result can differ from the cached section list
     * built by initSections.
     */
    public List<ContractDetailsSection> getSectionFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        List<ContractDetailsSection> sections = new ArrayList<>();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof ContractDetailsSection) {
                sections.add((ContractDetailsSection) fragment);
            }
        }
        return sections;
    }

    public PortfolioRecordUpdater getUnderLyingRecordListenable() {
        return m_underLyingRecordListenable;
    }

    /**
     * Throws when no subscription exists. Otherwise the subscription is valid only if it matches
     * the current record.
     */
    @Override
    public boolean isSubscriptionValid() {
        ImpactContractDetailsSubscription subscription = getSubscription();
        if (subscription == null) {
            throw new IllegalStateException("Subscription was not found");
        }
        return subscription.matchesRecord(record());
    }

    /**
     * Record market data flags
     *
     * @return flags
     */
    public FlagSet mktDataFlags() {
        // Precondition: the bottom sheet holder must exist, which holds between
        // onCreateViewGuarded and onDestroyViewGuarded. For derivatives and BAG, section
        // underlying flags are only checked for presence and add UNDERLYING_FIELD; they are not
        // merged. For example, an option whose one section has underlying flags gains
        // UNDERLYING_FIELD, and a stock never does.
        final FlagSet flags = new FlagSet(MARKET_DATA_FLAGS);
        final FlagSet underlyingFlags = new FlagSet();
        SecType secType = SecType.fromCode(record().getSecType());
        final boolean isDerivativeOrBag = secType.isDerivative() || secType == SecType.BAG;
        if (m_childFragmentsList != null) {
            for (ContractDetailsSection section : m_childFragmentsList) {
                FlagSet f = section.mktDataFlags();
                if (f != null) {
                    flags.merge(f);
                }
                if (isDerivativeOrBag) {
                    f = section.underlyingMktDataFlags();
                    if (f != null) {
                        underlyingFlags.merge(f);
                    }
                }
            }
            if (underlyingFlags.getItems().size() > 0) {
                flags.add(MarketField.UNDERLYING_FIELD);
            }
        }

        flags.merge(m_bottomSheetViewHolder.getMktDataFlags());

        return flags;
    }

    /**
     * Runs for every child attached, including ones restored by the manager. Sections added
     * through initSections are therefore configured both here and in its peek step, with the same
     * container and record.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        if (childFragment instanceof ContractDetails3OrdersFragment) {
            ((ContractDetails3OrdersFragment) childFragment).setRecord(getOrCreateCdData().getRecord());
        }

        if (childFragment instanceof ContractDetailsSection) {
            final ContractDetailsSection section = (ContractDetailsSection) childFragment;
            section.setContainer(this);
            section.updateUiFromRecord(getOrCreateCdData().getRecord());
        }
    }

    /**
     * @return true if we consumed event.
     */
    public boolean onBackPressed() {
        return m_topPanelHolder.isPopupShowing();
    }

    /**
     * When the base class produces no dialog and the fragment is attached, the child fragments are
     * searched for one that can build dialog id.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        Dialog dialog = super.onCreateDialog(id, args, activity);
        if (dialog == null && isAdded()) {
            return findDialogInBottomSheetFragments(getChildFragmentManager().getFragments(), id, args, activity);
        }
        return dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The model is created first, because logging, the subscription and the recent-visit entry
        // all read from it.
        getOrCreateCdData(); // initializing in any case
        logger().log(".onCreateGuarded Contract details open for: " + getOrCreateCdData().getContract(), true);
        getOrCreateSubscription();
        updateRecentItems();
        setWatermark();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contract_details_3, container, false);
        final BaseActivity activity = getBaseActivity();
        if (activity == null) {
            throw new IllegalStateException("Activity was not found");
        }
        FrameLayout locker = (FrameLayout) activity.contentView();

        m_topPanelHolder = new TopPanelHolder(activity, (ViewGroup) root, locker, getOrCreateCdData().getChartPeriods());
        // Must follow the top panel holder's creation, because setupPrivacyMode does nothing while
        // the holder is null.
        setupPrivacyMode(true, activity);

        m_bottomSheetViewHolder = new BottomSheetViewHolder((ViewGroup) root.findViewById(R.id.bottom_sheet));
        m_gfisLayout = root.findViewById(R.id.gfis_ad_container);

        return root;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();

        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback);
        destroyAccSpinnerHolder();
    }

    @Override
    public void onDestroyViewGuarded() {
        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback);
        if (m_layoutListener != null) {
            m_chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
        }
        m_layoutListener = null;
        m_topPanelHolder = null;
        m_bottomSheetViewHolder = null;
        m_gfisLayout = null;
        m_chartContainer = null;
        m_chartAdapter = null;

        super.onDestroyViewGuarded();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        ImpactContractDetailsSubscription subscription = getSubscription();

        if (m_chartAdapter != null && subscription != null) {
            Bundle bundle = subscription.getChartSubscription().getBundle();
            m_chartAdapter.saveState(bundle);
        }

        m_topPanelHolder.closePopup();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        ImpactContractDetailsSubscription subscription = getSubscription();

        if (m_chartAdapter != null && subscription != null) {
            Bundle bundle = subscription.getChartSubscription().getBundle();
            m_chartAdapter.restoreState(bundle);
        }

        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            m_accountSpinnerHolder = new AccountSelectorButton(parentActivity, findViewById(R.id.bottom_sheet));
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_chartContainer = view.findViewById(R.id.chart_holder);
        if (showIntegratedChart()) {
            m_chartAdapter = createChart();
        } else {
            m_chartContainer.setVisibility(View.GONE);
        }

        initBottomButtons();
        initSections();
        initRecordListener();
        initCompanyLogo();
        initToolbar();
        updateTitleIfNeeded();
        initFooter(view.findViewById(R.id.footer_impact));

        BaseUIUtil.setUrlIfNeeded((TextView) view.findViewById(R.id.disclaimer_link), null);

        // Order rows clicked in the header are routed to the bottom sheet through
        // onOrderRowClicked.
        m_bottomSheetViewHolder.setHeader(new BottomSheetHeaderViewHolder(this, order -> {
            onOrderRowClicked(order);
        }));
        m_bottomSheetViewHolder.attachSections(this, getOrCreateCdData());
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        m_bottomSheetViewHolder.notifyHeaderState();
    }

    /**
     * The subscription is bound to the record returned by record() at creation time.
     */
    @Override
    public ImpactContractDetailsSubscription createSubscription(BaseSubscription.SubscriptionKey parentKey, Object... args) {
        return new ImpactContractDetailsSubscription(parentKey, record());
    }

    /**
     * Always read through the model, so it builds the model on first use.
     */
    public Record record() {
        return getOrCreateCdData().getRecord();
    }

    /**
     * The toggles show only when the persistent privacy setting is on and isExtended is true;
     * otherwise they are hidden. A click flips the activity's mode, updates the toggle and
     * broadcasts the change.
     */
    public void setupPrivacyMode(boolean isExtended, final BaseActivity activity) {
        if (m_topPanelHolder != null) {
            for (final CheckableImageView privacyModeSwitch : m_topPanelHolder.getToggleViews()) {
                if (privacyModeSwitch != null) {
                    if (TwsPersistentSettings.instance.isPrivacyMode() && isExtended) {
                        privacyModeSwitch.setChecked(activity.privacyMode());
                        privacyModeSwitch.setOnClickListener(v -> {
                            boolean isChecked = !activity.privacyMode();
                            privacyModeSwitch.setChecked(isChecked);
                            activity.privacyMode(isChecked);
                            PrivacyModeTextView.sendBroadcast(activity);
                        });
                        privacyModeSwitch.setVisibility(View.VISIBLE);
                    } else {
                        privacyModeSwitch.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    /**
     * Does nothing after instance state is saved or while the activity is missing or finishing,
     * since committing a transaction after state save throws IllegalStateException. It uses an
     * asynchronous commit, unlike the commitNow calls elsewhere.
     */
    @Override
    public void showSection(String fragmentName) {
        Activity activity = getActivity();

        if (states().isSaveInstanceState() || activity == null || activity.isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment childFragment = fragmentManager.findFragmentByTag(fragmentName);

        if (childFragment != null && !childFragment.isVisible()) {
            fragmentManager.beginTransaction().show(childFragment).commit();
        }
    }

    /**
     * Flips the activity's privacy mode, sets every top panel toggle to the new value and
     * broadcasts once. The top panel must exist.
     */
    public void togglePrivacyMode(final BaseActivity activity) {
        boolean isPrivacyMode = !activity.privacyMode();
        for (CheckableImageView privacyModeSwitch : m_topPanelHolder.getToggleViews()) {
            privacyModeSwitch.setChecked(isPrivacyMode);
            activity.privacyMode(isPrivacyMode);
        }
        PrivacyModeTextView.sendBroadcast(activity);
    }

    /**
     * Collects every section's underlying flags, whatever the security type, plus the bottom
     * sheet's, and always adds BASE_FIELD. So even with no sections the result holds at least that
     * one field.
     */
    public FlagSet underlyingMktDataFlags() {
        final FlagSet flags = new FlagSet();
        if (m_childFragmentsList != null) {
            for (ContractDetailsSection section : m_childFragmentsList) {
                FlagSet f = section.underlyingMktDataFlags();
                if (f != null) flags.merge(f);
            }
        }

        flags.merge(m_bottomSheetViewHolder.getUnderlyingMktDataFlags());

        flags.add(MarketField.BASE_FIELD);
        return flags;
    }

    public void updateGfisAdLayout(View view) {
        // Acts only in bottom sheet state 4, and only when the view has margin layout params. The
        // bottom margin becomes the header height plus the gap: for example, 120 px plus 16 px
        // gives 136 px.
        if (m_bottomSheetViewHolder.getState() == 4) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                final int spaceForSheet = m_bottomSheetViewHolder.getHeaderHeight();
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = spaceForSheet + s_gfisAdditionalBottomGapDP;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Listener for the underlying record. It requests the underlying flags, no portfolio tags, and
     * moves updates to the UI thread.
     */
    public class UnderlyingRecordListenable implements PortfolioRecordUpdater {

        public UnderlyingRecordListenable() {}

        @Override
        public FlagSet getSettings() {
            return underlyingMktDataFlags();
        }

        @Override
        public TagSet getPortfolio() {
            return null;
        }

        @Override
        public void updateFromRecord(final Record underlyingRecord) {
            runOnUiThread(() -> updateUnderlyingUi(underlyingRecord));
        }

        private void updateUnderlyingUi(Record underlyingRecord) {
            updateFromUnderlyingRecordUi(underlyingRecord);
        }
    }

    /**
     * Listener for the main record. It requests the fixed tags, plus "dpl" when daily P&L is
     * enabled, and the full market data flags, plus EXTENDED_STATUS_FIELD when extended data is
     * enabled.
     */
    public class RecordListenable implements PortfolioRecordUpdater {

        @Override
        public TagSet getPortfolio() {
            TagSet ret = new TagSet(PARTITION_FLAGS);
            if (ClientController.getInstance().isDailyPnlEnabled()) {
                ret.add("dpl");
            }
            return ret;
        }

        @Override
        public FlagSet getSettings() {
            FlagSet result = mktDataFlags();
            if (Control.getInstance().getAllowedFeatures().isExtendedDataEnabled()) {
                result.add(MarketField.EXTENDED_STATUS_FIELD);
            }
            return result;
        }

        @Override
        public void updateFromRecord(Record nullable) {
            runOnUiThread(() -> refreshRecordUi(ContractDetailsFragment.this));
        }

        private void refreshRecordUi(ContractDetailsFragment thisCastedFragment) {
            thisCastedFragment.updateFromRecordUi();
        }
    }

    @Override
    public String title() {
        return "";
    }

    /**
     * Caches the balloon's text views and theme colors once at construction. It throws when the
     * root view is missing.
     */
    public class ChartBalloonWrapper implements ChartView.BalloonListener {
        public final TextView openField;
        public final TextView closeField;
        public final TextView highField;
        public final TextView lowField;
        public final TextView changePercentField;
        public final TextView volumeField;
        public final View balloon;

        public final int positiveColor;
        public final int negativeColor;
        public final int secondaryColor;

        public ChartBalloonWrapper() {
            ViewGroup rootView = rootView();

            if (rootView == null) {
                throw new IllegalStateException("Can't initialize ChartBalloonWrapper. Root view was not found");
            }

            balloon = rootView.findViewById(R.id.balloon);
            openField = (TextView) balloon.findViewById(R.id.open);
            closeField = (TextView) balloon.findViewById(R.id.close);
            highField = (TextView) balloon.findViewById(R.id.high);
            lowField = (TextView) balloon.findViewById(R.id.low);
            changePercentField = (TextView) balloon.findViewById(R.id.change_percent);
            volumeField = (TextView) balloon.findViewById(R.id.volume);

            Context context = rootView.getContext();
            positiveColor = BaseUIUtil.getThemeColor(context, R.attr.positive);
            negativeColor = BaseUIUtil.getThemeColor(context, R.attr.negative);
            secondaryColor = BaseUIUtil.getThemeColor(context, R.attr.secondary_text);
        }

        /**
         * The previous close is null-safe: a null becomes an empty string. The change color
         * follows the sign prefix: "+1.2%" uses the positive color, "-0.5%" the negative one, and
         * anything else the secondary color.
         */
        private void fillBalloon(BarGraphPainter.BalloonContent.PriceValues priceValues) {
            final String O = priceValues.getOpen();
            final String C = priceValues.getClose();
            final String H = priceValues.getHigh();
            final String L = priceValues.getLow();
            final String P = priceValues.getChange();
            final String V = CommonUtils2.nullToEmpty(priceValues.getPreviousClose());
            openField.setText(O);

            // The open field's text width may change, so it and its parent are asked to relayout
            // before the other fields are filled.
            openField.requestLayout();
            ViewParent parent = openField.getParent();
            if (parent != null) {
                parent.requestLayout();
            }
            closeField.setText(C);
            highField.setText(H);
            lowField.setText(L);
            volumeField.setText(V);
            changePercentField.setText(P);
            changePercentField.setTextColor(P.startsWith("+") ? positiveColor : (P.startsWith("-") ? negativeColor : secondaryColor));

            balloon.requestLayout();
        }

        @Override
        public void onBalloonVisibilityChanged(boolean isShown) {
            final ImpactContractDetailsSubscription subscription = getSubscription();
            if (subscription == null) {
                logger().err("ChartBalloonWrapper.show Failed. Subscription was not found");
                return;
            }

            final TimeSeriesKey timeSeriesKey = subscription.getChartSubscription().getTimeSeriesKey();
            if (timeSeriesKey == null) {
                logger().err("ChartBalloonWrapper.show Failed. TimeSeriesKey was not found");
                return;
            }

            // Visibility follows isShown only for chart modes other than LINE. In LINE mode the
            // balloon's visibility is left unchanged.
            boolean shouldHideBalloon = timeSeriesKey.getMode() != ChartType.LINE;
            if (shouldHideBalloon) {
                AppUiUtil.setVisible(balloon, isShown);
            }
        }


        @Override
        public void onBalloonDataChanged(BarGraphPainter.BalloonContent balloonContent) {
            BarGraphPainter.BalloonContent.PriceValues priceValues = balloonContent.getPrices();
            if (priceValues != null) {
                // Fills the balloon 100 ms later on the balloon view's queue. Content without
                // prices is ignored.
                balloon.postDelayed(() -> fillBalloon(priceValues), 100);
            }
        }
    }
}
