package atws.chart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.contract3.ComboContract;
import app.orders.Contract;
import atws.app.LoggedInApp;
import atws.app.UserSteps;
import control.Control;
import history.TimeSeriesData;
import history.TimeSeriesManager;

/**
 * The chart of a contract over the whole screen, logged in through the stand-in for the broker's
 * server: the chart asks for its bars and draws the ones the stand-in computes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenChartActivityTest {
    private static final int AAPL = 265598;

    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void chartDrawsTheStandInsBars() throws Exception {
        m_app = LoggedInApp.start();
        Intent intent = new Intent(m_app.main(), FullScreenChartActivity.class)
            .putExtra(Contract.DATA_KEY, Contract.fromRecord(Control.getInstance().getRecord(new ComboContract(AAPL + "@SMART"))));
        FullScreenChartActivity chart = (FullScreenChartActivity) UserSteps.open(intent).get();
        TimeSeriesData data = waitForData();
        assertNotNull(data);
        writePng(chart, new File("target/chart/full-screen-chart.png"));
        assertTrue(data.getTickCount() > 1);
    }

    private static TimeSeriesData waitForData() throws Exception {
        TimeSeriesData data = null;
        for (long end = System.currentTimeMillis() + 30000; data == null && System.currentTimeMillis() < end; ) {
            UserSteps.idle();
            data = TimeSeriesManager.peekUiCopy(TimeSeriesManager.instance);
        }
        return data;
    }

    private static void writePng(android.app.Activity activity, File file) throws Exception {
        file.getParentFile().mkdirs();
        LoggedInApp.frames(activity);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
