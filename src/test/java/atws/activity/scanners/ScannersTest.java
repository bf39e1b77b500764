package atws.activity.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import app.orders.Contract;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.fenlemex.ScannersWebAppActivity;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.activity.quotes.QuotesFromScannerActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.search.scanner.ScannerInstrumentsActivity;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import scanner.ScannerRow;
import server.ScannerStorageJob;
import server.TradeToolsJob;

/**
 * The scanners, logged in through the stand-in: the scanners list with the stand-in's scanners,
 * a new scanner made and kept, and its run with the stand-in's contracts ranked by its type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannersTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    /**
     * A scanner kept in the cloud opens its quotes, and added from the scanners' web app (the Trade
     * page's Advanced scanner tile) it is a tab of the watchlists page with the stand-in's contracts;
     * the scanners list, opened by that web page's tws://scn link, shows the stand-in's saved scanners; a
     * new scanner (instrument, type, name and price filter) is refused without a name, then kept in
     * the list and run: the stand-in's stocks above the price, the highest first, with their last
     * prices; a result opens its contract's details, the scanner is edited from its menu, removed
     * from the list's row menu, and Manage scanners deletes another.
     */
    @Test
    public void scannersAreMadeRunEditedAndRemoved() throws Exception {
        m_app = LoggedInApp.start(TradeToolsJob.USER);
        Activity main = m_app.main();
        cloudScannerOpensItsQuotes((BaseActivity<?>) main);
        // the Trade page's Advanced scanner tile: its web page's link to the app's scanners (tws://scn) opens their list
        m_app.bottomBarPage("TRADE");
        m_app.tap(main.getString(R.string.ADVANCED_SCANNER));
        ScannersWebAppActivity scannersPage = (ScannersWebAppActivity) m_app.next().get();
        LoggedInApp.frames(scannersPage);
        WebView page = scannersPage.fragment().webView();
        assertTrue(((WebAppProcessor.AppWebViewClient) Shadows.shadowOf(page).getWebViewClient()).handleUrlOverride(Uri.parse("tws://scn")));
        ActivityController<? extends Activity> listScreen = m_app.next();
        Activity list = listScreen.get();
        ListView scanners = list.findViewById(R.id.ai);
        waitFor(list, () -> LoggedInApp.findText(scanners, "Top % Gainers STK") != null);
        writePng(list, "scanners-list");

        m_app.tap(list.getString(R.string.NEW_ADVANCED_SCANNER));
        Activity instruments = m_app.next().get();
        Intent toInstruments = instruments.getIntent();
        tapRow(instruments, "STK");
        Activity types = m_app.next().get();
        Intent toTypes = types.getIntent();
        tapRow(types, "Highest Price");
        Activity editor = m_app.next().get();
        Intent toEditor = editor.getIntent();
        waitFor(editor, () -> LoggedInApp.findText(editor.getWindow().getDecorView(), "Price above") != null);
        EditText name = ((TextInputLayout) editor.findViewById(R.id.Yh)).getEditText();
        Spinner price = (Spinner) ((View) LoggedInApp.findText(editor.getWindow().getDecorView(), "Price above").getParent()).findViewById(R.id.Zi);
        price.setSelection(1); // 10

        // a scanner without a name is refused with the app's message
        name.setText(" ");
        m_app.tap(editor.getString(R.string.SAVE));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertNotNull(LoggedInApp.findText(refused.getWindow().getDecorView(), editor.getString(R.string.SCANNER_NAME_EMPTY)));
        assertFalse(editor.isFinishing());
        refused.dismiss();

        name.setText("Dear stocks");
        writePng(editor, "scanner-editor");
        m_app.tap(editor.getString(R.string.SAVE));
        result(editor, types, toEditor);
        result(types, instruments, toTypes);
        result(instruments, list, toInstruments);

        // the new scanner is kept and runs: the stand-in's stocks above 10, MSFT (410) before AAPL
        // (190), each row with its symbol and the stand-in's last price
        ActivityController<? extends Activity> scannerScreen = m_app.next();
        Activity scanner = scannerScreen.get();
        ListView rows = scanner.findViewById(R.id.quotes_list);
        waitFor(scanner, () -> rows.getCount() == 2);
        writePng(scanner, "scanner");
        assertEquals("272093", conid(rows.getItemAtPosition(0)));
        assertEquals("265598", conid(rows.getItemAtPosition(1)));
        View msft = rows.getChildAt(0);
        assertNotNull(LoggedInApp.findText(msft, "MSFT"));
        double last = Double.parseDouble(((TextView) msft.findViewById(R.id.price_column)).getText().toString());
        assertEquals(m_app.server.getState().last(272093), last, 410 * 0.01);
        // its indicator cell holds the value that the scan ranks by (here the price)
        double ranked = Double.parseDouble(((TextView) msft.findViewById(R.id.indicatorCell)).getText().toString());
        assertEquals(m_app.server.getState().last(272093), ranked, 410 * 0.01);

        // a tap expands the row, the next opens the contract's details
        tapRow(scanner, R.id.quotes_list, "MSFT");
        assertTrue(((ScannerRow) rows.getItemAtPosition(0)).isFlagged());
        // the expanded row asks for its contract's quote: its panel shows the stand-in's bid and ask
        TextView bid = rows.getChildAt(0).findViewById(R.id.bidSizePrice);
        waitFor(scanner, () -> bid.getText().toString().matches(".*\\d.*"));
        writePng(scanner, "scanner-expanded");
        tapRow(scanner, R.id.quotes_list, "MSFT");
        Intent details = m_app.nextIntent();
        assertEquals(ContractDetailsActivity2.class.getName(), details.getComponent().getClassName());
        assertEquals("272093", Contract.fromIntent(details).getContractKey().split("@")[0]);

        // the scanner's menu edits it: its price filter raised to 200 leaves MSFT alone
        scanner.findViewById(R.id.options_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(82), Shadows.shadowOf(scanner).getLastShownDialogId());
        Dialog menu = ((BaseActivity<?>) scanner).onCreateDialog(82, null);
        menu.show();
        tapIn(menu.getWindow().getDecorView(), scanner.getString(R.string.EDIT_SCANNER));
        scannerScreen.pause().stop();
        Activity edit = m_app.next().get();
        Intent toEdit = edit.getIntent();
        waitFor(edit, () -> LoggedInApp.findText(edit.getWindow().getDecorView(), "Price above") != null);
        Spinner editPrice = (Spinner) ((View) LoggedInApp.findText(edit.getWindow().getDecorView(), "Price above").getParent()).findViewById(R.id.Zi);
        editPrice.setSelection(2); // 200
        m_app.tap(edit.getString(R.string.SAVE));
        result(edit, scanner, toEdit);
        scannerScreen.restart().start().resume();
        waitFor(scanner, () -> rows.getCount() == 1);
        assertEquals("272093", conid(rows.getItemAtPosition(0)));

        // back on the list, the scanner is kept and its row's menu removes it
        waitFor(list, () -> LoggedInApp.findText(scanners, "Dear stocks") != null);
        View kept = LoggedInApp.findText(scanners, "Dear stocks");
        while (kept.getParent() != scanners) {
            kept = (View) kept.getParent();
        }
        assertTrue(kept.performLongClick());
        ShadowLooper.idleMainLooper();
        tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), list.getString(R.string.REMOVE_SCANNER));
        assertEquals(Integer.valueOf(24), Shadows.shadowOf(list).getLastShownDialogId());
        Dialog question = ((BaseActivity<?>) list).onCreateDialog(24, null);
        question.show();
        tapIn(question.getWindow().getDecorView(), list.getString(R.string.REMOVE));
        waitFor(list, () -> LoggedInApp.findText(scanners, "Dear stocks") == null);

        // the list's 3-dot menu manages the scanners: one chosen, deleted and saved leaves the list
        list.findViewById(R.id.options_menu).performClick();
        ShadowLooper.idleMainLooper();
        Dialog listMenu = ((BaseActivity<?>) list).onCreateDialog(82, null);
        listMenu.show();
        tapIn(listMenu.getWindow().getDecorView(), list.getString(R.string.MANAGE_SCANNERS));
        Intent toManage = UserSteps.waitForNextScreen(list);
        listScreen.pause().stop();
        Activity manage = UserSteps.open(toManage).get();
        waitFor(manage, () -> LoggedInApp.findText(manage.getWindow().getDecorView(), "Top % Gainers STK") != null);
        tapIn(manage.getWindow().getDecorView(), "Top % Gainers STK");
        tapIn(manage.getWindow().getDecorView(), manage.getString(R.string.DELETE));
        writePng(manage, "scanners-manage");
        ((BaseActivity<?>) manage).getTwsToolbar().getNavigationView().performClick();
        ShadowLooper.idleMainLooper();
        tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), manage.getString(R.string.SAVE));
        result(manage, list, toManage);
        listScreen.restart().start().resume();
        waitFor(list, () -> LoggedInApp.findText(scanners, "Top % Gainers STK") == null);
        writePng(list, "scanners-list-managed");
    }

    /**
     * A scanner kept in the cloud runs from the scanners' web app (the watchlists page's New advanced
     * scanner): the web page's run_scanner asks the stand-in for the kept scanner, the app runs it,
     * and its contracts open as quotes (QuotesFromScannerActivity) with the stand-in's prices.
     */
    private void cloudScannerOpensItsQuotes(BaseActivity<?> main) throws Exception {
        // the Trade page's tiles, the user's scanners among them: Advanced scanner opens the scanners' web app
        m_app.bottomBarPage("TRADE");
        // Stock scanner: the stand-in's filters (its stocks' exchange, price floors); Above 200 chosen runs the scan
        m_app.tap(main.getString(R.string.STOCK_SCANNER));
        Activity filters = m_app.next().get();
        waitFor(filters, () -> LoggedInApp.findText(filters.getWindow().getDecorView(), "Above 200") != null);
        assertNotNull(LoggedInApp.findText(filters.getWindow().getDecorView(), "NASDAQ"));
        LoggedInApp.findText(filters.getWindow().getDecorView(), "Above 200").performClick();
        writePng(filters, "stock-scanner-filters");
        m_app.tap(filters.getString(R.string.stocksScannerAction));
        // its results: the stand-in's stock above 200 (MSFT) with its last price; a tap opens its details
        Activity results = m_app.next().get();
        assertTrue(results instanceof ScannerInstrumentsActivity);
        waitFor(results, () -> LoggedInApp.findText(results.getWindow().getDecorView(), "MSFT ") != null);
        View row = row(results.findViewById(R.id.quotes_list), LoggedInApp.findText(results.getWindow().getDecorView(), "MSFT "));
        ViewGroup cells = row.findViewById(R.id.tableCell_row); // the price column's cell is the last
        TextView priceCell = cells.getChildAt(cells.getChildCount() - 1).findViewById(R.id.text1);
        assertEquals(m_app.server.getState().last(272093), Double.parseDouble(priceCell.getText().toString()), 410 * 0.01);
        assertNull(LoggedInApp.findText(results.getWindow().getDecorView(), "AAPL "));
        writePng(results, "stock-scanner-results");
        row.performClick();
        Intent stockDetails = m_app.nextIntent();
        assertEquals(ContractDetailsActivity4.class.getName(), stockDetails.getComponent().getClassName());
        assertEquals("272093", Contract.fromIntent(stockDetails).getContractKey().split("@")[0]);
        m_app.backToMain();
        m_app.tap(main.getString(R.string.ADVANCED_SCANNER));
        ActivityController<? extends Activity> mainScreen = m_app.currentController();
        mainScreen.pause().stop();
        ScannersWebAppActivity web = (ScannersWebAppActivity) m_app.next().get();
        LoggedInApp.frames(web);

        // the web page runs the stand-in's kept "Top % Gainers STK"
        String id = null;
        for (Map.Entry<String, String[]> kept : ScannerStorageJob.scanners(m_app.server).entrySet()) {
            id = kept.getValue()[0].equals("Top % Gainers STK") ? kept.getKey() : id;
        }
        JSONObject run = new JSONObject().put("action", "run_scanner")
                .put("data", new JSONObject().put("id", id).put("name", "Top % Gainers STK").put("read_only", false).put("requestID", "1"));
        web.fragment().getSubscription().handleCustomMessage(run, "run_scanner");
        Activity quotes = m_app.next().get();
        assertTrue(quotes instanceof QuotesFromScannerActivity);
        View screen = quotes.getWindow().getDecorView();
        for (server.Contract contract : m_app.server.getState().getContracts()) {
            if ("STK".equals(contract.getSecType())) {
                waitFor(quotes, () -> LoggedInApp.findText(screen, contract.getLocalSymbol()) != null);
            }
        }
        assertNotNull(LoggedInApp.findText(screen, "Top % Gainers STK"));
        writePng(quotes, "scanner-quotes");

        // the web page adds the kept scanner: back on the watchlists page, it is a tab whose rows are
        // the stand-in's stocks, with their prices
        JSONObject add = new JSONObject().put("T", "BT").put("P", new JSONObject().put("action", "add_scanner")
                .put("data", new JSONObject().put("scanner", new JSONObject().put("id", id).put("name", "Top % Gainers STK").put("read_only", false)).put("requestID", "2")));
        web.fragment().getSubscription().formatMessage(add);
        String added = id;
        waitFor(quotes, () -> WatchlistToCcpStorageMgr.findWatchlistsById(added) != null && !WatchlistToCcpStorageMgr.findWatchlistsById(added).isEmpty());
        m_app.currentController().pause();
        mainScreen.restart().start();
        m_app.backToMain();
        m_app.bottomBarPage("QUOTES");
        TabLayout tabs = main.findViewById(R.id.tabs);
        View rows = main.findViewById(R.id.quotes_list);
        waitFor(main, () -> tabs.getTabAt(0) != null && "Top % Gainers STK".contentEquals(tabs.getTabAt(0).getText()) && tabs.getSelectedTabPosition() == 0);
        for (server.Contract contract : m_app.server.getState().getContracts()) {
            if ("STK".equals(contract.getSecType())) {
                double last = m_app.server.getState().last(contract.getConid());
                waitFor(main, () -> {
                    View symbol = LoggedInApp.findText(rows, contract.getLocalSymbol());
                    String price = symbol == null ? null : lastCell(row(rows, symbol));
                    return price != null && Math.abs(Double.parseDouble(price) - last) < last * 0.01;
                });
            }
        }
        writePng(main, "scanner-tab");
    }

    /** The row of the list that holds the view. */
    static View row(View list, View view) {
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The text of the row's first price cell (the Last column's). */
    static String lastCell(View view) {
        if (view instanceof TextView && view.getId() == R.id.cell_value && view.isShown() && ((TextView) view).getText().toString().matches("-?[0-9.]+")) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = lastCell(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** Taps the shown text in the view (a dialog's), on the view that takes its clicks. */
    static void tapIn(View root, String text) {
        LoggedInApp.pause();
        View view = LoggedInApp.findText(root, text);
        assertNotNull("no '" + text + "'", view);
        View item = view;
        while (!item.hasOnClickListeners() && !(item.getParent() instanceof ListView) && item.getParent() instanceof View) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof ListView) {
            ListView list = (ListView) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            item.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The conid of a scanner row's contract. */
    static String conid(Object row) {
        return ((ScannerRow) row).record().getConidEx().split("@")[0];
    }

    /** Taps the list's row that shows the text, as a finger does. */
    static void tapRow(Activity screen, String text) throws InterruptedException {
        tapRow(screen, R.id.ai, text);
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(Activity screen, int listId, String text) throws InterruptedException {
        LoggedInApp.pause();
        ListView list = screen.findViewById(listId);
        waitFor(screen, () -> LoggedInApp.findText(list, text) != null);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (LoggedInApp.findText(list.getChildAt(i), text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row '" + text + "' on " + screen);
    }

    /** Hands the result of the finished screen to the screen that started it. */
    static void result(Activity finished, Activity caller, Intent started) {
        assertTrue(finished.isFinishing());
        Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
    }

    /** A PNG of the screen in target/, to look at. */
    static void writePng(Activity screen, String name) throws Exception {
        LoggedInApp.frames(screen);
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the screen run until the condition holds (for up to 60 s of real time). */
    static void waitFor(Activity screen, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            UserSteps.idle();
            LoggedInApp.frames(screen);
        }
        assertTrue(condition.getAsBoolean());
    }
}
