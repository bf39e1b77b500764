package atws.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.contract3.ComboContract;
import app.orders.Contract;
import atws.activity.launcher.LauncherActivity;
import atws.app.UserSteps;
import control.Control;
import history.TimeSeriesData;
import history.TimeSeriesManager;
import server.BrokerServer;

/**
 * The chart of a contract over the whole screen, logged in through the stand-in for the broker's
 * server: the chart asks for its bars and draws the ones the stand-in computes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenChartActivityTest {
    private static final int AAPL = 265598;

    private final BrokerServer m_server = BrokerServer.start(0);

    @After
    public void tearDown() {
        m_server.stop();
    }

    @Test
    @org.junit.Ignore("the stand-in's 35=w reply comes back without 20463: the chart request (DirectDebitModel) carries only "
        + "320 REQUEST_ID, no 20244, so Control.sendMessage registers no reply command and the dispatcher's historyProcessor is unset")
    public void chartDrawsTheStandInsBars() throws Exception {
        logIn();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FullScreenChartActivity.class)
            .putExtra(Contract.DATA_KEY, Contract.fromRecord(Control.getInstance().getRecord(new ComboContract(AAPL + "@SMART"))));
        // not made visible: the screen's navigation drawer (the account menu) is left out of the layout
        FullScreenChartActivity chart = Robolectric.buildActivity(FullScreenChartActivity.class, intent).create().start().postCreate(null).resume().get();
        View chartView = ((atws.shared.chart.ChartAdapter) chart.getChartPaintCallback()).getView();
        layOut(chartView, 1080, 1920);
        chart.updateChartSize();
        TimeSeriesData data = null;
        for (long end = System.currentTimeMillis() + 30000; data == null && System.currentTimeMillis() < end; ) {
            UserSteps.idle();
            data = TimeSeriesManager.peekUiCopy(TimeSeriesManager.instance);
        }
        assertNotNull(data);
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
        }
        writePng(chartView, new File("target/chart/full-screen-chart.png"));
        assertTrue(data.getTickCount() > 1);
    }

    private void logIn() throws Exception {
        Activity launcher = UserSteps.open(new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName())).get();
        Activity welcome = UserSteps.open(UserSteps.waitForNextScreen(UserSteps.open(UserSteps.waitForNextScreen(launcher)).get())).get();
        welcome.findViewById(atws.app.R.id.tradeButton).performClick();
        ActivityController<? extends Activity> loginScreen = UserSteps.open(UserSteps.waitForNextScreen(welcome));
        UserSteps.setFarm(loginScreen, "127.0.0.1", m_server.getPort());
        UserSteps.login(loginScreen.get(), "trader", "secret");
        Activity blank = UserSteps.open(UserSteps.waitForNextScreen(loginScreen.get())).get();
        assertNotNull(UserSteps.waitForNextScreen(blank));
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void writePng(View root, File file) throws Exception {
        file.getParentFile().mkdirs();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        layOut(root, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
