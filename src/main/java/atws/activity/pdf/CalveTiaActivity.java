/*
 * Shows the chart screen for one expiry: it reads the expiry from the launching intent, reuses or
 * creates the chart subscription, builds a chart view joined to an overlay, and sets up two
 * forecast panels. All chart state is read from the PdfContractManager singleton. onResumeGuarded
 * shows or hides the forecasts depending on whether chart changes exist, then schedules update().
 * update() fills the panels from market or custom values, loads the chart or marks it as loading,
 * and refreshes the legend title. Edits made on the chart go to the subscription through
 * applyChanges, and the subscription also decides whether back and next may proceed.
 */
package atws.activity.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import app.platform.SubscriptionManager;

import calvetia.OptionsMenuHelper;
import app.calvetia.CalveTiaOverlayView;
import calvetia.CalveTiaSubscription;
import app.calvetia.PdfContractManager;
import app.resources.AndroidResources;

import control.Control;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pdf.CalveTiaUserChanges;

import pdf.strategy.ChartParams;

import utils.CommonUtils2;

/**
 * Chart activity
 */
@Deprecated
public class CalveTiaActivity extends BaseActivity<CalveTiaSubscription> {

    /**
     * Created at the end of onCreateGuarded; the options-menu callbacks below all delegate to it.
     */
    private OptionsMenuHelper m_configLogic;
    private CalveTiaView m_chartView;
    private CalveTiaOverlayView m_chartOverlay;
    private ForecastPanel m_mktForecast;
    private ForecastPanel m_customForecast;
    /**
     * Key of the chosen expiry, taken from the "atws.intent.expiry" extra; it is null if the
     * launcher did not set the extra.
     */
    private String m_expiry;
    /**
     * Filled lazily by getSubscription(); onCreateGuarded calls that before registering the change
     * listener, which reads this field directly.
     */
    private CalveTiaSubscription m_subscription;

    /**
     * Holds the price and volatility text views found inside one forecast panel layout, and
     * formats values into them.
     */
    public static class ForecastPanel {
        /**
         * US symbols keep the decimal separator a dot on every device locale, e.g. 12.5 becomes
         * "12.50"; PERCENT_FORMAT multiplies by 100, so 0.2534 becomes "25.34%".
         */
        public static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.00%", new DecimalFormatSymbols(Locale.US));

        public final TextView priceView;
        public final TextView volumeView;

        /**
         * id is the panel container and titleId the header string resource; the panel's inner
         * block has its background removed.
         */
        public ForecastPanel(CalveTiaActivity activity, int id, int titleId) {
            View _panel = activity.findViewById(id);
            final TextView headView = (TextView) _panel.findViewById(R.id.head);
            headView.setText(titleId);
            priceView = (TextView) _panel.findViewById(R.id.price);
            volumeView = (TextView) _panel.findViewById(R.id.vol);
            View block = _panel.findViewById(R.id.block);
            block.setBackgroundDrawable(null);
        }

        /**
         * DecimalFormat.format(Object) throws on null, so both arguments must be numbers; when
         * there is no chart data, update() passes 0.
         */
        public void setValues(Double price, Double vol) {
            priceView.setText(PRICE_FORMAT.format(price));
            volumeView.setText(PERCENT_FORMAT.format(vol));
        }
    }

    @Override
    public CalveTiaSubscription getSubscription() {
        // Reuses a subscription that the base class can locate, for example one kept across
        // recreation, and otherwise creates one under calveTiaKey.
        if (m_subscription == null) {
            CalveTiaSubscription chartSubs = locateSubscription();
            m_subscription = chartSubs != null
                                ? chartSubs
                                : new CalveTiaSubscription(this, createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.calveTiaKey;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        setFullscreen();
        setDarkTheme();

        Intent intent = getIntent();
        // PdfContractActivity.onNextBtn puts the selected date's key under this extra.
        m_expiry = intent.getStringExtra("atws.intent.expiry");

        // This must run before the change listener below is registered, because that listener uses
        // m_subscription without a null check.
        getSubscription();

        final View view = BaseUIUtil.createFrameLayoutWithOverlay(this, R.layout.pdf_chart, BaseUIUtil.isTablet(), new CalveTiaOverlayView(this));
        setContentView(view);
        view.setBackgroundColor(getResources().getColor(R.color.BLACK));

        Button mBack = (Button) findViewById(R.id.header_to_left_of_label);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button mNext;
        mNext = (Button) findViewById(R.id.header_to_right_of_label);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });

        // The chart and overlay reference each other: the overlay gets the chart view, and the
        // chart reports its events to the overlay as its listener.
        m_chartView = (CalveTiaView) findViewById(R.id.pdf_chart_area);
        m_chartOverlay = (CalveTiaOverlayView) findViewById(R.id.pdf_chart_overlay);
        m_chartOverlay.setChartView(m_chartView);
        m_chartView.setChartListener(m_chartOverlay);

        m_mktForecast = new ForecastPanel(this, R.id.mkt_forecast, R.string.MARKET_FORECAST);
        m_customForecast = new ForecastPanel(this, R.id.custom_forecast, R.string.CUSTOM_FORECAST);
        // Forecasts start hidden; onResumeGuarded and update() reveal them once chart data exists.
        showForecast(false);

        updateLegend();

        // This is the same view as m_chartView; chart edits made by the user are forwarded to the
        // subscription.
        CalveTiaView chartView = (CalveTiaView) findViewById(R.id.pdf_chart_area);
        chartView.setChangeListener(new CalveTiaView.UserChangesListener() {
            @Override
            public void onUserChanges(CalveTiaUserChanges userChanges) {
                m_subscription.applyChanges(userChanges);
            }
        });

        m_configLogic = new OptionsMenuHelper(this, R.id.options);
    }

    @Override
    public boolean allowShowNavMenu() {
        return !BaseUIUtil.isTablet();
    }

    /**
     * The label and the forecast block always have opposite visibility. With show=true,
     * forecast_label becomes INVISIBLE, pdf_forecast becomes VISIBLE and the overlay is anchored
     * to the custom panel; with show=false, the anchor is cleared.
     */
    private void showForecast(boolean show) {
        findViewById(R.id.forecast_label).setVisibility(show ? View.INVISIBLE : View.VISIBLE);

        final View mktForecast = findViewById(R.id.pdf_forecast);
        mktForecast.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        final View customForecast = findViewById(R.id.custom_forecast);
        m_chartOverlay.setAnchorView(!show ? null : customForecast);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return m_configLogic.inflateMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return m_configLogic.prepareMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The menu helper handles an item first; only items it declines reach the base class.
        return m_configLogic.handleItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        PdfContractManager configData = PdfContractManager.getInstance();
        ChartParams chartChanges = configData.getChartChanges();
        CommonUtils2.logDebug("CalveTiaActivity.onResumeGuarded() chartData=" + chartChanges);
        // A null result from getChartChanges means no chart has been requested yet, so the
        // forecasts stay hidden and update() is not scheduled.
        boolean hasData = chartChanges != null;
        showForecast(hasData);
        if (hasData) {
            // The Handler is created on the thread running onResume, so update() runs on that
            // thread's looper 100 ms later instead of inline.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CalveTiaActivity.this.update();
                }
            }, 100);
        }
    }

    /**
     * Refreshes panels, chart and legend from the manager's current chart changes, or resets
     * everything to zero when there are none.
     */
    public void update() {
        final PdfContractManager configData = PdfContractManager.getInstance();
        final ChartParams chartData = configData.getChartChanges();
        final boolean chartLoading = configData.isContractPending();
        CommonUtils2.logDebug("CalveTiaActivity.update() chartLoading=" + chartLoading + "; chartData=" + chartData);
        Double mktPrice = null, mktVol = null;
        if (chartData != null) {
            mktPrice = chartData.getMktPrice();
            mktVol = chartData.getMktVol();
            m_mktForecast.setValues(mktPrice, mktVol);
            final Double customPrice = chartData.getCustomPrice();
            final Double customVol = chartData.getCustomVol();
            // The custom panel is shown only when at least one custom value is set.
            showForecast(customPrice != null || customVol != null);
            // Each field falls back to the market value on its own. For example, customPrice=null,
            // customVol=0.3 and mktPrice=101.5 show "101.50" and "30.00%".
            final Double price = customPrice != null ? customPrice : mktPrice;
            final Double vol = customVol != null ? customVol : mktVol;
            m_customForecast.setValues(price, vol);
            m_chartView.loadChart();
            m_chartOverlay.refreshBackground();
        } else {
            // With no data and no pending contract, the chart itself is left untouched; only the
            // panels are zeroed and hidden.
            if (chartLoading) {
                m_chartView.loading();
                m_chartOverlay.refreshBackground();
            }
            m_customForecast.setValues(0D, 0D);
            m_mktForecast.setValues(0D, 0D);
            showForecast(false);
        }
        // The legend is refreshed in both branches, so the title clears when the chart data goes
        // away.
        updateLegend();
    }

    /**
     * Routed through runOnUiThread so the chart can be redrawn when this is called from another
     * thread.
     */
    public void onMktData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_chartView.invalidateView();
            }
        });
    }

    public void onError() {
        m_chartView.finishLoading();
    }

    /**
     * The title is built from PRICE_ON with the manager's current contract and key, and is set to
     * empty when there are no chart changes.
     */
    public void updateLegend() {
        PdfContractManager configData = PdfContractManager.getInstance();
        if (configData.getChartChanges() != null) {
            final String title = AndroidResources.getFormattedString(R.string.PRICE_ON, configData.getCurrentContract(), configData.getCurrentKey());
            m_chartView.setTitle(title);
        } else {
            m_chartView.setTitle("");
        }
    }

    public String expiry() {
        return m_expiry;
    }

    @Override
    public void onBackPressed() {
        // While the subscription reports changes, back does nothing here; backConfirmed() finishes
        // the activity without this check.
        if (!getSubscription().hasChanges()) {
            backConfirmed();
        }
    }

    public void backConfirmed() {
        CommonUtils2.logMessage("back confirmed - finish");
        finish();
    }

    public void onNext() {
        // The strategies screen opens only when the subscription allows it; otherwise the tap is
        // ignored.
        if (getSubscription().canOpenStrategies()) {
            startActivity(new Intent(this, PdfStrategiesActivity.class));
        }
    }
}
