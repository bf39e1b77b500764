package atws.chart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.Collections;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.orders.Contract;
import app.records.RecordRouter;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.ChildNavigationHost;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartAdapter;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLineActions;
import atws.shared.chart.ChartView;
import atws.shared.persistent.TwsPersistentSettings;
import control.Control;
import control.OrderSide;
import control.Record;
import orders.OrderRecord;

/**
 * Shows the chart of a contract over the whole screen. The chart state of the contract details
 * screen that opened it is taken over by FullScreenChartFragment.
 */
public class FullScreenChartActivity extends BaseActivity<FullScreenChartFragment> implements ChartSubscription.ChartHostActivity {

    private static final String PRICE_SELECT_MODE = "atws.chart.price_select_mode";
    private static final String DETAILS_ID = "atws.chart.details_id";
    private static final String SECTION_KEY = "atws.chart.section_key";
    private static final String TRADING_VIEW = "atws.chart.trading_view";

    private FullScreenChartFragment m_subscription;
    private FrameLayout m_chartHolder;
    private ChartAdapter m_chartAdapter;
    private TradingViewChartWebAppFragment m_webChart;

    /**
     * The key of the host (the details activity, or the chart section of ContractDetailsActivity4)
     * gives the details id and the section key that let the chart state be found again.
     * Throws NameNotFoundException when this screen is not declared in the manifest.
     */
    public static Intent createIntent(Activity activity, boolean priceSelectMode, ChildNavigationHost host, ContractDetailsModel cdData)
            throws PackageManager.NameNotFoundException {
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, FullScreenChartActivity.class), 0);
        BaseSubscription.SubscriptionKey hostKey = host.createSubscriptionKey();
        String sectionPrefix = ContractDetails4ChartSectionFragment.class.getName() + "_";
        String sectionKey = hostKey.getName().startsWith(sectionPrefix) ? hostKey.getName().substring(sectionPrefix.length()) : null;
        Intent intent = new Intent(activity, FullScreenChartActivity.class);
        intent.putExtra(Contract.DATA_KEY, cdData.getDataSource());
        intent.putExtra(PRICE_SELECT_MODE, priceSelectMode);
        intent.putExtra(DETAILS_ID, hostKey.getCounter());
        intent.putExtra(SECTION_KEY, sectionKey);
        intent.putExtra(TRADING_VIEW, TwsPersistentSettings.instance.isTradingViewChart());
        return intent;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        Intent intent = getIntent();
        ContractDetailsModel cdData = new ContractDetailsModel(intent);
        Record record = cdData.getRecord();
        boolean tradingView = intent.getBooleanExtra(TRADING_VIEW, false);
        m_subscription = locateSubscription();
        if (m_subscription == null) {
            m_subscription = new FullScreenChartFragment(record, (FullScreenChartFragment.FullScreenChartArgs) createSubscriptionKey());
            // the chart's record keeps the details' market data (its last price, its security type and chart trader flag)
            m_subscription.setChartData(new RecordRouter(null, new FlagSet(ContractDetailsModel.DEFAULT_COLUMNS, Collections.singletonList(MarketField.SEC_TYPE))));
        }
        m_chartHolder = new FrameLayout(this);
        setContentView(m_chartHolder);
        if (tradingView && !intent.getBooleanExtra(PRICE_SELECT_MODE, false)) {
            // the web chart, as the details screen hosts it (its page takes the bars of this screen's chart)
            m_chartHolder.setId(R.id.trading_view_chart_webapp_frag_container);
            TradingViewChartWebAppFragment.initFragment(getSupportFragmentManager(), cdData, m_chartHolder);
            return;
        }
        ChartView.Mode mode = intent.getBooleanExtra(PRICE_SELECT_MODE, false) ? ChartView.Mode.priceSelect
            : tradingView ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader;
        m_chartAdapter = new ChartAdapter(this, m_chartHolder, true, m_subscription.getMenuHandler(), mode, record) {
            @Override
            public void onTraderLineClick(ChartTraderLine line, MotionEvent event) {
                // as the details' chart: an order line opens its order, the trader's Buy/Sell a new one at the line's price
                ChartTraderLineActions.onLineClick(new ChartTraderLineActions.Callback() {
                    @Override
                    public Context context() {
                        return FullScreenChartActivity.this;
                    }

                    @Override
                    public void openOrder(Double price, OrderRecord order, Long lineOrderId, OrderSide orderSide) {
                        startActivity(order != null ? BaseOrderEditFragment.getStartIntent(FullScreenChartActivity.this, order, Boolean.TRUE, price)
                            : BaseOrderEditFragment.getStartIntent(FullScreenChartActivity.this, null, price, cdData.getDataSource(), orderSide.code(), null, null, null));
                    }
                }, line, event, chartView());
            }
        };
        // the chart trader's mode turns the trader on (its Buy/Sell line); the details' chart turns it off again
        m_subscription.getMenuHandler().getChartViewInstance().setEnabled(mode == ChartView.Mode.chartTrader && Control.getInstance().getStatus().isChartTrader());
        m_chartHolder.addView(m_chartAdapter.getView());
        m_chartHolder.post(this::updateChartSize);
    }

    /**
     * The screen's key carries the chart's arguments (FullScreenChartFragment.createHelper reads them); the web
     * chart's fragment is keyed under it, so it stays bound and subscribed while this screen is on top.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        Intent intent = getIntent();
        return new FullScreenChartFragment.FullScreenChartArgs(super.createSubscriptionKey(), intent.getIntExtra(DETAILS_ID, -1),
            intent.getBooleanExtra(TRADING_VIEW, false), intent.getStringExtra(SECTION_KEY));
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof TradingViewChartWebAppFragment) {
            m_webChart = (TradingViewChartWebAppFragment) fragment;
            m_webChart.setChartSubscription(m_subscription.getMenuHandler());
        }
    }

    @Override
    public BaseSubscription<? extends Activity> getSubscription() {
        return m_subscription;
    }

    @Override
    public void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
        super.onDestroyGuarded();
    }

    @Override
    public ChartPaintCallback getChartPaintCallback() {
        return m_webChart == null ? m_chartAdapter : m_webChart.getChartPaintCallback();
    }

    @Override
    public boolean subscribeInBind() {
        return true;
    }

    @Override
    public void updateChartSize() {
        if (m_chartAdapter != null && m_chartHolder != null) {
            m_chartAdapter.setSize(m_chartHolder.getWidth(), m_chartHolder.getHeight());
        }
    }

    /**
     * Switching the trading-view chart off is confirmed: the setting is saved and the screen is
     * closed, the chart opens in the classic mode from then on.
     */
    public void onTvOffConfirmed() {
        TwsPersistentSettings.instance.setTradingViewChart(false);
        finish();
    }

    /**
     * Switching the trading-view chart off was cancelled: the chart stays and is painted again.
     */
    public void onTvOffCancelled() {
        if (m_chartAdapter != null) {
            m_chartAdapter.refreshChart();
        }
    }
}
