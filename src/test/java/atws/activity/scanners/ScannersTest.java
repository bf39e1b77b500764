package atws.activity.scanners;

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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.fenlemex.ScannersWebAppActivity;
import atws.activity.quotes.QuotesFromScannerActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.util.MobileTool;
import scanner.ScannerRow;
import server.ScannerStorageJob;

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
     * A scanner kept in the cloud opens its quotes; the scanners list, opened as the "scn" tool
     * opens it, shows the stand-in's saved scanners; a
     * new scanner (instrument, type, name and price filter) is refused without a name, then kept in
     * the list and run: the stand-in's stocks above the price, the highest first, with their last
     * prices; a result opens its contract's details, the scanner is edited from its menu, removed
     * from the list's row menu, and Manage scanners deletes another.
     */
    @Test
    public void scannersAreMadeRunEditedAndRemoved() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();
        cloudScannerOpensItsQuotes((BaseActivity<?>) main);
        m_app.backToMain();
        main.startActivity(MobileTool.SCANNERS.getToolStartingIntent(main, null, null).intent);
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
        assertEquals(ContractDetailsActivity4.class.getName(), details.getComponent().getClassName());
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
        Spinner editPrice = (Spinner) ((View) LoggedInApp.findText(edit.getWindow().getDecorView(), "Price above").getParent()).findViewById(R.id.Zi);
        editPrice.setSelection(2); // 200
        m_app.tap(edit.getString(R.string.SAVE));
        result(edit, scanner, toEdit);
        scannerScreen.restart().start().resume();
        waitFor(scanner, () -> rows.getCount() == 1);
        assertEquals("272093", conid(rows.getItemAtPosition(0)));

        // back on the list, the scanner is kept and its row's menu removes it
        LoggedInApp.frames(list);
        View kept = LoggedInApp.findText(scanners, "Dear stocks");
        assertNotNull(kept);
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
        LoggedInApp.frames(list);
        assertNull(LoggedInApp.findText(scanners, "Dear stocks"));

        // the list's 3-dot menu manages the scanners: one chosen, deleted and saved leaves the list
        list.findViewById(R.id.options_menu).performClick();
        ShadowLooper.idleMainLooper();
        Dialog listMenu = ((BaseActivity<?>) list).onCreateDialog(82, null);
        listMenu.show();
        tapIn(listMenu.getWindow().getDecorView(), list.getString(R.string.MANAGE_SCANNERS));
        Intent toManage = UserSteps.waitForNextScreen(list);
        listScreen.pause().stop();
        Activity manage = UserSteps.open(toManage).get();
        LoggedInApp.frames(manage);
        tapIn(manage.getWindow().getDecorView(), "Top % Gainers STK");
        tapIn(manage.getWindow().getDecorView(), manage.getString(R.string.DELETE));
        writePng(manage, "scanners-manage");
        ((BaseActivity<?>) manage).getTwsToolbar().getNavigationView().performClick();
        ShadowLooper.idleMainLooper();
        tapIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), manage.getString(R.string.SAVE));
        result(manage, list, toManage);
        listScreen.restart().start().resume();
        LoggedInApp.frames(list);
        writePng(list, "scanners-list-managed");
        assertNull(LoggedInApp.findText(scanners, "Top % Gainers STK"));
    }

    /**
     * A scanner kept in the cloud runs from the scanners' web app (the watchlists page's New advanced
     * scanner): the web page's run_scanner asks the stand-in for the kept scanner, the app runs it,
     * and its contracts open as quotes (QuotesFromScannerActivity) with the stand-in's prices.
     */
    private void cloudScannerOpensItsQuotes(BaseActivity<?> main) throws Exception {
        main.findViewById(R.id.options_menu).performClick();
        ShadowLooper.idleMainLooper();
        Dialog menu = main.onCreateDialog(82, null);
        menu.show();
        tapIn(menu.getWindow().getDecorView(), main.getString(R.string.NEW_ADVANCED_SCANNER));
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
    static void tapRow(Activity screen, String text) {
        tapRow(screen, R.id.ai, text);
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(Activity screen, int listId, String text) {
        LoggedInApp.pause();
        LoggedInApp.frames(screen);
        ListView list = screen.findViewById(listId);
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

    static void waitFor(Activity screen, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            UserSteps.idle();
            LoggedInApp.frames(screen);
        }
        assertTrue(condition.getAsBoolean());
    }
}
