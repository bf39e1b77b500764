package atws.activity.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.google.android.material.textfield.TextInputLayout;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.GraphicsMode;

import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.util.MobileTool;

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
     * The scanners list, opened as the "scn" tool opens it, shows the stand-in's saved scanners; a
     * new scanner (instrument, type, name and price filter) is refused without a name, then kept in
     * the list and run: the stand-in's stocks above the price, the highest first.
     */
    @Test
    public void newScannerIsKeptAndShowsTheStandInsRankedRows() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();
        main.startActivity(MobileTool.SCANNERS.getToolStartingIntent(main, null, null).intent);
        Activity list = m_app.next().get();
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
        // (190); the rows' cells are not drawn yet (their holders find no cells in the row)
        Activity scanner = m_app.next().get();
        ListView rows = scanner.findViewById(R.id.quotes_list);
        waitFor(scanner, () -> rows.getCount() == 2);
        writePng(scanner, "scanner");
        assertEquals("272093", conid(rows.getItemAtPosition(0)));
        assertEquals("265598", conid(rows.getItemAtPosition(1)));
        LoggedInApp.frames(list);
        assertNotNull(LoggedInApp.findText(scanners, "Dear stocks"));
    }

    /** The conid of a scanner row's contract. */
    static String conid(Object row) {
        return ((scanner.ScannerRow) row).record().getConidEx().split("@")[0];
    }

    /** Taps the list's row that shows the text, as a finger does. */
    static void tapRow(Activity screen, String text) {
        LoggedInApp.pause();
        LoggedInApp.frames(screen);
        ListView list = screen.findViewById(R.id.ai);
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
