package atws.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.OrderEntryDataHolder;
import orders.OrderRulesResponse;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderCallbacks;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.ThemeUtils;

import control.Control;
import control.Record;

/**
 * The chart trader of the order edit screen: a price-select chart of the order's contract whose
 * order lines follow the order entry, and whose lines moved on the chart set the order's prices
 * through the order edit screen (the price select provider). The chart is built once the first
 * record arrives; it owns the ChartAdapter from then until destroy, as the contract details chart
 * section does.
 */
public class ChartPriceSelectFragment extends BaseFragment<ContractJaltaVioFragment> implements ChartSubscription.ChartPaintCallbackHolder {
    private ViewGroup m_chartHolder;
    private ChartAdapter m_chartAdapter;
    private ChartSettingsDialog m_chartSettingsDialog;
    private ChartTraderCallbacks m_priceSelectProvider;
    private Record m_record;
    private boolean m_snapshotMode;

    @Override
    public ChartPaintCallback getChartPaintCallback() {
        return m_chartAdapter;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_price_select, container, false);
        m_chartHolder = view.findViewById(R.id.chart_holder);
        return view;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        startChartIfReady();
    }

    @Override
    public void onDestroyGuarded() {
        hideChartSettingsDialog();
        if (m_chartAdapter != null) {
            ChartSubscription chartSub = chartSubscription();
            if (chartSub != null) {
                chartSub.onAfterStop(this);
            }
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
        super.onDestroyGuarded();
    }

    /**
     * The subscription is the live orders logic of the order's contract: a chart subscription in
     * price select mode under a key of no partition.
     */
    @Override
    public ContractJaltaVioFragment createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        Record record = params.length > 0 && params[0] instanceof Record ? (Record) params[0] : m_record;
        return record != null ? new ContractJaltaVioFragment(record, new ContractJaltaVioFragment.ContractJaltaVioKey(key, -1)) : null;
    }

    /** The order edit screen that supplies the order's prices and takes the prices picked here. */
    public void priceSelectProvider(ChartTraderCallbacks provider) {
        m_priceSelectProvider = provider;
    }

    private ChartSubscription chartSubscription() {
        ContractJaltaVioFragment subscription = getSubscription();
        return subscription != null ? subscription.getSubscriptionView() : null;
    }

    /** Builds the chart for the record held, once the view, the record and an activity are there. */
    private void startChartIfReady() {
        FragmentActivity activity = getActivity();
        if (m_chartAdapter != null || m_chartHolder == null || m_record == null || activity == null) {
            return;
        }
        getOrCreateSubscription(m_record);
        final ChartSubscription chartSub = chartSubscription();
        if (chartSub == null) {
            return;
        }
        m_chartAdapter = new ChartAdapter(activity, m_chartHolder, false, chartSub, ChartView.Mode.priceSelect, m_record) {
            @Override
            public void onLineEvent(ChartTraderLine line, MotionEvent event) {
                super.onLineEvent(line, event);
                // A line let go at a new price gives that price to the order.
                ChartTraderCallbacks provider = m_priceSelectProvider;
                if (provider != null && line.getPriceType() != null && event != null && event.getAction() == MotionEvent.ACTION_UP) {
                    provider.setPrice(line.getPriceType(), line.getEffectivePrice());
                }
            }
        };
        m_chartHolder.addView(m_chartAdapter.getView());
        // Subscribed after a post, so the holder has been laid out and has its size.
        m_chartHolder.post(() -> {
            if (m_chartAdapter == null) {
                return;
            }
            chartSub.onBeforeStart(ChartPriceSelectFragment.this);
            updateChartSize();
            chartSub.subscribeToChart();
        });
    }

    public void updateFromRecord(Record record) {
        m_record = record;
        if (m_chartAdapter != null) {
            m_chartAdapter.updateRecord(record);
        } else if (isResumed()) {
            startChartIfReady();
        }
    }

    public void refreshChart() {
        if (m_chartAdapter != null) {
            m_chartAdapter.refreshChart();
        }
    }

    /**
     * The order entry changed: the chart's order lines follow it, and the chart trader is shown
     * while the price chart is enabled and its setting is on, as the order edit screen starts it.
     */
    public void onOeChange(OrderEntryDataHolder dataHolder, Long orderId, OrderRulesResponse orderRules) {
        ChartSubscription chartSub = chartSubscription();
        if (chartSub != null) {
            chartSub.getChartViewInstance().onOeChange(dataHolder, orderId, orderRules);
            refreshChart();
        }
        ChartTraderCallbacks provider = m_priceSelectProvider;
        if (provider != null) {
            provider.showChartTrader(Control.getInstance().getAllowedFeatures().isPriceChartEnabled() && TwsPersistentSettings.instance.isPriceChartInOe());
        }
    }

    /** The record held supports the chart trader and the order type has prices shown as lines. */
    public boolean isChartTraderSupported(OrderEntryDataHolder dataHolder) {
        return ChartTraderModel.isChartTraderSupported(m_record) && dataHolder != null && ChartTraderModel.hasLinePriceTypes(dataHolder.getTypeToken());
    }

    /** Market data comes as snapshots from now on: the chart is painted again at each snapshot. */
    public void switchToSnapshotMode() {
        m_snapshotMode = true;
        updateSnapshotButton();
    }

    public void updateSnapshotButton() {
        if (m_snapshotMode) {
            refreshChart();
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        // Dialog id 40 is the chart settings dialog; it can only be built while an adapter exists.
        if (id == 40 && m_chartAdapter != null) {
            ChartSettingsDialog dialog = new ChartSettingsDialog(activity, m_chartAdapter, m_record, (AbstractActivityLogic) getSubscription(), ThemeUtils.isDarkMode(activity));
            dialog.setOnDismissListener(di -> {
                m_chartSettingsDialog = null;
                activity.removeDialog(40);
            });
            m_chartSettingsDialog = dialog;
            return dialog;
        }
        return super.onCreateDialog(id, args, activity);
    }

    public void hideChartSettingsDialog() {
        ChartSettingsDialog dialog = m_chartSettingsDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** The chart fades with the chart trader tabs as the pane slides. */
    public void applyAlpha(float slideOffset) {
        View view = getView();
        if (view != null) {
            view.setAlpha(1.0F - slideOffset);
        }
    }

    public void deleteAlpha() {
        View view = getView();
        if (view != null) {
            view.setAlpha(0.0F);
        }
    }

    /** The chart fills its holder. */
    public void updateChartSize() {
        if (m_chartAdapter != null && m_chartHolder != null) {
            m_chartAdapter.setSize(m_chartHolder.getWidth(), m_chartHolder.getHeight());
        }
    }
}
