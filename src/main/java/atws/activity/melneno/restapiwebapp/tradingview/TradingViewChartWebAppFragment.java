package atws.activity.melneno.restapiwebapp.tradingview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.events2.TradingViewChartWebAppSubscription;

import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.web.WebRequestParams;

import melneno.WebAppType;

/**
 * The web chart of the contract details screen. Chart data comes from the screen's native chart
 * subscription, and the paint callback turns it into messages for the web app.
 */
public class TradingViewChartWebAppFragment extends RestWebAppFragment<TradingViewChartWebAppSubscription> {

    private ChartPaintCallback m_chartPaintCallback;

    /**
     * Adds the chart to the contract details layout once; a fragment already there (after a
     * recreation) is kept.
     */
    public static void initFragment(FragmentManager fragmentManager, ContractDetailsModel contractDetails, View contentView) {
        View container = contentView.findViewById(R.id.trading_view_chart_webapp_frag_container);
        if (container == null || fragmentManager.findFragmentById(R.id.trading_view_chart_webapp_frag_container) != null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        TradingViewChartWebAppFragment fragment = new TradingViewChartWebAppFragment();
        Bundle args = new Bundle();
        args.putParcelable("atws.activity.webapp.url.data", new WebRequestParams().setConidExStr(contractDetails.getRecord().getConidEx()));
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(R.id.trading_view_chart_webapp_frag_container, fragment).commit();
    }

    @Override
    public TradingViewChartWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams webappInitData) {
        return new TradingViewChartWebAppSubscription(key, webappInitData);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO_JSI;
    }

    /**
     * The web app takes the record, time series and orders of the screen's native chart.
     */
    public void setChartSubscription(ChartSubscription<Activity> chartSubscription) {
        getOrCreateSubscription().activityHost = chartSubscription;
    }

    /**
     * Created once, so the screen keeps painting into the same listener.
     */
    public ChartPaintCallback getChartPaintCallback() {
        if (m_chartPaintCallback == null) {
            m_chartPaintCallback = getOrCreateSubscription().createTimeSeriesListener();
        }
        return m_chartPaintCallback;
    }
}
