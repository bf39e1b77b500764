/*
 * Contract-details chart section. onCreateViewGuarded places a ChartAdapter in the chart holder;
 * the adapter is fed by the chart part of the section subscription. Pausing saves the adapter
 * state into that subscription's bundle. Resuming restores the state and, after a post,
 * resubscribes and resizes. The chart height comes from the surrounding coordinator layout and is
 * recomputed after layout, on resize, when new data needs a resize, and on resume. Dialog 40 is
 * the chart settings dialog; a full-screen button and trader-line clicks open other activities.
 * m_chartAdapter becomes null after destroy or when the record restricts the chart, so every user
 * checks it.
 */
package atws.activity.contractdetails4.section.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.ChildNavigationHost;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLineActions;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import control.MktDataChangeSet;
import control.OrderSide;
import control.Record;

import app.chart.model.TimeSeriesKey;

import contractdetails.chart.ContractDetailsChartSubscription;

import orders.OrderRecord;

import org.json.JSONException;

public class ContractDetails4ChartSectionFragment extends ContractDetails4BaseFragment<ContractDetailsChartSubscription> implements ChartSubscription.ChartPaintCallbackHolder, ChildNavigationHost {
    /**
     * Holds the chart view; its width drives sizing, and it serves as the target for posted
     * callbacks.
     */
    private ViewGroup m_chartHolder;
    /**
     * Null before view creation, after onDestroyGuarded, and after a restrictChart update; every
     * method null-checks it.
     */
    private ChartAdapter m_chartAdapter;
    /**
     * Dialog currently shown, kept so configuration changes can refresh its layout; its dismiss
     * listener clears it.
     */
    private ChartSettingsDialog m_chartSettingsDialog;

    private ChartSubscription<BaseActivity> getChartSubscription() {
        // Uses getOrCreateSubscription so the chart subscription exists even when called from
        // onCreateViewGuarded.
        return  getOrCreateSubscription().getChartSection();
    }

    @Override
    public ChartPaintCallback getChartPaintCallback() {
        // The adapter doubles as the paint callback; the result is null once the adapter is gone.
        return m_chartAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (m_chartSettingsDialog != null) {
            m_chartSettingsDialog.refreshLayout();
        }
    }

    @Override
    public Dialog onCreateDialog(int aId, Bundle aArgs, Activity aActivity) {
        // Id 40 is the chart settings dialog; it is only built while an adapter exists, otherwise
        // the id falls through to super.
        if (aId == 40 && m_chartAdapter != null) {
            boolean isDark = ThemeUtils.isDarkMode(aActivity);
            ChartSettingsDialog dialog = new ChartSettingsDialog(aActivity, m_chartAdapter, fragmentLogic().getContractDetailsData().getRecord(), (AbstractActivityLogic)getSubscription(), isDark);
            // On dismiss, the field is cleared and dialog 40 is removed from the activity, so the
            // next showing builds a new dialog against the current adapter and record.
            dialog.setOnDismissListener(di -> {
                m_chartSettingsDialog = null;
                aActivity.removeDialog(40);
            });
            m_chartSettingsDialog = dialog;
            return dialog;
        }

        return super.onCreateDialog(aId, aArgs, aActivity);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 40) {
            // Reloads settings each time the dialog is shown, not only when it is created.
            if (dialog instanceof ChartSettingsDialog) {
                ((ChartSettingsDialog)dialog).loadSettings();
            }
            return true;
        } else {
            return super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        if (m_chartAdapter != null) {
            // State goes into the subscription's bundle rather than the view, so it is available
            // again in onResumeGuarded.
            Bundle bundle = getChartSubscription().getBundle();
            m_chartAdapter.saveState(bundle);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        ChartSubscription<BaseActivity> chartSubscription = getChartSubscription();
        if (chartSubscription != null) {
            if (m_chartAdapter != null) {
                // Order lines are reset and the trader model disabled before restoring the saved
                // state.
                ChartTraderModel traderModel = chartSubscription.getChartViewInstance();
                traderModel.resetOrderLines();
                traderModel.setEnabled(false);
                Bundle bundle = chartSubscription.getBundle();
                m_chartAdapter.restoreState(bundle);
                m_chartAdapter.setActive(true);
            }
            // Subscribing and sizing are posted to run after the current main-thread work. By then
            // the fragment may have paused, which is why sizing goes through the liveness check.
            m_chartHolder.post(() -> {
                chartSubscription.subscribeToChart();
                updateChartSizeIfLive();
            });
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contract_details_4_chart_section, container, false);
        m_chartHolder = view.findViewById(R.id.chart_holder);

        FragmentActivity activity = getActivity();
        // The adapter needs an activity, so view creation fails outright without one.
        if (activity == null) {
            throw new IllegalStateException("Can't init chart. Activity is null");
        }
        // The anonymous adapter routes resize and data events into updateChartSizeIfLive, so every
        // size change passes the liveness check.
        m_chartAdapter = new ChartAdapter(activity, m_chartHolder, false, getChartSubscription(), ChartView.Mode.contractDetails4, fragmentLogic().getContractDetailsData().getRecord()) {
            private void scheduleChartSizeUpdate() {
                updateChartSizeIfLive();
            }

            @Override
            public void onChartResize() {
                updateChartSizeIfLive();
            }

            @Override
            public void onChartData(TimeSeriesKey key, ChartPaintData dataReceived) {
                super.onChartData(key, dataReceived);
                // Only data flagged as needing a resize triggers a size update, and that update is
                // posted rather than run inline.
                if (dataReceived.needsResize()) {
                    m_chartHolder.post(this::scheduleChartSizeUpdate);
                }
            }

            @Override
            public void onTraderLineClick(ChartTraderLine line, MotionEvent ev) {
                ChartView view = chartView();
                // On a trader-line click, openOrder discards the order side and opens the order
                // editor with the line's price as the parent price.
                ChartTraderLineActions.onLineClick(new ChartTraderLineActions.Callback() {
                    @Override
                    public Context context() {
                        return ContractDetails4ChartSectionFragment.this.getContext();
                    }

                    @Override
                    public void openOrder(Double price, final OrderRecord order, Long lineOrderId, OrderSide orderSide) {
                        openOrderEditActivity(price, order, lineOrderId);
                    }
                }, line, ev, view);
            }
        };
        View chartView = m_chartAdapter.createView();
        m_chartHolder.addView(chartView);

        // Full-screen button; the launch is skipped while paused.
        m_chartAdapter.setFullScreenClickListener((v) -> {
            showFullScreenChart();
        });
        return view;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // One-shot listener: it removes itself first, so only the first layout pass triggers the
        // delayed size refresh.
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (m_chartAdapter == null) {
                    return;
                }

                m_chartHolder.requestLayout();
                // A second size pass runs 1000 ms later, through the static helper, and still
                // passes the liveness check.
                m_chartHolder.postDelayed(() -> refreshChartSize(ContractDetails4ChartSectionFragment.this), 1000);
            }
        });
    }

    private static void refreshChartSize(ContractDetails4ChartSectionFragment fragment) {
        fragment.updateChartSizeIfLive();
    }

    private void updateChartSizeIfLive() {
        // Posted and delayed callbacks can land after the fragment has left the screen. Sizing
        // runs only while the fragment is resumed, added, not destroyed and attached; otherwise
        // the state is logged instead.
        if (isResumed() && isAdded() && !isDestroyed() && getActivity() != null) {
            updateChartSize();
        } else {
            logger().warning(".updateChartSizeIfLive skipped: "
                + "isResumed=" + isResumed()
                + "; isAdded=" + isAdded()
                + "; isDestroyed=" + isDestroyed()
                + "; activity=" + getActivity());
        }
    }

    /**
     * Width is the holder width, and height defaults to the same value, giving a square chart. A
     * different height is computed only when the coordinator, app bar, header container, price
     * panel and market-data holder are all found.
     */
    private void updateChartSize() {
        ChartAdapter chartAdapter = m_chartAdapter;
        if (chartAdapter == null) {
            return;
        }

        int width = m_chartHolder.getWidth();
        logger().debug(".updateChartSize width=" + width);

        int height = width;

        View coord = BaseUIUtil.findViewInAncestors(m_chartHolder, R.id.coordinator);
        if (coord != null) {
            int coordinatorHeight = coord.getMeasuredHeight();
            View appBarLayout = coord.findViewById(R.id.appBarLayout);
            if (appBarLayout != null) {
                int appBarMeasuredHeight = appBarLayout.getMeasuredHeight();
                int appBarHeight = appBarLayout.getHeight();

                View headerContainer = coord.findViewById(R.id.bottom_sheet_header_container);
                if (headerContainer!= null) {
                    int bottomSheetHeaderContainerHeight = headerContainer.getMeasuredHeight();
                    View pricePanel = coord.findViewById(R.id.pricePanel);
                    if (pricePanel != null) {
                        int pricePanelHeight = pricePanel.getMeasuredHeight();

                        View mktDataHolder = pricePanel.findViewById(R.id.mkt_data_holder);
                        if (mktDataHolder != null) {
                            // A market-data holder that is not visible counts as zero height.
                            int mktDataHolderHeight = mktDataHolder.getVisibility() == View.VISIBLE
                                ? mktDataHolder.getMeasuredHeight()
                                : 0;

                            // The app bar minus the market-data holder, and the bottom-sheet
                            // header, are subtracted from the coordinator. Example: coordinator
                            // 2000, app bar 600, market data 200, header 150 gives 2000 - 400 -
                            // 150 = 1450.
                            int availableHeight = coordinatorHeight
                                - (appBarMeasuredHeight - mktDataHolderHeight)
                                - bottomSheetHeaderContainerHeight
                            ;

                            logger().debug(".updateChartSize " +
                                " availableHeight=" + availableHeight +
                                " : coordinatorHeight=" + coordinatorHeight +
                                " - (appBarMeasuredHeight=" + appBarMeasuredHeight +
                                " - mktDataHolderHeight=" + mktDataHolderHeight + ")" +
                                " - bottomSheetHeaderContainerHeight=" + bottomSheetHeaderContainerHeight +
                                ";  appBarHeight=" + appBarHeight +
                                "; pricePanelHeight=" + pricePanelHeight
                            );

                            boolean largerCharts = TwsPersistentSettings.instance.isLargerCharts();
                            // When little room is left, height is derived from width. With width
                            // 1080 the threshold is 270: larger charts use 540, otherwise 270.
                            if (availableHeight < width/4) {
                                int largeUseDenominator = 2;
                                int smallUseDenominator = 4;
                                height = (largerCharts ? width/ largeUseDenominator : width/ smallUseDenominator);
                                logger().debug(".updateChartSize " +
                                    "  small availableHeight:" +
                                    " largerCharts=" + largerCharts +
                                    "; use 1/|" + (largerCharts ? largeUseDenominator : smallUseDenominator) + " of width: " + height
                                );
                            } else {
                                // Otherwise the chart takes all available height with larger
                                // charts, or half of it without; 1450 yields 1450 or 725.
                                height = largerCharts ? availableHeight : availableHeight / 2;
                                logger().debug(".updateChartSize " +
                                    "  largerCharts=" + largerCharts +
                                    " -> height=" + height
                                );
                            }
                        }
                    }
                }
            }
        }

        // Missing views leave the square default in place.
        chartAdapter.setSize(width, height);
    }

    @Override
    public void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            ActivityStateMask activityState = states();
            m_chartAdapter.destroy();
            // Chart data release is requested only when the destroy is not part of saving instance
            // state.
            if (!activityState.isSaveInstanceState()) {
                ChartAdapter.setReleaseData(true);
            }
            m_chartAdapter = null;
        }
    }

    @Override
    public void childNavigation(boolean expandCollapse) {
    }

    @Override
    public String loggerName() {
        return "ContractDetails4ChartSectionFragment";
    }

    private void showFullScreenChart() {
        ActivityStateMask states = states();
        logger().debug(".showFullScreenChart showFullScreenChart() states: " + states);
        if (!states.isPaused()) {
            if (m_chartAdapter != null) {
                // Asks ChartAdapter not to release data before the full-screen chart activity
                // starts.
                ChartAdapter.setReleaseData(false);
            }
            try {
                Activity activity = getActivity();
                startActivity(FullScreenChartActivity.createIntent(activity, false, this, fragmentLogic().getContractDetailsData()));
            } catch (PackageManager.NameNotFoundException e) {
                logger().err(".showFullScreenChart error: " + e, e);
            }
        } else {
            logger().warning(".showFullScreenChart: ContractDetails4ChartSectionFragment is paused");
        }
    }

    @Override
    public void updateFromRecordUi(Record record, MktDataChangeSet changeSet) {
        if (m_chartAdapter != null) {
            // restrictChart can be null, and only an explicit true removes the chart. The adapter
            // is not recreated for this view, so later updates skip both steps.
            Boolean restrictChart = record.restrictChart();
            if (restrictChart != null && restrictChart) {
                logger().warning("got delayed restrictChart flag - hiding chart");
                m_chartAdapter.destroy();
                m_chartAdapter = null;
            }
        }
        if (m_chartAdapter != null) {
            // Forwards each record to the adapter while it exists.
            m_chartAdapter.updateRecord(record);
        }
    }

    @Override
    public ContractDetailsChartSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsModel contractDetailsData, Object... originalBundle) {
        // The chart subscription is built with the section descriptor taken from the fragment
        // logic.
        return new ContractDetailsChartSubscription(key, fragmentLogic, fragmentLogic.getSectionDescriptor(), contractDetailsData);
    }

    private void openOrderEditActivity(Double price, OrderRecord order, Long lineOrderId) {
        // lineOrderId is used only for debug logging; the order and price go on to the editor.
        if (ChartTraderModel.isDebugLog()) {
            logger().debug(".openOrderEditActivity: lineOrderId=" + lineOrderId + "; price=" + price);
        }
        openOrderEditActivity(order, price);
    }

    public void openOrderEditActivity(OrderRecord aOrder, Double aParentOrderPrice) {
        Context context = getContext();
        if (context != null) {
            // The editor intent passes Boolean.TRUE and the parent price, and is started through
            // roRwSwitchLogic. Without a context the call is only logged.
            Intent orderIntent = BaseOrderEditFragment.getStartIntent(context, aOrder, Boolean.TRUE, aParentOrderPrice);
            roRwSwitchLogic().startActivity(orderIntent);
        } else {
            logger().warning("openOrderEditActivity ignored - null context");
        }
    }
}
