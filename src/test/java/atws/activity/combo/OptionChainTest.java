package atws.activity.combo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import atws.app.LoggedInApp;
import server.Contract;
import server.OptionsJob;

/**
 * The option chain of a stand-in stock, opened with the intent that the stock's contract details
 * build for it (their options tab with the legacy chains), after the login through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionChainTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void chainShowsTheStandInsStrikesAndAStockWithoutOptionsIsRefused() throws Exception {
        m_app = LoggedInApp.start();

        // A stock that the stand-in has no options of: the chain's load fails with the app's dialog.
        Activity refused = openChain("999999@SMART", "NOSUCH");
        for (int i = 0; i < 40 && Shadows.shadowOf(refused).getLastShownDialogId() != 69; i++) {
            Thread.sleep(250);
            LoggedInApp.frames(refused);
        }
        assertEquals(69, (int) Shadows.shadowOf(refused).getLastShownDialogId());
        Dialog dialog = ((OptionChainActivity) refused).onCreateDialog(69);
        dialog.show();
        TextView message = dialog.findViewById(android.R.id.message);
        assertNotNull(message);
        assertEquals("NOSUCH", message.getText().toString());
        dialog.dismiss();
        m_app.backToMain();

        // The stand-in's stock: its expiries in the tabs, the rows at its strike nearest the price.
        Contract stock = m_app.server.getState().find(265598);
        Activity chain = openChain(stock.getConid() + "@SMART", stock.getSymbol());
        List<String> expiries = new ArrayList<>();
        for (int months = 1; months <= 4; months++) {
            expiries.add(server.State.expiry(months));
        }
        List<String> strikes = new ArrayList<>();
        for (double strike : OptionsJob.strikes(stock)) {
            strikes.add(java.math.BigDecimal.valueOf(strike).stripTrailingZeros().toPlainString());
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 40 && !(shown.containsAll(expiries) && shown.contains(strikes.get(strikes.size() / 2))); i++) {
            Thread.sleep(250);
            LoggedInApp.frames(chain);
            shown.clear();
            texts(chain.getWindow().getDecorView(), shown);
        }
        writePng(chain.getWindow().getDecorView(), new File("target/option-chain.png"));
        assertTrue("shown: " + shown, shown.containsAll(expiries) && shown.contains(strikes.get(strikes.size() / 2)));
    }

    /** The chain's screen, as the contract details' options tab starts it. */
    private Activity openChain(String conidExchange, String symbol) throws Exception {
        LoggedInApp.pause();
        Activity main = m_app.main();
        Intent intent = OptionChainActivity.getStartActivityIntent(main, conidExchange, symbol, "STK", app.contract3.SecType.OPTIONS.getCode(), false, Integer.MIN_VALUE, true, true);
        main.startActivity(intent);
        return m_app.next().get();
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
