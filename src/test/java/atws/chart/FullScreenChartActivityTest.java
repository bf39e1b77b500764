package atws.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.chart.model.StudyConfigs;
import app.contract3.ComboContract;
import app.orders.Contract;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderJobsTest;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.AddStudyDialog;
import atws.shared.chart.ChartAdapter;
import atws.shared.chart.ChartLookAndFeel;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderLineType;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.persistent.TwsPersistentSettings;
import contract.item.QuotePersistentItem;
import control.Control;
import control.OrderSide;
import control.Record;
import history.StudyLineData;
import history.TimeSeriesData;
import history.TimeSeriesManager;
import server.Positions;
import server.SsoJob;

/**
 * The chart of a contract over the whole screen, logged in through the stand-in for the broker's
 * server: the chart asks for its bars and draws the ones the stand-in computes, again after another
 * bar size and with a study added in the chart settings; the history of a contract the stand-in does
 * not know is refused with its text. The contract details' chart opens the full-screen web chart
 * (TradingView, the default), its page's URL signed on; the page's switch-off, confirmed, leaves it
 * for the app's own chart. Chart trading: the details' chart then opens the full-screen chart
 * trader, whose line, dragged under the prices, places a Buy limit order through the order entry;
 * the order the stand-in books shows as a line on the chart. Back from the chart, the held stock's
 * details show its position again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenChartActivityTest {
    private static final int AAPL = 265598;
    private static final int UNKNOWN = 999999;

    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void chartDrawsTheStandInsBars() throws Exception {
        // a user with web access (the web chart's single sign-on), the phone online
        UserSteps.online();
        m_app = LoggedInApp.start(SsoJob.USER);
        // the intent the contract details' chart opens the full-screen chart with (the details screen
        // itself is the quotes job's and shows no chart yet, so there is no details chart to take over)
        // (the record has its security type from the quote the details screen shows first)
        Record record = Control.getInstance().getRecord(new ComboContract(AAPL + "@SMART"));
        record.setSecType("STK");
        Intent intent = new Intent(m_app.main(), FullScreenChartActivity.class)
            .putExtra(Contract.DATA_KEY, Contract.fromRecord(record));
        ActivityController<? extends Activity> screen = UserSteps.open(intent);
        FullScreenChartActivity chart = (FullScreenChartActivity) screen.get();
        TimeSeriesData data = waitForData(null);
        assertEquals(60000L, data.barLength);
        writePng(chart, new File("target/chart/full-screen-chart.png"));
        assertTrue(data.getTickCount() > 1);

        // the chart settings: another bar size asks again, and the chart draws the new bars
        ChartAdapter adapter = (ChartAdapter) chart.getChartPaintCallback();
        ChartSettingsDialog settings = new ChartSettingsDialog(chart, adapter, adapter.getRecord(),
            (atws.shared.activity.base.AbstractActivityLogic) chart.getSubscription(), false);
        settings.show();
        View dialogRoot = settings.getWindow().getDecorView();
        for (int i = 0; i < 5; i++) {
            dialogRoot.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
            dialogRoot.layout(0, 0, 320, dialogRoot.getMeasuredHeight());
            UserSteps.idle();
        }
        View fiveMinutes = LoggedInApp.findText(settings.getWindow().getDecorView(), "Bar size 5min");
        assertNotNull(fiveMinutes);
        fiveMinutes.performClick();
        settings.dismiss();
        data = waitForData(data);
        assertEquals(300000L, data.barLength);
        writePng(chart, new File("target/chart/full-screen-chart-5min.png"));
        // the chart shows the new bars (it showed none after a bar size change before)
        assertNotNull(adapter.getChartView().getDrawable());

        // the chart settings' studies: "Add study" opens the add-study sheet, the study picked there
        // shows in the studies panel, and tapping it there turns the studies on: the chart asks again
        // with the study, and the stand-in's moving average comes with the bars
        settings = new ChartSettingsDialog(chart, adapter, adapter.getRecord(),
            (atws.shared.activity.base.AbstractActivityLogic) chart.getSubscription(), false);
        settings.show();
        for (long end = System.currentTimeMillis() + 30000; !StudyConfigs.isLoaded() && System.currentTimeMillis() < end; ) {
            UserSteps.idle();
        }
        tap(settings, "Add study");
        AddStudyDialog sheet = (AddStudyDialog) ShadowDialog.getLatestDialog();
        tap(sheet, "All studies label");
        tap(sheet, "Simple Moving Average");
        assertFalse(sheet.isShowing());
        tap(settings, "Simple Moving Average");
        settings.dismiss();
        data = waitForData(data);
        StudyLineData line = data.getStudy(0).getLine(0);
        assertEquals("SMA(9)", line.getName());
        assertEquals(data.getTickCount(), line.getValueCount());
        long sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += data.getTicks().get(i).getClose();
        }
        assertEquals(Long.MAX_VALUE, line.getValue(7));
        assertEquals(Math.round(sum / 9.0), line.getValue(8));
        writePng(chart, new File("target/chart/full-screen-chart-sma.png"));
        screen.pause().stop().destroy();

        // the chart of a contract the stand-in does not know: it refuses the history with its
        // text, which the chart takes as its message instead of bars
        intent = new Intent(m_app.main(), FullScreenChartActivity.class)
            .putExtra(Contract.DATA_KEY, Contract.fromRecord(Control.getInstance().getRecord(new ComboContract(UNKNOWN + "@SMART"))));
        chart = (FullScreenChartActivity) UserSteps.open(intent).get();
        ChartSubscription<?> subscription = ((ChartAdapter) chart.getChartPaintCallback()).getChartSubscription();
        for (long end = System.currentTimeMillis() + 30000; (subscription.m_message == null || !subscription.m_message.startsWith("No chart"))
                && System.currentTimeMillis() < end; ) {
            UserSteps.idle();
        }
        assertEquals("No chart for " + UNKNOWN, subscription.m_message);
        assertNull(subscription.m_data);

        // the contract details' chart (the details as the watchlist's row opens them) opens the full-screen
        // chart in TradingView mode (the default): the web chart, handed its page's URL at the stand-in,
        // signed on with the web session the stand-in's SSO gave
        Contract aapl = new Contract(new QuotePersistentItem.Builder(new ComboContract(AAPL + "@SMART")).setUnderlying("AAPL").setSecType("STK").build());
        ActivityController<? extends Activity> detailsScreen = UserSteps.open(new Intent(m_app.main(), ContractDetailsActivity4.class).putExtra("atws.contractdetails.data", aapl));
        ActivityController<? extends Activity> chartScreen = openFullScreenChart(detailsScreen);
        chart = (FullScreenChartActivity) chartScreen.get();
        String url = UserSteps.loadedUrl(chart);
        assertTrue(url, url.startsWith("http://" + m_app.server.getAddress().getHostAddress() + ":" + m_app.server.getPort() + "/trading_view/?USERID=" + SsoJob.USER + "&XYZAB="));
        assertTrue(url, SsoJob.of(m_app.server).webSessions.containsKey(Uri.parse(url).getQueryParameter("XYZAB")));
        writePng(chart, new File("target/chart/web-chart.png"));
        // the page's switch to the app's own chart: the prompt's I am sure stores the setting and closes the web chart
        ((WebAppProcessor.WebAppBridge) Shadows.shadowOf((WebView) chart.findViewById(R.id.tws_web_view)).getJavascriptInterface("$app"))
            .sendJSON("{\"action\":\"tv_chart_off\"}");
        Dialog prompt = null;
        for (int i = 0; i < 40 && (prompt == null || !prompt.isShowing()); i++) {
            UserSteps.idle();
            prompt = ShadowDialog.getLatestDialog();
        }
        assertNotNull(LoggedInApp.findText(prompt.getWindow().getDecorView(), "Tv chart off confirm"));
        LoggedInApp.findText(prompt.getWindow().getDecorView(), "I am sure").performClick();
        UserSteps.idle();
        assertTrue(chart.isFinishing());
        assertFalse(TwsPersistentSettings.instance.isTradingViewChart());
        chartScreen.pause().stop().destroy();
        detailsScreen.resume();

        // chart trading: the details' chart now opens the full-screen chart trader, the app's own chart
        chartScreen = openFullScreenChart(detailsScreen);
        chart = (FullScreenChartActivity) chartScreen.get();
        LoggedInApp.frames(chart);
        // the trader's line with its Buy and Sell buttons; Buy opens the order entry at its price
        adapter = (ChartAdapter) chart.getChartPaintCallback();
        ChartTraderModel trader = adapter.getChartSubscription().getChartViewInstance();
        ChartTraderLine traderLine = trader.getDefaultPriceLine();
        assertNotNull(traderLine);
        // the line dragged down under the stand-in's prices (a buy limit there stays open)
        double lastPrice = m_app.server.getState().last(AAPL);
        drag(adapter.getChartView(), traderLine.getBounds().centerX(), traderLine.getBounds().centerY(), adapter.getChartView().getHeight() - 40);
        LoggedInApp.frames(chart);
        double price = traderLine.getEffectivePrice();
        assertTrue(price < lastPrice - 1);
        writePng(chart, new File("target/chart/chart-trader.png"));
        // the line's Buy and Sell buttons are drawn past the caller's clip, which is back as it was once restored
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        canvas.save();
        canvas.clipRect(0, 0, 10, 10);
        traderLine.drawPriceLine(canvas, new Paint(), new Paint(), ChartLookAndFeel.DEFAULT, 0, 0, 100, 50, 20, Color.BLUE);
        canvas.restore();
        assertEquals(new Rect(0, 0, 100, 100), canvas.getClipBounds());
        touch(adapter.getChartView(), traderLine.buyRect.centerX(), traderLine.buyRect.centerY());
        Intent entryIntent = UserSteps.waitForNextScreen(chart);
        assertEquals('B', entryIntent.getCharExtra("atws.act.contractdetails.orderSide", ' '));
        assertEquals(price, entryIntent.getDoubleExtra("atws.act.order.initial_dominant_price", 0), 0.0);
        chartScreen.pause();
        ActivityController<? extends Activity> entryScreen = UserSteps.open(entryIntent);
        OrderEditActivity entry = (OrderEditActivity) entryScreen.get();
        for (int i = 0; i < 40; i++) {
            UserSteps.idle();
        }
        // the order entry's transmit, after the agreement it asks for before the first order
        OrderJobsTest.slide(entry, R.id.SliderTransmit);
        Dialog agreement = entry.onCreateDialog(94, null);
        agreement.show();
        LoggedInApp.findText(agreement.getWindow().getDecorView(), "Accept").performClick();
        for (int i = 0; i < 30; i++) {
            UserSteps.idle();
        }
        entryScreen.pause().stop().destroy();
        chartScreen.resume();
        // back on the chart: the order the stand-in booked shows as its line at the trader's price
        ChartTraderLine orderLine = null;
        for (long end = System.currentTimeMillis() + 30000; orderLine == null && System.currentTimeMillis() < end; ) {
            LoggedInApp.frames(chart);
            for (ChartTraderLine each : trader.getLinesCopy()) {
                orderLine = each.getType() == ChartTraderLineType.order ? each : orderLine;
            }
        }
        assertNotNull(orderLine);
        assertEquals(OrderSide.BUY, orderLine.getSide());
        assertEquals(price, orderLine.getPrice(), 1e-6);
        assertTrue(orderLine.getLabel(), orderLine.getLabel().startsWith("BUY 100 @ "));
        writePng(chart, new File("target/chart/chart-trader-order.png"));

        // back from the chart to the details of the held stock: they show its position again
        chartScreen.pause().stop().destroy();
        detailsScreen.resume();
        for (int i = 0; i < 5; i++) {
            LoggedInApp.frames(detailsScreen.get());
        }
        Positions.Position held = Positions.of(m_app.server.getState()).find(m_app.server.getState().getAccounts().get(0).getId(), AAPL);
        assertEquals(String.valueOf((long) held.quantity), ((android.widget.TextView) detailsScreen.get().findViewById(R.id.bottom_header_container)
            .findViewById(R.id.position)).getText().toString());
        writePng(detailsScreen.get(), new File("target/chart/details-after-chart.png"));
    }

    /** Taps the details' chart and opens the full-screen chart it starts. */
    private static ActivityController<? extends Activity> openFullScreenChart(ActivityController<? extends Activity> detailsScreen) throws Exception {
        ChartView detailsChart = null;
        for (int i = 0; i < 10 && detailsChart == null; i++) {
            LoggedInApp.frames(detailsScreen.get());
            detailsChart = findChart(detailsScreen.get().getWindow().getDecorView());
        }
        assertNotNull(detailsChart);
        detailsChart.performClick();
        Intent fullScreen = UserSteps.waitForNextScreen(detailsScreen.get());
        detailsScreen.pause();
        return UserSteps.open(fullScreen);
    }

    /** The first chart view under the view. */
    private static ChartView findChart(View view) {
        if (view instanceof ChartView) {
            return (ChartView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ChartView found = findChart(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger's drag on the view from the point down to the height. */
    private static void drag(View view, float x, float y, float toY) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, toY, 0));
        UserSteps.idle();
    }

    /** A finger's tap at the point of the view. */
    private static void touch(View view, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        UserSteps.idle();
    }

    /** The chart's data once it is another than the one given. */
    private static TimeSeriesData waitForData(TimeSeriesData before) throws Exception {
        TimeSeriesData data = null;
        for (long end = System.currentTimeMillis() + 30000; (data == null || data.getKey().equals(before == null ? null : before.getKey()))
                && System.currentTimeMillis() < end; ) {
            UserSteps.idle();
            data = TimeSeriesManager.peekUiCopy(TimeSeriesManager.instance);
        }
        assertNotNull(data);
        return data;
    }

    /** Lays the dialog out and taps its shown text: the click goes to the row that holds it, as a finger's does. */
    private static void tap(android.app.Dialog dialog, String text) throws Exception {
        View root = dialog.getWindow().getDecorView();
        for (int i = 0; i < 5; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, 320, root.getMeasuredHeight());
            UserSteps.idle();
        }
        View target = LoggedInApp.findText(root, text);
        assertNotNull(text, target);
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        UserSteps.idle();
    }

    /** Writes a PNG of the screen once the chart has had a moment to paint its bars. */
    private static void writePng(android.app.Activity activity, File file) throws Exception {
        for (int i = 0; i < 40; i++) {
            UserSteps.idle();
        }
        file.getParentFile().mkdirs();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
