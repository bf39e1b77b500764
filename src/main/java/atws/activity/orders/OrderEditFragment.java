/*
 * Runs the order entry and order modify screen for one contract. It inflates the layout, ties the
 * sliders and buttons to transmit, cancel and preview actions, and keeps their visibility in step
 * with the order state. An OrderEntryDataHolder created in onViewCreatedGuarded holds the field
 * values, while an OrderEditSubscription supplies order rules, record updates and submission.
 * Rules reaching processOrderRules are applied to the data holder and end in checkButtons, which
 * many other paths also call. Submitting runs submitOrder, an optional confirmation dialog,
 * m_orderTransmitTask, the RoRw upgrade and then transmitOrder, and onOrderSubmitted switches the
 * screen to edit mode or to the post-trade screen. UI flags survive recreation through
 * OrderEditState, and a chart trader in a right sliding pane reads and sets prices through
 * getCurrentPrice and setPrice.
 */
package atws.activity.orders;

import account.AccountNotice;
import account.AllocationAccount;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentLogic;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails.ContractDetailsHelper;
import atws.activity.contractdetails.ContractOrdersModel;
import atws.activity.contractdetails2.ContractDetailsLegsSection;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBase;
import atws.activity.performancedetails.PerformanceDetailsWebAppFragment;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.R;
import atws.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.ManualCancelTimeDialog;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEditBase;
import atws.shared.activity.orders.BuyingPowerInfo;
import atws.shared.activity.orders.OrderCancelHelper;
import atws.shared.activity.orders.PriceCapCalculator;
import atws.shared.activity.orders.TimeInForceListener;
import atws.shared.activity.orders.AbstractOrderEntryField;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLinePriceType;
import atws.shared.chart.ChartTraderCallbacks;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.RoundFrameLayout;
import atws.shared.ui.component.SafeListView;
import atws.shared.ui.component.TwsSlider;
import atws.shared.ui.CountBadge;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;
import atws.shared.util.RequestCodes;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.OrderEntryTelemetryManager;
import control.Record;
import contract.item.QuotePersistentItem;
import control.OrderSide;
import control.AllowedFeatures;
import control.Control;
import control.MarketDataAvailability;
import control.PriceValue;
import control.LinksManager;

import crypto.BelreLiaOrigin;

import app.contract3.SecType;
import app.contract3.ContractDescription2;
import app.contract3.ComboContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.dialog.MessageDialog;
import app.dialog.ConfirmDialog;

import messages.InvalidDataException;

import utils.StringUtils;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import columnids.MktDataField;

import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeToken;
import orders.OrderNotice;
import orders.Order;
import orders.OrderRecord;
import orders.OrderPresets;
import orders.OrderStatusChecker;
import orders.OrderRequest;
import orders.OrderRequest2;
import orders.OrderErrorResponse;

import alerts.AlertDialogs;
import alerts.AlertsUtility;

import atws.activity.orders.OrderEditState;
import app.lorrevik.OrderEditSubscription;
import app.lorrevik.ComparableBondsHolder;
import app.lorrevik.OrderSideLabel;
import app.lorrevik.ScrollFlagsUpdater;
import app.lorrevik.PriceTypePanelViewModel;
import app.lorrevik.OrderEditProvider;
import app.lorrevik.BondDescriptionField;

import app.alerts.SsoAuthenticator;

import ssoserver.SsoAction;

import app.snapshot.SnapshotDialog;

import storage.StorageState;

import utils.FeaturesHelper;
import utils.AppConfig;
import utils.CommonUtils2;
import utils.PrivacyModeSnackbar;

import melneno.RestWebAppType;
import melneno.RestWebAppDescriptor;

import app.resources.AndroidResources;
import app.orders.Contract;
import app.contract3.ContractDetails;
import app.jaltavio.BaseOrdersModel;
import feedback.state.OrderPreview;
import app.links.LinksListener;
import app.links.Link;
import debug.ping.NavigationListener;
import app.belrelia.BelreLiaUi;
import performance.PerformanceSubscription;
import performance.PerformanceDetailsSection;
import performance.PerformanceDetailsSubscription;
import performance.PerformanceSubscription;
import app.colors.ArgbColor;

/**
 * Acts as the navigation, time-in-force, config menu, chart trader and clarification callback
 * target for the order screen. The data holder it builds reaches back into this fragment through
 * the OrderEditProvider created in onViewCreatedGuarded.
 */
public class OrderEditFragment
    extends BaseOrderEditFragment<OrderEditSubscription, OrderEntryDataHolder>
    implements
    NavigationListener,
    TimeInForceListener,
    ConfigMenuHost,
    ChartTraderCallbacks,
    BelreLiaUi.ClarificationValueListener {

  /**
   * Holds the UI flags that must survive recreation: side, partition, expanded sections, preview,
   * chart trader, cash quantity and dirty flags. onSaveInstanceGuarded fills it and writes it to
   * the bundle, and initOrderEditState replaces it on restore. The default instance stands for a
   * fresh start.
   */
  private OrderEditState m_orderEditState = new OrderEditState();

  /**
   * Set the first time the layout listener sees the keyboard up while a view has focus, so the
   * price panel is collapsed once per keyboard appearance and not on every layout pass. It is
   * cleared when the full height returns.
   */
  private boolean m_keyboardUp = false;
  /**
   * Tallest root layout height seen so far, and null before the first layout pass. It only ever
   * grows, so it serves as the height without the keyboard.
   */
  private Integer m_initialHeight = null;
  /**
   * Three states: null before showChartTrader has applied anything, then the last visibility it
   * applied. chartTraderShown() reads null as false.
   */
  private Boolean m_chartTraderShown;
  /**
   * Pending visibility read by the task that showChartTrader posts. The task sets it back to null
   * once applied, so an extra post left over from an earlier call finds null and does nothing.
   */
  private Boolean m_requestedShowChartTrader;
  /**
   * Bundle keys for the two ad-shown flags, written in onSaveInstanceGuarded and read back in
   * onCreateGuarded.
   */
  private static final String SHARES_AD_SHOWN = "shares_ad_shown";
  /**
   * Tag used to look up an existing performance details child fragment before adding one, so a
   * fragment restored by the manager is reused.
   */
  private static final String PERF_DET_FRAG_TAG = "performance_details_frag";
  private boolean m_sharesAdShown;
  private static final String CASH_QTY_AD_SHOWN = "cash_qty_ad_shown";
  private boolean m_cashQuantityAdShown;
  /**
   * Theme colors resolved once from the root view in onCreateViewGuarded. They are used for
   * toolbar and status bar tinting and for leg rows, and stay zero until the view exists.
   */
  private int m_buyBlueStatusTint;
  private int m_sellRedStatusTint;
  private int m_buyBlue100;
  private int m_sellRed100;
  private int m_buyBg;
  private int m_twsToolbarTint;

  /**
   * A single listener shared by the transmit, modify, cancel and muni preview sliders. It tells
   * the sliders apart by comparing view identity.
   */
  private final TwsSlider.OnSubmitListener m_sliderListener =
      new TwsSlider.OnSubmitListener() {

        @Override
        public void onSubmit(View view) {handleSliderSubmit(view, true);}

        @Override
        public void onSlideEnd(View view) {handleSliderSubmit(view, false);}

        // Shared by all sliders; submit is true for a full submit and false when the slide only
        // ended. The whole action is skipped in read-only mode, and a null data holder or
        // subscription also skips it.
        public final void handleSliderSubmit(View view, boolean submit) {

          OrderEntryDataHolder dataHolder = dataHolder();
          OrderEditSubscription orderEditSubscription = getSubscription();
          if (!Control.getInstance().isReadOnly() && dataHolder != null && orderEditSubscription != null) {
            orderEditSubscription.setReadOnly(dataHolder.isSimplifiedModeActive());

            // The transmit sliders act only while no order is pending. For a restricted order
            // whose preview is collapsed, the first slide opens the preview, and a later slide
            // with the preview open submits.
            if (!orderEditSubscription.hasPendingOrder() &&
                (view == m_transmitSlider || view == m_transmitModifySlider)) {
              if (dataHolder.isRestricted() && !dataHolder.isPreviewExpanded()) {
                togglePreview();
              } else {
                submitOrder();
              }
            } else if (view == m_cancelSlider) {
              // On the cancel slider a full submit opens dialog 12. A slide that only ended shows
              // the loading state and cancels at once.
              if (submit) {
                showDialog(12);
              } else {
                orderEditSubscription.setLoadingVisible(true);
                cancelOrder();
              }
            } else if (view == m_muniPreviewButton) {
              togglePreview();
            }
          }
        }
      };

  private final View.OnClickListener m_buttonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Button clicks are ignored in read-only mode, the same gate the sliders use.
      if (!Control.getInstance().isReadOnly()) {
        // Reset clears the per-row states. In edit mode with a record, the saved order is applied
        // again and the preview collapsed. The quantity is then pushed to performance details so
        // its figure matches the restored size.
        if (v == m_transmitResetModificationsButton) {
          final OrderEntryDataHolder dataHolder = dataHolder();
          dataHolder.resetRowStates();
          if (isOrderEditModeWithRecord()) {
            dataHolder.applyOrder(getSubscription().getOrderContext());
            collapseOrderPreview();
          }
          onQuantityChanged(dataHolder.getShareQuantity());
        } else if (v == m_transmitCancelOrderButton) {
          showDialog(12);
        } else if (v == m_previewButton) {
          togglePreview();
        }
      }
    }
  };

  /**
   * Last step shared by submitOrder and the confirmation dialogs 94, 138 and 164. It commits the
   * field being edited, then shows the first validation message or sends the RoRw upgrade. When
   * the base logic does not take that upgrade, the handler in createRoRwSwitchLogic transmits the
   * order or opens dialog 11.
   */
  private final Runnable m_orderTransmitTask = new Runnable() {
    @Override
    public void run() {
      final OrderEntryDataHolder dataHolder = dataHolder();
      // Committing first makes a value that is still being typed part of both the validation and
      // the request.
      dataHolder.commitFocusedInput(true);

      final String warning = dataHolder.buildErrorMessage();

      if (StringUtils.isNotBlank(warning)) {
        getSubscription().setMessageState(warning);
      } else {
        roRwSwitchLogic().sendRoRwUpgrade(null);
      }
    }
  };

  /**
   * Registered once on the orders adapter in initOrdersList. Each change to the child orders list
   * makes the data holder re-check whether simplified mode is available.
   */
  private final DataSetObserver m_childOrdersObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      OrderEntryDataHolder dataHolder = dataHolder();
      if (dataHolder != null) {
        dataHolder.updateSimplifiedModeAvailability();
      }
    }
  };

  /**
   * Ties the chart trader pane to the rest of the screen. While the pane is open, the start drawer
   * is locked closed so it cannot be swiped open over it, and during a slide the fading and start
   * padding follow the offset.
   */
  private final SlidingPaneLayout.PanelSlideListener m_chartTraderSlideListener = new SlidingPaneLayout.PanelSlideListener() {
    // Walks from the activity to its navigation menu and drawer layout, and does nothing if any
    // link in that chain is missing.
    public final void setDrawerLockMode(int lockMode) {
      BaseActivity activity = activity();
      if (activity != null) {
        NavMenuBase navMenu = activity.navigationDrawer();
        if (navMenu != null) {
          DrawerLayout drawerLayout = navMenu.drawerLayout();
          if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(lockMode, Gravity.START);
          }
        }
      }
    }

    @Override
    public void onPanelClosed(View panel) {
      setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onPanelOpened(View panel) {
      setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      // Focus moves to the panel, and the chart is resized to fit the opened pane.
      m_slidingPanel.requestFocus();
      updateChartSize();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
      // The code treats an offset of 0 as open and 1 as closed, the same values showChartTrader
      // passes for the open and closed states.
      applyAlpha(slideOffset);
      updateStartEndPadding(slideOffset);
    }
  };

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching to the container. The base class then sets up its shared views
    // from the same root before the fields below are looked up.
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.order_entry, container, false);
    onBaseCreateViewGuarded(rootView, savedInstanceState);

    m_pricePanelHolder = rootView.findViewById(R.id.appBarLayout);

    // Buy and sell colors come from the theme attributes of the root view, so they follow
    // whichever theme is active.
    m_buyBlueStatusTint = BaseUIUtil.getThemeColorForView(rootView, R.attr.buy_blue_statusbar);
    m_sellRedStatusTint = BaseUIUtil.getThemeColorForView(rootView, R.attr.common_red_statusbar);
    m_buyBlue100 = BaseUIUtil.getThemeColorForView(rootView, R.attr.buy_blue_100);
    m_sellRed100 = BaseUIUtil.getThemeColorForView(rootView, R.attr.common_red_100);
    m_buyBg = BaseUIUtil.getThemeColorForView(rootView, R.attr.buy_blue_background);
    m_twsToolbarTint = BaseUIUtil.getThemeColorForView(rootView, R.attr.tool_icon_tint_buy_sell);

    View pricePanel = rootView.findViewById(R.id.pricePanel);
    ContractDescription2 description = m_contract != null ? m_contract.getContractDescription() : null;
    // Both click listeners set next are cleared again in onDestroyViewGuarded.
    m_pricePanel = new PriceTypePanelViewModel(getActivity(), pricePanel, description, isIncompleteWithVdr());
    // When isIncompleteWithVdr() is true, a snapshot is requested from the subscription. If the
    // request is accepted, the price type is cleared and the chart refreshed; otherwise the
    // snapshot dialog for the current record is shown.
    m_pricePanel.setSnapshotClickListener(v -> {
      if (isIncompleteWithVdr()) {
        if (getSubscription().requestSnapshot()) {
          m_pricePanel.clearPriceType();
          m_chartPriceSelectFragment.refreshChart();
        }
      } else {
        SnapshotDialog.show(getActivity(), m_record);
      }
    });
    m_pricePanel.setInfoClickListener(v -> BaseUIUtil.openExternalLink(v.getContext(), m_record.getExternalLink()));

    ViewGroup scrollView = rootView.findViewById(R.id.oe_scroll);
    // Runs on every global layout pass of the scroll view, not just once, so the price panel's
    // scroll flags are updated each time the layout changes.
    final ScrollFlagsUpdater scrollFlagsUpdater = new ScrollFlagsUpdater(pricePanel, scrollView);
    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(scrollFlagsUpdater);

    // Handle quick restore
    if (savedInstanceState != null) {
      final Long orderId = orderId();
      // Puts the order id in the restart intent only when the id is not zero, so a restart starts from
      // the same state.
      if (orderId != null && !CommonUtils2.isZeroDouble(orderId.longValue())) {
        restartIntent().putExtra("atws.act.order.orderId", orderId);
      }
    }

    // A partition id kept in the saved edit state replaces whatever the base set, so a restored
    // screen keeps its partition. A blank saved id leaves the current value.
    final String partitionId = m_orderEditState.getPartitionId();
    if (StringUtils.isNotBlank(partitionId)) {
      m_partitionId = partitionId;
    }

    m_creditLabel = rootView.findViewById(R.id.order_entry_credit_label);
    m_debitLabel = rootView.findViewById(R.id.order_entry_debit_label);
    m_previewCreditLabel = rootView.findViewById(R.id.order_preview_credit_label);
    m_previewDebitLabel = rootView.findViewById(R.id.order_preview_debit_label);
    m_lmtPriceEditorHolder = rootView.findViewById(R.id.LmtPriceEditorHolder);
    m_orderButtons = rootView.findViewById(R.id.OrderButtons);

    m_transmitSlider = rootView.findViewById(R.id.SliderTransmit);
    m_transmitModifySlider = rootView.findViewById(R.id.SliderTransmitModify);
    m_transmitResetModificationsButton = rootView.findViewById(R.id.ButtonResetModifications);
    BaseUIUtil.setDescriptionPair(m_transmitResetModificationsButton, null, "TRANSMIT_CANCEL_BTN");
    m_transmitCancelOrderButton = rootView.findViewById(R.id.ButtonTransmitCancelOrder);
    BaseUIUtil.setDescriptionPair(m_transmitCancelOrderButton, null, "TRANSMIT_CANCEL_ORDER_BTN");
    m_cancelSlider = rootView.findViewById(R.id.SliderCancel);
    m_previewButton = rootView.findViewById(R.id.ButtonPreview);
    BaseUIUtil.setDescriptionPair(m_previewButton, null, "PREVIEW_BTN");
    m_muniPreviewButton = rootView.findViewById(R.id.MuniPreviewButton);

    // The sliders and the muni preview button share m_sliderListener, and the reset, cancel-order
    // and preview buttons share m_buttonListener. Both listeners route by view identity.
    m_transmitSlider.setOnSubmitListener(m_sliderListener);
    m_transmitModifySlider.setOnSubmitListener(m_sliderListener);
    m_transmitResetModificationsButton.setOnClickListener(m_buttonListener);
    m_transmitCancelOrderButton.setOnClickListener(m_buttonListener);
    m_cancelSlider.setOnSubmitListener(m_sliderListener);
    m_previewButton.setOnClickListener(m_buttonListener);
    m_muniPreviewButton.setOnSubmitListener(m_sliderListener);
    // Selected mode takes the value the "slide to submit" menu switch shows, which is the inverse
    // of the simplified UI setting. The switch in configItemsList updates the same three sliders
    // the same way; the muni preview slider is not included.
    boolean isSimplified = TwsPersistentSettings.instance.isSimplifiedUi();
    m_transmitSlider.setSelectedMode(!isSimplified);
    m_transmitModifySlider.setSelectedMode(!isSimplified);
    m_cancelSlider.setSelectedMode(!isSimplified);

    m_eventTraderButtons = rootView.findViewById(R.id.EventTraderButtons);
    m_eventTraderOpen = rootView.findViewById(R.id.EventTraderOpen);
    m_eventTraderOpen.setOnClickListener(v -> openEventTrader());
    String etOpenBtnText = AndroidResources.getFormattedString(R.string.FORECAST_TRADER_OPEN_AB, FeaturesHelper.ForecastTraderText.getForecastTraderText());
    PortfolioUtils.setIconText(m_eventTraderOpen, etOpenBtnText);

    m_recInvAds = rootView.findViewById(R.id.recurring_investment_ads);
    m_recInvAdsText = rootView.findViewById(R.id.recurring_investment_ads_text);
    m_recInvAds.setOnClickListener(v -> openRecurringInvestments());

    m_commissionAndCostImpactContainer = rootView.findViewById(R.id.commission_and_cost_impact_container);
    m_commissionCostsText = rootView.findViewById(R.id.commission_costs);
    m_costImpactButton = rootView.findViewById(R.id.cost_impact);

    // The legs section is inflated only for event-tradable contracts and only while the stub is
    // still in the layout. Its expanded state comes from the saved edit state.
    if (m_contract.getContractDescription().isEventTradable()) {
      ViewStub legsViewStub = rootView.findViewById(R.id.combo_legs_holder);
      if (legsViewStub != null) {
        legsViewStub.setLayoutResource(R.layout.order_entry_legs);
        View legsView = legsViewStub.inflate();
        m_legsHeader = new CountBadge(legsView, R.id.legs_description, R.id.legs_description,
                                      AndroidResources.getString(R.string.LEGS_HEADER), m_orderEditState.isLegsExpanded());
        m_comboLegDetails = rootView.findViewById(R.id.legs_description);
      }
    }

    // Each helper first checks whether its container already exists. The performance and MidaNia
    // helpers are called again from updateFromRecordUi without inflating twice.
    inflatePerformanceDetailsIfNeeded(rootView);
    inflateMidaNiaIfNeeded(rootView);
    inflateComparableBondsIfNeeded(rootView);

    // The toolbar's title view becomes the side label. Everything below in this method depends on
    // that view being present, including the keyboard listener, the dialog listeners and the
    // commission spannables.
    LinearLayout toolbar = (LinearLayout) activity().getTwsToolbar().getTitleView();

    if (toolbar != null) {
      m_titleViewManager = new OrderSideLabel(toolbar, m_pricePanelHolder, m_contract.getContractDescription().getDescription(), R.drawable.ic_refresh_convertible);
      // Tapping the title flips the order side; see getSideChangeClickListener.
      View.OnClickListener showStatus = getSideChangeClickListener();
      toolbar.setOnClickListener(showStatus);

      SecType secType = SecType.fromCode(record().getSecType());
      // Side switching is turned off for crypto and fund contracts and in edit mode.
      if (SecType.isCrypto(secType) || SecType.isFund(secType) || isEditMode()) {
        m_titleViewManager.disable();
      }
      // The idle "Order " prefix is set only when the side is a known 'B' or 'S'.
      if (m_side == 'B' || m_side == 'S') {
        m_titleViewManager.setIdleText(AndroidResources.getString(R.string.ORDER) + " ");
      }
      m_titleViewManager.setSide(m_side);

      View orderButtons = rootView.findViewById(R.id.order_edit_buttons);
      setupToIncreaseOeHeight(orderButtons, m_transmitSlider);

      ViewGroup rootLayout = rootView.findViewById(R.id.root_layout);
      // Runs on every layout pass of the root layout. It infers the soft keyboard from height
      // changes, then shows or hides the order buttons and the chart trader button.
      rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
        Activity activity = getActivity();
        // The listener can outlive the activity, so it stops as soon as the fragment is detached.
        if (activity == null) {
          return;
        }

        // Keeps the tallest height seen. Example: passes of 1800 and then 2000 leave 2000, and a
        // later pass of 1200 does not lower it.
        final Integer initHeight = m_initialHeight;
        if (initHeight == null || initHeight < rootLayout.getHeight()) {
          m_initialHeight = rootLayout.getHeight();
          logger().log(".onCreateViewGuarded" + " initialHeight=" + m_initialHeight, true);
        }


        int rootLayoutHeight = rootLayout.getHeight();
        // Keyboard is considered to be up if the current height is less than the initial height by 15 percent.
        boolean showButtonsPanel = (m_initialHeight <= rootLayoutHeight * 1.15);
        if (CommonUtils2.isExtLogEnabled()) {
          logger().log(".onCreateViewGuarded" + " initialHeight=" + m_initialHeight + "; rootLayoutHeight=" + rootLayoutHeight +
                       " -> showButtonsPanel=" + showButtonsPanel, true);
        }
        // Example: with an initial height of 2000 and a current height of 1800, 1800 × 1.15 = 2070
        // ≥ 2000, so the buttons stay. With a current height of 1600, 1840 < 2000, so the keyboard
        // counts as up and the buttons are hidden.
        if (showButtonsPanel) {
          if (chartTraderShown()) {
            updateChartSize();
          }

          // Showing the buttons is posted to a later pass of the UI queue. While the chart trader
          // is shown, its button is hidden in the same step.
          orderButtons.post(() -> {
            BaseUIUtil.setVisible(orderButtons, true);
            if (chartTraderShown()) {
              BaseUIUtil.setVisible(m_chartTraderBtn, false);
            }
          });
          m_keyboardUp = false;
        } else {
          logger().debug(".onCreateViewGuarded Keyboard up - don't show the submit slider");
          BaseUIUtil.setVisible(orderButtons, showButtonsPanel);

          // With the keyboard up, the chart trader button is visible only when the focused view
          // carries the CHART_TRADER_CAPABLE_TAG tag.
          if (chartTraderShown()) {
            final View focusedItem = getActivity().getCurrentFocus();
            BaseUIUtil.setVisible(m_chartTraderBtn, focusedItem != null && AndroidResources.getString(R.string.CHART_TRADER_CAPABLE_TAG).equals(focusedItem.getTag()));
          }

          // The keyboard is up. Just collapse the price panel if it is expanded.
          if (activity().getCurrentFocus() != null && !m_keyboardUp) {
            m_pricePanelHolder.setExpanded(false);
            m_keyboardUp = true;
          }
          if (chartTraderShown()) {
            updateChartSize();
          } else {
            BaseUIUtil.setVisible(m_chartTraderBtn, false);
          }
        }
      });

      setWatermark();

      FragmentManager fm = activity().getSupportFragmentManager();

      // A dialog fragment that the manager recreates lacks the listeners set in code, so the
      // cancel-time dialogs found by tag get their listeners set again here.
      ManualCancelTimeDialog cancelOrderTimeDialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelTimeTag");
      if (cancelOrderTimeDialog != null) {
        new OrderCancelHelper(this).restoreDialogListener(cancelOrderTimeDialog);
      }

      ManualCancelTimeDialog cancelAllOrdersTimeDialog = (ManualCancelTimeDialog) fm.findFragmentByTag("manualCancelAllTimeTag");
      if (cancelAllOrdersTimeDialog != null) {
        setCancelTimeDialogListener(cancelAllOrdersTimeDialog, manualCancelAllTimeRunnable(cancelAllOrdersTimeDialog));
      }

      String commissionCosts = AndroidResources.getString(R.string.COMMISSION_COSTS);
      m_commissionFreeSpannable = new SpannableString(commissionCosts + " " + AndroidResources.getString(R.string.FREE));
      // The grey span covers the whole label text, and the bold span
      // starts right after it, covering the space and the word "free". Example: a 16-character
      // label gets grey on 0–15 and bold from 16 to the end.
      m_commissionFreeSpannable.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(getContext(), R.attr.secondary_text)), 0, commissionCosts.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      m_commissionFreeSpannable.setSpan(new StyleSpan(Typeface.BOLD), commissionCosts.length(), m_commissionFreeSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // The preview variant colors everything after the label, including the space, with the link
      // color, and leaves the label in the default color.
      m_commissionPreviewSpannable = new SpannableString(commissionCosts + " " + AndroidResources.getString(R.string.PREVIEW_TO_ESTIMATE));
      m_commissionPreviewSpannable.setSpan(new ForegroundColorSpan(BaseUIUtil.getLinkColor(getContext())), commissionCosts.length(), m_commissionPreviewSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      // Fetches post-trade links early when the feature is on; postTradeLinksRequest skips the
      // request if a POST_TRADE link is already known.
      if (Control.getInstance().getAllowedFeatures().isPostTradeLinksEnabled()) {
        postTradeLinksRequest();
      }

      // On recreation the rules may already be present. Otherwise processOrderRules adds the ad
      // once the rules arrive.
      OrderEditBase subscription = getSubscription();
      if (subscription != null) {
        addOvernightTradingAdIfNeeded(rootView, subscription.getOrderRules());
      }
    }

    return rootView;
  }

  /**
   * Shows the overnight ad only when all of these hold: a root view,
   * ConfirmDialog.isSettingEnabledFor(201) is false, the rules have an increment rule with a
   * non-blank URL, overnight is supported, and allowOvernightTradingSwitch() is true. The ad
   * fragment is added to the parent manager only if none with its tag exists; otherwise only the
   * container is made visible.
   */
  @Override
  public void addOvernightTradingAdIfNeeded(View rootView, OrderRulesResponse orderRulesResponse) {
    if (rootView == null || ConfirmDialog.isSettingEnabledFor(201) || orderRulesResponse == null || orderRulesResponse.getIncrementRule() == null
        || !StringUtils.isNotBlank(orderRulesResponse.getIncrementRule().getUrl()) || !orderRulesResponse.supportsOvernight() || !allowOvernightTradingSwitch()) {
      return;
    }
    LinearLayout container = rootView.findViewById(R.id.OvernightTradingAdContainer);
    container.setVisibility(View.VISIBLE);

    if (getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG()) == null) {
      LinearLayout fragmentContainer = container.findViewById(R.id.OvernightTradingAdFragmentContainer);
      getParentFragmentManager().beginTransaction().add(fragmentContainer.getId(),
                                                        OvernightTradingAdFragment.newInstance(orderRulesResponse.getIncrementRule().getUrl()),
                                                        OvernightTradingAdFragment.getTAG()).commit();
    }
  }

  /**
   * Removes the ad fragment and hides its container. Without a view or an added ad it does
   * nothing, so onOrderSubmitted can call it whether or not the ad was ever shown.
   */
  @Override
  public void hideOvernightTradingAd() {
    Fragment overnightTradingAdFragment = getParentFragmentManager().findFragmentByTag(OvernightTradingAdFragment.getTAG());
    View rootView = getView();
    if ((rootView == null) || (overnightTradingAdFragment == null)) {
      return;
    }

    getParentFragmentManager().beginTransaction().remove(overnightTradingAdFragment).commit();
    LinearLayout container = rootView.findViewById(R.id.OvernightTradingAdContainer);
    container.setVisibility(View.GONE);
  }

  /**
   * The transmit slider and preview button are styled from the data holder before the base class
   * runs its new-order setup.
   */
  @Override
  public void initWithNewOrderMode() {
    OrderEntryDataHolder dataHolder = dataHolder();
    dataHolder.updateSlider(m_transmitSlider);
    dataHolder.updatePreviewButton(m_previewButton);
    super.initWithNewOrderMode();
  }

  @Override
  public void initWithOrderEditMode() {
    super.initWithOrderEditMode();
    dataHolder().applySliderStyle(m_transmitModifySlider);
  }

  /**
   * Toolbar colors and the title side change before the base applies the side. The sliders and
   * preview button are restyled after the base call.
   */
  @Override
  public void initWithOrderSide(char side) {
    updateToolbarColors();
    m_titleViewManager.setSide(side);
    super.initWithOrderSide(side);

    OrderEntryDataHolder dataHolder = dataHolder();
    dataHolder.updateSlider(m_transmitSlider);
    dataHolder.updateConfirmSlider(m_transmitModifySlider);
    dataHolder.updatePreviewButton(m_previewButton);
  }

  @Override
  public void initOrderEditState(Bundle savedInstanceState) {
    // The base restore returns the generic state object, which is cast to OrderEditState. The
    // saved parcel must therefore be the one onSaveInstanceGuarded wrote.
    this.m_orderEditState = (OrderEditState) restoreOrderEditState(savedInstanceState);
  }

  @Override
  public OrderEditState orderEditState() {
    return m_orderEditState;
  }

  /**
   * Copies the saved edit-state flags into the new data holder and applies a known side. It then
   * attaches telemetry listeners: input on the stop price field records a touch, while input on
   * the price cap field clears one.
   */
  @Override
  public void setAndInitDataHolder(OrderEntryDataHolder dataHolder) {
    super.setAndInitDataHolder(dataHolder);
    dataHolder.setExpandedMode(m_orderEditState.isExpandedMode());
    dataHolder.setOvernightTradingChecked(m_orderEditState.isOvernightEnabled());
    dataHolder.setAttachOrdersExpanded(m_orderEditState.isAttachedSectionVisible());
    dataHolder.setCashQuantity(m_orderEditState.isCashQuantity());
    dataHolder.setFlagFromState(m_orderEditState.getStateFlag());

    logger().log(".setAndInitDataHolder Order edit (for " + m_contract.getContractDescription().toString() + "). Side: " + m_side, true);

    // Only 'B' and 'S' count as a chosen side. Any other value leaves the data holder's side and
    // the slider styles untouched here.
    if (m_side == 'B' || m_side == 'S') {
      updateToolbarColors();
      dataHolder.setOrderSide(m_side);
      dataHolder.updateSlider(m_transmitSlider);
      dataHolder.updateConfirmSlider(m_transmitModifySlider);
      dataHolder.updatePreviewButton(m_previewButton);
    }

    // Keyboard, dropdown and spinner edits of the stop price are each recorded on the subscription
    // as a touch of that kind.
    AbstractOrderEntryField.OrderEntryFieldListener fieldListener = new AbstractOrderEntryField.OrderEntryFieldListener() {
      @Override
      public void onKeyboardInput() {
        getSubscription().recordTouch(OrderEntryTelemetryManager.TouchedBy.Keyboard);
      }


      @Override
      public void onDropdownSelect() {
        getSubscription().recordTouch(OrderEntryTelemetryManager.TouchedBy.Dropdown);
      }


      @Override
      public void onSpinnerChange() {
        getSubscription().recordTouch(OrderEntryTelemetryManager.TouchedBy.Spinner);
      }
    };
    dataHolder.getStopPriceControl().addFieldListener(fieldListener);

    // The variable is reused for a second listener, on the price cap field, which clears the
    // matching touch kind instead of recording it.
    fieldListener = new AbstractOrderEntryField.OrderEntryFieldListener() {
      @Override
      public void onKeyboardInput() {
        getSubscription().clearTouch(OrderEntryTelemetryManager.TouchedBy.Keyboard);
      }


      @Override
      public void onDropdownSelect() {
        getSubscription().clearTouch(OrderEntryTelemetryManager.TouchedBy.Dropdown);
      }


      @Override
      public void onSpinnerChange() {
        getSubscription().clearTouch(OrderEntryTelemetryManager.TouchedBy.Spinner);
      }
    };
    dataHolder.getPriceCapControl().addFieldListener(fieldListener);
  }

  /**
   * The two ad-shown flags come from the saved bundle on recreation and start false otherwise, so
   * they survive rotation.
   */
  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    super.onCreateGuarded(savedInstanceState);
    if (savedInstanceState != null) {
      m_sharesAdShown = savedInstanceState.getBoolean(SHARES_AD_SHOWN);
      m_cashQuantityAdShown = savedInstanceState.getBoolean(CASH_QTY_AD_SHOWN);
    } else {
      m_sharesAdShown = false;
      m_cashQuantityAdShown = false;
    }
  }

  /**
   * Marks the data holder as saved first (togglePreview clears that mark) and lets the base save.
   * It then copies the UI flags into m_orderEditState and writes it under
   * "atws.act.order.edit_state". A legs, performance, MidaNia or comparable bonds header that was
   * never inflated is saved as collapsed.
   */
  @Override
  public void onSaveInstanceGuarded(Bundle outState) {
    OrderEntryDataHolder dataHolder = dataHolder();
    dataHolder.setStateSaved(true);
    onBaseSaveInstanceGuarded(outState);

    saveOrderDataDirtyFlags();
    m_orderEditState.setControlType(dataHolder.getControlType());
    m_orderEditState.setOvernightEnabled(dataHolder.isOvernightTradingChecked());
    m_orderEditState.setAttachedSectionVisible(dataHolder.isAttachOrdersExpanded());
    m_orderEditState.setPreviewShown(dataHolder.isPreviewExpanded());
    m_orderEditState.setLegsExpanded(m_legsHeader != null && m_legsHeader.isExpanded());
    m_orderEditState.setPerformanceDetailsExpanded(m_performanceDetailsHeader != null && m_performanceDetailsHeader.isExpanded());
    m_orderEditState.setMidaNiaExpanded(m_midaNiaHeader != null && m_midaNiaHeader.isExpanded());
    m_orderEditState.setComparableBondsExpanded(m_comparableBondsHeader != null && m_comparableBondsHeader.isExpanded());
    m_orderEditState.setSide(m_side);
    m_orderEditState.setPartitionId(m_partitionId);
    m_orderEditState.setCashQuantity(dataHolder.isCashQuantity());
    m_orderEditState.setStateFlag(dataHolder.getStateFlag());
    m_orderEditState.setChartTraderShown(chartTraderShown());
    m_orderEditState.setExpandedMode(dataHolder.isExpandedMode());
    outState.putParcelable("atws.act.order.edit_state", m_orderEditState);
    outState.putBoolean(SHARES_AD_SHOWN, m_sharesAdShown);
    outState.putBoolean(CASH_QTY_AD_SHOWN, m_cashQuantityAdShown);
  }

  /**
   * Clears the m_belreLiaLogic helper made in onViewCreatedGuarded; it is null if the view was
   * never created.
   */
  @Override
  public void onDestroyGuarded() {
    super.onDestroyGuarded();
    if (m_belreLiaLogic != null) {
      m_belreLiaLogic.clear();
    }
  }

  /**
   * Removes the price panel listeners and cancels any slide in progress before the base destroys
   * the view. The single null check on the transmit slider stands for all four sliders, which
   * onCreateViewGuarded looks up together.
   */
  @Override
  public void onDestroyViewGuarded() {
    if (m_pricePanel != null) {
      m_pricePanel.setSnapshotClickListener(null);
      m_pricePanel.setInfoClickListener(null);
    }
    if (m_transmitSlider != null) {
      m_transmitSlider.cancelSubmit();
      m_transmitModifySlider.cancelSubmit();
      m_cancelSlider.cancelSubmit();
      m_muniPreviewButton.cancelSubmit();
    }
    super.onDestroyViewGuarded();
  }

  /**
   * Re-applies restored state after resume. A saved open preview is expanded once, and its flag is
   * cleared so later resumes do not reopen it. A missing control type falls back to NOT_MODIFIED
   * before the rules view refreshes.
   */
  @Override
  public void onPostResumeGuarded() {
    super.onPostResumeGuarded();

    final OrderEntryDataHolder dataHolder = dataHolder();

    if (dataHolder == null) {
      return;
    }

    // The flag is read only here after restore, so clearing it turns the saved preview into a
    // one-time action.
    if (m_orderEditState.isPreviewShown()) {
      dataHolder.setOrderPreviewExpanded(true);
      m_orderEditState.setPreviewShown(false);
    }

    BaseOrderEntryDataHolder.ControlType controlType = m_orderEditState.getControlType();
    dataHolder.setControlType(controlType == null ? BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED : controlType);
    dataHolder.refreshRulesView();
  }

  /**
   * Order matters here: the data holder comes first, then the subscription (createSubscription
   * runs on first use), then the orders list, the chart trader, the quote and finally the
   * clarification and privacy helpers.
   */
  @Override
  public void onViewCreatedGuarded(View v, Bundle savedInstanceState) {
    super.onViewCreatedGuarded(v, savedInstanceState);

    final OrderEntryDataHolder dataHolder = new OrderEntryDataHolder(new OrderEditProvider(this));

    setAndInitDataHolder(dataHolder);
    setRecordListener(true);

    OrderEditSubscription subscription = getOrCreateSubscription();
    // sameRecord comes from the fragment arguments and defaults to false when the key is missing.
    subscription.setSameRecord(getArguments().getBoolean("atws.activity.orders.sameRecord", false));

    initOrders();

    ContractOrdersModel childOrderModel = subscription.getChildOrdersModel();
    if (childOrderModel != null) {
      initOrdersList(childOrderModel);
    }
    updateOrdersTableHeight();
    setupChartTrader();
    // The chart trader is shown only when the price chart feature is allowed and the user's "price
    // chart in order entry" setting is on.
    showChartTrader(Control.getInstance().getAllowedFeatures().isPriceChartEnabled() && TwsPersistentSettings.instance.isPriceChartInOe());

    // On a fresh start the right pane begins closed. On recreation the pane keeps the position it
    // was restored with.
    if (m_slidingPanel != null && savedInstanceState == null) {
      closeRightPanel();
    }

    // Outside edit mode the quote is applied as a new order; m_closePosition is passed through
    // unchanged, null included.
    subscription.applyQuote(SecType.fromCode(record().getSecType()), !isEditMode(), m_closePosition);

    // This fragment receives clarification values from the helper through
    // onClarificationValueChanged.
    m_belreLiaLogic = new BelreLiaUi(v, -1, false, true, this);

    PrivacyModeSnackbar privacyModeSnackbar = new PrivacyModeSnackbar();
    View rootView = v.findViewById(R.id.root_layout);
    privacyModeSnackbar.showOnFragment(this, rootView);
  }

  /**
   * Builds the page config menu in a fixed order. First comes an optional presets or trading
   * settings action and a separator if that action was added. Then come switches for slide to
   * submit, the post-order screen, exchange codes, account data, price chart and Ask IBot as
   * features allow, and a closing separator. A missing data holder gives an empty list.
   */
  @Override
  public List<PageConfigContext<?>> configItemsList() {

    final List<PageConfigContext<?>> list = new ArrayList<>();
    final OrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder == null) {
      return list;
    }

    final OrderEditSubscription sub = getSubscription();
    if (sub != null && Control.getInstance().getAllowedFeatures().isPresetsEnabled()) {
      final OrderRulesResponse orderRulesResponse = sub.getOrderRules();

      if (orderRulesResponse != null) {
        final OrderPresets increment = orderRulesResponse.getIncrementRule();
        final boolean isPnsOnly = increment != null && increment.isPnsOnly();

        final Record record = record();
        if (record != null) {

          final ContractDetails contractDescr = record.getContractDetails();
          boolean nameEmpty = (increment != null) && StringUtils.isEmptyText(increment.getPresetName());
          boolean hasDescription = (contractDescr != null) && StringUtils.isNotBlank(contractDescr.getDescription());

          // When isPnsOnly is true, an empty preset name plus a non-blank contract description
          // gives X_TRADING_PRESETS filled with that description; otherwise it gives
          // TRADING_PRESETS. When isPnsOnly is false the label is TRADING_SETTINGS.
          final String presetsLabel = isPnsOnly ? (nameEmpty && hasDescription)
                                                  ? String.format(AndroidResources.getString(R.string.X_TRADING_PRESETS),
                                                                  BaseUIUtil.applyBidi(contractDescr.getDescription()))
                                                  : AndroidResources.getString(R.string.TRADING_PRESETS)
                                                : AndroidResources.getString(R.string.TRADING_SETTINGS);

          // isPnsOnly opens the per-ticker preset screen for the record's symbol, and anything
          // else opens the main trading settings screen. Both pass the label and the current
          // request code.
          final Runnable action = () -> {
            final BaseActivity a = activity();
            if (a != null) {
              if (isPnsOnly) {
                TradingSettingsActivity.openSpecificTickerPreset(a, record.getSymbol(), false, getTradingSettingsRequestCode(), presetsLabel);
              } else {
                TradingSettingsActivity.openMainScreen(a, getTradingSettingsRequestCode(), presetsLabel);
              }
            }
          };

          list.add(new PageConfigContext<>(presetsLabel, PageConfigContext.PageConfigType.ACTION, action, null, "EditPreset", R.drawable.ic_trade_settings));
        }
      }
    }

    if (!list.isEmpty()) {
      list.add(new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR));
    }

    // Flips the simplified UI setting and applies the new slide-to-submit value to the three
    // sliders' selected mode.
    final Runnable simpUi = () -> {
      boolean isEnabled = !TwsPersistentSettings.instance.isSimplifiedUi();
      TwsPersistentSettings.instance.setSimplifiedUi(isEnabled);
      m_transmitSlider.setSelectedMode(!isEnabled);
      m_transmitModifySlider.setSelectedMode(!isEnabled);
      m_cancelSlider.setSelectedMode(!isEnabled);
    };
    list.add(new PageConfigContext<>(AndroidResources.getString(R.string.SLIDE_TO_SUBMIT_SHORT),
                                     PageConfigContext.PageConfigType.SWITCH, simpUi, !TwsPersistentSettings.instance.isSimplifiedUi(), "SimplifiedUserInterface"));

    if (Control.getInstance().getAllowedFeatures().isPostOrderStatusEnabled()) {
      // The new post-order status value is sent to the platform before it is stored in the
      // settings.
      final Runnable postStatus = () -> {
        boolean isPostTradeEnabled = !TwsPersistentSettings.instance.isPostOrderStatusScreen();
        Control.getInstance().getPlatform().setPostOrderStatus(activity(), isPostTradeEnabled);
        TwsPersistentSettings.instance.setPostOrderStatusScreen(isPostTradeEnabled);
      };
      list.add(new PageConfigContext<>(AndroidResources.getString(R.string.POST_ORDER_SCREEN), PageConfigContext.PageConfigType.SWITCH, postStatus,
                                       TwsPersistentSettings.instance.isPostOrderStatusScreen(), true, "ShowPostOrderStatusScreen"));
    }

    final AppSettings appSettings = UserPersistentStorage.getInstance();
    if (appSettings != null && Control.getInstance().getAllowedFeatures().isExchangeCodesEnabled()) {
      // Flips the exchange code setting and updates the price panel. It then registers the record
      // listener again with false and refreshes the order data. createFlagHolders adds the
      // EXCHANGE field only while this setting is on.
      final Runnable displayExchanges = () -> {
        if (appSettings != null) {
          appSettings.setShowExchangeCodes(!appSettings.isShowExchangeCodes());
        }
        m_pricePanel.setShowLastExchange(appSettings.isShowExchangeCodes());
        setRecordListener(false);
        getSubscription().refreshOrderData();
      };
      list.add(new PageConfigContext<>(AndroidResources.getString(R.string.EXCHANGE_CODES), PageConfigContext.PageConfigType.SWITCH, displayExchanges, appSettings.isShowExchangeCodes(), "ExchangeCodes"));
    }

    // Flips the account data setting and refreshes both the section and its data; without a
    // subscription it only logs an error.
    final Runnable accountDataCallBack = () -> {
      if (sub != null) {
        boolean accountData = !TwsPersistentSettings.instance.isOrderEditAccountData();
        TwsPersistentSettings.instance.setOrderEditAccountData(accountData);
        dataHolder.updateAccountDataSection();
        sub.refreshAccountData();
      } else {
        logger().err(".configItemsList accountDataCallBack can't show account data. Subscription is null");
      }
    };

    list.add(new PageConfigContext<>(AndroidResources.getString(R.string.ACCOUNT_DATA), PageConfigContext.PageConfigType.SWITCH, accountDataCallBack,
                                     TwsPersistentSettings.instance.isOrderEditAccountData(), "ShowAccountData"));

    if (Control.getInstance().getAllowedFeatures().isPriceChartEnabled()) {
      final Runnable showPriceCallBack = () -> {
        boolean isEnabled = !TwsPersistentSettings.instance.isPriceChartInOe();
        TwsPersistentSettings.instance.setPriceChartInOe(isEnabled);
        if (m_chartPriceSelectFragment != null) {
          m_chartPriceSelectFragment.onOeChange(dataHolder, orderId(), getOrCreateSubscription().getOrderRules());
        }
      };
      // The price chart switch is enabled only with a chart fragment that supports this order and
      // outside simplified mode. When disabled, its label is replaced by PRICE_CHART_DESCRIPTION.
      boolean enabled = m_chartPriceSelectFragment != null && m_chartPriceSelectFragment.isChartTraderSupported(dataHolder) && !dataHolder.isSimplifiedModeActive();
      final PageConfigContext<Boolean> item = new PageConfigContext<>(AndroidResources.getString(R.string.PRICE_CHART_TXT), PageConfigContext.PageConfigType.SWITCH,
                                                                      showPriceCallBack, TwsPersistentSettings.instance.isPriceChartInOe(), enabled, "ShowPriceChart");
      if (!enabled) {
        item.setLabel(AndroidResources.getString(R.string.PRICE_CHART_DESCRIPTION));
      }
      list.add(item);
    }

    // Offered only when the feature is allowed and the data holder reports no order available. The
    // switch is disabled in simplified mode.
    if (Control.getInstance().getAllowedFeatures().isAskIbotEnabled() && !dataHolder.isOrderAvailable()) {
      final Runnable askIbotCallBack = () -> {
        boolean askIbot = !TwsPersistentSettings.instance.isAskIbotShown();
        TwsPersistentSettings.instance.setAskIbotShown(askIbot);
        dataHolder.refreshOrderTypeWarning();
      };

      list.add(new PageConfigContext<>(AndroidResources.getString(R.string.ASK_IBOT_TXT), PageConfigContext.PageConfigType.SWITCH,
                                       askIbotCallBack, TwsPersistentSettings.instance.isAskIbotShown(), !dataHolder.isSimplifiedModeActive(), "ShowAskIbot"));
    }

    list.add(new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR));

    return list;
  }

  /**
   * Returns null both when the fragment is detached and when the host is not a BaseActivity, so
   * callers must check.
   */
  @Override
  public BaseActivity activity() {
    FragmentActivity fa = getActivity();
    return fa instanceof BaseActivity ? (BaseActivity) fa : null;
  }

  @Override
  public String loggerName() {
    return "OrderEditFragment";
  }

  @Override
  public String getNameForLog() {
    return "Order edit";
  }

  @Override
  public boolean activitySupportsWideScreen() {
    return true;
  }

  @Override
  public ActivityStateMask activityStateMask() {
    return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
  }

  /**
   * Cancels through Control using the account's allocation id and an optional time in
   * milliseconds. The time is null when the account has no manual order time (see dialog 134).
   * Without an account nothing is sent.
   */
  private void cancelAllInt(Long orderTime) {
    AllocationAccount account = dataHolder().getAccount();
    if (account != null) {
      Control.getInstance().cancelOrder(OrderErrorResponse.create(account.getAllocationId(), -1L, null, orderTime), getSubscription().getOrderSpec());
    }
  }

  /**
   * Builds dialogs by id. An id not handled here, or a case that produced null, falls through to
   * the base class.
   */
  @Override
  public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
    Dialog dlg = null;
    switch (id) {
      case 139:
        dlg = createReopenAfterPresetChangeDialog();
        break;
      case 125:
        dlg = createPresetAppliedDialog();
        break;
      case 40:
        // Dialog 40 is delegated to the chart fragment; without that fragment the base class gets
        // the id.
        if (m_chartPriceSelectFragment != null) {
          dlg = m_chartPriceSelectFragment.onCreateDialog(id, args, activity);
        }
        break;
      case 164:
        // Dialog 164 confirms a fractional or cash quantity order, and the cash message names the
        // rules' amount label. Confirming runs the transmit task. Declining resets the sliders
        // and, for a new cash order, updates the preset panel's visibility.
        String message = dataHolder().isCashQuantity() ? AndroidResources.getFormattedString(R.string.CASH_ALERT, getSubscription().getOrderRules().getAmountLabel())
                                                       : AndroidResources.getString(R.string.FRACTIONS_ALERT);
        dlg = AlertDialogs.createConfirmDialog(activity, m_orderTransmitTask, () -> {
          resetSliders();
          if (dataHolder().isCashQuantity() && dataHolder().isNewOrder()) {
            dataHolder().getPresetPanel().updateVisibility();
          }
        }, message);
        break;
      case 134:
        // Once the account dialog is confirmed, accounts that support a manual order time get the
        // time picker, and the others cancel at once with no time.
        dlg = BaseUIUtil.createAccountDialog(() -> {
          if (AllocationAccount.supportsManualOrderTime(dataHolder().getAccount())) {
            showManualCancelAllTimeDialog();
          } else {
            cancelAllInt(null);
          }
        }, getActivity(), m_dataHolder.getAccount());
        break;
      case 166:
        // The view to switch to comes from the arguments. The confirm action passes it to
        // switchSimplifiedMode and does nothing if the data holder is gone.
        int switchView = args.getInt("atws.activity.order.entry.switch.view");
        final Runnable onClick = () -> {
          OrderEntryDataHolder entryDataHolder = dataHolder();
          if (entryDataHolder != null) {
            entryDataHolder.switchSimplifiedMode(switchView);
          }
        };
        dlg = BaseUIUtil.createDialogDefault(activity, AndroidResources.getString(R.string.SHOWING_FEWER_OPTIONS_WILL_REMOVE_SOME_PARAMETERS), onClick, null);
        break;
      case 91:
        dlg = AlertDialogs.createDisclaimerDialog(activity, id);
        break;
      case 138:
        dlg = createMuniCompliancePromptDialog();
        break;
      case 94:
        // The storage acceptance dialog runs the transmit task when accepted.
        dlg = AlertDialogs.createStorageAcceptDialog(activity, m_orderTransmitTask, null, true, id);
        break;
      case 25:
        // The account for the alert activation dialog is looked up by id or name from the
        // arguments; its action clears the order preview.
        dlg = AlertsUtility.createAlertActivationDialog(activity, AllocationDataHolder.findAccountByIdOrName(args.getString("atws.act.order.account")),
                                                        () -> getSubscription().clearOrderPreview());
        break;
      default:
        // Do nothing
    }
    return dlg != null ? dlg : super.onCreateDialog(id, args, activity);
  }

  /**
   * The HTML message embeds a query with the record's symbol and the trading settings request
   * code. The positive button calls ConfirmDialog.setSettingEnabledFor(125) and hides the preset
   * panel. The neutral button's text color is set only once the dialog is shown.
   */
  private MessageDialog createPresetAppliedDialog() {
    MessageDialog messageDialog = new MessageDialog(activity(), 125, false, false);
    Spanned message = BaseUIUtil.fromHtml(AndroidResources.getFormattedString(R.string.PRESETS_APPLIED_DIALOG_MESSAGE_2,
        "CEX=" + record().getSymbol() + "&OPIM=true&reqId=" + getTradingSettingsRequestCode()));
    messageDialog.getMessageView().setText(message);
    messageDialog.setPositiveButton(AndroidResources.getString(R.string.PRESETS_APPLIED_DIALOG_DONT_SHOW), () -> {
      ConfirmDialog.setSettingEnabledFor(125);
      OrderEntryDataHolder.PresetInfoPanel indicator = dataHolder() != null ? dataHolder().getPresetPanel() : null;
      if (indicator != null) {
        indicator.hide();
      }
    });
    messageDialog.setNegativeButton(AndroidResources.getString(R.string.PRESETS_APPLIED_DIALOG_KEEP_SENDING), null);
    messageDialog.setOnShowListener(dialog -> {
      Button button = messageDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      button.setTextColor(BaseUIUtil.getThemeColor(button.getContext(), R.attr.primary_text));
    });
    return messageDialog;
  }

  /**
   * Apply restarts the activity, but only while the fragment is still in a usable state; Keep
   * changes just closes the dialog.
   */
  private AlertDialog createReopenAfterPresetChangeDialog() {
    MessageDialog messageDialog = new MessageDialog(getActivity(), 139, true, false);
    messageDialog.setMessage(R.string.RESTART_AFTER_PRESET_CHANGE);
    messageDialog.setPositiveButton(AndroidResources.getString(R.string.APPLY_PRESETS), () -> {
      BaseActivity activity = (BaseActivity) getActivityIfSafe();
      if (activity == null) {
        logger().log(".createReopenAfterPresetChangeDialog failed: fragment destroyed");
        return;
      }
      activity.restartActivity();
    });
    messageDialog.setNegativeButton(AndroidResources.getString(R.string.KEEP_CHANGES), null);
    return messageDialog;
  }

  /**
   * Shows the rules' notice HTML as the message when a notice exists. Yes runs the transmit task;
   * No dismisses and resets the sliders.
   */
  private AlertDialog createMuniCompliancePromptDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    final OrderNotice notice = getSubscription().getOrderRules() != null ? getSubscription().getOrderRules().getNotice() : null;
    if (notice != null) {
      builder.setMessage(Html.fromHtml(notice.getText()));
    }
    builder.setPositiveButton(R.string.YES, (dialog, which) -> m_orderTransmitTask.run());
    builder.setNegativeButton(R.string.NO, (dialog, which) -> {
      dialog.dismiss();
      resetSliders();
    });
    // Back and outside taps cannot close the dialog, so the user must pick Yes or No.
    builder.setCancelable(false);
    return builder.create();
  }

  /**
   * The message depends on whether overnight trading is currently on for the contract. Yes
   * switches using the value passed in the arguments, and No puts the switch back to the current
   * state. Without contract details it returns null.
   */
  @Override
  public AlertDialog createOvernightTradingSwitchDialog(Bundle args) {
    QuotePersistentItem contractDetails = contractDetails();
    if (contractDetails != null) {
      MessageDialog messageDialog = new MessageDialog(getActivity(), 200, true, false);
      boolean overnightEnabled = contractDetails.getTradingInfo().isOvernightEnabled();
      messageDialog.setMessage(overnightEnabled ? R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE
                                                   : R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE);
      messageDialog.setPositiveButton(AndroidResources.getString(R.string.YES), () -> {
        if (getActivityIfSafe() == null) {
          logger().log(".createOvernightTradingSwitchDialog failed: fragment destroyed");
          return;
        }
        switchOvernightTrading(args.getBoolean("atws.act.order.overnight_trading_enable_or_disable"));
      });
      messageDialog.setCancelAction(AndroidResources.getString(R.string.NO), () -> revertOvernightTradingSwitchPosition(overnightEnabled));
      return messageDialog;
    }
    return null;
  }

  private void revertOvernightTradingSwitchPosition(boolean overnightEnabled) {
    OrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder != null) {
      dataHolder.setOvernightTradingChecked(overnightEnabled);
    }
  }

  /**
   * Builds the start intent for the given order and hands it to the RoRw switch logic instead of
   * starting it directly.
   */
  @Override
  public void openOrderEditActivity(OrderRecord orderInfo, Double midPrice) {
    final FragmentActivity fa = getActivityIfSafe();
    if (fa != null) {
      Intent it = BaseOrderEditFragment.getStartIntent(fa, orderInfo, Boolean.TRUE, midPrice);
      roRwSwitchLogic().startRoRwSwitch(it);
    } else {
      logger().err(".openOrderEditActivity: failed due none-safe state");
    }
  }

  /**
   * Chart settings dialogs reload their settings, and id 20 refreshes the exit dialog's pending
   * action. Every other id reports not handled after the base preparation.
   */
  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    super.onPrepareDialog(id, dialog, args);

    if (dialog instanceof ChartSettingsDialog) {
      ((ChartSettingsDialog) dialog).loadSettings();
      return true;
    }

    switch (id) {
      case 20:
        updateExitDialog();
        return true;
      default:
        return false;
    }
  }

  private void updateExitDialog() {
    OrderEditBase subscription = getSubscription();
    updateExitDialogAction(subscription != null ? subscription.getPendingAction() : null);
  }

  /**
   * When the base logic does not take the upgrade intent, this version shows loading and then
   * opens dialog 11 in simplified UI or transmits directly. Either way it reports the intent as
   * handled.
   */
  @Override
  public RoRwSwitchLogic createRoRwSwitchLogic() {
    return new RoRwSwitchLogic(this) {
      @Override
      public boolean handleRoRwUpgradeIntent(Activity activity, Intent intent) {
        if (super.handleRoRwUpgradeIntent(activity, intent)) {
          return true;
        } else {
          final OrderEditSubscription sub = getSubscription();
          sub.setLoadingVisible(true);
          if (TwsPersistentSettings.instance.isSimplifiedUi()) {
            showDialog(11);
          } else {
            transmitOrder();
          }
          return true;
        }
      }

      @Override
      public String getName() {
        return "OrderEditFragment.RoRwSwitchLogic";
      }
    };
  }

  @Override
  public void transmitOrder() {
    OrderEditSubscription sub = getSubscription();
    if (sub != null) {
      // Submits only when the session is not read-only; otherwise it just hides the loading
      // state. A validation error becomes the subscription's error message.
      if (!Control.getInstance().isReadOnly()) {
        sub.onClose();
        try {
          sub.submitOrder(createOrderRequest(true));
        } catch (InvalidDataException e) {
          sub.showSubmitError(e.getMessage());
        }
      } else {
        sub.setLoadingVisible(false);
      }
    } else {
      logger().warning(".transmitOrder failed, no subscription found");
    }
  }

  /**
   * Builds the request from the data holder using the contract's conidEx, the server and local
   * order ids, the close flag and the partition. It then adds the order origin and, when the rules
   * carry a notice, that notice's id.
   */
  public OrderRequest2 createOrderRequest(boolean transmit) throws InvalidDataException {
    OrderRequest2 request = dataHolder().createOrderRequest(record().getConidEx(), orderId(), m_localOrderId, m_closePosition, transmit, m_partitionId);
    request.setOrderOrigin(buildOrderOrigin());
    OrderRulesResponse orderRules = getOrCreateSubscription().getOrderRules();
    OrderNotice notice = orderRules != null ? orderRules.getNotice() : null;
    if (notice != null) {
      request.setNoticeId(notice.getNoticeId());
    }
    return request;
  }

  /**
   * Returns null without intent data. Otherwise it returns "ChartTrOE" when the chart fragment's
   * subscription says the order came from the chart, and the intent's origin extra (possibly null)
   * in all other cases.
   */
  private String buildOrderOrigin() {
    Intent intentData = m_intentData;
    if (intentData == null) {
      return null;
    }
    String orderOrigin = intentData.getStringExtra("atws.act.contractdetails.orderOrigin");
    return m_chartPriceSelectFragment != null
           && ((ContractJaltaVioFragment) m_chartPriceSelectFragment.getSubscription()).isOrderFromChart() ? "ChartTrOE" : orderOrigin;
  }

  /**
   * Takes the first gate that applies: a master account gets dialog 91 and stops; pending storage
   * acceptance gets 94; a fractions alert gets 164; a muni order with non-blank notice text gets
   * 138. Only when none applies does the transmit task run here; the confirm buttons of 94, 164
   * and 138 run it too.
   */
  private void submitOrder() {
    OrderEntryDataHolder dataHolder = dataHolder();
    OrderEditBase subscription = getSubscription();
    if (dataHolder != null && subscription != null) {
      AllocationAccount account = dataHolder.getAccount();
      if (account != null && account.isMaster()) {
        showDialog(91);
        return;
      }
      boolean storageAcceptNeeded = StorageState.getInstance().needsAcceptance();
      // Example: not closing, the account allows fractions, fractions are enabled, and either 0.5
      // shares or a new cash-quantity order gives true. A close-position order never shows this
      // alert.
      boolean showFractionsAlert = !CommonUtils2.booleanOrDefault(m_closePosition, false) && account != null && account.allowsFractions()
                                   && dataHolder.isFractionsEnabled()
                                   && (dataHolder.hasFractionalQuantity() || dataHolder.isCashQuantity() && dataHolder.isNewOrder());
      if (storageAcceptNeeded) {
        showDialog(94);
      } else if (showFractionsAlert) {
        showDialog(164);
      } else {
        OrderNotice notice = subscription.getOrderRules() != null ? subscription.getOrderRules().getNotice() : null;
        if (SecType.isMuni(record()) && notice != null && StringUtils.isNotBlank(notice.getText())) {
          showDialog(138);
        } else {
          m_orderTransmitTask.run();
        }
      }
    }
  }

  /**
   * Flips preview expansion and clears the saved-state mark set in onSaveInstanceGuarded. Opening
   * the preview hides both preview credit and debit labels, because limit price mode gives NONE,
   * until onOrderPreviewData evaluates them. Button visibility is computed again at the end.
   */
  private void togglePreview() {
    OrderEntryDataHolder dataHolder = dataHolder();
    dataHolder.setStateSaved(false);
    boolean showPreview = !dataHolder.isPreviewExpanded();
    dataHolder.setOrderPreviewExpanded(showPreview);
    dataHolder.updatePreviewButton(m_previewButton);
    if (showPreview) {
      checkOrderPreviewCreditDebitLabel(true);
    }
    checkButtons();
  }

  /**
   * Runs only for muni records and only while the section's container is absent. The header gets
   * the current record at once and later records through updateFromRecordUi.
   */
  private void inflateMidaNiaIfNeeded(View root) {
    if (SecType.isMuni(record()) && root.findViewById(R.id.bond_details_container) == null) {
      ViewStub midaNiaStub = root.findViewById(R.id.bond_details_stub);
      if (midaNiaStub != null) {
        String additionalInfo = AndroidResources.getString(R.string.BOND_DETAILS);
        midaNiaStub.setLayoutResource(R.layout.bond_details);
        View midaNia = midaNiaStub.inflate();
        m_midaNiaHeader = new BondDescriptionField(activity(), midaNia, R.id.bond_data_column1, R.id.bond_details_container,
                                                       additionalInfo, m_orderEditState.isMidaNiaExpanded());
        m_midaNiaHeader.updateRecord(m_record);
      }
    }
  }

  /**
   * Runs only for muni records and only once. The bond list is filled later from order rules in
   * onResumeGuarded and processOrderRules.
   */
  private void inflateComparableBondsIfNeeded(View root) {
    if (SecType.isMuni(record()) && root.findViewById(R.id.comparable_bonds_container) == null) {
      ViewStub comparableBondsStub = root.findViewById(R.id.comparable_bonds_stub);
      if (comparableBondsStub != null) {
        String additionalInfo = AndroidResources.getString(R.string.COMPARABLE_BONDS);
        comparableBondsStub.setLayoutResource(R.layout.comparable_bonds);
        View comparableBondsDetails = comparableBondsStub.inflate();
        m_comparableBondsHeader = new ComparableBondsHolder(activity(), comparableBondsDetails, R.id.comparable_bonds_holder,
                                                            R.id.comparable_bonds_container, additionalInfo, m_orderEditState.isComparableBondsExpanded());
      }
    }
  }

  /**
   * Returns early when the child fragment manager cannot be used.
   */
  private void inflatePerformanceDetailsIfNeeded(View root) {
    FragmentManager mgr = getChildFragmentManager();
    if (!FragmentLogic.isManagerUsable(mgr)) {
      return;
    }

    final BaseActivity a = activity();
    final String conid = m_record != null ? m_record.getMarketDataAvailability() : null;
    // Needs an activity, a non-blank value from getMarketDataAvailability that
    // PerformanceSubscription.isAllowed accepts, and no existing container.
    if (a != null && StringUtils.isNotBlank(conid) && PerformanceSubscription.isAllowed(conid) && root.findViewById(R.id.performance_details_container) == null) {
      ViewStub performanceDetailsStub = root.findViewById(R.id.performance_details);
      if (performanceDetailsStub != null) {
        String performanceDetails = AndroidResources.getString(R.string.PERFORMANCE_DETAILS);
        performanceDetailsStub.setLayoutResource(R.layout.performance_details);
        View performanceDetailsView = performanceDetailsStub.inflate();
        m_performanceDetailsHeader = new PerformanceDetailsSection(performanceDetailsView, R.id.web_driven_layout_container,
                                                                   R.id.tws_web_view, performanceDetails, m_orderEditState.isPerformanceDetailsExpanded());
        // A web app fragment that the manager already holds under the tag is reused; a new one is
        // added only when none is found.
        m_performanceDetailsWebappFragment = (PerformanceDetailsWebAppFragment) mgr.findFragmentByTag(PERF_DET_FRAG_TAG);
        if (m_performanceDetailsWebappFragment == null) {
          m_performanceDetailsWebappFragment = PerformanceDetailsWebAppFragment.create(m_record.getSymbol(), null);
          mgr.beginTransaction().add(R.id.web_driven_layout_container, m_performanceDetailsWebappFragment, PERF_DET_FRAG_TAG).commit();
        }
      }
    }
  }

  /**
   * Returns before the base resume when there is no data holder yet. In edit mode the side label
   * is locked and the modify slider styled. With an order record, its settings are applied again
   * silently. Then rules, visibility, sliders, buttons and listeners are all refreshed.
   */
  @Override
  public void onResumeGuarded() {
    OrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder == null) {
      return;
    }
    super.onResumeGuarded();

    if (isEditMode()) {
      m_titleViewManager.disable();
      checkTransmitCancelSlider();
      // Styling is posted so it runs on a later pass of the UI queue rather than during resume.
      m_transmitModifySlider.post(() -> dataHolder.applySliderStyle(m_transmitModifySlider));
    }

    OrderEditSubscription sub = getSubscription();
    // Only order contexts that are Order.OrderSettings carry settings to apply again.
    if (isOrderEditModeWithRecord() && sub.getOrderContext() instanceof Order.OrderSettings) {
      dataHolder.setOrderSilently(sub.getOrderContext());
      checkOrderIsDone();
      setOrderTypeFilterIfNeeded(sub.getOrderContext(), true);
    }

    dataHolder.updateSimplifiedModeAvailability();
    dataHolder.updateOrderTypeControlsFromRules();
    // && binds before ||, so the holder is visible outside edit mode once rules exist, or in edit
    // mode with an order record. Example: a new order before its rules arrive stays hidden.
    dataHolder.setVisible(!isEditMode() && sub.getOrderRules() != null || isOrderEditModeWithRecord());
    dataHolder.updateUnderlyingSlider();
    dataHolder.refreshExpandSide();
    checkButtons();
    dataHolder.refreshOnDisplay();
    setRecordListener(true);
    setSnapshotListenerIfNeeded();
    if (sub.getOrderRules() != null && m_comparableBondsHeader != null) {
      m_comparableBondsHeader.setBonds(sub.getOrderRules().getComparableBonds(), m_side);
    }
    updateSnapshotButton();
    updateShowExchangesVisibilityBasedOnSharedPref();
  }

  private void updateShowExchangesVisibilityBasedOnSharedPref() {
    AppSettings appSettings = UserPersistentStorage.getInstance();
    if (appSettings != null) {
      m_pricePanel.setShowLastExchange(appSettings.isShowExchangeCodes());
    } else {
      CommonUtils2.logErrorMessage("UserPersistentStorage instance is null.");
    }
  }

  /**
   * The slide listener is attached on start and removed on stop, so pane callbacks reach only a
   * started fragment.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (m_slidingPanel != null) {
      m_slidingPanel.setPanelSlideListener(m_chartTraderSlideListener);
    }
  }

  /**
   * Pairs with onStart: once the listener is removed, pane movement no longer changes alpha,
   * padding or the drawer lock.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (m_slidingPanel != null) {
      m_slidingPanel.setPanelSlideListener(null);
    }
  }

  /**
   * Sends the quantity to the performance details subscription as a whole number, negated for
   * sells. Example: 12.7 on side 'S' becomes -12. A null quantity or a missing subscription sends
   * nothing.
   */
  public void onQuantityChanged(Double baseQuantity) {
    if (m_performanceDetailsWebappFragment != null) {
      PerformanceDetailsSubscription performanceSub = (PerformanceDetailsSubscription) m_performanceDetailsWebappFragment.getSubscription();
      if (performanceSub != null && baseQuantity != null) {
        performanceSub.setQuantity(side() == 'S' ? -1 * baseQuantity.intValue() : baseQuantity.intValue());
      }
    }
  }

  public void collapseOrderPreview() {
    if (dataHolder() == null) {
      return;
    }
    // The collapse is posted to the UI thread and skipped if the fragment has been detached by the
    // time it runs.
    runOnUiThread(() -> {
      if (getActivity() != null) {
        dataHolder().setOrderPreviewExpanded(false);
        dataHolder().updatePreviewButton(m_previewButton);
        checkButtons();
      } else if (AppConfig.getInstance().isDebug()) {
        logger().warning(".collapseOrderPreview not executed. Activity is null");
      }
    });
  }

  /**
   * Used after submit and on resume in edit mode. It hides the new-order slider, styles the modify
   * slider, shows the cancel slider for a non-modifiable order, and checks completion for a
   * tracked order.
   */
  private void checkTransmitCancelSlider() {
    logger().log(".checkTransmitCancelSlider hiding transmitSlider. orderId=" + orderId(), true);
    m_transmitSlider.setVisibility(View.GONE);
    dataHolder().applySliderStyle(m_transmitModifySlider);
    if (!dataHolder().isModifiable()) {
      m_cancelSlider.setVisibility(View.VISIBLE);
    }
    if (getSubscription().getOrderContext().isTracked()) {
      checkOrderIsDone();
    }
  }

  /**
   * For combo (bag) orders, picks credit or debit from the side and a price: the record's parsed
   * price for market orders, the raw limit price otherwise. A value that is not a Double leaves
   * both labels hidden. The method also sets the limit price editor's visibility.
   */
  private void checkLimitPriceCreditDebitLabel() {
    BaseUIUtil.DebitCreditTip orderState = BaseUIUtil.DebitCreditTip.NONE;
    OrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder != null) {
      boolean hide = dataHolder.needsRefresh();
      if (isBag() && !hide) {
        Object value;
        if (dataHolder.getTypeToken() == OrderTypeToken.marketToken) {
          value = PriceCapCalculator.parseRecordPrice(record(), dataHolder.getRulesResponse());
        } else {
          value = dataHolder.getLimitPriceRaw();
        }
        if (value instanceof Double) {
          orderState = BaseUIUtil.getDebitCreditTip(dataHolder.side(), (Double) value);
        }
      }
      // The editor is hidden when a refresh is needed while the limit price is locked, or when an
      // algo stop price exists. Example: needsRefresh false makes the first term true, so only
      // hasAlgoStopPrice decides.
      boolean disableLimitPrice = !hide || !dataHolder.isLimitPriceLocked();
      disableLimitPrice = disableLimitPrice && !dataHolder.hasAlgoStopPrice();
      BaseUIUtil.setVisible(m_lmtPriceEditorHolder, disableLimitPrice);
    }
    BaseUIUtil.setVisible(m_creditLabel, orderState == BaseUIUtil.DebitCreditTip.CREDIT);
    BaseUIUtil.setVisible(m_debitLabel, orderState == BaseUIUtil.DebitCreditTip.DEBIT);
  }

  /**
   * In limit price mode both preview labels are hidden. Otherwise, for bag orders, the preview
   * value and the side pick credit or debit.
   */
  private void checkOrderPreviewCreditDebitLabel(boolean limitPriceMode) {
    BaseUIUtil.DebitCreditTip orderState = BaseUIUtil.DebitCreditTip.NONE;
    if (!limitPriceMode && isBag() && dataHolder() != null) {
      orderState = BaseUIUtil.getDebitCreditTip(dataHolder().side(), dataHolder().getPreviewValue());
    }
    BaseUIUtil.setVisible(m_previewCreditLabel, orderState == BaseUIUtil.DebitCreditTip.CREDIT);
    BaseUIUtil.setVisible(m_previewDebitLabel, orderState == BaseUIUtil.DebitCreditTip.DEBIT);
  }

  /**
   * An empty security type falls back to whether the contract has legs; otherwise the type must
   * equal BAG's code.
   */
  private boolean isBag() {
    String secType = record().getSecType();
    return StringUtils.isEmptyText(secType) ? record().getContract().hasLegs() : SecType.BAG.getCode().equals(secType);
  }

  @Override
  public boolean requestSnapshot() {
    return getSubscription().requestSnapshot();
  }

  /**
   * Attached rules only apply the attached preset, refresh the controls and show any preset error.
   * Other rules mark the price rules as bag or not if that is still unset. Then, inside
   * runOnUiThread, they apply the type filter, the rules, default data, exit-strategy prices, both
   * dominant prices, the overnight ad and the cost impact button, in that order.
   */
  @Override
  public void processOrderRules(final OrderRulesResponse orderRules, final char side) {
    if (getActivityIfSafe() == null) {
      logger().err(".processOrderRules ignored: activity is missing or dead");
      return;
    }

    final OrderRulesType orderRulesType = orderRules.getRulesType();
    if (OrderRulesType.secondary(orderRulesType)) {
      logger().log(".processOrderRules Processing secondary order rules!" + orderRulesType, true);
    }

    final OrderEntryDataHolder dataHolder = dataHolder();
    if (OrderRulesType.attached(orderRulesType)) {
      dataHolder.applyAttachedPreset(orderRules);
      dataHolder.updateOrderTypeControlsFromRules();
      showPresetsErrorMessageIfNeeded(orderRules.getIncrementRule());
    } else {
      // Bag status is set only on price rules not yet filled, so rules that already carry it are
      // left as they are.
      if (!orderRules.getPriceRules().isFilled()) {
        orderRules.getPriceRules().setBag(isBag());
      }
      runOnUiThread(() -> {
        if (getActivity() != null) {
          final Order order = getSubscription().getOrderContext();
          if (order.isTracked() && order instanceof Order.OrderSettings) {
            setOrderTypeFilterIfNeeded(order, false);
          }
          dataHolder.applyRules(orderRules, side);
          updateFromDefaultData(orderRulesType);

          final Intent it = new Intent();
          it.putExtras(getArguments());

          // Double.MAX_VALUE is the default for both extras. If PriceValue.isMissing reports
          // either price as present, both are passed on together.
          Double profitTaker = it.getDoubleExtra("atws.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE);
          Double stopLoss = it.getDoubleExtra("atws.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE);
          if (!PriceValue.isMissing(profitTaker) || !PriceValue.isMissing(stopLoss)) {
            dataHolder.applyAttachedPrices(profitTaker, stopLoss);
          }

          dataHolder.updateOrderTypeControlsFromRules();
          dataHolder.refreshControls();
          dataHolder.setVisible(!isEditMode() || isOrderEditModeWithRecord());
          checkButtons();
          // The initial dominant price is applied only to a new order and the argument price only
          // to an existing one. Running them in this order means an argument price is set last.
          applyInitialDominantPriceIfNeeded();
          applyDominantPriceIfNeeded();
          addOvernightTradingAdIfNeeded(getView(), orderRules);
          addCostImpactButtonIfNeeded(orderRules);
        } else if (AppConfig.getInstance().isDebug()) {
          CommonUtils2.logWarning(".processOrderRules not executed. Activity is null");
        }
      });
    }
    // Comparable bonds are refreshed after any rules, attached or not, using the subscription's
    // current rules rather than the argument.
    if (m_comparableBondsHeader != null && getSubscription().getOrderRules() != null) {
      m_comparableBondsHeader.setBonds(getSubscription().getOrderRules().getComparableBonds(), m_side);
    }
  }

  /**
   * Applies the order's type list as a filter only when the order has no type filter text yet.
   */
  private void setOrderTypeFilterIfNeeded(Order order, boolean reset) {
    if (StringUtils.isEmptyText(order.getOrderTypeFilter())) {
      dataHolder().applyOrderTypeFilter(order.getOrderTypes(), reset);
    }
  }

  /**
   * Shows the cost impact button only when the increment rule asks for a cost report, and nothing
   * here hides it again. A click requests an order preview with the cost report.
   */
  private void addCostImpactButtonIfNeeded(OrderRulesResponse orderRulesResponse) {
    OrderPresets incrementRule = orderRulesResponse.getIncrementRule();
    if (incrementRule != null && incrementRule.isCostReport()) {
      m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
      m_costImpactButton.setVisibility(View.VISIBLE);
      m_costImpactButton.setOnClickListener((v) -> requestOrderPreviewWithIbkrEuCostReport());
    }
  }

  /**
   * Both refreshes are posted to the UI thread, since the callbacks may come from elsewhere.
   */
  @Override
  public void processIbalgoConfig() {
    runOnUiThread(() -> dataHolder().refreshOrderTypes());
  }

  @Override
  public void processIbalgoParameters() {
    runOnUiThread(() -> {
      OrderEntryDataHolder dataHolder = dataHolder();
      dataHolder.refreshAlgoParams();
    });
  }

  /**
   * Skipped with a debug warning when the fragment is detached. For primary-only market data it
   * may switch the screen to snapshot mode first.
   */
  @Override
  public void updateFromRecordImpl(Record record) {
    super.updateFromRecordImpl(record);

    if (getActivity() != null) {
      if (MarketDataAvailability.isPrimaryOnly(record.getMarketDataAvailability())) {
        // When m_pricePanel.setSnapshotMode(true) returns true, snapshot handling starts on the
        // subscription and the chart. Otherwise, if this is the current record, the update stops
        // here without commission, UI or rules refresh.
        if (m_pricePanel != null && m_pricePanel.setSnapshotMode(true)) {
          setSnapshotListenerIfNeeded();
          getSubscription().switchToSnapshot();
          m_chartPriceSelectFragment.switchToSnapshotMode();
        } else if (record == record()) {
          return;
        }
      }

      updateCommissionIndicator(record);

      updateFromRecordUi(record);

      if (dataHolder() != null) {
        dataHolder().refreshRulesView();
      }
    } else if (AppConfig.getInstance().isDebug()) {
      logger().warning(".updateFromRecordImpl not executed. Activity is null");
    }
  }

  /**
   * Acts only while the preview button is visible. Commission-free contracts show the FREE text;
   * otherwise the PREVIEW_TO_ESTIMATE text is shown when commission preview is allowed. In every
   * other case only the text is hidden, and the container is not hidden here.
   */
  private void updateCommissionIndicator(Record record) {
    ContractDetails contractInfo = record.getContractDetails();
    boolean commissionFree = contractInfo != null && contractInfo.isCommissionFree();
    boolean previewVisible = m_previewButton.getVisibility() == View.VISIBLE;
    if (previewVisible && commissionFree) {
      m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
      m_commissionCostsText.setText(m_commissionFreeSpannable);
      m_commissionCostsText.setVisibility(View.VISIBLE);
    } else if (previewVisible && Control.getInstance().getAllowedFeatures().isCommissionPreviewEnabled()) {
      m_commissionAndCostImpactContainer.setVisibility(View.VISIBLE);
      m_commissionCostsText.setText(m_commissionPreviewSpannable);
      m_commissionCostsText.setVisibility(View.VISIBLE);
    } else {
      m_commissionCostsText.setVisibility(View.GONE);
    }
  }

  /**
   * Pushes one record to every record-driven part of the screen. Sections that are not inflated
   * yet get another chance to inflate here.
   */
  public void updateFromRecordUi(Record record) {

    if (m_pricePanel != null) {
      m_pricePanel.updateFromRecord(record);
    }

    // Legs come from record() rather than the argument, and a blank value hides the list and
    // collapses the header.
    String comboLegs = record().comboLegs();
    if (m_comboLegDetails != null) {
      if (StringUtils.isNotBlank(comboLegs)) {
        m_comboLegDetails.setVisibility(View.VISIBLE);
        m_legsHeader.setExpanded(true);
        String legsDescr = StringUtils.applyReplacements(comboLegs, m_side);
        // The rows are rebuilt only when the side-adjusted description differs, ignoring case,
        // from the last one shown. A parse that yields no legs leaves the previous rows in place.
        if (!CommonUtils2.equalsIgnoreCaseNullable(m_lastLegsDescription, legsDescr)) {
          m_lastLegsDescription = legsDescr;
          List<List<String>> descrList = ContractDetailsLegsSection.parseLegs(legsDescr);
          int legsNum = descrList.size();
          if (legsNum > 0) {
            m_legsHeader.showCount(legsNum);
            ContractDetailsLegsSection.populateLegs(m_comboLegDetails, descrList, m_buyBlue100, m_sellRed100);
          }
        }
      } else {
        m_comboLegDetails.setVisibility(View.GONE);
        m_legsHeader.setExpanded(false);
      }
    }


    if (m_titleViewManager != null) {
      // A blank description keeps the previous title text.
      String updatedDescr = ContractDescription2.descriptionFromRecord(record);
      if (StringUtils.isNotBlank(updatedDescr)) {
        m_titleViewManager.setValueText(updatedDescr);
      }
    }

    ViewGroup root = rootView();

    // An existing header gets the record; otherwise the section is offered a chance to inflate,
    // which builds it with the current record.
    if (m_midaNiaHeader != null) {
      m_midaNiaHeader.updateRecord(record);
    } else if (root != null) {
      inflateMidaNiaIfNeeded(root);
    }

    if (root != null) {
      inflatePerformanceDetailsIfNeeded(root);
    }

    updateRecentlyVisited(record);

    if (m_chartPriceSelectFragment != null) {
      m_chartPriceSelectFragment.updateFromRecord(record);
    }

    updateTorviTecAds(record);
    checkButtons();
  }

  /**
   * The ad text is HTML formatted with the record's TorviTec name; showTorviTecAds decides
   * visibility.
   */
  @Override
  public void updateTorviTecAds(Record record) {
    if (showTorviTecAds(record)) {
      m_recInvAdsText.setText(Html.fromHtml(AndroidResources.getFormattedString(R.string.RI_ORDER_ADS_3, record.getTorviTecName()),
                                            Html.FROM_HTML_MODE_LEGACY));
      m_recInvAds.setVisibility(View.VISIBLE);
    } else {
      m_recInvAds.setVisibility(View.GONE);
    }
  }

  /**
   * Posted to the UI thread so background callers can use it.
   */
  public void updateSnapshotButton() {
    runOnUiThread(() -> {
      if (m_pricePanel != null) {
        m_pricePanel.updateSnapshotButton();
      }
      if (m_chartPriceSelectFragment != null) {
        m_chartPriceSelectFragment.updateSnapshotButton();
      }
    });
  }

  /**
   * Central visibility pass for the action area. It starts from muni or non-muni defaults and
   * refines them in edit mode from the order's status and cancelability. It then clears everything
   * for master accounts, hides the preview button for restricted orders, applies the results, and
   * refreshes the credit and debit labels, the chart and the commission text.
   */
  @Override
  public void checkButtons() {

    final OrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder == null) {
      return;
    }

    final View orderButtons = m_orderButtons;
    boolean isReadOnlyAccount = dataHolder.isReadOnlyAccount();
    BaseUIUtil.setVisible(orderButtons, !isReadOnlyAccount);
    // Event trader buttons take the place of the order buttons for read-only accounts.
    BaseUIUtil.setVisible(m_eventTraderButtons, dataHolder.isReadOnlyAccount());

    int previewVisibility;
    int muniPreviewVisibility;
    int transmitSliderVisibility;
    int transmitModifySliderVisibility;
    int buttonResetVisibility;
    int cancelOrderButtonVisibility;
    int cancelSliderVisibility;

    final boolean muniOrder = SecType.isMuni(record());
    // A muni order whose preview has not been shown gets the muni preview slider instead of the
    // transmit slider. The normal preview button keeps its space but is invisible.
    if (muniOrder && !dataHolder.isPreview()) {
      previewVisibility = View.INVISIBLE;
      muniPreviewVisibility = View.VISIBLE;
      transmitSliderVisibility = View.GONE;
    } else {
      transmitSliderVisibility = View.VISIBLE;
      previewVisibility = View.VISIBLE;
      muniPreviewVisibility = View.GONE;
    }

    final OrderEditSubscription sub = getSubscription();
    if (sub != null && isEditMode()) {
      Order order = sub.getOrderContext();

      // Preview is enabled once rules exist and there is either a side or a valid current order.
      final boolean previewEnabled = sub.getOrderRules() != null && (dataHolder.hasSide() || dataHolder.hasValidCurrentOrder());
      final boolean modifiedOrderCanBeCanceled = dataHolder.isCurrentOrderActive() && previewEnabled;

      String status = null;
      boolean cancelable;
      // An untracked order has no status and counts as cancelable.
      if (order.isTracked()) {
        status = (String) order.getStatus();
        cancelable = order.isCancellable();
      } else {
        cancelable = true;
      }

      final Bundle arguments = getArguments();
      final boolean submitStatus = OrderStatusChecker.isSubmitStatus(status);
      // A submitted order that cannot be cancelled shows the confirm slider unless the
      // "force_submit_mode" argument is false. Missing arguments or a missing key count as true.
      final boolean showConfirmSubmitPendingOrder = submitStatus && !cancelable &&
                                                    (arguments == null || arguments.getBoolean("force_submit_mode", true));
      final boolean showModifyControls = modifiedOrderCanBeCanceled || showConfirmSubmitPendingOrder;

      transmitModifySliderVisibility = showModifyControls ? View.VISIBLE : View.GONE;
      // Example: an active modified order gives a visible modify slider and reset button and no
      // cancel button. The confirm-only case gives a visible modify slider, an invisible reset
      // button that keeps its space, and a visible cancel button.
      buttonResetVisibility = showModifyControls ? modifiedOrderCanBeCanceled ? View.VISIBLE : View.INVISIBLE : View.GONE;
      cancelOrderButtonVisibility = showModifyControls && !modifiedOrderCanBeCanceled ? View.VISIBLE : View.GONE;
      // The cancel slider appears only without modify controls, for a non-modifiable order in a
      // pending status.
      cancelSliderVisibility = !showModifyControls && !dataHolder.isModifiable() &&
                               OrderStatusChecker.isPendingStatus(status) ? View.VISIBLE : View.GONE;
      if (submitStatus) {
        TwsSlider slider = m_transmitModifySlider;
        if (slider != null) {
          dataHolder.updateConfirmSlider(slider);
        }
      }

      // While either edit-mode slider shows, the new-order slider and muni preview are removed,
      // and preview visibility follows previewEnabled.
      if (cancelSliderVisibility == View.VISIBLE || transmitModifySliderVisibility == View.VISIBLE) {
        previewVisibility = previewEnabled ? View.VISIBLE : View.INVISIBLE;
        transmitSliderVisibility = View.GONE;
        muniPreviewVisibility = View.GONE;
      }

      // A done order hides every transmit, preview and cancel control, overriding the choices
      // above.
      if (isOrderDone(order)) {
        logger().log(".checkButtons hiding transmitSlider since OrderStatus is done, " + order, true);
        previewVisibility = View.INVISIBLE;
        transmitSliderVisibility = View.GONE;
        muniPreviewVisibility = View.GONE;
        cancelSliderVisibility = View.GONE;
      }

    } else {
      cancelOrderButtonVisibility = View.GONE;
      cancelSliderVisibility = View.GONE;
      transmitModifySliderVisibility = View.GONE;
      buttonResetVisibility = View.GONE;
    }

    // Slider state follows the subscription: all sliders show as submitted while an order is
    // pending and are reset otherwise. Both calls post to the UI thread.
    if (getOrCreateSubscription().hasPendingOrder()) {
      setSlidersSubmitted();
    } else {
      resetSliders();
    }

    final AllocationAccount acc = dataHolder.getAccount();
    // A master account gets no transmit, preview, reset or cancel controls at all.
    if (acc != null && acc.isMaster()) {
      previewVisibility = View.INVISIBLE;
      transmitSliderVisibility = View.GONE;
      muniPreviewVisibility = View.GONE;
      buttonResetVisibility = View.GONE;
      cancelOrderButtonVisibility = View.GONE;
      cancelSliderVisibility = View.GONE;
      transmitModifySliderVisibility = View.GONE;
    }

    int shownPreviewVisibility;
    // Restricted orders get restyled sliders and an invisible preview button. previewVisibility
    // itself is kept but not shown.
    if (dataHolder.isRestricted()) {
      if (m_transmitSlider != null) {
        dataHolder.updateSlider(m_transmitSlider);
      }
      if (m_transmitModifySlider != null) {
        dataHolder.updateConfirmSlider(m_transmitModifySlider);
      }
      shownPreviewVisibility = View.INVISIBLE;
    } else {
      shownPreviewVisibility = previewVisibility;
    }
    if (m_transmitSlider != null) {
      m_transmitSlider.setVisibility(transmitSliderVisibility);
      // The placeholder stays while any of the four bottom controls takes space, and INVISIBLE
      // counts as taking space.
      BaseUIUtil.setVisible(m_placeHolder, transmitSliderVisibility != View.GONE ||
                                           transmitModifySliderVisibility != View.GONE ||
                                           cancelSliderVisibility != View.GONE ||
                                           muniPreviewVisibility != View.GONE);
    }
    if (m_previewButton != null) {

      m_previewButton.setVisibility(shownPreviewVisibility);
      dataHolder.updatePreviewButton(m_previewButton);
    }
    if (m_muniPreviewButton != null) {
      m_muniPreviewButton.setVisibility(muniPreviewVisibility);
    }
    if (m_transmitModifySlider != null) {
      m_transmitModifySlider.setVisibility(transmitModifySliderVisibility);
    }
    if (m_transmitResetModificationsButton != null) {
      m_transmitResetModificationsButton.setVisibility(buttonResetVisibility);
    }
    if (m_transmitCancelOrderButton != null) {
      m_transmitCancelOrderButton.setVisibility(cancelOrderButtonVisibility);
    }
    if (m_cancelSlider != null) {
      m_cancelSlider.setVisibility(cancelSliderVisibility);
    }
    checkLimitPriceCreditDebitLabel();
    if (m_chartPriceSelectFragment != null) {
      m_chartPriceSelectFragment.onOeChange(dataHolder, orderId(), getOrCreateSubscription().getOrderRules());
    }

    // Uses the snapshot record when one exists, via getRecordOrSnapshot.
    updateCommissionIndicator(getRecordOrSnapshot());
  }

  @Override
  public void childNavigation(boolean childNavigation) {
    getOrCreateSubscription().setChildNavigation(childNavigation);
  }

  /**
   * Reads "atws.act.order.dominant_price", where Double.MAX_VALUE means absent. It returns early
   * without a data holder, so a price given to setArguments before the holder exists is applied
   * later from processOrderRules.
   */
  private void applyDominantPriceIfNeeded() {
    final OrderEntryDataHolder dataHolder = dataHolder();
    if (dataHolder == null) {
      return;
    }
    Bundle arguments = getArguments();
    double dominantPrice = arguments != null ? arguments.getDouble("atws.act.order.dominant_price", Double.MAX_VALUE) : Double.MAX_VALUE;

    if (dominantPrice != Double.MAX_VALUE) {
      // For an existing order whose status is not final, the price goes to the current order type
      // and the argument is removed so it applies once. In every other case the
      // ORDER_HAS_ALREADY_BEEN_DONE toast is shown and the argument is kept.
      if (!dataHolder.isNewOrder() && !OrderStatusChecker.isFinalStatus((String) getSubscription().getOrderContext().getStatus())) {
        dataHolder.setPriceForOrderType(dominantPrice);
        arguments.remove("atws.act.order.dominant_price");
      } else {
        Toast.makeText(activity(), R.string.ORDER_HAS_ALREADY_BEEN_DONE, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Null or special double values are ignored. The price is applied only to a new order and then
   * cleared so it applies once. For a transmitted order an error is logged and the value is kept.
   */
  private void applyInitialDominantPriceIfNeeded() {
    Double dominantPrice = m_initialDominantPrice;
    if (CommonUtils2.isNullOrSpecialDouble(dominantPrice)) {
      return;
    }
    if (dataHolder().isNewOrder()) {
      dataHolder().setPriceForOrderType(dominantPrice);
      m_initialDominantPrice = null;
    } else {
      logger().err(".applyInitialDominantPriceIfNeeded Can't set initial dominant price to transmitted order");
    }
  }

  /**
   * The labels are evaluated outside limit price mode, so bag orders show credit or debit for the
   * preview value.
   */
  public void onOrderPreviewData(OrderPreview.OrderPreviewResponse previewResponse) {
    OrderEditBase subscription = getSubscription();
    dataHolder().updateOrderPreview(previewResponse, subscription != null ? subscription.getOrderEntryData() : null);
    checkOrderPreviewCreditDebitLabel(false);
  }

  /**
   * With the post-order status screen enabled, control passes to startPostTrade, which finishes
   * this activity. Otherwise the screen turns into edit mode for the new id: side locked,
   * overnight ad removed, dirty flags and modifications reset, id stored, sliders swapped, order
   * applied again, buttons recomputed, first-trade alert shown and child orders tracked.
   */
  @Override
  public void onOrderSubmitted(final Long orderId) {
    final FragmentActivity fa = getActivityIfSafe();
    if (fa == null) {
      logger().err(".onOrderSubmitted ignored: activity is missing or dead");
      return;
    }

    if (Control.getInstance().getAllowedFeatures().isPostOrderStatusEnabled() && TwsPersistentSettings.instance.isPostOrderStatusScreen()) {
      startPostTrade(orderId);
    } else {
      m_titleViewManager.disable();
      hideOvernightTradingAd();
      final OrderEditSubscription sub = getSubscription();
      m_orderEditState.setDirtyFlags(null);
      final OrderEntryDataHolder dh = dataHolder();
      dh.resetModifications();
      // A tracked order with settings unlocks the order type and resets the type filter from its
      // type list.
      if (sub.getOrderContext().isTracked() && (sub.getOrderContext() instanceof Order.OrderSettings)) {
        dh.setOrderTypeLocked(false);
        setOrderTypeFilterIfNeeded(sub.getOrderContext(), true);
      }
      orderId(orderId);
      checkTransmitCancelSlider();
      dh.clearAttachedCallbacks();
      if (isOrderEditModeWithRecord()) {
        dh.applyOrder(sub.getOrderContext());
      }
      checkButtons();

      AlertsUtility.showFirstTradeAlertDialog(fa, dh.getAccount());

      ContractOrdersModel childOrdersStatusModel = sub.getOrCreateChildOrdersModel(orderId);
      if (childOrdersStatusModel != null) {
        initOrdersList(childOrdersStatusModel);
        sub.setChildOrdersListener(this);
      }
    }
  }

  /**
   * Uses the order id the fragment currently holds.
   */
  public void startPostTrade() {
    startPostTrade(orderId());
  }

  /**
   * Called when the order reaches a done state. It hides the transmit, preview, muni preview and
   * cancel controls directly, without a full checkButtons pass.
   */
  @Override
  public void onOrderDone(String orderStatus) {
    logger().log(".onOrderDone hiding transmitSlider. checkOrderIsDone " + "orderDone, " + orderStatus, true);
    m_transmitSlider.setVisibility(View.GONE);
    m_previewButton.setVisibility(View.INVISIBLE);
    m_muniPreviewButton.setVisibility(View.GONE);
    m_cancelSlider.setVisibility(View.GONE);
  }

  /**
   * Returns quietly when the fragment is no longer in a usable state.
   */
  public void startPostTrade(Long orderId) {
    Activity activity = getActivityIfSafe();
    if (activity == null) {
      return;
    }

    // This activity is finished with RESULT_OK before the post-trade screen starts.
    activity.setResult(Activity.RESULT_OK);
    activity.finish();

    ContractDetails contractDetails = m_record.getContractDetails();
    String description = contractDetails != null ? contractDetails.getDescription() : null;
    SecType secType = SecType.fromCode(m_record.getSecType());

    final ComboContract values = m_record.getContract();
    String exchange = m_record.getExchange();
    String currencyCode = m_record.getCurrency();
    String tradingClass = m_record.getTradingClass();

    Intent webAppIntent = WebAppComboActivity.getStartActivityIntent(getContext(), values.getUniqueKey(), description, secType.getCode(), false);
    // Intent.getExtras returns a copy, so the edits below change only the bundle later passed to
    // createIntent. The bundle carries the display name, every fragment argument, the order id and
    // the contract.
    Bundle extras = webAppIntent.getExtras();
    extras.putString("atws.activity.symbol.extended",
                     BaseUIUtil.composeDisplayName(m_record.getSymbol(), secType, description, exchange, currencyCode, tradingClass, m_record.isPrimary()));
    extras.putAll(getArguments());
    extras.putLong("atws.act.order.orderId", orderId);
    extras.putParcelable("atws.contractdetails.data", m_contract);
    // Entry-specific extras are stripped from the bundle: duplicate data, intent counters, order
    // size and close flags, partition, initial dominant price and exit-strategy prices.
    extras.remove("atws.activity.order.data.duplicate");
    extras.remove("atws.intent.counter");
    extras.remove("atws.intent.counter.delegate");
    extras.remove("atws.act.contractdetails.orderSize");
    extras.remove("atws.act.contractdetails.orderClose");
    extras.remove("atws.pportfolio.partition.id");
    extras.remove("atws.act.order.initial_dominant_price");
    extras.remove("atws.activity.exit.strategy.profit.taker.price");
    extras.remove("atws.activity.exit.strategy.stop.loss.price");
    Intent intent = PostTradeExperienceActivity.createIntent(getContext(), extras);
    if (AllowedFeatures.isImpact()) {
      // Impact's own full-screen post-trade screen, handed the same extras
      intent.setClass(getContext(), ImpactPostTradeExperienceActivity.class);
    }
    addContractDetailsExtras(intent);
    startActivity(intent);
  }

  /**
   * Adds the contract and the counter of this fragment's subscription key to the intent.
   */
  private void addContractDetailsExtras(Intent intent) {
    intent.putExtra("atws.contractdetails.data", m_contract);
    intent.putExtra("atws.contractdetails.index", createSubscriptionKey().getCounter());
  }

  /**
   * Extends the base market fields. It adds EXCHANGE while exchange codes are shown, implied
   * volatility, delta, gamma and underlying price for security types with option analytics, and
   * the MidaNia header's fields when that section exists.
   */
  @Override
  public FlagSet createFlagHolders() {
    final FlagSet flags = super.createFlagHolders();
    AppSettings appSettings = UserPersistentStorage.getInstance();
    if (appSettings != null && appSettings.isShowExchangeCodes()) {
      flags.add(MarketField.EXCHANGE);
    }
    if (ContractDetailsHelper.hasOptionAnalytics(m_record.getSecType())) {
      flags.add(MarketField.IMPLIED_VOLATILITY).add(MarketField.DELTA).add(MarketField.GAMMA);
      flags.addAll(MktDataField.UNDERLYING_PRICE);
    }
    if (m_midaNiaHeader != null) {
      flags.merge(m_midaNiaHeader.getFlags());
    }
    return flags;
  }

  /**
   * Colored background is switched on first. Only 'B' and 'S' then set background, status bar
   * tint, title color and icon tint, so any other side keeps the toolbar's current colors.
   */
  private void updateToolbarColors() {
    TwsToolbar twsToolbar = activity().getTwsToolbar();
    if (twsToolbar == null) {
      return;
    }
    twsToolbar.setColoredBackground(true);

    if (m_side == 'B') {
      twsToolbar.setBackgroundColor(m_buyBg);
      activity().tintStatusBar(m_buyBlueStatusTint, false);
      m_titleViewManager.setTextColor(m_twsToolbarTint);
      twsToolbar.setIconTintColors(m_twsToolbarTint);
    } else if (m_side == 'S') {
      // Sell uses the red-100 color as the toolbar background, while buy uses its dedicated
      // background color.
      twsToolbar.setBackgroundColor(m_sellRed100);
      activity().tintStatusBar(m_sellRedStatusTint, false);
      m_titleViewManager.setTextColor(m_twsToolbarTint);
      twsToolbar.setIconTintColors(m_twsToolbarTint);
    }
  }

  /**
   * Public accessors for the two flags that onSaveInstanceGuarded saves and onCreateGuarded
   * restores.
   */
  public boolean sharesAdShown() {
    return m_sharesAdShown;
  }

  public void sharesAdShown(boolean sharesAdShown) {
    m_sharesAdShown = sharesAdShown;
  }

  public boolean cashQuantityAdShown() {
    return m_cashQuantityAdShown;
  }

  public void cashQuantityAdShown(boolean cashQuantityAdShow) {
    m_cashQuantityAdShown = cashQuantityAdShow;
  }

  @Override
  public int listId() {
    return R.id.live_orders_list;
  }

  /**
   * A SafeListView in the list slot is given this fragment.
   */
  @Override
  public void initList() {
    super.initList();
    View list = findViewById(listId());
    if (list instanceof SafeListView) {
      ((SafeListView) list).setFragment(this);
    }
  }

  /**
   * The observer is registered only when an adapter appears for the first time, so later calls do
   * not register it twice. A registration failure is logged rather than thrown.
   */
  @Override
  public void initOrdersList(BaseOrdersModel ordersModel) {
    boolean hadAdapter = adapter() != null;
    super.initOrdersList(ordersModel);
    BaseAdapter adapter = adapter();
    if (adapter != null && !hadAdapter) {
      try {
        adapter.registerDataSetObserver(m_childOrdersObserver);
      } catch (Exception e) {
        logger().err(".initOrdersList", e);
      }
    }
  }

  public void updateFractionsAd() {
    runOnUiThread(() -> {
      if (getActivity() != null) {
        dataHolder().refreshOverallUnit();
      } else if (AppConfig.getInstance().isDebug()) {
        logger().warning(".updateFractionsAd not executed. Activity is null");
      }
    });
  }

  /**
   * Passes the fragment's state into the subscription, with null close flags treated as false.
   */
  @Override
  public OrderEditSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... param) {
    final OrderEditSubscription sub = new OrderEditSubscription(key,
                                                                this,
                                                                m_record,
                                                                m_side,
                                                                CommonUtils2.booleanOrDefault(m_closePosition, false),
                                                                CommonUtils2.booleanOrDefault(m_closeSide, false),
                                                                m_comboConidex,
                                                                m_initialOrderType,
                                                                m_initialDominantPrice,
                                                                buildOrderOrigin());

    // A non-zero predefined size is passed to setOrderPrice.
    if (m_predefinedSize != 0.0) {
      sub.setOrderPrice(m_predefinedSize);
    }

    // In edit mode, child orders for the current order id are subscribed as soon as the
    // subscription is created.
    if (isEditMode()) {
      sub.subscribeChildOrders(orderId(), false);
    }

    return sub;
  }

  public void startSearch() {
    invokeFullSearch();
  }


  public void setMessageState(String regulatoryMessage) {
    getSubscription().setMessageState(regulatoryMessage);
  }

  public void invokeFullSearch() {
    invokeFullSearch(null);
  }

  /**
   * Shows the mid-price web app when that feature is allowed and the local help sheet otherwise.
   */
  public void invokeMidPriceHelpDialog() {
    if (Control.getInstance().getAllowedFeatures().isMidPriceWebAppEnabled()) {
      getOrCreateSubscription().showMidPriceWebApp();
    } else {
      showMidPriceHelpDialog();
    }
  }

  public void markPriceCapAsChangedByUser() {
    dataHolder().markPriceCapChanged();
  }

  @Override
  public void notifyRootContainerIfNeeded() {
    if (getActivity() instanceof RootContainerActivity) {
      ((RootContainerActivity) getActivity()).onFragmentResumed(this);
    }
  }

  /**
   * Rebuilds the main order from the order data only when the current order is done.
   */
  public void onAccountsListChanged() {
    if (isOrderDone(getSubscription().getOrderContext())) {
      updateMainOrderFromOrderData();
    }
  }

  public void openTradingSettingsActivity(boolean pinSettings) {
    TradingSettingsActivity.openSpecificTickerPreset(activity(), record().getSymbol(), pinSettings, getTradingSettingsRequestCode());
  }

  public void openTradingSettingsOnDecisionMakerPage() {
    TradingSettingsActivity.openDecisionMaker(activity(), getTradingSettingsRequestCode());
  }

  /**
   * Uses the new-order code unless an active current order exists. Without a data holder, the
   * active-order code is used.
   */
  public int getTradingSettingsRequestCode() {
    return dataHolder() != null && !dataHolder().isCurrentOrderActive() ? RequestCodes.TRADING_SETTINGS_NEW_ORDER : RequestCodes.TRADING_SETTINGS_ACTIVE_ORDER;
  }

  /**
   * Opens the FRACTIONS_AD SSO value; when detached, only a LOADING_FAILED toast is shown.
   */
  public void enableFracShares() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      SsoAuthenticator.openFeatureUrl(activity, FeaturesHelper.getInstance().getSsoValue("FRACTIONS_AD"));
    } else {
      Toast.makeText(getContext(), AndroidResources.getString(R.string.LOADING_FAILED), Toast.LENGTH_LONG).show();
    }
  }

  /** The record the contract came with; a contract that came through an intent has none, and the app's record is taken. */
  @Override
  public Record findRecord(Contract contract) {
    Record record = contract.getRecord();
    return record != null ? record : super.findRecord(contract);
  }

  /**
   * Maps each chart trader line type to the data holder's raw value, and unknown types give null.
   */
  @Override
  public Object getCurrentPrice(ChartTraderLinePriceType type) {
    switch (type) {
      case limit:
        return dataHolder().getLimitPriceRaw();
      case stop:
        return dataHolder().getStopPriceRaw();
      case trigger:
        return dataHolder().getTrailStopPriceRaw();
      case priceCap:
        return dataHolder().getPriceCapRaw();
      default:
        return null;
    }
  }

  /**
   * Only limit price changes from the chart trader are recorded as a Charttrader touch; the other
   * line types just set their price.
   */
  @Override
  public void setPrice(ChartTraderLinePriceType type, double price) {
    switch (type) {
      case limit:
        getSubscription().recordTouch(OrderEntryTelemetryManager.TouchedBy.Charttrader);
        dataHolder().setLimitPrice(price);
        break;
      case stop:
        dataHolder().setStopPrice(price);
        break;
      case trigger:
        dataHolder().setTrailStopPrice(price);
        break;
      case priceCap:
        dataHolder().setPriceCap(price);
        break;
      default:
        break;
    }
  }

  @Override
  public void updateContactOrders() {
    updateOrdersTableHeight();
  }

  /**
   * Duplicated order data in the arguments is applied after the base defaults and then removed, so
   * it applies once.
   */
  @Override
  public void updateFromDefaultData(OrderRulesType type) {
    super.updateFromDefaultData(type);
    Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey("atws.activity.order.data.duplicate")) {
      OrderDataParcelable duplicateData = (OrderDataParcelable) arguments.getParcelable("atws.activity.order.data.duplicate");
      dataHolder().applyOrderValue(duplicateData);
      arguments.remove("atws.activity.order.data.duplicate");
    }
  }

  /**
   * Expanded mode from the edit state is applied after the base restore, so the base values cannot
   * override it.
   */
  @Override
  public void updateFromSavedState(OrderDataParcelable savedValues) {
    super.updateFromSavedState(savedValues);
    dataHolder().setExpandedMode(m_orderEditState.isExpandedMode());
  }

  /**
   * Posted to the platform. The argument bundle is built before the activity check, and nothing is
   * shown if the fragment is no longer usable.
   */
  public void showMidPriceHelpDialog() {
    BaseTwsPlatform.post(() -> {
      Bundle arguments = new Bundle();
      arguments.putParcelable("atws.contractdetails.data", m_contract);
      arguments.putChar("atws.act.contractdetails.orderSide", m_side);
      arguments.putBoolean("atws.activity.order.midprice.is.new.order", dataHolder() != null && dataHolder().isNewOrder());
      final FragmentActivity fa = getActivityIfSafe();
      if (fa == null) {
        return;
      }
      // A sheet already held under the tag is reused, and it is shown only if it is not already
      // added.
      final Fragment fragment = fa.getSupportFragmentManager().findFragmentByTag(MIDPRICE_HELP_TAG);
      MidPriceHelpBottomSheet sheet = fragment != null ? (MidPriceHelpBottomSheet) fragment : new MidPriceHelpBottomSheet();
      if (!sheet.isAdded()) {
        sheet.setArguments(arguments);
        sheet.show(fa.getSupportFragmentManager(), MIDPRICE_HELP_TAG);
      }
    });
  }

  /**
   * Reuses a sheet found by tag and shows it only if it is not already added.
   */
  public void showFractionalSharesHelpDialog() {
    Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(FRAC_SHARES_HELP_TAG);
    FracSharesHelpBottomSheet sheet = fragment != null ? (FracSharesHelpBottomSheet) fragment : new FracSharesHelpBottomSheet();
    if (!sheet.isAdded()) {
      sheet.show(activity().getSupportFragmentManager(), FRAC_SHARES_HELP_TAG);
    }
  }

  /**
   * With delayed data, a tooltip is anchored to the preset error view; otherwise dialog 125 opens.
   */
  public void showPresetInfo() {
    if (isDataDelayed()) {
      Tooltip tooltip = TooltipFactory.getInstance().create(getContext(), TooltipType.PRESET_ERROR_HELP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      View anchor = findViewById(R.id.preset_applied_error);
      activity().showTooltip(tooltip, anchor);
    } else {
      showDialog(125);
    }
  }

  /**
   * A dominant price in the new arguments is applied at once when a data holder exists; without
   * one the argument stays for processOrderRules.
   */
  @Override
  public void setArguments(Bundle args) {
    super.setArguments(args);
    applyDominantPriceIfNeeded();
  }

  /**
   * Does nothing while the side label is disabled.
   */
  public View.OnClickListener getSideChangeClickListener() {
    return v -> {
      if (m_titleViewManager.isDisabled()) {
        return;
      }
      Contract contract = m_contract;
      ContractDescription2 contractBase = contract != null ? contract.getContractDescription() : null;
      // Also ignored while the label is scrolled. After committing the focused input, it flips
      // only a known side and applies the new side to the restart intent, toolbar, preview,
      // subscription key, sliders, title, performance quantity and credit or debit label, then
      // asks for rules for that side.
      if (!m_titleViewManager.isScrolled()) {
        final OrderEntryDataHolder dataHolder = dataHolder();
        if (dataHolder != null) {
          dataHolder.commitFocusedInput(true);
          if (m_side == 'B' || m_side == 'S') {
            // Example: 'B' becomes 'S' and 'S' becomes 'B'.
            final char s = m_side == 'B' ? 'S' : 'B';
            logger().log(".onCreateViewGuarded Order edit (for " + StringUtils.toStringSafe(contractBase) + "). Side changed. New side: " + s + ". Old side:" + " " + m_side, true);
            m_side = s;
            // The restart intent carries the new side, so a restart keeps the flipped side.
            restartIntent().putExtra("atws.act.contractdetails.orderSide", s);
            updateToolbarColors();
            dataHolder.setOrderPreviewExpanded(false);
            dataHolder.setOrderSide(m_side);
            getSubscription().applyOrderKey(m_side);
            dataHolder.updateSlider(m_transmitSlider);
            dataHolder.updateConfirmSlider(m_transmitModifySlider);
            dataHolder.updatePreviewButton(m_previewButton);
            m_titleViewManager.setSide(m_side);
            onQuantityChanged(dataHolder.getShareQuantity());
            checkLimitPriceCreditDebitLabel();
            reRequestOrderRulesOnSideChange();
          }
        }
      }
    };
  }

  /**
   * Bonds and funds request full rules of type SIDE_CHANGE; every other type requests secondary
   * rules of type ORDER_TYPE_CHANGE.
   */
  public void reRequestOrderRulesOnSideChange() {
    SecType secType = SecType.fromCode(record().getSecType());
    if (SecType.BOND == secType || SecType.FUND == secType) {
      getOrCreateSubscription().requestRules(m_record, m_side, OrderRulesType.SIDE_CHANGE);
    } else {
      requestSecondaryRules(OrderRulesType.ORDER_TYPE_CHANGE, true);
    }
  }

  /**
   * Requests clarification only with a non-blank key from the record or snapshot and an order type
   * that is not a stop type.
   */
  public void requestClarification() {
    String clarificationKey = getRecordOrSnapshot().getClarificationKey();
    if (StringUtils.isNotBlank(clarificationKey) && !OrderTypeToken.isStopType(dataHolder().getTypeToken())) {
      m_belreLiaLogic.addClarificationType(clarificationKey, BelreLiaOrigin.ORDER, OrderSide.fromChar(side()),
                                                    dataHolder().getOrderType(), record().getContract(), dataHolder().getTif());
    }
  }

  /**
   * Posted to the UI thread and skipped when the data holder is gone.
   */
  @Override
  public void onClarificationValueChanged(String value) {
    runOnUiThread(() -> {
      OrderEntryDataHolder dataHolder = dataHolder();
      if (dataHolder != null) {
        dataHolder.setClarification(value);
      }
    });
  }

  public void setFundsOnHold(String fundsOnHold, AccountNotice warning) {
    runOnUiThread(() -> {
      if (dataHolder() != null && getActivity() != null) {
        dataHolder().setFundsOnHold(fundsOnHold, warning);
      } else if (AppConfig.getInstance().isDebug()) {
        logger().warning(".setFundsOnHold not executed. Activity is null");
      }
    });
  }

  public void setBuyingPowerAvailableFunds(BuyingPowerInfo info) {
    runOnUiThread(() -> {
      OrderEntryDataHolder dataHolder = dataHolder();
      if (dataHolder != null && getActivity() != null) {
        dataHolder.updateBuyingPower(info);
      } else if (AppConfig.getInstance().isDebug()) {
        logger().warning(".setBuyingPowerAvailableFunds not executed. Activity is null");
      }
    });
  }

  /**
   * Posted to the UI thread and skipped when detached. It resets the cancel, modify and transmit
   * sliders but not the muni preview slider.
   */
  @Override
  public void resetSliders() {
    runOnUiThread(() -> {
      if (activity() != null) {
        m_cancelSlider.reset();
        m_transmitModifySlider.reset();
        m_transmitSlider.reset();
      } else if (AppConfig.getInstance().isDebug()) {
        logger().warning(".resetSliders not executed. Activity is null");
      }
    });
  }

  /**
   * Mirror of resetSliders for a pending order: the same three sliders are put into the submitted
   * state on the UI thread.
   */
  public void setSlidersSubmitted() {
    runOnUiThread(() -> {
      if (activity() != null) {
        m_cancelSlider.submit();
        m_transmitModifySlider.submit();
        m_transmitSlider.submit();
      } else if (AppConfig.getInstance().isDebug()) {
        logger().warning(".setSlidersSubmitted not executed. Activity is null");
      }
    });
  }

  /**
   * Ignores the context and returns the data holder's current parcel.
   */
  @Override
  public OrderDataParcelable getOrderData(OrderDataParcelable.ParcelableContext context) {
    return dataHolder().toParcelable();
  }

  public void setPricePanelVisibility(boolean visible) {
    if (m_pricePanel != null) {
      m_pricePanel.setRootViewVisible(visible);
    }
  }

  public void syncPageConfigMenu() {
    BaseActivity a = activity();
    if (a != null) {
      a.baseLogic().syncPageConfigMenu();
    }
  }

  public void setOrderSize(double size) {
    OrderEntryDataHolder orderEntryDataHolder = dataHolder();
    if (orderEntryDataHolder != null) {
      orderEntryDataHolder.setQuantity(size);
    }
  }

  public void showManualOrderTimeWarningDialog(AllocationAccount allocationAccount) {
    getOrCreateSubscription().showManualOrderTimeWarning(allocationAccount);
  }

  /**
   * The listener is set before the dialog is shown, under the tag that onCreateViewGuarded looks
   * up after recreation.
   */
  private void showManualCancelAllTimeDialog() {
    ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
    setCancelTimeDialogListener(dialog, manualCancelAllTimeRunnable(dialog));
    dialog.setInitialArguments();
    dialog.show(activity().getSupportFragmentManager(), "manualCancelAllTimeTag");
  }

  /**
   * The dialog's time is read when confirm runs, not when the runnable is made.
   */
  private Runnable manualCancelAllTimeRunnable(ManualCancelTimeDialog dialog) {
    return () -> cancelAllInt(dialog.getValuesInMilliSeconds());
  }

  /**
   * Confirm runs the given action. The other callback hides the loading state and resets the
   * sliders.
   */
  private void setCancelTimeDialogListener(ManualCancelTimeDialog dialog, Runnable onConfirm) {
    dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(onConfirm, () -> {
      getSubscription().setLoadingVisible(false);
      resetSliders();
    }, dialogDismissListener()));
  }

  /**
   * The subscription's order payload is sent as the "order" parameter of the SSO action. When
   * detached, only an error is logged.
   */
  private void openEventTrader() {
    SsoAction ssoAction = SsoAction.getEventTraderAction();
    ssoAction.addParams(Collections.singletonMap("order", getSubscription().getOrderPayload().toString()));
    FragmentActivity activity = getActivity();
    if (activity != null) {
      SsoAuthenticator.launchSsoDefault(activity, ssoAction);
    } else {
      logger().err("openEventTrader. Can't open SSO action. Activity is null");
    }
  }

  /**
   * Requests links only when no POST_TRADE link is known yet. The listener only logs the outcome.
   */
  private void postTradeLinksRequest() {
    RestWebAppType type = RestWebAppType.POST_TRADE;
    if (LinksManager.findLink(type, LinksManager.getInstance().getLinks()) == null) {
      LinksManager.getInstance().requestLinksForType(type, new LinksListener() {
        @Override
        public void report(String reason) {
          logger().err(".postTradeLinksRequest links receive failed. Reason: " + reason);
        }

        @Override
        public void onLinks(Map<String, List<Link>> links) {
          if (CommonUtils2.isLogEnabled()) {
            logger().log(".postTradeLinksRequest links for post trade webapp received");
          }
        }
      });
    }
  }

  public void invokeFullSearch(String query) {
    m_fullSearch.setSearchText(query);
    navigateAway(m_fullSearch);
  }

  @Override
  public void closeRightPanel() {
    if (m_slidingPanel != null) {
      m_slidingPanel.closePane();
    }
  }

  public TransparentSlidingPaneLayout slidingPanel() {
    return m_slidingPanel;
  }

  /**
   * If the subscription has no order listener yet, the chart's subscription becomes that listener.
   * Otherwise the chart is switched to the existing one, so both end up sharing one object.
   */
  public void syncChartPriceSelectSubscription(ChartPriceSelectFragment chart) {
    OrderEditSubscription sub = getOrCreateSubscription();
    ContractJaltaVioFragment activeAccountSub = sub.getOrderListener();
    if (activeAccountSub == null) {
      sub.setChildOrdersListener((ContractJaltaVioFragment) chart.getSubscription());
    } else {
      chart.setSubscription(activeAccountSub);
    }
  }

  /**
   * Finds the chart fragment in the activity layout.
   */
  private void setupChartTrader() {
    FragmentActivity activity = getActivity();
    ChartPriceSelectFragment chartFragment = activity != null
                                             ? (ChartPriceSelectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chart_price_select_fragment)
                                             : null;
    m_chartPriceSelectFragment = chartFragment;
    // Without a chart fragment none of the chart trader views are set, and later calls check for a
    // null fragment or panel.
    if (chartFragment == null) {
      return;
    }
    chartFragment.priceSelectProvider(this);
    syncChartPriceSelectSubscription(m_chartPriceSelectFragment);

    View slidingContentRoot = activity.findViewById(R.id.right_sliding_content_root);
    m_slidingPanel = slidingContentRoot.findViewById(R.id.sliding_panel);
    m_slidingPanel.setSliderFadeColor(AndroidResources.getColor(R.color.price_selector_panel_fade_color));
    View chartTraderContainer = activity.findViewById(R.id.chart_trader_container);
    m_slidingPanelRight = slidingContentRoot.findViewById(R.id.sliding_right);
    m_indicator = chartTraderContainer.findViewById(R.id.chart_trader_indicator);
    m_overlay = chartTraderContainer.findViewById(R.id.overlay);
    RoundFrameLayout chartTraderContent = chartTraderContainer.findViewById(R.id.chart_trader_content);
    float cornerRadius = AndroidResources.getDimensionPixels(R.dimen.chart_trader_corner_radius);
    chartTraderContent.setCornerRadii(cornerRadius, 0.0F, 0.0F, cornerRadius);
    m_tabs = chartTraderContainer.findViewById(R.id.chart_toolbar_tab);
    m_chartTraderBtn = slidingContentRoot.findViewById(R.id.chart_trader_btn);
    // The button opens the pane and hides the keyboard.
    m_chartTraderBtn.setOnClickListener(v -> {
      m_slidingPanel.openPane();
      BaseUIUtil.hideKeyboard(v);
    });
    m_slidingPanel.setPanelSlideListener(m_chartTraderSlideListener);
  }

  /**
   * Ignored when the fragment is no longer usable or there is no right panel.
   */
  @Override
  public void showChartTrader(boolean show) {
    if (getActivityIfSafe() == null) {
      logger().err(".showChartTrader ignored: activity is missing or dead");
      return;
    }
    if (m_slidingPanelRight != null) {
      Boolean chartTraderShown = m_chartTraderShown;
      // Skipped when the requested value equals the applied one. The pending value is applied in a
      // posted task, and a second call before that task runs overwrites it.
      if (chartTraderShown == null || chartTraderShown != show) {
        m_requestedShowChartTrader = show;
        m_slidingPanelRight.post(() -> {
          BaseActivity activity = activity();
          if (activity == null) {
            return;
          }
          // Applies in order: alpha reset, panel visibility, start padding or white background,
          // end padding on the toolbar and root layout, placeholder margin, snapshot button or
          // settings dialog, and then alpha for the pane's current state.
          if (m_requestedShowChartTrader != null) {
            deleteAlpha();
            BaseUIUtil.setVisible(m_slidingPanelRight, m_requestedShowChartTrader);
            if (m_requestedShowChartTrader) {
              updateStartEndPadding(m_slidingPanel.isOpen() ? 0.0F : 1.0F);
            } else {
              m_slidingPanel.setBackgroundColor(ArgbColor.WHITE);
            }
            // Example: showing reserves oe_slider_preview pixels at the end of the toolbar, the
            // root layout and the placeholder, and hiding sets all three back to 0.
            int endPadding = m_requestedShowChartTrader ? AndroidResources.getDimensionPixels(R.dimen.oe_slider_preview) : 0;
            updateEndPadding(activity.getTwsToolbar(), endPadding);
            updateEndPadding(findViewById(R.id.root_layout), endPadding);
            // Keep the transparent area clear of the chart trader handle
            View placeholder = m_slidingPanel.findViewById(R.id.transparent_placeholder);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) placeholder.getLayoutParams();
            layoutParams.setMarginEnd(endPadding);
            placeholder.setLayoutParams(layoutParams);
            if (m_chartPriceSelectFragment != null) {
              if (m_requestedShowChartTrader) {
                m_chartPriceSelectFragment.updateSnapshotButton();
              } else {
                m_chartPriceSelectFragment.hideChartSettingsDialog();
              }
            }
            m_chartTraderShown = m_requestedShowChartTrader;
            m_requestedShowChartTrader = null;
            // A closed pane gets full alpha (1) and an open one gets 0, matching the offsets the
            // slide listener reports.
            applyAlpha(!m_slidingPanel.isOpen() ? 1.0F : 0.0F);
          }
        });
      }
    }
  }

  /**
   * Reads the null state of m_chartTraderShown as hidden.
   */
  private boolean chartTraderShown() {
    return m_chartTraderShown != null && m_chartTraderShown;
  }

  /**
   * Does nothing while the chart trader is hidden.
   */
  private void applyAlpha(float slideOffset) {
    if (chartTraderShown()) {
      m_indicator.setAlpha(slideOffset);
      m_overlay.setAlpha(slideOffset);
      float reverseOffset = 1.0F - slideOffset;
      m_tabs.setAlpha(reverseOffset);
      if (m_chartPriceSelectFragment != null) {
        m_chartPriceSelectFragment.applyAlpha(slideOffset);
      }
      // Example: offset 0.4 gives indicator and overlay alpha 0.4, tabs 0.6, and a background
      // blended 30% (0.6 × 0.5) from white toward gray.
      int backgroundColor = ColorUtils.blendARGB(ArgbColor.WHITE, Color.GRAY, reverseOffset * 0.5F);
      m_slidingPanel.setBackgroundColor(backgroundColor);
    }
  }

  /**
   * Resets every faded view to transparent and the panel background to white, ahead of a
   * visibility change.
   */
  private void deleteAlpha() {
    m_indicator.setAlpha(0.0F);
    m_overlay.setAlpha(0.0F);
    m_tabs.setAlpha(0.0F);
    if (m_chartPriceSelectFragment != null) {
      m_chartPriceSelectFragment.deleteAlpha();
    }
    m_slidingPanel.setBackgroundColor(ArgbColor.WHITE);
  }

  private void updateChartSize() {
    if (m_chartPriceSelectFragment != null) {
      m_chartPriceSelectFragment.updateChartSize();
    }
  }

  /**
   * Example: with oe_slider_preview at 20 px, offset 1 gives 0, offset 0.25 gives 30 and offset 0
   * gives 40 px of start padding.
   */
  private void updateStartEndPadding(float slideOffset) {
    int padding = (int) (AndroidResources.getDimensionPixels(R.dimen.oe_slider_preview) * 2 * (1.0F - slideOffset));
    updateStartPadding(m_slidingPanelRight, padding);
  }

  /**
   * Changes only the start padding and keeps the other sides. Relative padding puts it on the
   * right in right-to-left layouts.
   */
  private static void updateStartPadding(View view, int padding) {
    if (view != null) {
      view.setPaddingRelative(padding, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
    }
  }

  /**
   * Changes only the end padding and keeps the other sides, using relative padding like
   * updateStartPadding.
   */
  private static void updateEndPadding(View view, int padding) {
    if (view != null) {
      view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), padding, view.getPaddingBottom());
    }
  }

  /**
   * Tags under which the two help bottom sheets are found and reused.
   */
  private static final String FRAC_SHARES_HELP_TAG = "fracSharesHelp";
  private static final String MIDPRICE_HELP_TAG = "midPriceHelp";

  private Button m_costImpactButton;
  private View m_lmtPriceEditorHolder;
  private View m_orderButtons;
  private View m_recInvAds;
  private TextView m_recInvAdsText;
  private View m_creditLabel;
  private View m_debitLabel;
  private View m_previewCreditLabel;
  private View m_previewDebitLabel;
  /**
   * Found in onCreateViewGuarded and null before it. The sliders are reset and submitted together
   * as a group.
   */
  private TwsSlider m_transmitSlider;
  private TwsSlider m_cancelSlider;
  private TwsSlider m_transmitModifySlider;
  private FloatingActionButton m_transmitResetModificationsButton;
  private FloatingActionButton m_transmitCancelOrderButton;
  private FloatingActionButton m_previewButton;
  /**
   * A TwsSlider despite its name; it shares m_sliderListener and toggles the preview when
   * submitted.
   */
  private TwsSlider m_muniPreviewButton;
  private View m_eventTraderButtons;
  private AdjustableTextView m_eventTraderOpen;
  private ViewGroup m_comboLegDetails;
  private CountBadge m_legsHeader;
  /**
   * Last side-adjusted legs description drawn. Rebuilding is skipped when a new one matches it,
   * ignoring case.
   */
  private String m_lastLegsDescription;

  private BondDescriptionField m_midaNiaHeader;
  private ComparableBondsHolder m_comparableBondsHeader;

  /**
   * Collapsed when the keyboard first comes up, so the fields have more room.
   */
  private AppBarLayout m_pricePanelHolder;

  /**
   * Side label in the toolbar. It is null if the toolbar has no title view, and it is disabled in
   * edit mode, for crypto and funds, and after submit.
   */
  private OrderSideLabel m_titleViewManager;

  private PerformanceDetailsSection m_performanceDetailsHeader;
  /**
   * Set only by setupChartTrader and null when the activity has no chart fragment.
   */
  private TransparentSlidingPaneLayout m_slidingPanel;
  private FrameLayout m_slidingPanelRight;
  private View m_overlay;
  private View m_tabs;
  private View m_indicator;
  private View m_chartTraderBtn;
  /**
   * Null when the activity layout has no chart fragment; every use checks for that.
   */
  private ChartPriceSelectFragment m_chartPriceSelectFragment;
  private View m_commissionAndCostImpactContainer;
  private TextView m_commissionCostsText;
  /**
   * Built in onCreateViewGuarded and swapped into the commission text by
   * updateCommissionIndicator.
   */
  private SpannableString m_commissionFreeSpannable;
  private SpannableString m_commissionPreviewSpannable;
  private PriceTypePanelViewModel m_pricePanel;
  /**
   * Reused by tag across recreation and receives quantity updates from onQuantityChanged.
   */
  private PerformanceDetailsWebAppFragment m_performanceDetailsWebappFragment;
  /**
   * Created in onViewCreatedGuarded and cleared in onDestroyGuarded.
   */
  private BelreLiaUi m_belreLiaLogic;
}
