package atws.impact.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import server.Contract;
import server.OptionsJob;
import server.State;

/**
 * Impact (its JVM's app.type): the Trade button's launchpad, its Options button opens the search for
 * options; the chosen stock (AAPL) opens Impact's option chain, which shows the stand-in's expiries,
 * the strikes around the stock's price and each call's ask from the stand-in's quote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactOptionChainTest {
    private LoggedInApp m_app;

    @BeforeClass
    public static void impactBuild() {
        System.setProperty("app.type", "IMPACT");
    }

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void launchpadOptionsOpenTheChainOfTheChosenStock() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();
        settle(main);
        main.findViewById(R.id.tradeLaunchpadFAB).performClick();
        settle(main);
        DialogFragment launchpad = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("TRADE_LAUNCHPAD");
        launchpad.getDialog().findViewById(R.id.btn_options).performClick();
        Activity search = m_app.next().get();
        settle(search);
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("AAPL");
        settle(search);
        ((RecyclerView) search.findViewById(R.id.type_ahead_result_list)).getChildAt(1).performClick();
        settle(search);
        Activity chain = m_app.next().get();
        assertEquals(ImpactOptionChainActivity.class, chain.getClass());

        // the expiries (the third Fridays one to four months ahead) and the strikes around the price
        Contract stock = m_app.server.getState().find(265598);
        java.util.List<Double> strikes = OptionsJob.strikes(stock);
        String middle = new java.math.BigDecimal(strikes.get(strikes.size() / 2)).stripTrailingZeros().toPlainString();
        View strike = null;
        for (int i = 0; i < 40 && strike == null; i++) {
            settle(chain);
            strike = LoggedInApp.findText(chain.findViewById(R.id.swiper), middle);
        }
        writePng(chain.getWindow().getDecorView(), new File("target/impact-option-chain.png"));
        assertNotNull(strike);
        RecyclerView expiries = chain.findViewById(R.id.expiry_date_selector);
        assertEquals(4, expiries.getAdapter().getItemCount());
        assertNotNull(LoggedInApp.findText(expiries, label(State.expiry(1)) + " (" + stock.getSymbol() + ")"));
        // the middle strike's call (Buy, Call: the row shows its ask) at the stand-in's ask; the Put
        // tab shows the put's, the second expiry its own options'
        double price = strikes.get(strikes.size() / 2);
        assertShowsAsk(chain, middle, ask(stock, State.expiry(1), price, "C"));
        ((TabLayout) chain.findViewById(R.id.calls_puts_selector)).getTabAt(1).view.performClick();
        assertShowsAsk(chain, middle, ask(stock, State.expiry(1), price, "P"));
        expiries.getChildAt(1).performClick();
        settle(chain);
        assertShowsAsk(chain, middle, ask(stock, State.expiry(2), price, "P"));
    }

    /** The stand-in's ask of the stock's option now. */
    private double ask(Contract stock, String expiry, double strike, String right) {
        for (Contract c : m_app.server.getState().getContracts()) {
            if (c.getUnderlyingConid() == stock.getConid() && expiry.equals(c.getExpiry()) && right.equals(c.getRight()) && c.getStrike() == strike) {
                return m_app.server.getState().ask(c.getConid());
            }
        }
        throw new AssertionError("no " + right + " " + strike + " " + expiry);
    }

    /** The strike's row shows the ask (once the quote came). */
    private static void assertShowsAsk(Activity chain, String strike, double expected) throws InterruptedException {
        double shown = Double.NaN;
        for (int i = 0; i < 10 && !(Math.abs(shown - expected) < 0.1); i++) {
            settle(chain);
            View row = LoggedInApp.findText(chain.findViewById(R.id.swiper), strike);
            while (!(row instanceof atws.shared.ui.table.FixedColumnRowLayout)) {
                row = (View) row.getParent();
            }
            String text = ((TextView) row.findViewById(R.id.table_row_cellsContainer).findViewById(R.id.TEXT)).getText().toString().replaceAll("[^0-9.]", "");
            shown = text.isEmpty() ? Double.NaN : Double.parseDouble(text);
        }
        assertEquals(expected, shown, 0.1);
    }

    /** The expiry as the chain's date selector names it. */
    private static String label(String expiry) throws Exception {
        Calendar date = Calendar.getInstance();
        date.setTime(new SimpleDateFormat("yyyyMMdd").parse(expiry));
        return new SimpleDateFormat(date.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR) ? "MMM d''yy" : "MMM d").format(date.getTime());
    }

    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
            LoggedInApp.frames(activity);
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
