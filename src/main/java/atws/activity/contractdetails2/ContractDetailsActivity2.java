/*
 * Shows one contract's details screen: a price panel, an optional integrated chart, a buy/sell
 * buttons panel with a floating button, and a stack of configurable sections built from the user's
 * stored section order. The activity builds a ContractDetailsModel from the launching intent,
 * reuses or creates a ContractDetailsSubscription, and registers MarketDataListener. Each record
 * update is posted to the UI thread, where updateFromRecordUi passes it to the price panel, chart,
 * sections and partition sections. Sections live in two insertion-ordered maps keyed by section
 * name; their expanded state is saved on pause and restored on resume, and the section list is
 * rebuilt when the stored order changes. onCreateGuarded runs before the one-shot global layout
 * callback, which sizes the chart and performs the first UI update.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.AsyncActivityHost;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails.ChildNavigationHost;
import atws.activity.contractdetails.ComboLegsQuotesActivity;
import atws.activity.contractdetails.ContractButtonsPanel;
import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails.ContractDetailsOrderBottomSheet;
import atws.activity.contractdetails.ContractDetailsPricePanelViewModel;
import atws.activity.contractdetails.ContractPnlHolder;
import atws.activity.contractdetails.JsMessageAlertDialog;
import atws.activity.contractdetails.PricePanelViewModel;
import atws.activity.contractdetails.EnableTradeSso;
import atws.activity.contractdetails.TradingIneligibility;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.caltelor.CalteLorActivity;
import atws.activity.orders.BaseWitchChildOrdersActivity;
import atws.activity.orders.OrderActionsViewModel;
import atws.activity.orders.PostTradeExperienceFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionView;
import atws.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import atws.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.chart.FullScreenChartActivity;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigListener;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartTraderLineActions;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.chart.XScroll;
import atws.shared.columnchooser.ColorRuleRegistry;
import atws.shared.orders.swap.SwapBottomSheetDialogFragment;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.CdSection;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.FabController;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;
import atws.shared.util.ThemeUtils;

import common.BaseUtils;

import calendar.CalendarExporter;
import calendar.CalendarListener;

import app.belrelia.BelreLiaUi;

import app.platform.ClientController;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.contract3.ComboContract;
import app.contract3.ContractDescription2;
import app.contract3.ContractDetails;
import app.contract3.ParsedCodes;
import app.contract3.SecType;

import control.AllowedFeatures;
import control.ColumnDataSource;
import control.Control;
import control.DebugFlags;
import control.OrderSide;
import control.Record;

import crypto.BelreLiaOrigin;

import details.ContractDetailsHost;

import app.events2.PortfolioListener;

import app.fundinfo.FundDescriptionView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.jaltavio.LiveOrderRow;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import logic.BaseOrderRow;

import orders.OrderRecord;
import orders.OrderTypeToken;

import performance.PerformanceDetailsPanel;
import performance.PerformanceDetailsWebViewWrapper;
import performance.PerformanceSubscription;

import app.navigation.AppPlatformHolder;

import portfolio.AccountValues;
import portfolio.PositionList;
import portfolio.PositionUtils;
import portfolio.TagSet;

import app.posttrade.LorreVikUtils;

import app.orders.Contract;

import app.recent.RecentVisitedStore;

import app.records.PortfolioRecordUpdater;
import app.records.RecordUpdater;

import app.resources.AndroidResources;

import app.snapshot.OrderActionsListener;
import app.snapshot.OrderActionsPanel;
import app.snapshot.QuoteInfoPermissions;

import app.alerts.SsoAuthenticator;

import utils.CommonUtils2;
import utils.Logger;

import melneno.WebDrivenCommand;

/**
 * Implements the host callbacks for sections, charts, order actions, calendar export and portfolio
 * partitions. Most callbacks forward to ContractDetailsActUtils, the subscription or the two
 * section maps.
 */
public class ContractDetailsActivity2 extends BaseWitchChildOrdersActivity<ContractDetailsSubscription<?>, BaseActivityDelegate> implements ChartSubscription.ChartHostActivity,
        OrderActionsListener, SectionHost, ContractDetailsHost, CalendarListener, SectionStateListener, PortfolioListener, ChildNavigationHost {

    private static final Logger LOG = new Logger("ContractDetailsActivity2: ");
    private BelreLiaUi m_belreLiaLogic;
    private ContractButtonsPanel m_buttonsPanel;
    /**
     * Market fields specific to this screen. They are merged with the model's default columns into
     * MARKET_DATA_FLAGS, which MarketDataListener.getSettings extends with feature-dependent
     * fields on each call.
     */
    private static final FlagSet CD_MARKET_DATA_FLAGS = new FlagSet(
            MarketField.BID,
            MarketField.ASK,
            MarketField.LAST,
            MarketField.ZERO,
            MarketField.YEARLY_CHANGE_TEXT,
            MarketField.ZERO_DEFAULT,
            MarketField.HIGH_YEAR,
            MarketField.LOW_YEAR,
            MarketField.DELTA,
            MarketField.GAMMA,
            MarketField.BID_SIZE,
            MarketField.ASK_SIZE,
            MarketField.CLOSE_TR,
            MarketField.OPEN_INTEREST,
            MarketField.HISTORICAL_VOLATILITY,
            MarketField.OPTION_VOLATILITY);

    private static final FlagSet MARKET_DATA_FLAGS = new FlagSet(
            ContractDetailsModel.DEFAULT_COLUMNS,
            CD_MARKET_DATA_FLAGS);

    /**
     * Portfolio tags requested by MarketDataListener.getPortfolio; one more tag is appended there
     * when daily PnL is enabled.
     */
    private static final String[] PARTITION_FLAGS = new String[]{
            "c",
            "cl",
            "cs",
            "fp",
            "p",
            "ap",
            "fupl",
            "rpl",
            "mv",
            "a",
            "cb"
    };

    private TextView m_watermarkTxt;
    private TextView m_title;
    private ContractDetailsModel m_cdData;
    private ChartAdapter m_chartAdapter;
    private ContractDetailsSubscription m_subscription;
    /**
     * Last measured height of the price panel's source view. The layout listener compares against
     * it so the chart is resized only when that height actually changes.
     */
    private int m_lastPricePanelHeight;
    /**
     * Chart mode fixed once when the model is built; the subscription's getChartMode override
     * reads this field.
     */
    private ChartView.Mode m_chartTraderMode;
    /**
     * Larger-charts setting in force at the last updateChartSize. onResumeGuarded resizes the
     * chart when the stored setting no longer matches it.
     */
    private boolean m_lastLargerChartSetting;
    /**
     * True when the app's main class is this activity; reported through
     * launchedFromContractDetails.
     */
    private boolean m_launchedFromContractDetails;

    /**
     * Section order and enabled flags used by the last initSections. onResumeGuarded compares the
     * stored map against it to decide whether to rebuild.
     */
    private Map<CdSection, Boolean> m_lastOrderedSectionList;
    /**
     * Set on the first next/previous tap and never cleared, so further taps while the replacement
     * activity starts are ignored.
     */
    private boolean m_nextPrevClicked;
    /**
     * Becomes true after the first global layout pass. Until then onResumeGuarded skips its chart
     * resize, because the views have no measured size.
     */
    private boolean m_globalLayoutListenerCalled;
    private FloatingActionButton m_floatingButton;
    private FabController m_fabAnimation;

    private TradingViewChartWebAppFragment m_tradingViewChartFragment;
    /**
     * Partition account id from the intent, to be expanded once. updatePartitionAllocations clears
     * it after the matching partition section is found.
     */
    private String m_initiallyExpandedPartitionId;
    private XScroll m_xScroll;
    /**
     * Remembers whether scroll bit 2 was set when a section animation started, so
     * onStateChangeFinished can set it again.
     */
    private boolean m_programScrollDisabled;
    private AccountChoicerHolder m_accountChooserAdapter;
    private TwsCollapsingLayout m_pricePanelView;
    private PricePanelViewModel m_pricePanel;
    private OrderActionsPanel m_extraLogic;
    private ViewGroup m_contentView;
    private ViewGroup m_sectionsContainer;

    /**
     * One shared runnable, so every record update posts the same UI refresh instead of a new
     * lambda.
     */
    private final Runnable m_mdUpdateRunnable = this::updateFromRecordUi;

    /**
     * Regular sections keyed by section name, in insertion order, which follows the stored section
     * order from initSections. Lookups, save/restore and the lifecycle calls all iterate this map.
     */
    private final Map<String, BaseCdSectionWrapper> m_sections = new LinkedHashMap<>();

    /**
     * Per-account position sections keyed by account id. They are kept apart from m_sections
     * because they are rebuilt whenever the number of open positions changes.
     */
    private final Map<String, PositionSectionWrapper> m_partitionSections = new LinkedHashMap<>();

    /**
     * Listener registered with the subscription. It decides which market fields and portfolio tags
     * are requested and routes updates to the UI thread.
     */
    private final PortfolioRecordUpdater m_recordListenable = new MarketDataListener();

    private RelatedPositionsSectionWrapper m_relatedPositionsSection;

    private AskIbotSection m_askIbotSection;
    private ViewGroup m_partitionSectionsContainer;

    /**
     * Bond sections are added as a group of three, in the order description, features, general.
     */
    private void addBondSections(ContractDescription2 cd) {
        addSection(new BondDescriptionSection(m_sectionsContainer, this, cd));
        addSection(new BondFeaturesSection(m_sectionsContainer, this, cd));
        addSection(new BondGeneralSection(m_sectionsContainer, this, cd));
    }

    private void addPartitionSection(PositionSectionWrapper section) {
        m_partitionSections.put(section.getSectionName(), section);
    }

    /**
     * Adds one section per open position of the record's portfolio, and only when the partitioned
     * portfolio feature is enabled.
     */
    private void addPartitionSections(ViewGroup container) {
        if (Control.getInstance().getAllowedFeatures().isPartitionPortfolio())
            addPartitionSections(container, m_cdData.getRecord().getPortfolio().getOpenPositions());
    }

    /**
     * A later section with the same name replaces the earlier map entry, but LinkedHashMap keeps
     * the entry's original position in the order.
     */
    private void addSection(BaseCdSectionWrapper section) {
        m_sections.put(section.getSectionName(), section);
    }

    private boolean calendarSectionAllowed() {
        return PortfolioUtils.isSpecialStatus(m_cdData.getSecType());
    }

    /**
     * Trading availability is tied to whether the model can show a chart; showButtonsPanel and
     * onPrepareDialog both rely on this.
     */
    private boolean canTrade() {
        return m_cdData.canShowChart();
    }

    public static ClientController client() {
        return ClientController.getInstance();
    }

    public static Control control() {
        return Control.getInstance();
    }

    /**
     * Builds the chart adapter over the chart subscription and the model's record, attaches its
     * view to chartParent, and routes taps on the view to the full-screen chart without price
     * selection.
     */
    private ChartAdapter createChart(ViewGroup chartParent, boolean visible) {
        ChartSubscription chartSubscription = getSubscription().getChartSubscription();

        ChartAdapter chartAdapter = new ChartAdapter(this, chartParent, visible,
                chartSubscription, ChartView.Mode.chartTrader, m_cdData.getRecord()) {

            // Shows the chart tooltip. It is skipped when the activity is already destroyed or the
            // setting is off, and dismissing it turns the setting off so it does not appear again.
            private void showTooltip(final Activity activity, final View chartView) {
                if (ContractDetailsActivity2.this.isDestroyed() || !TwsPersistentSettings.instance.isShowTvChartTooltip())
                    return;

                Tooltip tooltip = new TextTooltip(activity, AndroidResources.getString(R.string.TRADING_VIEW), AndroidResources.getString(R.string.TRY_TRADING_VIEW_CHART), Gravity.TOP | Gravity.END, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, true);
                tooltip.setOnDismissListener(() -> TwsPersistentSettings.instance.setShowTvChartTooltip(false));
                ((BaseActivity) activity).showTooltip(tooltip, chartView);
            }

            @Override
            public void showFullScreenChart() {
                // Full-screen requests from inside the chart open it in price-select mode, unlike
                // a tap on the chart view, which passes false.
                ContractDetailsActivity2.this.showFullScreenChart(true);
            }

            @Override
            public void onInitialized(final View chartView) {
                final Activity a = ContractDetailsActivity2.this.getActivity();

                // Delayed by one second after initialization so the tooltip anchors to a chart
                // view that has been laid out.
                ContractDetailsActivity2.this.contentView().postDelayed(() -> showTooltip(a, chartView), 1000);
            }

            @Override
            public void onLineEvent(ChartTraderLine line, MotionEvent event) {
                ChartView chartView = getChartView();
                // ChartTraderLineActions resolves the line tap and calls back openOrder, which
                // edits the order at the line's price.
                ChartTraderLineActions.onLineClick(new ChartTraderLineActions.Callback() {
                    @Override
                    public void openOrder(Double price, OrderRecord order, Long lineOrderId, OrderSide orderSide) {
                        ContractDetailsActivity2.this.openOrderEditActivity(price, order, lineOrderId);
                    }

                    @Override
                    public Context context() {
                        return ContractDetailsActivity2.this;
                    }
                }, line, event, chartView);
            }
        };
        chartParent.addView(chartAdapter.getView());
        chartAdapter.setClickListener(v -> showFullScreenChart());
        return chartAdapter;
    }

    /**
     * Chart height is the space left in the content view after the price panel source, the buttons
     * or error strip and the watermark. With larger charts that full space is used; otherwise the
     * height follows a 27:14 width ratio capped by that space. Example: width 1080 gives 1080 * 14
     * / 27 = 560; with content 2000, source 200, strip 100 and watermark 50 the cap is 1650, so
     * 560 is returned.
     */
    private int defChartHeight(int width) {
        boolean largerCharts = TwsPersistentSettings.instance.isLargerCharts();
        int maxHeight = m_contentView.getHeight() - m_pricePanelView.findViewById(R.id.source).getHeight()
                - AndroidResources.getDimensionPixels(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height)
                - m_watermarkTxt.getHeight();
        if (largerCharts)
            return maxHeight;
        return Math.min(width * 14 / 27, maxHeight);
    }

    /**
     * Linear search by account id. It returns null when no partition matches, which
     * updatePartitionAllocations treats as a mismatch and logs.
     */
    private AccountValues findPartitionAllocationById(List<AccountValues> partitions, String id) {
        for (AccountValues partition : partitions) {
            if (BaseUtils.equalStrings(partition.getAccountId(), id))
                return partition;
        }
        return null;
    }

    private int getDeviceWidth() {
        return BaseUIUtil.getScreenWidth(this);
    }

    /**
     * Returns the fund section's web view, or null when that section was not created. The cast
     * assumes the fund id maps to the FundDescriptionView that initSections builds.
     */
    private PerformanceDetailsWebViewWrapper getFundDescriptionWebViewWrapper() {
        BaseCdSectionWrapper section = getSection(CdSection.fund.getId());
        if (section != null)
            return ((FundDescriptionView) section).getWebView();

        return null;
    }

    /**
     * Stored per-user section visibility wins when it is present and non-empty. Without storage,
     * or with an empty map, the enabled defaults from CdSection are used.
     */
    private Map<CdSection, Boolean> getOrderedSectionIdsListFromStorage() {
        AppSettings persistentStorage = UserPersistentStorage.getInstance();

        if (persistentStorage != null) {
            Map<CdSection, Boolean> orderedSections = persistentStorage.getSectionVisibility();
            if (!BaseUtils.isEmpty(orderedSections))
                return orderedSections;
        }

        return CdSection.getEnabledSections();
    }

    private PerformanceDetailsWebViewWrapper getPerformanceDetailsWebViewWrapper() {
        BaseCdSectionWrapper section = getSection(CdSection.performanceDetails.getId());
        if (section != null)
            return ((PerformanceDetailsPanel) section).getWebView();

        return null;
    }

    /**
     * Picks the chart. The TradingView fragment takes over the integrated chart when both are
     * wanted; otherwise a ChartAdapter is built in the holder, or the holder is hidden. The
     * adapter is created with visible false, and its size is set later by updateChartSize.
     */
    private void initChart() {
        boolean showIntegratedChart = showIntegratedChart();
        if (showIntegratedChart && showTradingViewChart()) {
            TradingViewChartWebAppFragment.initFragment(getSupportFragmentManager(), m_cdData, m_contentView);
            showIntegratedChart = false;
        }
        final ViewGroup chartHolder = (ViewGroup) m_contentView.findViewById(R.id.chart_holder);
        if (showIntegratedChart)
            m_chartAdapter = createChart(chartHolder, false);
        else
            chartHolder.setVisibility(View.GONE);
    }

    /**
     * Builds the account chooser, the buttons panel and the floating button controller. The panel
     * host exposes the activity's chart and trading checks so the panel can query them.
     */
    private void fillInBody() {
        m_xScroll = (XScroll) findViewById(R.id.ct_scroll);
        FrameLayout backView = (FrameLayout) findViewById(R.id.acc_chooser_panel);

        m_accountChooserAdapter = AccountChoicerHolder.createForLayout(this, R.layout.account_chooser_cd, false, true,
                BaseUIUtil.getThemeColor(this, R.attr.primary_text));
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backView.addView(m_accountChooserAdapter.getView(), p);

        m_buttonsPanel = new ContractDetailsButtonsPanel(new ButtonsPanelHost() {
            @Override
            public boolean supportsIntegratedChart() {
                return ContractDetailsActivity2.this.supportIntegratedChart();
            }

            @Override
            public void onButtonClicked(int id) {
                // Buy and sell open the order screen with side 'B' or 'S', without closing a
                // position and with no portfolio position.
                if (id == R.id.btn_buy) {
                    createOrder('B', false, null);
                } else if (id == R.id.btn_sell) {
                    createOrder('S', false, null);
                } else if (id == R.id.full_chart) {
                    showFullScreenChart();
                }
            }

            @Override
            public boolean isAvailable() {
                return ContractDetailsActivity2.this.showButtonsPanel();
            }

            @Override
            public View getPanelView() {
                return findViewById(R.id.buttons_panel);
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsActivity2.this;
            }

            @Override
            public boolean isComboLoaded() {
                return ContractDetailsActivity2.this.isComboLoaded();
            }

            @Override
            public boolean showIntegratedChart() {
                return ContractDetailsActivity2.this.showIntegratedChart();
            }

            @Override
            public Record record() {
                return m_cdData.getRecord();
            }
        });

        m_floatingButton = findViewById(R.id.cd_fab);
        BaseUIUtil.setDescriptionPair(m_floatingButton, null, "FLOATING_BTN");
        View mainContainer = findViewById(R.id.bottomPlaceholder);

        // FabController gets the buttons container, the button height in pixels and the screen
        // width; startListenScroll later feeds it scroll positions.
        m_fabAnimation = new FabController(m_floatingButton, m_buttonsPanel.getContainer(), (int) AndroidResources.getDimension2(R.dimen.ct_new_button_height), getDeviceWidth(), mainContainer);
        m_fabAnimation.setup();
    }

    /**
     * The navigation buttons are hidden when there is at most one contract. countTotal is -1 when
     * no cached list exists, which also hides them.
     */
    private void initContractsNavigation(int countTotal) {
        View button = findViewById(R.id.prev_contract_Button);
        BaseUIUtil.setDescriptionOrRes(button, R.string.PREV_BUTTON, "PREVIOUS_BTN");
        View button2 = findViewById(R.id.next_contract_Button);
        BaseUIUtil.setDescriptionOrRes(button2, R.string.NEXT_BUTTON, "NEXT_BTN");

        if (countTotal <= 1) {
            button2.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            return;
        }
        button.setOnClickListener(view -> onNextPrevContract(-1));
        button2.setOnClickListener(view -> onNextPrevContract(1));
    }

    private void initRecordListener() {
        // Hands the subscription the listener that receives record updates for this screen.
        m_cdData.ensureChartSubscription(m_subscription, m_recordListenable);
    }

    /**
     * Rebuilds m_sections from the stored order. Each enabled key maps to one section type,
     * depending on the contract's kind and on feature flags, and disabled keys are skipped. Scroll
     * bit 2 is allowed while sections are added and the view is scrolled to the top. The bit is
     * set again afterwards if it was set before. At the end the subscription is given this
     * activity as its sections host.
     */
    private void initSections(ContractDescription2 cd) {
        boolean isScrollSet = m_xScroll.isScrollBitSet(2);
        m_xScroll.allowScroll(2);
        Map<CdSection, Boolean> orderedSectionList = getOrderedSectionIdsListFromStorage();
        for (CdSection key : orderedSectionList.keySet()) {
            Boolean isEnabled = orderedSectionList.get(key);
            if (!isEnabled)
                continue;
            ColumnDataSource record = record();

            if (BaseUtils.equalObjects(key, CdSection.legs)) {
                if (cd.isEventTradable())
                    addSection(new ContractDetailsLegsSection(m_sectionsContainer, this, cd));
            } else if (BaseUtils.equalObjects(key, CdSection.performanceDetails)) {
                // Performance details are skipped for positions. A failure while creating the
                // panel is logged, and the remaining sections are still built.
                if (!record.isPosition())
                    try {
                        WebViewSectionWrapper performance = new PerformanceDetailsPanel(m_sectionsContainer, this, cd);
                        addSection(performance);

                        // The panel is shown and subscribed only when the record's performance key
                        // is allowed; otherwise updateFromRecordUi shows it once the key
                        // qualifies.
                        if (PerformanceSubscription.isAllowed(m_cdData.getRecord().getPerformanceKey())) {
                            performance.showSection();
                            m_subscription.subscribePerformance(this);
                        }
                    } catch (Exception ex) {
                        CommonUtils2.logErrorWithCause("Failed to initialize " + key.getId(), ex);
                    }
            } else if (BaseUtils.equalObjects(key, CdSection.asx))
                addSection(new AsxDataSectionWrapper(m_sectionsContainer, this, cd));
            else if (BaseUtils.equalObjects(key, CdSection.mktData)) {
                // The market data section appears only for contracts that are not event-tradable,
                // not M or U types, not an index and not a bond.
                if (!cd.isEventTradable() && !cd.isTypeM() && !cd.isIndex() && !cd.isBond() && !cd.isTypeU())
                    addSection(new MarketDataSection(m_sectionsContainer, this, cd));
            } else if (BaseUtils.equalObjects(key, CdSection.comboMargin)) {
                if (cd.isEventTradable())
                    addSection(new ContractDetailsMarginSection(m_sectionsContainer, this, cd));
            } else if (BaseUtils.equalObjects(key, CdSection.position)) {
                // Except for forex, a separate container for partition sections is inflated and
                // added to the sections container. It is filled with one section per open position
                // before the position section is created.
                if (m_cdData.getSecType() != SecType.FOREX) {
                    m_partitionSectionsContainer = inflate(R.layout.sections_container);
                    m_sectionsContainer.addView(m_partitionSectionsContainer);
                    addPartitionSections(m_partitionSectionsContainer);
                    ContractDetailsPositionSection section = new ContractDetailsPositionSection(m_sectionsContainer, this, cd, true);
                    addSection(section);
                }
            } else if (BaseUtils.equalObjects(key, CdSection.relatedPositions)) {
                // Kept in a field so getRelatedPositionsTableModelAdapter can reach its table
                // adapter.
                if (m_cdData.getSecType().hasRelatedPositions())
                    addSection(m_relatedPositionsSection = new RelatedPositionsSectionWrapper(m_sectionsContainer, this, cd));
            } else if (BaseUtils.equalObjects(key, CdSection.underlying)) {
                if (showUnderlyingSection()) {
                    ContractDetails details = record.getContractDetails();
                    // The underlying text falls back to an empty string when the record has no
                    // contract details.
                    addSection(new UnderlyingSection(m_sectionsContainer, this, cd, details != null ? details.getUnderlying() : ""));
                }
            } else if (BaseUtils.equalObjects(key, CdSection.ibot)) {
                if (control().getAllowedFeatures().isIbotShortcuts()) {
                    if (!record.isPosition()) {
                        // Kept in a field so updateCaptionIfNeeded can pass title changes to it.
                        addSection(m_askIbotSection = new AskIbotSection(this, m_sectionsContainer, cd));
                    }
                }
            } else if (BaseUtils.equalObjects(key, CdSection.bond)) {
                if (cd.isBond() && control().getAllowedFeatures().isBondTrading())
                    addBondSections(cd);
            } else if (BaseUtils.equalObjects(key, CdSection.fund)) {
                // The fund section needs a U-type contract and the bond trading feature; it is
                // shown and subscribed right away.
                if (cd.isTypeU() && control().getAllowedFeatures().isBondTrading()) {
                    try {
                        WebViewSectionWrapper view = new FundDescriptionView(m_sectionsContainer, this, cd);
                        addSection(view);
                        view.showSection();
                        m_subscription.subscribeFundDescription();
                    } catch (Exception ex) {
                        CommonUtils2.logErrorWithCause("Failed to initialize " + key.getId(), ex);
                    }
                }
            } else if (BaseUtils.equalObjects(key, CdSection.orders)) {
                addSection(new OrdersSectionWrapper(m_sectionsContainer, this, cd));
            } else if (BaseUtils.equalObjects(key, CdSection.alignments)) {
                addSection(new SolvaLixImpactSection(m_sectionsContainer, this, cd));
            } else {
                // Any other key is resolved by id. Lasthot, news and calendar get their own
                // classes, and every other found id gets a generic web-app section; ids that are
                // unknown or have their feature off are only logged.
                CdSection section = CdSection.findById(key.getId());
                if (section != null) {
                    BaseCdSectionWrapper sectionView = key.getId().equals(CdSection.prefixId("lasthot")) ? new LastHotSection(
                            section, m_sectionsContainer, this, cd, R.layout.fund_description) : key.getId().equals(CdSection.prefixId("news")) ?
                            new NewsSection(section, m_sectionsContainer, this, cd, R.layout.fund_description) :
                            key.getId().equals(CdSection.prefixId("calendar")) ? new CalendarSection(section, m_sectionsContainer, this, cd, R.layout.fund_description) :
                                    new RestWebAppSectionView<>(section, m_sectionsContainer, this, cd, R.layout.fund_description);
                    addSection(sectionView);
                } else {
                    CommonUtils2.logWarning(String.format("ContractDetailsActivity2.initSectionsUnknown Section ID= %s is unknown or feature is OFF", key));
                }
            }
        }

        // Remembered so onResumeGuarded can detect later changes in the stored order.
        m_lastOrderedSectionList = orderedSectionList;
        m_xScroll.scrollTo(0, 0); // make sure scroll is set to top
        if (isScrollSet)
            m_xScroll.stopScroll(2);

        getSubscription().attachSectionsHost(this);
    }

    /**
     * Builds the model lazily from the intent. Both onCreateGuarded and getSubscription call this,
     * so whichever runs first creates the model and the other reuses it. The chart mode is fixed
     * here from the integrated-chart and TradingView checks.
     */
    private void initializeFromIntentIfNeeded() {
        if (m_cdData == null) {
            Intent intent = getIntent();
            m_cdData = new ContractDetailsModel(intent);
            m_chartTraderMode = supportIntegratedChart() && showTradingViewChart() ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader;
            m_launchedFromContractDetails = BaseUtils.equalObjects(AppPlatformHolder.getMainClass(), ContractDetailsActivity2.class);

            Bundle extras = intent.getExtras();
            m_initiallyExpandedPartitionId = extras.getString("atws.pportfolio.partition.id");
        }
    }

    private void inlineSearch() {
        Intent i = SelectContractIntents.createInlineSearchIntent(this, new String[]{SecType.ANY.toString()}, null, SecType.joinCodes(SecType.getActiveTypes()));
        startActivity(i);
    }

    private boolean isComboLoaded() {
        return m_cdData.isComboLoaded();
    }

    /**
     * Moves to the neighbouring contract in the cached list, wrapping at both ends. With 5
     * contracts, step -1 from index 0 gives (0 - 1 + 5) % 5 = 4, and step 1 from index 4 gives 0.
     * The list is cached again under a new request id for the new activity, and this one finishes.
     * Nothing is opened when the list is missing or the current contract is not in it.
     */
    private void onNextPrevContract(int step) {
        LOG.debug("onNextPrevContract(delta=" + step + ")");
        if (m_nextPrevClicked)
            return;
        m_nextPrevClicked = true;
        final Contract[] list = PortfolioUtils.getCachedPeriods(getIntent().getExtras().getInt("atws.intent.counter", Integer.MIN_VALUE));
        if (list != null) {
            int length = list.length;
            for (int position = 0; position < length; position++) {
                if (list[position].getContractKey().equals(m_cdData.getDataSource().getContractKey())) {
                    // wraps around at both ends of the list
                    int nextPosition = (position + step + length) % length;
                    final Intent intent = new Intent(this, AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
                    intent.putExtra("atws.contractdetails.data", list[nextPosition]);
                    int counter = AsyncActivityHost.nextRequestId();
                    PortfolioUtils.setCachedPeriods(counter, list);
                    intent.putExtra("atws.intent.counter", counter);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Applies a newly known security type: the subscription is updated, the visit is recorded with
     * that type, and each section receives it.
     */
    private void onSecTypeUpdated(SecType secType) {
        m_subscription.updateSecType(secType);
        RecentVisitedStore.recordVisit(getApplicationContext(), m_cdData.getContract().getContract(), secType);
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.onDataReceived(secType);
        }
    }

    private void openAlternativeOrderScreen(Class activityClass, String secId) {
        ContractDetailsActUtils.startActivityForRecord(this, m_cdData.getRecord(), m_cdData.getDataSource(), activityClass, secId);
    }

    private void openNextGenContractDetails() {
        Intent nextgenContractDetails = new Intent(TwsApp.getInstance(), AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
        nextgenContractDetails.putExtras(getIntent());
        startActivity(nextgenContractDetails);
        finish();
    }

    /**
     * The line order id is only logged; the edit uses the order record and the line's price.
     */
    private void openOrderEditActivity(Double price, final OrderRecord o, Long lineOrderId) {
        if (ChartTraderModel.isDebugLogging()) {
            CommonUtils2.logDebug(" openOrderEditActivity: lineOrderId=" + lineOrderId + "; price=" + price);
        }
        openOrderEditActivity(o, price);

    }

    private void openSectionsEditor() {
        Intent intent = new Intent(this, CdSectionEditorActivity.class);
        startActivity(intent);
    }

    /**
     * Acts only once OrderActionsPanel exists. It shows the futures and options buttons according
     * to what the security type supports.
     */
    private void refreshFutOptButtons(String secType, boolean b) {
        if (m_extraLogic != null) {
            m_extraLogic.showFuturesButton(PortfolioUtils.isFuturesSupported(secType));
            m_extraLogic.showOptionsButton(PortfolioUtils.isOptionsSupported(secType, b));
        }
    }

    /**
     * Full rebuild: clears the subscription's sections, the map and the container views, then
     * recreates the sections from the model's contract.
     */
    private void refreshSections() {
        removeAllSections();
        initSections(m_cdData.getContract());
    }

    private void removeAllSections() {
        getSubscription().clearSections();
        m_sections.clear();
        m_sectionsContainer.removeAllViews();
    }

    /**
     * Pushes the current record to each section, so newly built sections show data without waiting
     * for the next update.
     */
    private void restoreRecordData(final Map<String, ? extends BaseCdSectionWrapper> m) {
        Record data = m_cdData.getRecord();
        for (BaseCdSectionWrapper section : m.values()) {
            section.onRecordUpdated(data);
        }
    }

    /**
     * Expands every section whose name appears in either stored set: the expanded section ids, or
     * the ids that saveSections stores for expanded partitions. Without storage, the sections are
     * left as they are.
     */
    private void restoreSectionsExpandedStatus(final Map<String, ? extends BaseCdSectionWrapper> sections) {
        AppSettings storage = UserPersistentStorage.getInstance();
        if (storage == null)
            return;
        final Set<String> expandedSectionIds = new HashSet<>();
        expandedSectionIds.addAll(storage.getCdSectionIds());
        expandedSectionIds.addAll(storage.getRecentSymbols());

        List<BaseCdSectionWrapper> tempSections = new ArrayList<>(sections.values());
        for (BaseCdSectionWrapper section : tempSections) {
            String id = section.getSectionName();
            L_FOR:
            for (String expId : expandedSectionIds) {
                if (BaseUtils.equalStrings(expId, id)) {
                    section.setExpandedAndVisible(true);
                    break L_FOR;
                }
            }
        }

    }

    /**
     * Writes the expanded state back to storage. Regular sections add or remove their names in the
     * expanded set, and partition sections do the same in the second set. Both sets are then
     * stored and saved together. Names of sections not on screen keep their stored state, because
     * only current names are touched.
     */
    private void saveSections() {
        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null) {
            LinkedHashSet<String> expandedSectionIds = appSettings.getCdSectionIds();
            LinkedHashSet<String> pinnedIds = appSettings.getRecentSymbols();

            for (BaseCdSectionWrapper section : m_sections.values()) {
                boolean expanded = section.isExpanded();
                String sectionName = section.getSectionName();
                if (expanded)
                    expandedSectionIds.add(sectionName);
                else
                    expandedSectionIds.remove(sectionName);
            }
            for (BaseCdSectionWrapper section : m_partitionSections.values()) {
                boolean expanded = section.isExpanded();
                String sectionName = section.getSectionName();

                if (expanded) { // re-added so that expanded partitions keep the order of expanding
                    pinnedIds.remove(sectionName);
                    pinnedIds.add(sectionName);
                } else {
                    pinnedIds.remove(sectionName);
                }
            }
            appSettings.setRecentSymbols(pinnedIds);
            appSettings.setCdSectionIds(expandedSectionIds);
            appSettings.saveCdSections();
        }
    }

    /**
     * Unchecked cast to whatever type the caller expects; a null section, or an id not in the map,
     * yields null.
     */
    private <T> T sectionWrapper(CdSection section) {
        if (section == null)
            return null;
        return (T) m_sections.get(section.getId());
    }

    /**
     * Gives the TradingView frame the same available height that defChartHeight uses as its cap.
     */
    private void setupTvChart(View tvFrame) {
        View source = m_pricePanelView.findViewById(R.id.source);
        final int h = m_contentView.getHeight() - source.getHeight() - AndroidResources.getDimensionPixels(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height) - m_watermarkTxt.getHeight();
        ViewGroup.LayoutParams layoutParams = tvFrame.getLayoutParams();
        layoutParams.height = h;
        tvFrame.setLayoutParams(layoutParams);
    }

    /**
     * The integrated chart needs an editable record and either a tablet or portrait orientation.
     */
    private boolean showIntegratedChart() {
        return supportIntegratedChart() && (BaseUIUtil.isTablet(this) || inPortraitNow());
    }

    /**
     * All four conditions must hold. The opt-in flag is cleared after showing, so the snackbar
     * appears once per opt-in.
     */
    private void showNextGenQDSnackbar() {
        if (control().getAllowedFeatures().isContractDetailsFour() && TwsPersistentSettings.instance.isShowLegacyContractDetails() && TwsPersistentSettings.instance.isServeOptIn() && !activity().isFinishing()) {
            Snackbar snackbar;
            snackbar = Snackbar.make(snackBarView(), PortfolioUtils.createIconSpan(this, R.string.NEW_QUOTE_DETAILS_TRY_LATER), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.OK, v -> snackbar.dismiss());
            snackbar.show();
            TwsPersistentSettings.instance.setServeOptIn(false);
        }
    }

    private void showOptionExerciseButton(boolean showOptionExerciseBtn) {
        m_extraLogic.setExerciseEnabled(showButtonsPanel() && showOptionExerciseBtn);
    }

    /**
     * Shows and subscribes the web-app sections named by the record's leg contracts, plus the
     * lasthot section. Ids without a matching RestWebAppSectionView are ignored.
     */
    private void showReuters2SectionsIfNeeded() {
        Record dataSource = m_cdData.getRecord();
        List<CdSection> sectionsList = dataSource.getLegContracts();
        List<CdSection> cdSections = new ArrayList<>();
        CdSection lastHotSection = CdSection.findById(CdSection.prefixId("lasthot"));
        if (lastHotSection != null)
            cdSections.add(lastHotSection);
        if (CommonUtils2.isNotEmptyCollection(sectionsList))
            cdSections.addAll(sectionsList);
        if (CommonUtils2.isNotEmptyCollection(cdSections)) {
            for (CdSection section : cdSections) {
                BaseCdSectionWrapper sectionWrapper = m_sections.get(section.getId());
                if (sectionWrapper instanceof RestWebAppSectionView) {
                    RestWebAppSectionView reSectionView = (RestWebAppSectionView) sectionWrapper;
                    reSectionView.showSection();
                    m_subscription.subscribeWebApp(section, reSectionView);
                }
            }
        }
    }

    /**
     * True for options, futures options, warrants, index options and futures, and only when the
     * type also reports itself as a derivative.
     */
    private boolean showUnderlyingSection() {
        SecType st = m_cdData.getSecType();
        return (st == SecType.OPTIONS || st == SecType.FUTURES_OPTIONS || st == SecType.WARRANT || st == SecType.INDEX_OPTION || st == SecType.FUTURES)
                && st.isDerivative();
    }

    private boolean supportIntegratedChart() {
        return StudyPeriodHelper.isRecordEditable(record());
    }

    /**
     * Requires the feature, a non-empty portfolio and the stock security type.
     */
    public static boolean supportPartitionedPortfolio(Record record) {
        return Control.getInstance().getAllowedFeatures().isPartitionPortfolio() && !record.getPortfolio().isEmpty() && SecType.fromCode(record.getSecType()) == SecType.STOCK;
    }

    /**
     * Stores the preference away from the legacy screen and disables preferences, then opens the
     * next-generation screen and finishes.
     */
    private void tryNewMode() {
        TwsPersistentSettings.instance.setShowLegacyContractDetails(false);
        Control.getInstance().getPreferences().setEnabled(false);
        openNextGenContractDetails();
    }

    /**
     * The title changes only for non-empty text that differs from the current text. The AskIbot
     * section gets the text in every case.
     */
    private void updateCaptionIfNeeded(final CharSequence newText) {
        if (m_title != null && BaseUtils.isNotEmpty(newText) && !BaseUtils.equalObjects(m_title.getText(), newText)) {
            m_title.setText(BaseUIUtil.applyBidi(newText));
        }
        if (m_askIbotSection != null)
            m_askIbotSection.updateCaption(newText);
    }

    /**
     * Applies the latest record to each part of the screen. saveRecord runs first so later reads
     * see the current record. A chart whose record reports locked is destroyed before the update
     * step, so a locked record is never passed to the adapter.
     */
    private void updateFromRecordUi() {
        m_cdData.saveRecord();
        Record data = m_cdData.getRecord();
        // The performance panel is shown and subscribed the first time its key is allowed while
        // the panel is hidden. The record subscription is updated on every call while the key is
        // allowed.
        if (PerformanceSubscription.isAllowed(data.getPerformanceKey())) {
            PerformanceDetailsPanel performance = (PerformanceDetailsPanel) getSection(CdSection.performanceDetails.getId());
            if (performance != null && !performance.isSectionVisible()) {
                performance.showSection();
                m_subscription.subscribePerformance(this);
            }
            m_subscription.updateRecordSubscription(data);
        }

        updatePartitionAllocations();

        // When ASX data arrives, the ASX section is expanded if its root is not yet visible.
        if (data.getAsxData() != null) {
            AsxDataSectionWrapper asx = (AsxDataSectionWrapper) getSection(CdSection.asx.getId());
            if (asx != null && !asx.isRootVisible()) {
                asx.setExpanded(true);
            }
        }

        updateCaptionIfNeeded(m_cdData.getTitle());
        final int statusColor = BaseUIUtil.getStatusColor(data, data.getPriceType(), false);
        m_pricePanel.applyRecord(data, statusColor);

        // The exercise button is refreshed only when the feature allows it and the record is not a
        // position.
        if (control().getAllowedFeatures().isOptionExerciseAllowed() && !data.isPosition())
            showOptionExerciseButton(PositionUtils.isExitAvailable(data));

        if (control().getAllowedFeatures().isReuters2Sections()) {
            showReuters2SectionsIfNeeded();
        }
        m_extraLogic.setModifyVisible(showButtonsPanel() && PortfolioUtils.isModifiable(data));
        m_buttonsPanel.updatePanel();
        refreshFutOptButtons(data.getSecType(), m_cdData.getContract().isEnabled());

        if (m_chartAdapter != null) {
            // isLocked may be null, which is treated as not locked.
            final Boolean isRestricted = data.isLocked();
            if (isRestricted != null && isRestricted) {
                logger().warning("got delayed restrictChart flag - hiding the chart");
                m_chartAdapter.destroy();
                m_chartAdapter = null;
            }
        }

        if (m_chartAdapter != null)
            m_chartAdapter.updateRecord(data);
        // When the record carries an aggregation context, a clarification is added while
        // ContractPnlHolder.getDisplayName does not count as non-zero. Otherwise the clarification
        // container is hidden and unsubscribed.
        String pxAggContext = data.getPaxosFlag();
        if (BaseUtils.isNotEmpty(pxAggContext)) {
            if (!PositionUtils.isNonZero(ContractPnlHolder.getDisplayName(data)))
                m_belreLiaLogic.addClarification(pxAggContext, BelreLiaOrigin.CONTRACT);
            else {
                m_belreLiaLogic.hideContainer();
                m_belreLiaLogic.unsubscribe();
            }
        }
    }

    @Override
    public void addTickerToWatchlist() {
        AddToWatchlistsBottomSheetDialogFragment.Companion.showForQuote(m_cdData.getDataSource().getQuoteItem(), getSupportFragmentManager(), m_floatingButton);
    }

    /**
     * Attaches the table adapter and invalidates its rows so the list draws current data.
     */
    @Override
    public void bindTable(ListView listView, TableCallbacks adapter) {
        listView.setAdapter((BaseTableAdapter) adapter);
        adapter.invalidateRows();
    }

    @Override
    public void childNavigation(boolean subNavigation) {
        getSubscription().setChildNavigation(subNavigation);
    }

    public void closeComboSide(boolean puts) {
        getSubscription().setComboSideClosing(puts);
    }

    /**
     * Builds the page menu. Enable trading and fund account share one runnable. Close position
     * opens a buy order with closePosition set. A separator precedes the chart and page entries.
     * The chart entry is the full-screen chart when TradingView is in use and dialog 40 otherwise;
     * it is added only when the integrated chart shows.
     */
    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> menu = new ArrayList<>();
        menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.BUY), PageConfigContext.PageConfigType.ACTION, () -> createOrder('B', false, null), null, "Buy"));
        menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.SELL), PageConfigContext.PageConfigType.ACTION, () -> createOrder('S', false, null), null, "Sell"));
        Runnable enableTradingRun = () -> EnableTradeSso.openEnableTrade(record(), this);
        menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.ENABLE_TRADING), PageConfigContext.PageConfigType.ACTION, enableTradingRun, null, "EnableTrading"));
        menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.FUND_ACCOUNT), PageConfigContext.PageConfigType.ACTION, enableTradingRun, null, "FundAccount"));
        // True when the record is not a position or the feature allows closing positions; passed
        // with the close-position entry.
        final boolean isPositionC = !m_cdData.getRecord().isPosition() || Control.getInstance().getAllowedFeatures().isPositionCloseAllowed();
        menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.CLOSE_POSITION), PageConfigContext.PageConfigType.ACTION, () -> createOrder('B', true, null), null, isPositionC, "ClosePosition"));
        // add separator
        menu.add(new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR));
        if (showIntegratedChart()) {
            if (showTradingViewChart())
                menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.FULL_SCREEN_CHART), PageConfigContext.PageConfigType.ACTION, this::showFullScreenChart, null, "FullScreenChart"));
            else
                menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.CHART_SETTINGS_2), PageConfigContext.PageConfigType.ACTION, () -> showDialog(40), null, "ChartSettings"));
        }
        menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.CUSTOMIZE_PAGE), PageConfigContext.PageConfigType.ACTION, () -> openSectionsEditor(), null, "Sections"));

        if (Control.getInstance().getAllowedFeatures().isContractDetailsFour())
            menu.add(new PageConfigContext<>(AndroidResources.getString(R.string.TRY_NEW_INTERFACE), PageConfigContext.PageConfigType.ACTION, () -> tryNewMode(), null, "TryNewMode", false, true));
        return menu;
    }

    @Override
    public void createOrder(char side, boolean closePosition, AccountValues portfolioPosition) {
        ContractDetailsActUtils.openOrderActivity(this, m_cdData.getRecord(), portfolioPosition, m_cdData.getDataSource(), side, closePosition);
    }

    @Override
    public void exerciseOption() {
        LOG.debug("exerciseOption()");
        AppPlatformHolder.getUrlOpener().openExercise(this, m_cdData.getRecord().getOptionKey());
    }

    @Override
    public void lorreVik(String exitFilter) {
        ContractDetailsActUtils.openLorreVik(this, m_cdData.getRecord(), m_cdData.getDataSource(), exitFilter);
    }

    @Override
    public void exportToCalendar(String stringPattern, String date, long issueId) {
        CalendarExporter.export(stringPattern, date, issueId, this);
    }

    /**
     * Paint callbacks come from the TradingView fragment once it is attached, and otherwise from
     * the chart adapter, which may be null.
     */
    @Override
    public ChartPaintCallback getChartPaintCallback() {
        return (m_tradingViewChartFragment == null) ? m_chartAdapter : m_tradingViewChartFragment.getChartPaintCallback();
    }

    /**
     * Parses the record identifier as a number through parseDoubleSafe.
     */
    public double getPosition() {
        return BaseUIUtil.parseDoubleSafe(m_cdData.getRecord().getIdentifier());
    }

    public PositionsAdapter getRelatedPositionsTableModelAdapter() {
        return m_relatedPositionsSection == null ? null : m_relatedPositionsSection.getAdapter();
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return v -> inlineSearch();
    }

    /**
     * Regular sections are searched first, then partition sections, so a name present in both
     * resolves to the regular section.
     */
    public BaseCdSectionWrapper getSection(final String id) {
        BaseCdSectionWrapper section = m_sections.get(id);
        if (section == null) { // look for the section in Partitions sections
            section = m_partitionSections.get(id);
        }
        return section;
    }

    @Override
    public CharSequence headerTitle() {
        final Record cd = m_cdData.getRecord();
        return ContractDescription2.composeHeader(
                cd.getContract(),
                cd.getSecType(),
                cd.getExchange(),
                cd.getSymbol(),
                cd.getPrimaryExchange(),
                cd.getLocalSymbol(),
                cd.isPosition());
    }

    /**
     * A null row is logged and ignored. Otherwise the order's fill state and order type are passed
     * to LorreVikUtils, and the sheet is told whether that action is AVAILABLE.
     */
    public void initSheetFromOrder(LiveOrderRow row, ContractDetailsOrderBottomSheet sheet) {
        if (row == null) {
            LOG.err("onCreateGuarded() can't init Order bottom sheet due row is null");
            return;
        }

        OrderRecord orderRecord = row.getOrderRecord();
        Number filledSize = orderRecord.getFilledSize();
        boolean hasCumFill = orderRecord.getCumFill() != null;
        OrderTypeToken orderTypeToken = OrderTypeToken.fromCode(orderRecord.getOrderType());

        PostTradeExperienceFragment.OrderActionParams params = LorreVikUtils.buildLorreVikResult(row.getCurrency(), hasCumFill, orderTypeToken, record(), filledSize, orderRecord.isLorreVikAvailable());

        sheet.initOrder(row, m_cdData, params.availability() == OrderActionsViewModel.OrderActionAvailability.AVAILABLE);

    }

    @Override
    public boolean launchedFromContractDetails() {
        return m_launchedFromContractDetails;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // By Java precedence this matches ESG_SECTION with any result, or FUNDAMENTALS only with
        // the ESG-setting-changed result. Either case asks the ESG web app to refresh, and a
        // missing section or web view is logged. Other requests go to the base class.
        if (requestCode == RequestCodes.ESG_SECTION || requestCode == RequestCodes.FUNDAMENTALS && resultCode == FundamentalsWebAppActivity.ACTIVITY_RESULT_ESG_SETTING_CHANGED) {
            BaseCdSectionWrapper esgSectionWrapper = getSection(CdSection.prefixId("esg"));
            if (esgSectionWrapper instanceof WebViewSectionWrapper) {
                PerformanceDetailsWebViewWrapper webView = ((WebViewSectionWrapper) esgSectionWrapper).getWebView();
                if (webView != null)
                    webView.sendToWebApp("{\"action\":\"refresh\"}");
                else
                    CommonUtils2.logErrorMessage("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Web view wrapper not found");
            } else
                CommonUtils2.logErrorMessage("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Section not found");
        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    /**
     * Wires fragments as they attach; this is skipped until the model and record exist. A PnL
     * fragment reuses a delegate already registered under its key, which keeps one subscription
     * across fragment recreation; otherwise the fragment's own subscription is registered. A
     * TradingView fragment gets the chart subscription and becomes the paint callback source.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (m_cdData == null || m_cdData.getRecord() == null)
            return;
        if (fragment instanceof PnLComputationBottomSheetFragment) {
            PnLComputationBottomSheetFragment pnlComputationFragment = (PnLComputationBottomSheetFragment) fragment;
            BaseSubscription subscriptionHolder = getSubscription();
            BaseSubscription existingSubscription = subscriptionHolder.findDelegate(pnlComputationFragment.subscriptionKey());
            if (existingSubscription == null) {
                subscriptionHolder.addDelegate(pnlComputationFragment.getSubscription());
            } else { // substitute already existing subscription of instantiated PnLComputationBottomSheetFragment instance
                pnlComputationFragment.subscription((PnlComputationSubscription) existingSubscription);
            }
        } else if (fragment instanceof TradingViewChartWebAppFragment) {
            TradingViewChartWebAppFragment webChartFragment = (TradingViewChartWebAppFragment) fragment;
            webChartFragment.setChartSubscription(getSubscription().getChartSubscription());
            m_tradingViewChartFragment = webChartFragment;
        }
    }

    /**
     * Dialog ids: 84 builds a JS message dialog, 40 chart settings, 86 a subscription dialog, 12 a
     * cancel-order confirmation, and 105 wraps the base dialog. When 40 has no chart, 86 yields
     * null, or 12 finds no order sheet, control falls through to the base class.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
        if (id == 84) {
            return new JsMessageAlertDialog(this, bundle);
        } else if (id == 40) {
            if (m_chartAdapter != null) {
                boolean useDarkTheme = supportsTheming() && ThemeUtils.isDarkMode(this);
                return new ChartSettingsDialog(this, m_chartAdapter, m_cdData.getRecord(), m_subscription, useDarkTheme);
            }
        } else if (id == 86) {
            Dialog dialog = StudyPeriodHelper.createSubscriptionDialog(bundle, this);
            if (dialog != null)
                return dialog;
        } else if (id == 12) {
            // The confirmation acts on the sheet tagged ORDER_SHEET. Both buttons remove dialog
            // 12; yes cancels the order, and no clears the sheet's confirmation flag.
            ContractDetailsOrderBottomSheet orderSheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
            if (orderSheet != null) {
                orderSheet.confirmCancelOrderDialogActive(true);
                Activity activity = activity();
                return BaseUIUtil.createDialogWithDefaults(activity, AndroidResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO, () -> {
                    Activity subActivity = activity();
                    if (subActivity != null) {
                        subActivity.removeDialog(12);
                        orderSheet.cancelOrder();
                    }
                }, () -> {
                    Activity subActivity = activity();
                    if (subActivity != null) {
                        subActivity.removeDialog(12);
                        orderSheet.confirmCancelOrderDialogActive(false);
                    }
                });
            }
        }

        if (id == 105) {
            Dialog dialog = super.onCreateDialog(id, bundle);
            // Dismissing this dialog shows the next-generation snackbar, so the snackbar follows
            // the dialog instead of appearing with it.
            dialog.setOnDismissListener(dialogInterface -> showNextGenQDSnackbar());
            return dialog;
        }
        return super.onCreateDialog(id, bundle);
    }

    /**
     * Order matters. The model and subscription are ready before views are inflated. The content
     * view is set before fillInBody, initChart and the section lookups use it. The record listener
     * is registered before the sections are built. The shown counter increments only on a fresh
     * start, not on recreation from saved state.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            int counter = TwsPersistentSettings.instance.getContractDetailsShownCounter();
            TwsPersistentSettings.instance.setContractDetailsShownCounter(counter + 1);
        }
        LOG.debug("onCreateGuarded()");
        final Bundle extras = getIntent().getExtras();

        initializeFromIntentIfNeeded();
        CommonUtils2.logMessageWithFlag("Contract details open for: " + m_cdData.getContract(), true);
        getSubscription();

        setContentView(m_contentView = inflate(R.layout.contract_details_2));
        m_title = (TextView) getTwsToolbar().getTitleView().findViewById(R.id.title);
        m_extraLogic = new OrderActionsPanel(m_contentView, this);

        getTwsToolbar().getNavigationView().setOnClickListener(v -> finish());

        final int counter = extras.getInt("atws.intent.counter", Integer.MIN_VALUE);

        updateCaptionIfNeeded(PortfolioUtils.formatDisplayText(m_cdData.getContract()));

        final Contract[] list = PortfolioUtils.getCachedPeriods(counter);
        // -1 is passed when no cached list exists, which hides the navigation buttons.
        initContractsNavigation(list != null ? (list.length) : -1);

        fillInBody();

        m_sectionsContainer = (ViewGroup) findViewById(R.id.sections_container);

        initChart();

        m_watermarkTxt = (TextView) findViewById(R.id.watermark_text);
        BaseUIUtil.updateVisibilityText(m_watermarkTxt);

        Record options = m_cdData.getRecord();

        m_pricePanelView = (TwsCollapsingLayout) findViewById(R.id.pricePanel);
        m_pricePanel = new ContractDetailsPricePanelViewModel(this, m_pricePanelView, m_cdData);
        View source = m_pricePanelView.findViewById(R.id.source);
        // Resizes the chart whenever the price panel source view's height changes.
        source.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int h = source.getHeight();
                if (h != m_lastPricePanelHeight) {
                    updateChartSize();
                    m_lastPricePanelHeight = h;
                }
            }
        });

        SecType secType = m_cdData.getSecType();
        if (!SecType.supportsOrderActions(secType)) {
            m_extraLogic.hideOrderActions();
        }

        initRecordListener();
        // One-shot listener; its first layout pass sizes the chart and runs the first UI update.
        m_contentView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener());
        showOptionExerciseButton(PositionUtils.isExitAvailable(options));
        initSections(m_cdData.getContract());
        if (!SecType.isNullOrUnknown(secType))
            onSecTypeUpdated(secType);

        // After recreation an ORDER_SHEET fragment may already exist; it is refilled from the
        // order the subscription kept as selected.
        ContractDetailsOrderBottomSheet orderSheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");
        final LiveOrderRow selectedOrder = m_subscription.getSelectedOrder();
        if (orderSheet != null && selectedOrder != null)
            initSheetFromOrder(selectedOrder, orderSheet);
        m_belreLiaLogic = new BelreLiaUi(m_contentView, R.id.cd_contract_clarification_container, false, true, null, true);

        // Close-side results from the bottom sheet close one combo side, the puts side when the
        // flag is true.
        getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID", this, (requestKey, result) -> closeComboSide(result.getBoolean("CloseSideBottomSheet.IS_PUTS")));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is created only when there are config items; otherwise false is returned.
        if (CommonUtils2.isEmptyCollection(configItemsList())) {
            return false;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onDeliveryIntent() {
        LOG.debug("onDeliveryIntent()");
        openAlternativeOrderScreen(DeliveryIntentActivity.class, null);
    }

    /**
     * Clears the listeners of both section maps and empties the maps. The chart adapter is
     * destroyed, and chart data release is enabled only when the activity is not saving instance
     * state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.clearListeners();
        }
        m_sections.clear();
        for (PositionSectionWrapper section : m_partitionSections.values()) {
            section.clearListeners();
        }
        m_partitionSections.clear();

        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            if (!states().isSaveInstanceState()) {
                ChartAdapter.setReleaseData(true);
            }
        }
    }

    @Override
    public void onDestroyGuarded() {
        m_belreLiaLogic.unsubscribe();
        super.onDestroyGuarded();
    }

    @Override
    public void onExchangePosition() {
        LOG.debug("onExchangePosition()");
        SwapBottomSheetDialogFragment.showContractDialog(record(), getSupportFragmentManager());
    }

    @Override
    public void onPause() {
        // Section expansion is saved first, and the price panel's click listeners are dropped.
        // After the base pause, the chart state goes into the chart subscription's bundle, which
        // onResumeGuarded restores from.
        saveSections();

        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.pause();
        }
        if (m_pricePanel != null) {
            m_pricePanel.setSnapshotClickListener(null);
            m_pricePanel.setCollapsingClickListener(null);
        }
        super.onPause();
        if (m_chartAdapter != null) {
            Bundle bundle = getSubscription().getChartSubscription().getBundle();
            m_chartAdapter.saveState(bundle);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // For the chart settings dialog, the price panel is expanded and the view is scrolled so
        // the chart sits at the top. The target is the chart's window y plus the current scroll
        // minus the scroll view's window y, e.g. 900 + 300 - 200 = 1000. Scroll bit 2 is lifted
        // around the scroll and set again afterwards.
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).loadSettings();
            final int[] loc = new int[2];
            m_pricePanel.setCollapsed(false, false);
            m_chartAdapter.getView().getLocationInWindow(loc);
            final int[] scrollLoc = new int[2];
            m_xScroll.getLocationInWindow(scrollLoc);
            boolean isScrollSet = m_xScroll.isScrollBitSet(2);
            if (isScrollSet)
                m_xScroll.allowScroll(2);
            m_xScroll.scrollTo(0, loc[1] + m_xScroll.getScrollY() - scrollLoc[1]);
            if (isScrollSet)
                m_xScroll.stopScroll(2);
        }

        // Dialog 82 receives enabled states. Buy and sell need a chartable record, enabled
        // permission, no trading restriction and a record that is not a position; close also needs
        // canClose. For a chartable record without enabled permission and with SSO available,
        // permission none enables trading and pending enables funding. Any other value is logged.
        if (id == 82 && dialog instanceof PageConfigListener) {
            Record options = record();
            final boolean hasOption = canTrade();
            final boolean isIndividual = EnableTradeSso.isPermissionEnabled(options);
            final boolean hasOptions = hasOption && isIndividual;
            PageConfigListener ccl = (PageConfigListener) dialog;
            List<Pair> list = new ArrayList<>();
            boolean buyEnabled = hasOptions && BaseUtils.isNull(options.getTradingRestriction()) && !options.isPosition();
            list.add(Pair.create(AndroidResources.getString(R.string.BUY), buyEnabled));
            list.add(Pair.create(AndroidResources.getString(R.string.SELL), buyEnabled));
            list.add(Pair.create(AndroidResources.getString(R.string.CLOSE_POSITION), hasOptions && m_cdData.getRecord().canClose()));
            boolean enableFundTrading = false;
            boolean enableTrading = false;
            if (SsoAuthenticator.isSsoAvailable() && hasOption && !isIndividual) {
                if (EnableTradeSso.isPermissionNone(options))
                    enableTrading = true;
                else if (EnableTradeSso.isPermissionPending(options))
                    enableFundTrading = true;
                else
                    CommonUtils2.logErrorMessage("Invalid hasTradingPermission value during onPrepareDialog(). Value = " + options.getPositionLimit());
            }
            list.add(Pair.create(AndroidResources.getString(R.string.FUND_ACCOUNT), enableFundTrading));
            list.add(Pair.create(AndroidResources.getString(R.string.ENABLE_TRADING), enableTrading));
            ccl.onConfigItems(list);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onResumeGuarded() {
        LOG.debug("onResumeGuarded()");
        if (!TwsPersistentSettings.instance.isNavMenuHint()) {
            TwsPersistentSettings.instance.setNavMenuHint(true);

            showDialog(105);
        } else {
            showNextGenQDSnackbar();
        }

        Map<CdSection, Boolean> orderedSectionList = getOrderedSectionIdsListFromStorage();
        boolean equalSections = true;
        List<CdSection> sectionsKeys = new ArrayList<>(orderedSectionList.keySet());

        if (m_lastOrderedSectionList == null) {
            refreshSections();
        } else {
            List<CdSection> lastOrderedSectionsKey = new ArrayList<>(m_lastOrderedSectionList.keySet());
            // The maps differ when they have different sizes, or different ids or enabled flags at
            // any position; e.g. stored [a:true, b:false] against last [a:true, b:true] differ at
            // index 1.
            equalSections = equalSections && sectionsKeys.size() == lastOrderedSectionsKey.size();
            if (equalSections) {
                for (int i = 0; i < sectionsKeys.size(); i++) {
                    CdSection s1 = sectionsKeys.get(i);
                    CdSection s2 = lastOrderedSectionsKey.get(i);
                    if (!CommonUtils2.equalStrings(s1.getId(), s2.getId()) || !BaseUtils.equalObjects(orderedSectionList.get(s1), m_lastOrderedSectionList.get(s2))) {
                        equalSections = false;
                        break;
                    }
                }
            }
            if (!equalSections)
                refreshSections();
        }
        if (m_accountChooserAdapter != null)
            m_accountChooserAdapter.resume();

        restoreSectionsExpandedStatus(m_sections);
        super.onResumeGuarded();

        if (!equalSections)
            getSubscription().reloadData();
        restoreRecordData(m_sections);
        startListenScroll();
        applyConfigIconVisibility();

        if (m_chartAdapter != null) {
            // The chart resize waits for the first layout; after that it runs only when the
            // larger-charts setting changed while the screen was away.
            if (m_globalLayoutListenerCalled && m_lastLargerChartSetting != TwsPersistentSettings.instance.isLargerCharts()) {
                updateChartSize();
            }

            // Order lines are reset and the trader disabled before the saved chart state is
            // restored, and the adapter is left inactive.
            ChartTraderModel trader = getSubscription().getChartSubscription().getChartViewInstance();
            trader.resetOrderLines();
            trader.setEnabled(false);

            Bundle bundle = getSubscription().getChartSubscription().getBundle();
            m_chartAdapter.restoreState(bundle);
            m_chartAdapter.setActive(false);
        }
        Record options = m_cdData.getRecord();
        m_pricePanel.setCollapsingClickListener(v -> {
            BaseUIUtil.openExternalLink(ContractDetailsActivity2.this, options.getExternalLink());
        });

        // When only the next-generation screen is allowed, this screen hands over its intent and
        // finishes.
        if (Control.getInstance().getAllowedFeatures().isContractDetailsFourOnly()) {
            openNextGenContractDetails();
        }
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.onShow();
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.onSaveState(outState);
        }
    }

    /**
     * After expansion, the view scrolls so the section's content top sits defaultHeight above the
     * visible bottom of the scroll view. That bottom is extended by the buttons panel height when
     * buttons show. Example: bottom 1800, default 400 and content top 1600 give a delta of 200.
     * Only positive deltas cause a scroll. Scroll bit 2 is set again if onStateChangeStarted
     * lifted it.
     */
    @Override
    public void onStateChangeFinished(String guid, BaseCdSectionWrapper section, boolean expandedNew) {
        if (expandedNew) {
            int defaultHeight = section.getDefaultHeight();
            if (defaultHeight != 0) {
                Rect cp = new Rect();
                Rect sr = new Rect();
                section.getContentContainer().getGlobalVisibleRect(cp);
                m_xScroll.getGlobalVisibleRect(sr);
                if (m_buttonsPanel.hasVisibleButtons()) {
                    sr.bottom += m_buttonsPanel.getContainer().getHeight();
                }
                int delta = (cp.top - (sr.bottom - defaultHeight));
                if (delta > 0) {
                    m_xScroll.scrollBy(0, delta);
                }
            }
        }
        if (m_programScrollDisabled)
            m_xScroll.stopScroll(2);
    }

    /**
     * Lifts scroll bit 2 for the animation and records that it did so.
     */
    @Override
    public void onStateChangeStarted(String guid, BaseCdSectionWrapper section, boolean expandedNew) {
        m_programScrollDisabled = m_xScroll.isScrollBitSet(2);
        if (m_programScrollDisabled)
            m_xScroll.allowScroll(2);
    }

    @Override
    public void onStoragePermissionsChanged(boolean hasPermissions) {
        for (BaseCdSectionWrapper section : m_sections.values()) {
            if (section instanceof RestWebAppSectionView) {
                RestWebAppSectionView webAppSection = (RestWebAppSectionView) section;
                webAppSection.refreshWebApp(hasPermissions);
            }
        }
    }

    @Override
    public void openAlraFen() {
        LOG.debug("openAlraFen()");
        openAlternativeOrderScreen(AlraFenActivity.class, null);
    }

    /**
     * Only futures open this screen, using the contract's conid, symbol and underlying; the result
     * comes back under CONTRACT_SELECTION.
     */
    @Override
    public void openCalteLorScreen() {
        final ColumnDataSource dataSource = m_cdData.getRecord();
        final ComboContract comboContract = dataSource.getContract();
        final String und = dataSource.getContractDetails().getUnderlying();
        if (dataSource.getSecType().equals(SecType.FUTURES.getCode())) {
            startActivityForResult(CalteLorActivity.getStartActivityIntent(this, Integer.toString(comboContract.getConId()), Arrays.asList(comboContract.getSymbol()), und, false, -1), RequestCodes.CONTRACT_SELECTION);
        }
    }

    @Override
    public void openLegsWatchList() {
        startActivity(ComboLegsQuotesActivity.createStartIntent(this, m_cdData));
    }

    /**
     * The chain type follows the record: futures get futures options, and every other type gets
     * options.
     */
    @Override
    public void openOptionsChainScreen() {
        final ColumnDataSource ds = m_cdData.getRecord();
        startActivityForResult(OptionChainActivity.getStartActivityIntent(this, ds.getContract().getUniqueKey(), ds.getContractDetails().getUnderlying(), ds.getSecType(), (SecType.FUTURES.equals(SecType.fromCode(ds.getSecType())) ? SecType.FUTURES_OPTIONS : SecType.OPTIONS).getCode(), false, Integer.MIN_VALUE), RequestCodes.CONTRACT_SELECTION);
    }

    @Override
    public void openWebAppOptionsChainScreen() {
        ContractDetailsActUtils.openOptionRoll(this, m_cdData.getRecord(), false);
    }

    @Override
    public Record record() {
        return m_cdData.getRecord();
    }

    public RecordUpdater recordListenable() {
        return m_recordListenable;
    }

    /**
     * Used after partition sections are built, to apply the stored expansion and the current
     * record.
     */
    public void restoreSections(final Map<String, ? extends BaseCdSectionWrapper> m) {
        restoreSectionsExpandedStatus(m);
        restoreRecordData(m);
    }

    @Override
    public void rollPosition() {
        LOG.debug("rollPosition()");
        ContractDetailsActUtils.openOptionRoll(this, m_cdData.getRecord(), true);
    }

    public boolean showButtonsPanel() {
        return canTrade();
    }

    public void showFullScreenChart() {
        showFullScreenChart(false);
    }

    /**
     * Ignored while paused or destroyed. For a position, the open order goes straight to editing.
     * Otherwise the row is stored as the subscription's selected order, which onCreateGuarded and
     * updateOrderBottomSheetIfNeeded read back. Then the sheet is filled and shown under
     * ORDER_SHEET.
     */
    public void showOrderBottomSheet(LiveOrderRow row) {
        if (isPausedOrDestroyed())
            return;

        final Record data = record();
        if (data.isPosition()) {
            OrderRecord mOpenOrder = row.getOrderRecord();
            openOrderEditActivity(mOpenOrder, null);
            return;
        }

        ContractDetailsOrderBottomSheet orderSheet = new ContractDetailsOrderBottomSheet();
        m_subscription.setSelectedOrder(row);
        initSheetFromOrder(row, orderSheet);
        orderSheet.show(getSupportFragmentManager(), "ORDER_SHEET");
    }

    public void startListenScroll() {
        if (m_xScroll != null) {
            m_xScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Only vertical scroll changes while buttons are visible are passed to the
                    // floating button controller.
                    if (oldScrollY != scrollY && m_buttonsPanel.hasVisibleButtons()) {
                        m_fabAnimation.handleClick(false, scrollY);
                    }
                }
            });
        }
    }

    /**
     * Research needs the feature and the lowest bit set in the record's action flags.
     */
    public boolean supportResearch() {
        return control().getAllowedFeatures().isResearch() && (m_cdData.getRecord().getActionFlags() & 1) > 0;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_contract_details;
    }

    @Override
    public SectionStateListener eventListener() {
        return this;
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public void openOrderEditActivity(OrderRecord pendingOrder) {
        openOrderEditActivity(pendingOrder, null);
    }

    @Override
    public void startRoRwSwitch() {

    }

    @Override
    public boolean subscribeInBind() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void tvChartInitialized() {

    }

    @Override
    public void unbindTable(TableCallbacks adapter) {
        adapter.hideProgress();
    }

    /**
     * Sizes the integrated chart to the content width and defChartHeight and requests layout of
     * both views. It then records the larger-charts setting in use. When present, the TradingView
     * frame gets the same available height.
     */
    @Override
    public void updateChartSize() {
        if (m_chartAdapter != null) {
            final int width = m_contentView.getWidth();
            final int defChartHeight = defChartHeight(width);
            LOG.debug("updateChartSize() width=" + width + "; defChartHeight=" + defChartHeight + "; chartAdapter=" + m_chartAdapter);
            m_chartAdapter.setSize(width, defChartHeight);
            m_chartAdapter.getView().requestLayout();
            m_contentView.requestLayout();
        }
        m_lastLargerChartSetting = TwsPersistentSettings.instance.isLargerCharts();
        if (showIntegratedChart() && showTradingViewChart()) {
            View v = m_contentView.findViewById(R.id.trading_view_chart_webapp_frag_container);
            if (v != null) setupTvChart(v);
        }
    }

    /**
     * Passes updates for the selected order's id to the open sheet; nothing happens without a
     * sheet or a selected order.
     */
    public void updateOrderBottomSheetIfNeeded(List<? extends BaseOrderRow> orders) {
        ContractDetailsOrderBottomSheet orderSheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager().findFragmentByTag("ORDER_SHEET");

        if (orderSheet != null && m_subscription.getSelectedOrder() != null) {
            for (BaseOrderRow row : orders) {
                if (BaseUtils.equalObjects(row.orderId(), m_subscription.getSelectedOrder().orderId())) {
                    orderSheet.updateOrder(row);
                }
            }
        }
    }

    /**
     * Keeps partition sections in step with the open positions. Nothing happens before the
     * partition container exists, and all sections are removed when the record no longer supports
     * partitions. If the counts differ, all sections are rebuilt. Each section then gets the
     * allocation with its account id, and the intent's partition is expanded once. A section with
     * no matching allocation logs both id lists.
     */
    @Override
    public void updatePartitionAllocations() {
        if (m_partitionSectionsContainer == null) {
            return;
        }

        Record record = record();
        if (supportPartitionedPortfolio(record)) {
            record = m_cdData.getRecord();

            PositionList acs = (record.getPortfolio());
            if (acs != null) {
                List<AccountValues> list = acs.getOpenPositions();
                BaseCdSectionWrapper expandedSection = null;

                if (m_partitionSections.size() != list.size()) {
                    m_partitionSectionsContainer.removeAllViews();
                    m_partitionSections.clear();
                    addPartitionSections(m_partitionSectionsContainer, list);
                }

                for (PositionSectionWrapper partitionSection : m_partitionSections.values()) {
                    AccountValues allocation = findPartitionAllocationById(list, partitionSection.getSectionName());

                    if (allocation != null) {
                        partitionSection.updateValues(record, allocation);
                        if (m_initiallyExpandedPartitionId != null && allocation.getAccountId().equals(m_initiallyExpandedPartitionId)) {
                            m_initiallyExpandedPartitionId = null;
                            expandedSection = partitionSection;
                        }
                    } else {
                        CommonUtils2.logErrorMessage("ContractDetailsActivity2.updatePartitionAllocations collections sizes don't match. m_partitionSections size = " + m_partitionSections.size() + " allocations size = " + list.size());
                        StringBuilder sb1 = new StringBuilder();
                        sb1.append("Wrapper ids is: ");
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("Allocation ids is: ");
                        for (PositionSectionWrapper wrapper : m_partitionSections.values()) {
                            sb1.append(wrapper.getSectionName()).append(", ");
                        }
                        for (AccountValues ac : list) {
                            sb2.append(ac.getAccountId()).append(", ");
                        }

                        CommonUtils2.logErrorMessage("ContractDetailsActivity2.updatePartitionAllocations " + sb1);
                        CommonUtils2.logErrorMessage("ContractDetailsActivity2.updatePartitionAllocations " + sb2);
                    }
                }
                if (expandedSection != null) {
                    expandedSection.setExpandedAndVisible(true);
                }
            }
        } else {
            m_partitionSectionsContainer.removeAllViews();
            m_partitionSections.clear();
        }
    }

    public PerformanceDetailsWebViewWrapper webViewWrapper(WebDrivenCommand.Type type) {
        switch (type) {
            case PERF:
                return getPerformanceDetailsWebViewWrapper();
            case MFUNDS:
                return getFundDescriptionWebViewWrapper();
            default:
                LOG.err("WebViewWrapper from ContractDetailsActivity is requested for unknown screenType = " + type);
                return null;
        }
    }

    /**
     * Reuses a located subscription when it matches the record. Otherwise it makes a new one whose
     * chart mode is read from m_chartTraderMode, and which attaches the chart with the bound
     * activity's listener before binding.
     */
    @Override
    public ContractDetailsSubscription getSubscription() {
        if (m_subscription == null) {
            initializeFromIntentIfNeeded();
            Record record = m_cdData.getRecord();
            ContractDetailsSubscription subscription = (ContractDetailsSubscription) locateSubscription();
            if (subscription != null && subscription.matchesRecord(record)) {
                m_subscription = subscription;
            } else {
                m_subscription = new ContractDetailsSubscription(createSubscriptionKey(), record) {
                    @Override
                    public ChartView.Mode getChartMode() {
                        return ContractDetailsActivity2.this.m_chartTraderMode;
                    }

                    @Override
                    public void beforeBind(Activity activity) {
                        attachActivityChart(activity, ((ContractDetailsActivity2) activity).recordListenable());
                    }
                };
            }
        }
        return m_subscription;
    }

    /**
     * Opens the full-screen chart unless the screen is paused. When an integrated chart exists,
     * chart data release is turned off before launching. A NameNotFoundException from building the
     * intent is logged.
     */
    public void showFullScreenChart(boolean priceSelectMode) {
        ActivityStateMask states = states();
        LOG.debug("showFullScreenChart() priceSelectMode=" + priceSelectMode + "; states: " + states);
        if (!states.isPaused()) {
            if (m_chartAdapter != null) {
                ChartAdapter.setReleaseData(false);
            }
            try {
                startActivity(FullScreenChartActivity.createIntent(this, priceSelectMode, this, m_cdData));
            } catch (PackageManager.NameNotFoundException e) {
                LOG.err("showFullScreenChart error: " + e, e);
            }
        } else {
            LOG.warning("ignored showFullScreenChart: ContractDetailsActivity is paused");
        }
    }

    /**
     * Adds one collapsed section per partition account, then applies the stored expansion and the
     * current record. Nothing is added when hasItems is false.
     */
    private void addPartitionSections(ViewGroup container, List<AccountValues> partitions) {
        if (PositionList.hasItems(partitions)) {
            for (int i = 0; i < partitions.size(); i++) {
                addPartitionSection(PositionSectionWrapper.createCollapsed(partitions.get(i).getAccountId(), container, this, m_cdData.getContract()));
            }
            restoreSections(m_partitionSections);
        }
    }

    /**
     * Only regular sections are searched; a missing section, or one that is not a web-view
     * section, is logged and yields null.
     */
    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(String sectionId) {
        BaseCdSectionWrapper section = m_sections.get(sectionId);
        if (section instanceof WebViewSectionWrapper) {
            return ((WebViewSectionWrapper) section).getWebView();
        }
        CommonUtils2.logErrorMessage("ContractDetailsActivity2.webViewWrapper: wrong type for section with ID=" + sectionId);
        return null;
    }

    private boolean showTradingViewChart() {
        return false;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public BaseActivityDelegate createFragment() {
        return null;
    }

    /**
     * Binds the contract info bar's icons and opens the permission sheet when the bar is tapped;
     * updateInfoBar refreshes the icons from a record's parsed codes.
     */
    public static class ContractInfoBar {
        /**
         * Fields the info bar needs. They are merged into the market data request when quote info
         * permissions are enabled.
         */
        public static final FlagSet infoBarFlags = new FlagSet(MarketField.QUOTE_INFO_CODES, MarketField.PERMISSION_CODE);
        public final View infoBar;
        public final ImageView permissionIcon;
        public final ImageView marketDataIcon;
        public final ImageView marginIcon;
        public final ImageView shortabilityIcon;
        public final ImageView nonTradeableIcon;
        public final View infoIcon;

        public ContractInfoBar(View layout, FragmentActivity host, Record record) {
            View infoBar = layout.findViewById(R.id.contract_info_bar);
            infoBar.setOnClickListener(v -> showPermissionInfo(record, host, v));
            this.infoBar = infoBar;
            permissionIcon = (ImageView) layout.findViewById(R.id.contract_info_trading_permission);
            marketDataIcon = (ImageView) layout.findViewById(R.id.contract_info_market_data);
            marginIcon = (ImageView) layout.findViewById(R.id.contract_info_margin);
            shortabilityIcon = (ImageView) layout.findViewById(R.id.contract_info_shortability);
            nonTradeableIcon = (ImageView) layout.findViewById(R.id.contract_info_non_tradeable);
            infoIcon = layout.findViewById(R.id.info_icon);
        }

        public static void showPermissionInfo(Record record, FragmentActivity host, View view) {
            QuoteInfoPermissionBottomSheetDialog sheet = QuoteInfoPermissionBottomSheetDialog.newInstance(record);

            sheet.show(host.getSupportFragmentManager(), "");
        }

        /**
         * Hides the bar when the record has no parsed codes. Code one drives the permission icon.
         * Codes two, four and three drive the market data, margin and shortability icons through
         * QuoteInfoPermissions, each hidden when absent or marked hidden from the bar. The generic
         * info icon appears only when none of the five icons is visible.
         */
        public void updateInfoBar(Record record) {
            ParsedCodes parsedCodes = record.getParsedCodes();
            BaseUIUtil.setVisible(infoBar, parsedCodes != null);
            if (parsedCodes != null) {
                String permCode = parsedCodes.getCodeOne();
                if (permCode != null) {
                    permissionIcon.setImageDrawable(ColorRuleRegistry.resolveDrawable(permissionIcon.getContext(), permCode));
                }
                BaseUIUtil.setVisible(permissionIcon, (permCode != null));
                QuoteInfoPermissions.PermissionItem marketDataItem = QuoteInfoPermissions.getInstance().getPermission(parsedCodes.getCodeTwo());
                Drawable marketData = !BaseUtils.isNull(marketDataItem) && !marketDataItem.isHiddenFromBar()
                        ? marketDataItem.getIcon(permissionIcon.getContext())
                        : null;
                QuoteInfoPermissions.PermissionItem marginItem = QuoteInfoPermissions.getInstance().getPermission(parsedCodes.getCodeFour());
                Drawable marginability = !BaseUtils.isNull(marginItem) && !marginItem.isHiddenFromBar()
                        ? marginItem.getIcon(permissionIcon.getContext())
                        : null;
                QuoteInfoPermissions.PermissionItem shortabilityItem = QuoteInfoPermissions.getInstance().getPermission(parsedCodes.getCodeThree());
                Drawable shortability = !BaseUtils.isNull(shortabilityItem) && !shortabilityItem.isHiddenFromBar()
                        ? shortabilityItem.getIcon(permissionIcon.getContext())
                        : null;

                marketDataIcon.setImageDrawable(marketData);
                BaseUIUtil.setVisible(marketDataIcon, !BaseUtils.isNull(marketData));
                marginIcon.setImageDrawable(marginability);
                BaseUIUtil.setVisible(marginIcon, !BaseUtils.isNull(marginability));
                shortabilityIcon.setImageDrawable(shortability);
                BaseUIUtil.setVisible(shortabilityIcon, !BaseUtils.isNull(shortability));
                BaseUIUtil.setVisible(this.nonTradeableIcon, TradingIneligibility.isIneligible(record));
                boolean isMaybeNoInfoIcons = permissionIcon.getVisibility() == View.VISIBLE || marketDataIcon.getVisibility() == View.VISIBLE ||
                        marginIcon.getVisibility() == View.VISIBLE || shortabilityIcon.getVisibility() == View.VISIBLE || nonTradeableIcon.getVisibility() == View.VISIBLE;
                BaseUIUtil.setVisible(infoIcon, !isMaybeNoInfoIcons);
            }
        }
    }

    /**
     * Decides the requested fields and tags, and posts each update to the UI thread.
     */
    public class MarketDataListener implements PortfolioRecordUpdater {
        @Override
        public TagSet getPortfolio() {
            TagSet tagSet = new TagSet(PARTITION_FLAGS);
            if (client().isDailyPnlEnabled())
                tagSet.add("dpl");
            return tagSet;
        }

        @Override
        public FlagSet getSettings() {
            // Starts from MARKET_DATA_FLAGS and adds debug keys and the exercise, warrant,
            // aggregation, base-currency, Reuters, trading-permission and info-bar fields as
            // settings and features allow; the set is built anew on every call.
            AllowedFeatures allowed = Control.getInstance().getAllowedFeatures();
            final FlagSet flags = new FlagSet(MARKET_DATA_FLAGS);
            final AppSettings settings = UserPersistentStorage.getInstance();
            if (settings != null && settings.isDebugKeys()) {
                flags.addAll(DebugFlags.DEBUG_KEYS);
            }
            if (allowed.isOptionExerciseAllowed()) {
                flags.add(MarketField.OPTION_EXERCISE);
            }
            if (ContractDetailsModel.needsWarrantFields(m_cdData.getRecord().getSecType())) {
                flags.add(MarketField.WARRANT_ISSUER).add(MarketField.WARRANT_RATIO).add(MarketField.WARRANT_STRIKE).add(MarketField.WARRANT_EXPIRY);
            }
            if (allowed.isPositionAggregationContext())
                flags.add(MarketField.POSITION_AGGREGATION_CONTEXT);
            if (allowed.isShowPositionAggregationContext())
                flags.add(MarketField.SHOW_POSITION_AGGREGATION_CONTEXT);
            if (allowed.isShowPositionValuesBaseCurrency())
                flags.add(MarketField.POSITION_VALUES_BASE_CURRENCY);
            if (allowed.isReuters2Sections())
                flags.add(MarketField.REUTERS2_SECTIONS);
            if (allowed.isTradingPermissions()) {
                flags.add(MarketField.TRADING_PERMISSIONS);
            }
            if (allowed.isQuoteInfoPermissions()) {
                flags.merge(ContractInfoBar.infoBarFlags);
            }
            return flags;
        }

        @Override
        public void updateFromRecord(Record record) {
            // Updates may arrive off the UI thread. updateFromRecordUi reads the record from the
            // model rather than from this argument.
            runOnUiThread(m_mdUpdateRunnable);
        }
    }

    /**
     * Runs on the first global layout only, since it removes itself. It sizes and refreshes the
     * chart, marks the layout as done for onResumeGuarded, and performs the first UI update.
     */
    public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            LOG.debug("onGlobalLayout");
            m_contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            updateChartSize();
            if (m_chartAdapter != null)
                m_subscription.getChartSubscription().refreshChart();

            m_globalLayoutListenerCalled = true;
            updateFromRecordUi();
        }
    }

}
