/*
 * Shows the status of a just-placed order and offers follow-up actions on it, fed by a
 * PostTradeExperienceSubscription built from the fragment's arguments. onViewCreatedGuarded finds
 * the views, wires every action button and adds at most one of the two child web fragments.
 * Subscription callbacks (updateMainOrderFromOrderData, updateFromRecord, orderRequestFailed)
 * refill the status panel, the action buttons and the side panels. m_subscribeState is shared by
 * the success path, the failure path and the calendar visibility rule. Opening the more-details
 * panel starts a chart that subscribes only after layout, and closing it stops the chart.
 */
package atws.activity.orders;

import account.AllocationAccount;
import account.AllocationDataHolder;

import alerts.AlertsUtility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.base.BaseActivity;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.calendar.CalendarFragment;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import atws.activity.melneno.restapiwebapp.posttrade.PostTradeWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.orders.OrderCancelHelper;
import atws.shared.activity.orders.OrderFragmentCallbacks;
import atws.shared.activity.orders.OrderPreviewPresenter;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartView;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.torvitec.TorviTec;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;
import atws.shared.web.WebRequestParams;

import common.BaseUtils;

import app.orders.Contract;

import control.AllowedFeatures;
import control.ColumnDataSource;
import control.Control;
import control.MktDataChangeSet;
import control.Record;

import app.records2.ContractInfo;
import app.records2.OptionsWizardParams;

import app.posttrade.OrderFieldsPanel;

import orders.Order;
import orders.OrderStatusListener;

import app.navigation.AppPlatformHolder;

import app.lorrevik.PostTradeChartSubscription;
import app.lorrevik.PostTradeExperienceSubscription;

import app.resources.AndroidResources;

import app.contract3.SecType;

import utils.CommonUtils2;
import utils.StringUtils;

import org.json.JSONException;

/**
 * Post Trade Experience screen.
 */
public class PostTradeExperienceFragment extends BasePostTradeExperienceFragment<PostTradeExperienceSubscription> implements OrderFragmentCallbacks, ChartSubscription.ChartPaintCallbackHolder {

    /**
     * Key in the saved instance state for whether the more-details panel was visible.
     * onSaveInstanceGuarded writes it and onViewCreatedGuarded reads it back.
     */
    private static final String SHOW_MORE_DETAILS = "SHOW_MORE_DETAILS";
    /**
     * Tags passed to addChildFragmentIfNeeded, so a child fragment that the FragmentManager has
     * already restored under the same tag is not added a second time.
     */
    private static final String CALENDAR_WEBAPP_FRAGMENT_NAME = "CalendarWebappFragment";
    private static final String POSTTRADE_WEBAPP_FRAGMENT_NAME = "PostTradeWebappFragment";

    private TwsToolbar m_toolbar;

    private TextView m_orderStatusDesc;
    private TextView m_orderDescription;
    private TextView m_sizeAndFills;
    private TextView m_upcomingFor;
    private View m_optionBtn;
    private View m_alraFenBtn;
    private Button m_moreDetailsButton;
    private Button m_viewTradesButton;
    private ViewGroup m_chartHolder;
    /**
     * Non-null only between startChart and destroyChartAdapter. Layout callbacks, updateChartSize
     * and updateFromRecord check it for null to tell whether a chart is live.
     */
    private ChartAdapter m_chartAdapter;
    private View m_orderStatusPanel;
    private HorizontalScrollView m_buttonsScroll;
    private View m_moreDetailsPanel;
    private OrderFieldsPanel m_orderDataFields;
    /**
     * Requested state of the more-details panel. It becomes true only when the fade-in animation
     * ends and false as soon as the panel is hidden. Each order update uses it to set the panel's
     * visibility.
     */
    private boolean m_showMoreDetails;
    /**
     * Drives the order action buttons inflated from orderActionsStub. Each action is bound to a
     * handler in onViewCreatedGuarded.
     */
    private OrderActionsViewModel m_orderActionsVM;

    private View m_postTradeWebAppContainer;
    private ViewGroup m_calendarWebAppLayout;
    private View m_orderActionsNewBadgeEnd;
    private View m_tryAlsoContainer;

    /**
     * Immutable holder of an action's name, optional resource id and availability, with
     * record-style accessors that return the public final fields.
     */
    public static class OrderActionParams {

        public final String name;
        public final Integer resId;

        public final OrderActionsViewModel.OrderActionAvailability availability;

        public OrderActionParams(String name, Integer resId, OrderActionsViewModel.OrderActionAvailability availability) {
            this.name = name;
            this.resId = resId;
            this.availability = availability;
        }

        public OrderActionsViewModel.OrderActionAvailability availability() {
            return availability;
        }

        public Integer resId() {
            return resId;
        }

        public String name() {
            return name;
        }
    }

    /**
     * Opens contract details only when the fragment arguments carry a parcelable under
     * "atws.contractdetails.data". With no arguments or no such entry the click does nothing.
     */
    private final View.OnClickListener m_chartClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Parcelable contractDetailsData = null;
            Bundle arguments = getArguments();
            if (arguments != null) {
                contractDetailsData = arguments.getParcelable("atws.contractdetails.data");
            }
            if (contractDetailsData != null) {
                Intent intent = new Intent(activity(), AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
                intent.putExtra("atws.contractdetails.data", contractDetailsData);
                activity().startActivity(intent);
            }
        }
    };

    @Override
    public PostTradeExperienceSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // requireArguments throws IllegalStateException when the fragment has no arguments, so
        // this fragment must always be created with an arguments bundle.
        return new PostTradeExperienceSubscription(key, requireArguments());
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceFragment";
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_trade_experience, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Must run before initCalendarWebapp and initPostTradeWebapp below. Both read
        // getSubscription and only log an error when it is null.
        getOrCreateSubscription();

        m_chartHolder = view.findViewById(R.id.chart_holder);
        m_toolbar = view.findViewById(R.id.twsToolbar0);

        // The toolbar's navigation view acts as back. The null check covers a click that arrives
        // after the fragment has left its activity.
        m_toolbar.getNavigationView().setOnClickListener(_view -> {
            ComponentActivity activity = getActivity();
            if (null != activity) {
                activity.onBackPressed();
            }
        });

        m_orderStatusPanel = view.findViewById(R.id.order_status_panel);
        m_orderStatusDesc = view.findViewById(R.id.order_status_description);
        m_orderDescription = view.findViewById(R.id.order_description);
        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity);
        m_upcomingFor = view.findViewById(R.id.upcomingFor);
        m_orderDataFields = new OrderFieldsPanel(view);
        m_optionBtn = view.findViewById(R.id.options_button);
        m_optionBtn.setOnClickListener(unused -> {
            // Copies the fragment's arguments into the intent and adds the transparent flag. The
            // AlraFen button below uses the same pattern with a different activity class.
            Bundle bundle = new Bundle(getArguments());
            Intent intent = new Intent(getContext(), WebAppComboActivity.class);
            intent.putExtras(bundle);
            intent.putExtra("atws.activity.transparent", true);
            getActivity().startActivity(intent);
        });
        m_alraFenBtn = view.findViewById(R.id.btn_book_trader);
        m_alraFenBtn.setOnClickListener(unused -> {
            Bundle bundle = new Bundle(getArguments());
            Intent intent = new Intent(getContext(), AlraFenActivity.class);
            intent.putExtras(bundle);
            intent.putExtra("atws.activity.transparent", true);
            getActivity().startActivity(intent);
        });
        m_tryAlsoContainer = view.findViewById(R.id.try_also_container);
        ViewStub orderActionsStub = view.findViewById(R.id.orderActionsStub);
        // The display width decides the width-derived value given to the view model. For example,
        // a 1080 px wide display gives (int)(1080 / 2.5) = 432.
        Point outSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(outSize);
        m_orderActionsVM = new OrderActionsViewModel(orderActionsStub, (int) (outSize.x / 2.5), logger());
        // Finishing before starting the modify intent removes this screen from the back stack, so
        // the modify screen does not return here.
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.MODIFY_ORDER, unused1 -> {
            getActivity().finish();
            getActivity().startActivity(createModifyOrderIntent());
        });
        // Dialog 12 asks for confirmation. Its positive button calls cancelOrder, as set up in
        // onCreateDialog.
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.CANCEL_ORDER, unused2 -> activity().showDialog(12));
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.EXIT_STRATEGY, unused3 -> showLorreVikTool());
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.CREATE_ALERT, unused4 -> createAndOpenAlert());
        // Duplicate and opposite orders share placeOrderCopy and differ only in the opposite flag.
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.DUPLICATE_ORDER, unused5 -> placeOrderCopy(false));
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.OPPOSITE_ORDER, unused6 -> placeOrderCopy(true));
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT, unused7 -> createOrModifyTorviTec());
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.OPTION_WIZARD, ignore -> openTortaRex());
        m_orderActionsVM.setActionListener(OrderActionsViewModel.OrderAction.OPTION_CHAIN, ignore -> openOptionChain());

        m_moreDetailsButton = view.findViewById(R.id.more_details_button);
        m_moreDetailsButton.setOnClickListener(unused -> switchMoreDetails());
        m_moreDetailsPanel = view.findViewById(R.id.more_details_panel);
        m_moreDetailsPanel.setVisibility(View.GONE);
        // The panel opens if either the restored state or the persisted setting says so. For
        // example, saved false with the setting true still shows it.
        m_showMoreDetails = null != savedInstanceState && savedInstanceState.getBoolean(SHOW_MORE_DETAILS, false);
        m_showMoreDetails |= TwsPersistentSettings.instance.isPostTradeShowMoreDetails();
        if (m_showMoreDetails) {
            // The panel is GONE at this point, so this takes the show path: it fades in, then the
            // chart starts when the animation ends.
            switchMoreDetails();
        }
        // While the panel is still GONE this sets the MORE_DETAILS label. onAnimationEnd calls it
        // again once the panel becomes visible.
        syncMoreDetailsText();

        m_viewTradesButton = view.findViewById(R.id.view_trades_button);
        m_viewTradesButton.setOnClickListener(unused -> getActivity().startActivity(createViewTradesIntent()));
        m_viewTradesButton.setText(StringUtils.capitalizeWords(AndroidResources.getString(R.string.VIEW_TRADES)));
        // Stays hidden until localUpdateMainOrderFromOrderData sees the status "Filled".
        m_viewTradesButton.setVisibility(View.GONE);
        m_orderActionsNewBadgeEnd = view.findViewById(R.id.order_actions_new_badge_end);
        m_buttonsScroll = view.findViewById(R.id.order_actions_scroll);
        // The new-badge alpha tracks horizontal scrolling. The view model computes it from scrollX
        // relative to recurring_investment_container. If either view is missing from the layout,
        // only an error is logged.
        if (null != m_orderActionsNewBadgeEnd &&
                null != m_buttonsScroll) {
            m_buttonsScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    m_orderActionsNewBadgeEnd.setAlpha(m_orderActionsVM.computeBadgeAlpha(scrollX, R.id.recurring_investment_container, v)));
        } else {
            logger().err("Can't setup scroll listener for order actions buttons. m_orderActionsNewBadgeEnd is: " + m_orderActionsNewBadgeEnd +
                    " m_buttonsScroll  is: " + m_buttonsScroll);
        }
        Button thatDontShowThisAgain = view.findViewById(R.id.do_not_show_again_button);
        // Dialog 179 confirms turning the post-trade screen off (see onCreateDialog).
        thatDontShowThisAgain.setOnClickListener(unused -> activity().showDialog(179));
        // The two web panels are exclusive: the calendar is added only when the post-trade web app
        // feature is off. applyCalendarVisibility then hides the calendar until the order status
        // has succeeded.
        initCalendarWebapp(view);
        initPostTradeWebapp(view);
        applyCalendarVisibility();
    }

    /**
     * Adds the child only when no fragment with this tag exists. After a configuration change the
     * restored child is reused. commit is asynchronous, so the child appears on a later frame.
     */
    private void addChildFragmentIfNeeded(String fragmentKey, int fragmentContainerId, Class<? extends Fragment> fragmentCls, Bundle bundle) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.findFragmentByTag(fragmentKey) == null) {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.add(fragmentContainerId, fragmentCls, bundle, fragmentKey).commit();
        }
    }

    /**
     * Runs only when the post-trade web app feature is on and the layout has the container. The
     * child fragment is keyed by the subscription's conid-exchange.
     */
    private void initPostTradeWebapp(View view) {
        m_postTradeWebAppContainer = view.findViewById(R.id.post_trade_exp_webapp_frag_container);
        AllowedFeatures f = Control.getInstance().getAllowedFeatures();
        if (f.isPostTradeWebApp() && m_postTradeWebAppContainer != null) {
            OrderPreviewPresenter subscription = getSubscription();
            if (subscription != null) {
                BaseUIUtil.setVisible(m_postTradeWebAppContainer, true);
                addChildFragmentIfNeeded(POSTTRADE_WEBAPP_FRAGMENT_NAME,
                        R.id.post_trade_exp_webapp_frag_container,
                        PostTradeWebAppFragment.class,
                        PostTradeWebAppFragment.createBundle(subscription.getConidExchange()));
            } else {
                logger().err(".initCalendarWebapp can't init PostTrade webapp. Subscription is null");
            }
        }
    }

    /**
     * Adds the calendar child in simplified mode for the order's conid-exchange, but only if the
     * post-trade web app is off, the calendar is allowed and the layout exists. Visibility is left
     * to applyCalendarVisibility.
     */
    private void initCalendarWebapp(View view) {
        m_calendarWebAppLayout = view.findViewById(R.id.calendar_webapp_layout);
        AllowedFeatures f = Control.getInstance().getAllowedFeatures();
        if (!f.isPostTradeWebApp() &&
                f.isCalendar() &&
                m_calendarWebAppLayout != null) {
            OrderPreviewPresenter subscription = getSubscription();
            if (subscription != null) {
                WebRequestParams params = new WebRequestParams();
                params.setConidExStr(subscription.getConidExchange().toString());
                params.setSimplifiedMode(true);
                Bundle bundle = new Bundle();
                bundle.putParcelable("atws.activity.webapp.url.data", params);
                addChildFragmentIfNeeded(CALENDAR_WEBAPP_FRAGMENT_NAME,
                        R.id.calendar_webapp_frag_container,
                        CalendarFragment.class,
                        bundle);
            } else {
                logger().err(".initCalendarWebapp can't init Calendar webapp. Subscription is null");
            }
        }
    }

    /**
     * Decides whether the calendar panel should be shown or hidden
     * based on the order status state and allowed features.
     */
    private void applyCalendarVisibility() {
        // Layouts without the calendar panel skip the rule entirely.
        if (null == m_calendarWebAppLayout) {
            return;
        }
        PostTradeExperienceSubscription subscription = getSubscription();
        // Shows the calendar only when the order status succeeded, a subscription exists, the
        // post-trade web app is off and PortfolioUtils treats the security type as special. Every
        // other case hides it.
        if (m_subscribeState == OrderStatusRequest.SUCCEEDED &&
                subscription != null &&
                !Control.getInstance().getAllowedFeatures().isPostTradeWebApp()) {
            SecType secType = subscription.getSecType();
            boolean specialStatus = PortfolioUtils.isSpecialStatus(secType);
            BaseUIUtil.setVisible(m_calendarWebAppLayout, specialStatus);
        } else {
            BaseUIUtil.setVisible(m_calendarWebAppLayout, false);
        }
    }

    /**
     * call this in case order is failed to display some specific error message
     */
    private void applyFailStateIfNeeded() {
        // Applies only in the FAILED state. It replaces the status text with ERR_ORDER_SUBMIT and
        // hides the description, fills, details button, try-also, both web panels and the action
        // buttons.
        if (m_orderStatusPanel != null &&
                m_subscribeState == OrderStatusRequest.FAILED) {
            updateOrderStatusIcon(OrderIconStatus.FAILED);
            m_orderStatusPanel.setVisibility(View.VISIBLE);
            this.m_orderDescription.setVisibility(View.GONE);
            m_orderStatusDesc.setVisibility(View.VISIBLE);
            m_orderStatusDesc.setText(AndroidResources.getString(R.string.ERR_ORDER_SUBMIT));
            m_sizeAndFills.setVisibility(View.GONE);
            m_moreDetailsButton.setVisibility(View.GONE);
            BaseUIUtil.setVisible(m_tryAlsoContainer, false);
            BaseUIUtil.setVisible(m_calendarWebAppLayout, false);
            BaseUIUtil.setVisible(m_postTradeWebAppContainer, false);
            BaseUIUtil.setVisible(m_buttonsScroll, false);
        }
    }

    @Override
    public void onNewIntent() {
        super.onNewIntent();
        // A new intent means a new order. Clearing the fields and dropping back to SUBSCRIBED
        // stops the previous order's success or failure state from carrying over.
        if (m_orderDataFields != null) {
            m_orderDataFields.clearColumns();
        }
        m_subscribeState = OrderStatusRequest.SUBSCRIBED;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Order matters here: the calendar rule runs first, so a failed order's hiding of the
        // calendar wins.
        applyCalendarVisibility();
        applyFailStateIfNeeded();
    }

    @Override
    public View findViewById(int viewId) {
        return super.findViewById(viewId);
    }

    /**
     * Shows or hides the more details panel with the chart.
     */
    private void switchMoreDetails() {
        // Captured before anything changes, so both the animation listener and the hide branch
        // below act on the state the panel had at click time.
        final boolean wasVisible = m_moreDetailsPanel.getVisibility() == View.VISIBLE;
        // The alpha animates over 500 ms. When showing, the panel stays GONE until onAnimationEnd
        // makes it visible and starts the chart. getActivityIfSafe skips that work if the fragment
        // is detached by then. The listener does nothing when hiding.
        m_moreDetailsPanel.animate().alpha(wasVisible ? 0f : 1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivityIfSafe() != null &&
                        !wasVisible) {
                    m_moreDetailsPanel.setVisibility(View.VISIBLE);
                    syncMoreDetailsText();
                    m_showMoreDetails = true;
                    m_chartHolder.requestLayout();
                    startChart();
                    // Posting lets the layout requested above happen first, so the adapter gets
                    // the holder's real size instead of zero.
                    m_moreDetailsPanel.post(PostTradeExperienceFragment.this::updateChartSize);
                }
            }
        });
        // Hiding is immediate: the panel goes GONE and the chart is unsubscribed and destroyed
        // without waiting for the animation.
        if (wasVisible) {
            m_moreDetailsPanel.setVisibility(View.GONE);
            syncMoreDetailsText();
            m_showMoreDetails = false;
            stopChart();
        }
        // Persists the new state, so the next post-trade screen opens the panel the same way.
        TwsPersistentSettings.instance.setPostTradeShowMoreDetails(!wasVisible);
    }

    private void syncMoreDetailsText() {
        // The label follows the panel's current visibility, so callers must change visibility
        // before calling this.
        String msg = StringUtils.capitalizeWords(AndroidResources.getString(m_moreDetailsPanel.getVisibility() == View.VISIBLE ? R.string.HIDE_DETAILS : R.string.MORE_DETAILS));
        m_moreDetailsButton.setText(msg);
    }

    /**
     * Creates the chart adapter and adds its view to the holder. If the subscription, its chart
     * subscription or hasChart() is missing or false, the holder is hidden and no adapter is made.
     */
    private void startChart() {
        CommonUtils2.logDebug("PostTradeExperienceFragment.startChart()");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            CommonUtils2.logErrorMessage("PostTradeExperienceFragment.startChart() aborted. Activity is null");
            return;
        }

        final PostTradeExperienceSubscription s = getSubscription();
        PostTradeChartSubscription cs = (s != null) ? s.getChartSubscription() : null;
        if (cs == null || !s.hasChart()) {
            m_chartHolder.setVisibility(View.GONE);
            return;
        }

        m_chartHolder.setVisibility(View.VISIBLE);

        m_chartAdapter = new ChartAdapter(activity, m_chartHolder, false, cs, ChartView.Mode.postTradeExperience, s.getRecord());
        m_chartAdapter.setClickListener(m_chartClickListener);
        View chartView = m_chartAdapter.getChartView();
        m_chartHolder.addView(chartView);

        // Market data is requested only after the holder's first global layout, when it has
        // dimensions. The listener removes itself, so it fires once. A null adapter means
        // stopChart ran before layout, and then nothing subscribes.
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (m_chartAdapter == null) {
                    return;
                }

                m_chartHolder.requestLayout();

                // Deferred once more, so the requestLayout above completes before sizing and
                // subscribing.
                m_chartHolder.post(this::subscribeChart);
            }

            // Reads the subscription again because it may have changed since startChart.
            // onBeforeStart receives this fragment, whose getChartPaintCallback returns the
            // adapter. The size is applied before the record's contract is subscribed.
            private void subscribeChart() {
                final PostTradeExperienceSubscription s = getSubscription();
                PostTradeChartSubscription cs = (s != null) ? s.getChartSubscription() : null;
                if (m_chartAdapter == null || cs == null) {
                    return;
                }
                cs.onBeforeStart(PostTradeExperienceFragment.this);
                updateChartSize();
                final Record record = s.getRecord();
                cs.subscribe(record.getContract(), record);
            }
        });
    }

    /**
     * Hides the holder, unsubscribes the chart by the record's conidEx when a record exists, then
     * tears down the adapter.
     */
    private void stopChart() {
        if (m_chartHolder != null) {
            m_chartHolder.setVisibility(View.GONE);
        }
        PostTradeExperienceSubscription s = getSubscription();
        ColumnDataSource record = s != null ? s.getRecord() : null;
        if (record != null) {
            KeyedSubscriber cs = s.getChartSubscription();
            if (cs != null) {
                cs.doUnsubscribe(record.getConidEx(), true);
            }
        }
        destroyChartAdapter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(int id, final Bundle args, final Activity activity) {

        // Handles dialog ids 179, 12 and 25. Any other id, or a null result, falls through to the
        // superclass.
        final Dialog dialog;
        switch (id) {
            case 179:
                dialog = BaseUIUtil.createDialogWithDefaults(
                        activity,
                        AndroidResources.getString(R.string.DO_NOT_SHOW_POST_TRADE_WARNING_),
                        R.string.CONFIRM,
                        R.string.CANCEL,
                        () -> {
                            // On confirm, the post-order status screen is turned off both on the
                            // platform and in the persisted settings, then the activity closes.
                            // Cancel has no action.
                            Control
                                    .getInstance().getPlatform().setPostOrderStatus(activity, false);
                            TwsPersistentSettings.instance.setPostOrderStatusScreen(false);
                            activity.finish();
                        },
                        null
                );
                dialog.setTitle(R.string.DISABLE_POST_ORDER_SCREEN);
                break;
            case 12:
                dialog = BaseUIUtil.createDialogWithDefaults(
                        activity,
                        AndroidResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                        R.string.YES, R.string.NO,
                        this::cancelOrder,
                        () -> activity.removeDialog(12)
                );
                break;
            case 25: {
                // args must be non-null here. The account is looked up by the
                // "atws.act.order.account" entry, and activation is reported back to the
                // subscription.
                dialog = AlertsUtility.createAlertActivationDialog(
                        activity,
                        AllocationDataHolder.findAccountByIdOrName(args.getString("atws.act.order.account")),
                        () -> getSubscription().onAlertActivated());
            }
            break;
            default:
                dialog = null;
        }
        return dialog != null ? dialog : super.onCreateDialog(id, args, activity);
    }

    /**
     * Returns silently without a subscription or record. Otherwise it starts the intent from
     * createOrderIntent, built from the record's ContractInfo.
     */
    private void openOptionChain() {
        PostTradeExperienceSubscription s = getSubscription();
        if (s == null) {
            return;
        }
        Record record5 = s.getRecord();
        if (record5 == null) {
            return;
        }
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.startActivity(AppPlatformHolder.getActivityClassProvider().createOrderIntent(activity, ContractInfo.Factory.fromRecord(record5)));
        } else {
            logger().err(".openOptionChain can't open Options Chain tool. Activity is null.");
        }
    }

    private void openTortaRex() {
        PostTradeExperienceSubscription s = getSubscription();
        if (s == null) {
            return;
        }
        Record record5 = s.getRecord();
        if (record5 == null) {
            return;
        }
        ColumnDataSource record0 = s.getRecord();
        String conid = record5.getConid();
        // A record whose security type is a future or a future option gives FUTURES_OPTIONS. Every
        // other type gives OPTIONS, and its code goes into OptionsWizardParams.
        SecType orderSecType = SecType.isFutureOrFop(SecType.fromCode(record0.getSecType())) ? SecType.FUTURES_OPTIONS : SecType.OPTIONS;
        String underlyingSymbol = record5.getUnderlyingSymbol();
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.startActivity(AppPlatformHolder.getActivityClassProvider().createTradeIntent(activity, new OptionsWizardParams(conid, orderSecType.getCode(), underlyingSymbol)));
        } else {
            logger().err(".openTortaRex can't open Options Wizard. Activity is null.");
        }
    }

    /**
     * Builds the contract from the hosting activity's intent and passes the subscription key, the
     * current order id and the order side.
     */
    private void showLorreVikTool() {
        Activity activity = getActivity();
        if (activity != null) {
            final Contract contract = Contract.fromIntent(activity.getIntent());
            OrderActionsHelper.showLorreVik(activity, createSubscriptionKey(), contract, m_orderId, getOrderSide());
        }
    }

    /**
     * Does nothing unless order data is loaded and the fragment has arguments. The account is
     * passed only when it is an AllocationAccount, otherwise null.
     */
    private void createAndOpenAlert() {
        PostTradeExperienceSubscription s = getSubscription();
        if (s == null) {
            return;
        }
        AllocationAccount account = null;
        final Order orderData = s.getOrderEntryData();
        final Bundle activityArgs = getArguments();
        if (orderData != null &&
                orderData.hasData() &&
                activityArgs != null) {
            Activity activity = activity();
            Contract srcContract = activityArgs.getParcelable("atws.contractdetails.data");
            if (orderData.getAccount() instanceof AllocationAccount) {
                account = (AllocationAccount) orderData.getAccount();
            }
            Intent intent = OrderActionsHelper.createAlertIntent(activity, srcContract, s.getSecType().getCode(), account);
            activity.startActivity(intent);
        }
    }

    /**
     * The helper is built on this fragment as its OrderFragmentCallbacks, so it calls back into
     * cancelIsAllowed, cancelStarted and cancelOrderProcessor below.
     */
    private void cancelOrder() {
        OrderCancelHelper h = new OrderCancelHelper(this);
        AllocationAccount account = null;
        final PostTradeExperienceSubscription s = getSubscription();
        final Order orderData = s != null ? s.getOrderEntryData() : null;
        if (orderData != null &&
                orderData.hasData()) {
            account = (AllocationAccount) orderData.getAccount();
            h.cancelOrder(account);
        } else {
            CommonUtils2.logErrorMessage("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing");
        }
    }

    /**
     * orderData may be null and is passed to the helper unchanged. The opposite flag picks a
     * same-side or reversed copy.
     */
    private void placeOrderCopy(boolean opposite) {
        PostTradeExperienceSubscription s = getSubscription();
        final Order orderData = s != null ? s.getOrderEntryData() : null;
        OrderActionsHelper.placeOrderCopy(getActivity(), getArguments(), orderData, opposite, true);
    }

    /**
     * Copies the holder's pixel size into the adapter. Before the first layout both values are 0,
     * so callers defer it with post or postDelayed.
     */
    private void updateChartSize() {
        if (m_chartAdapter != null && m_chartHolder != null) {
            int width = m_chartHolder.getWidth();
            int height = m_chartHolder.getHeight();
            CommonUtils2.logMessage("PostTradeExperienceFragment.updateChartSize chartHolder: width=" + width + "; height=" + height);
            m_chartAdapter.setSize(width, height);
        }
    }

    /**
     * Fills the order status panel and order actions from the subscription's order data.
     */
    private void localUpdateMainOrderFromOrderData() {
        // Order data with content marks the request SUCCEEDED and fills the screen. Without it the
        // state returns to SUBSCRIBED and the icon shows loading.
        PostTradeExperienceSubscription s = getSubscription();
        final Order orderData = s != null ? s.getOrderEntryData() : null;

        if (orderData != null &&
                orderData.hasData() &&
                m_orderStatusDesc != null) {
            m_subscribeState = OrderStatusRequest.SUCCEEDED;
            final String description;
            BaseUIUtil.setVisible(m_buttonsScroll, true);
            // The status message's order id wins. When it differs from m_orderId, the change is
            // logged and m_orderId is replaced, so later actions such as the LorreVik tool use the
            // new id.
            final Long orderIdFromMessage = orderIdFromStatusMessage();
            if (!BaseUtils.equalObjects(orderIdFromMessage, m_orderId)) {
                logger().warning("localUpdateMainOrderFromOrderData: orderId changed " + m_orderId + " -> " + orderIdFromMessage);
                m_orderId = orderIdFromMessage;
            }
            String orderStatus = BaseUtils.toStringSafe(orderData.getStatus());
            String initialStatus = BaseUtils.toStringSafe(orderData.initialStatus());
            // A non-empty initial status is shown as is. Otherwise the current status fills
            // ORDER_HAS_STATUS, for example "Submitted" when the initial status is empty.
            if (BaseUtils.isNotEmptyText(initialStatus)) {
                m_orderStatusDesc.setText(initialStatus);
            } else {
                m_orderStatusDesc.setText(String.format(AndroidResources.getString(R.string.ORDER_HAS_STATUS), orderStatus));
            }
            String customerOrderDesc = BaseUtils.notNull(orderData.customerDescription());
            // The customer description is preferred. An empty one falls back to the order
            // description, and null becomes empty text.
            description = BaseUtils.isEmpty(customerOrderDesc) ? BaseUtils.notNull(orderData.description()) : customerOrderDesc;
            m_orderDescription.setText(description);
            m_sizeAndFills.setText(BaseUtils.toStringSafe(orderData.sizeAndFills()));

            // The icon comes from exact status text: "Filled" gives FILLED, "Cancelled" or
            // "PendingCancel" gives CANCELLED, and anything else, such as "PreSubmitted", gives
            // SUBMITTED.
            final boolean orderFilled = BaseUtils.equalStrings("Filled", orderStatus);
            final boolean orderCancelled = BaseUtils.equalStrings("Cancelled", orderStatus) ||
                    BaseUtils.equalStrings("PendingCancel", orderStatus);

            updateOrderStatusIcon(orderFilled ? OrderIconStatus.FILLED : orderCancelled ? OrderIconStatus.CANCELLED : OrderIconStatus.SUBMITTED);
            m_moreDetailsButton.setVisibility(View.VISIBLE);
            // Reapplied on every update, so the panel keeps the state requested by
            // switchMoreDetails or restored at creation.
            m_moreDetailsPanel.setVisibility(m_showMoreDetails ? View.VISIBLE : View.GONE);
            m_viewTradesButton.setVisibility(orderFilled ? View.VISIBLE : View.GONE);
            Record record = s.getRecord();
            m_upcomingFor.setText(String.format(AndroidResources.getString(R.string.UPCOMING_FOR),
                    BaseUIUtil.applyBidi(
                            BaseUtils.notNull(orderData.symbol())
                    )));
            m_orderActionsVM.update(orderData, record, s.getRecord());
            // Sets the badge alpha for the current scroll position, since the scroll listener only
            // fires on movement.
            if (null != m_orderActionsNewBadgeEnd) {
                m_orderActionsNewBadgeEnd.setAlpha(m_orderActionsVM.computeBadgeAlpha(m_buttonsScroll.getScrollX(), R.id.recurring_investment_container, m_buttonsScroll));
            } else {
                logger().err("Can't setup initial transparency for new badge");
            }
            m_orderDataFields.populate(s);
            updateTorviTec(record);
            updateTryAlsoVisibility(record);
            // Called on each successful update. The cast requires the order's account to be an
            // AllocationAccount.
            AlertsUtility.showFirstTradeAlertDialog(activity(), (AllocationAccount) orderData.getAccount());
            applyCalendarVisibility();
            // In right-to-left layouts the buttons are scrolled to their right end once. The tag
            // marks the scroll view, so the listener is installed only on the first successful
            // update. The scroll waits 500 ms after the first layout.
            if (BaseUIUtil.isRtl() && m_buttonsScroll.getTag() == null) {
                m_buttonsScroll.setTag(new Object());
                m_buttonsScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        m_buttonsScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        m_buttonsScroll.postDelayed(this::scrollToEnd, 500);
                    }

                    private void scrollToEnd() {
                        m_buttonsScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        } else {
            m_subscribeState = OrderStatusRequest.SUBSCRIBED;
            updateOrderStatusIcon(OrderIconStatus.LOADING);
        }
    }

    /**
     * With the post-trade web app on, the try-also container stays hidden. Otherwise each button
     * follows its PortfolioUtils check, and the container shows if at least one button does.
     */
    private void updateTryAlsoVisibility(Record contract) {
        boolean shouldDisplay = false;
        if (!Control.getInstance().getAllowedFeatures().isPostTradeWebApp()) {
            boolean isModifiable = PortfolioUtils.isModifiable(contract);
            m_alraFenBtn.setVisibility(isModifiable ? View.VISIBLE : View.GONE);
            boolean hasMatchinTag = PortfolioUtils.hasMatchingTag(contract);
            m_optionBtn.setVisibility(hasMatchinTag ? View.VISIBLE : View.GONE);
            shouldDisplay = isModifiable || hasMatchinTag;
            BaseUIUtil.setVisible(m_tryAlsoContainer, shouldDisplay);
        } else {
            BaseUIUtil.setVisible(m_tryAlsoContainer, shouldDisplay);
        }
    }

    @Override
    public void updateMainOrderFromOrderData() {
        // Hops to the UI thread. isAdded skips the update if the fragment was removed before the
        // posted task ran.
        BaseTwsPlatform.post(() -> {
            if (isAdded()) {
                localUpdateMainOrderFromOrderData();
            }
        });
    }

    @Override
    public void orderRequestFailed(String error) {
        // Posted like the success path, so the FAILED state and its view changes are applied on
        // the UI thread.
        BaseTwsPlatform.post(() -> {
            m_subscribeState = OrderStatusRequest.FAILED;
            applyFailStateIfNeeded();
        });
    }

    /**
     * Update RI button and related UI.
     * if record is empty or recurring investments are not loaded - do nothing.
     * Can be called on each update.
     *
     * @param record - contract on constructing RI - orders contract.
     */
    @Override
    public void updateTorviTec(Record record) {
        // Nothing changes while the TorviTec manager is empty or loading. Otherwise the button
        // reads modify or create, depending on whether an earliest TorviTec exists for the
        // contract's conid.
        if (record != null &&
                !TorviTecManager.getInstance().isEmptyOrLoading()) {
            TorviTec ri = TorviTecManager.getInstance().getEarliestInvestment(record.getContract().getConId());
            boolean riExists = ri != null;
            ((TextView) m_orderActionsVM.getActionView(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT)).setText(riExists ? R.string.RI_MODIFY : R.string.RI_CREATE_SHORT);
            // Both new badges show only when showTorviTec allows this record, none exists yet and
            // the post-trade ads setting is enabled.
            boolean isRecurringButtonVisible = showTorviTec(record) && !riExists &&
                    TwsPersistentSettings.instance.isRecurringInvestmentsPostTradeAds();
            BaseUIUtil.setVisible(findViewById(R.id.recurring_investment_new_badge), isRecurringButtonVisible);
            BaseUIUtil.setVisible(m_orderActionsNewBadgeEnd, isRecurringButtonVisible);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The 50 ms delay gives the holder time to take its new size after rotation before the
        // chart is resized.
        m_moreDetailsPanel.postDelayed(this::updateChartSize, 50);
    }

    @Override
    public BaseActivity activity() {
        // The cast means the hosting activity must be a BaseActivity, or this throws
        // ClassCastException.
        return (BaseActivity) getActivity();
    }

    @Override
    public void updateFromRecord(Record record) {
        // Binds the new record to the subscription and feeds the live chart, if any, then
        // refreshes the screen directly rather than through a post.
        super.updateFromRecord(record);
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.bindRecord(record);
        }
        if (m_chartAdapter != null) {
            m_chartAdapter.updateRecord(record);
        }
        localUpdateMainOrderFromOrderData();
    }

    public TwsToolbar toolbar() {
        return m_toolbar;
    }

    /**
     * Clears the holder, tells the chart subscription it stopped, and nulls the adapter. The null
     * is what pending layout callbacks test before subscribing.
     */
    private void destroyChartAdapter() {
        if (m_chartHolder != null) {
            m_chartHolder.removeAllViews();
        }
        if (m_chartAdapter != null) {
            PostTradeExperienceSubscription s = getSubscription();
            PostTradeChartSubscription cs = (s != null) ? s.getChartSubscription() : null;
            if (cs != null) {
                cs.onAfterStop(this);
            }
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    @Override
    public void onDestroyGuarded() {
        // Tears down the chart before the base class runs its own destruction.
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saves the panel's actual visibility rather than m_showMoreDetails. During a fade-in the
        // panel is still GONE, so false is saved.
        outState.putBoolean(SHOW_MORE_DETAILS, m_moreDetailsPanel.getVisibility() == View.VISIBLE);
    }

    @Override
    public ChartPaintCallback getChartPaintCallback() {
        // Returns null whenever no chart is running.
        return m_chartAdapter;
    }

    public void updateFromUnderlyingRecord(Record rec, MktDataChangeSet mdChangedFields) {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            // Refreshes the option actions from the subscription's record, not from the underlying
            // record passed in.
            m_orderActionsVM.updateOptionActions(subscription.getRecord(), subscription.getRecord());
        }
    }

    public void updateFromLegRecord(Record updatedLegRec, MktDataChangeSet mdChangedFields) {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            // Same refresh as for underlying updates, again taken from the subscription's record.
            m_orderActionsVM.updateOptionActions(subscription.getRecord(), subscription.getRecord());
        }
    }

    @Override
    public void cancelStarted() {
        // The cancel callbacks delegate to the subscription. Without one, cancelStarted is ignored
        // and cancelIsAllowed is false.
        OrderPreviewPresenter p = getSubscription();
        if (p != null) {
            p.onCancelStarted();
        }
    }

    @Override
    public boolean cancelIsAllowed() {
        OrderPreviewPresenter p = getSubscription();
        // Cancelling is allowed only when the subscription can preview the order.
        return p != null && p.canPreviewOrder();
    }

    @Override
    public OrderStatusListener cancelOrderProcessor() {
        return getSubscription();
    }

    @Override
    public void displayCESIfNeeded() {
        // Shows the customer effort score sheet in this fragment's child manager only when its
        // trigger matches the given id.
        BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches(
                "367669969",
                getChildFragmentManager());
    }
}
