package atws.activity.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.calvetia.PdfContractManager;
import atws.activity.config.LoginOptionsActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.persistent.TwsPersistentSettings;
import control.Control;
import server.BrokerServer;

/**
 * The probability lab, built from this code (its JVM's probability.lab, as `mvn -Dprobability.lab=true`
 * builds it): the welcome screen's Trade opens the pdf contract screen, whose request for a
 * symbol's expiries logs in through the stand-in (its own guest login); the market's distribution
 * of the chosen expiry, the user's change dragged on the chart, the strategies for it and one
 * strategy's performance; before, a symbol the stand-in doesn't know is refused with its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProbabilityLabTest {
    private BrokerServer m_server;

    @BeforeClass
    public static void probabilityLabBuild() {
        System.setProperty("probability.lab", "true");
    }

    @After
    public void tearDown() {
        if (m_server != null) {
            m_server.stop();
        }
    }

    @Test
    public void distributionChangeAndStrategies() throws Exception {
        Activity contract = startToContract().get();
        // a symbol the stand-in doesn't know: refused with its text, and no expiries
        Spinner dates = askForDates(contract, "XYZ");
        assertEquals("No options for XYZ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dates.getCount());
        dates = askForDates(contract, "AAPL");
        assertEquals(4, dates.getCount());
        dates.setSelection(1);
        contract.findViewById(R.id.next_btn).performClick();
        Activity chart = UserSteps.open(UserSteps.waitForNextScreen(contract)).get();
        CalveTiaView chartView = chart.findViewById(R.id.pdf_chart_area);
        for (int i = 0; i < 300 && chartView.m_chartData == null; i++) {
            UserSteps.idle();
        }
        // the market's distribution: its bars add up to one, around the stock's price
        assertNotNull(chartView.m_chartData);
        double total = 0;
        for (CalveTiaData.PdfBar bar : chartView.m_chartData.getBars()) {
            total += bar.getMarketPdfScaled();
        }
        assertEquals(1, total, 0.01);
        assertEquals(0.3, PdfContractManager.getInstance().getChartChanges().getMktVol(), 1e-9);
        // the user drags the chart to the right and up: a higher price, a lower volatility
        LoggedInApp.frames(chart);
        drag(chartView, chartView.getWidth() / 2f, chartView.getHeight() / 2f, 60, -20);
        View custom = chart.findViewById(R.id.custom_forecast);
        for (int i = 0; i < 300 && PdfContractManager.getInstance().getChartChanges().getCustomPrice() == null; i++) {
            UserSteps.idle();
        }
        LoggedInApp.frames(chart);
        double market = PdfContractManager.getInstance().getChartChanges().getMktPrice();
        double forecast = Double.parseDouble(((TextView) custom.findViewById(R.id.price)).getText().toString());
        assertTrue(forecast + " over " + market, forecast > market);
        assertTrue(custom.isShown());
        // the strategies for the user's forecast, and the first one's performance
        chart.findViewById(R.id.header_to_right_of_label).performClick();
        Activity strategies = UserSteps.open(UserSteps.waitForNextScreen(chart)).get();
        ListView list = strategies.findViewById(R.id.pdf_strategies_list);
        for (int i = 0; i < 300 && list.getCount() == 0; i++) {
            UserSteps.idle();
        }
        LoggedInApp.frames(strategies);
        String first = ((TextView) list.getChildAt(0)).getText().toString();
        assertTrue(first, first.startsWith("AAPL ") && first.endsWith("%  " + first.substring(first.lastIndexOf(' ') + 1)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        for (int i = 0; i < 300 && PdfContractManager.getInstance().getStatusInfo() == null; i++) {
            UserSteps.idle();
        }
        LoggedInApp.frames(strategies);
        String performance = ((TextView) list.getChildAt(1)).getText().toString();
        assertTrue(performance, performance.startsWith(strategies.getString(R.string.PERFORMANCE) + "\n"));
        assertEquals(chartView.m_chartData.getBars().length + 1, performance.split("\n").length);
    }

    /**
     * The probability lab's start: launcher, startup, welcome; the login options' farm pointed at
     * the stand-in (SSL off), as the login options screen takes it; Trade opens the pdf contract
     * screen, which opens the intro, whose Done the user taps.
     */
    private ActivityController<? extends Activity> startToContract() throws Exception {
        assertTrue(Control.isPdfMode() && Control.isProbabilityLab());
        m_server = BrokerServer.start(0);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", "atws.activity.launcher.LauncherActivity");
        ActivityController<? extends Activity> launcher = UserSteps.open(intent);
        // the launcher's toolbar shows the build's title
        LoggedInApp.frames(launcher.get());
        assertTrue(LoggedInApp.findText(launcher.get().getWindow().getDecorView(), "Example Probability Lab").getHeight() > 0);
        ActivityController<? extends Activity> startup = UserSteps.open(UserSteps.waitForNextScreen(launcher.get()));
        ActivityController<? extends Activity> welcomeScreen = UserSteps.open(UserSteps.waitForNextScreen(startup.get()));
        Activity welcome = welcomeScreen.get();
        welcomeScreen.pause();
        ActivityController<LoginOptionsActivity> options = Robolectric.buildActivity(LoginOptionsActivity.class, new Intent(welcome, LoginOptionsActivity.class)).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) options.get().getFragment();
        EditTextPreference farm = fragment.findPreference("FARM");
        String value = "iserver@127.0.0.1:" + m_server.getPort();
        if (farm.callChangeListener(value)) {
            farm.setText(value);
        }
        CheckBoxPreference ssl = fragment.findPreference("USE_SSL");
        ssl.setChecked(true);
        ssl.setChecked(false);
        options.pause().stop().destroy();
        welcomeScreen.resume();
        for (int i = 0; i < 300 && !TwsPersistentSettings.matchesCurrentHost("127.0.0.1:" + m_server.getPort()); i++) {
            UserSteps.idle();
        }
        welcome.findViewById(R.id.tradeButton).performClick();
        ActivityController<? extends Activity> contract = UserSteps.open(UserSteps.waitForNextScreen(welcome));
        assertEquals(PdfContractActivity.class, contract.get().getClass());
        ActivityController<? extends Activity> intro = UserSteps.open(UserSteps.waitForNextScreen(contract.get()));
        assertEquals(PdfIntroActivity.class, intro.get().getClass());
        intro.get().findViewById(R.id.done).performClick();
        intro.pause().stop().destroy();
        contract.resume();
        return contract;
    }

    /** Types the symbol and taps Next: the request logs in first, then asks for the expiries. */
    private static Spinner askForDates(Activity contract, String symbol) throws InterruptedException {
        ShadowToast.reset();
        ((EditText) contract.findViewById(R.id.symbol)).setText(symbol);
        contract.findViewById(R.id.next_btn).performClick();
        Spinner dates = contract.findViewById(R.id.date);
        for (int i = 0; i < 300 && dates.getCount() == 0 && ShadowToast.getTextOfLatestToast() == null; i++) {
            UserSteps.idle();
        }
        return dates;
    }

    /** A finger's drag across the chart. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
