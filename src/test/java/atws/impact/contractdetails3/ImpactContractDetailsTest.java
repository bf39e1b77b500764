package atws.impact.contractdetails3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static atws.app.LoggedInApp.settle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.contractdetails3.components.HighLowTodayBand;
import atws.impact.dividends.DividendsActivity;
import atws.impact.options.wizard.ImpactOptionsWizardWebAppActivity;
import atws.shared.util.BaseUIUtil;
import control.Control;
import server.Positions;

/**
 * Impact (its JVM's app.type): a watchlist row opens Impact's own contract details
 * (ImpactContractDetailsActivity) with the stand-in's quote and the held stock's position (market
 * value, cost basis, total return); its Options button opens the options wizard, its market data
 * section's Dividend history the dividends screen; a second stock added from the add row leaves the
 * first row's price live.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactContractDetailsTest {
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
    public void watchlistRowOpensImpactDetails() throws Exception {
        m_app = LoggedInApp.start("options");
        // the stock added from Impact's search, as a user adds it
        Activity details = m_app.openFromSearch("AAPL");
        ActivityController<? extends Activity> first = m_app.currentController();
        assertEquals(ImpactContractDetailsActivity.class, details.getClass());
        settle(details);
        writePng(details, "impact-contract-details");
        // the held stock's position section: its market value row, in the stock's currency (USD)
        TextView value = details.findViewById(R.id.position_container).findViewById(R.id.mkt_val);
        assertTrue(UserSteps.shows(value));
        assertTrue(value.getText().toString(), value.getText().toString().matches("\\$[0-9,]+\\.[0-9]{2}"));
        // its cost basis (the quantity at the average cost) and total return (the unrealized P&L in percent of it)
        Positions.Position held = Positions.of(m_app.server.getState()).find(Control.getInstance().getAccount().getAccountCode(), 265598);
        assertEquals(String.format(Locale.ROOT, "$%,.2f", held.quantity * held.avgCost), ((TextView) details.findViewById(R.id.position_container).findViewById(R.id.cst_bas)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.position_container).findViewById(R.id.pnl_perc)).getText().toString().matches("-?[0-9.]+%"));
        assertEquals("AAPL", ((TextView) details.findViewById(R.id.symbol_text)).getText().toString());
        // its name (the stand-in's description) and its price line: the last price and the change
        assertEquals(m_app.server.getState().find(265598).getDescription(), ((TextView) details.findViewById(R.id.quote_text)).getText().toString());
        String quote = ((TextView) details.findViewById(R.id.bid_text)).getText().toString();
        double last = m_app.server.getState().last(265598);
        assertEquals(last, Double.parseDouble(quote.substring(0, quote.indexOf(' '))), last * 0.01);
        // its market data section's 52-week band: filled from the previous close to the last price,
        // not on to the day's high (at the top of the stand-in's wave the two are one: wait past it)
        HighLowTodayBand band = details.findViewById(R.id.highLow_52weeks);
        View section = (View) band.getParent();
        for (long end = System.currentTimeMillis() + 60000; m_app.server.getState().last(265598) > number(section, R.id.high) - 0.1 && System.currentTimeMillis() < end; ) {
            settle(details);
        }
        last = m_app.server.getState().last(265598);
        double low52 = number(section, R.id.low2), high52 = number(section, R.id.high2), dayHigh = number(section, R.id.high);
        assertTrue(band.isValid() && dayHigh > last);
        float left = HighLowTodayBand.HORIZONTAL_MARGIN;
        int x = (int) (left + (band.getWidth() - 2 * left) * ((last + dayHigh) / 2 - low52) / (high52 - low52));
        Bitmap drawn = Bitmap.createBitmap(band.getWidth(), band.getHeight(), Bitmap.Config.ARGB_8888);
        band.draw(new Canvas(drawn));
        for (int y = 0; y < drawn.getHeight(); y++) {
            assertNotEquals(BaseUIUtil.getThemeColor(band.getContext(), R.attr.positive), drawn.getPixel(x, y));
        }
        // its Options button (the stand-in's quote names the stock's options) opens the options wizard (the login grants OPTIONS_WIZARD)
        View options = details.findViewById(R.id.btn_options);
        assertTrue(options.isShown());
        options.performClick();
        assertEquals(ImpactOptionsWizardWebAppActivity.class.getName(), m_app.nextIntent().getComponent().getClassName());
        // its market data section: the stand-in's dividend; its Dividend history opens the dividends
        // screen
        View history = details.findViewById(R.id.dividend_history);
        assertTrue(history.isShown());
        assertTrue(((TextView) details.findViewById(R.id.div_yield)).getText().toString().endsWith("2.40%"));
        history.performClick();
        Activity dividends = m_app.next().get();
        assertEquals(DividendsActivity.class, dividends.getClass());
        // the stand-in's four dividends of the past year: their rows, below the table's header row
        RecyclerView list = dividends.findViewById(R.id.dividend_list);
        for (int i = 0; i < 10 && list.getChildCount() < 5; i++) {
            settle(dividends);
        }
        writePng(dividends, "impact-dividends");
        assertEquals(5, list.getChildCount());
        // the rows draw their cells' text: the stand-in's dividend, 0.6% of the stock's base price
        assertTrue(UserSteps.shows(LoggedInApp.findText(list, String.format(Locale.ROOT, "%.2f", m_app.server.getState().find(265598).getBasePrice() * 0.006))));
        // and the last dividend's ex-date (the last quarter's last day), then its pay date (two weeks on)
        LocalDate exDate = LocalDate.now().withDayOfMonth(1).withMonth((LocalDate.now().getMonthValue() - 1) / 3 * 3 + 1).minusDays(1);
        assertTrue(UserSteps.shows(LoggedInApp.findText(list, exDate + " " + exDate.plusDays(14))));
        // the details closed, back on the watchlist, the row opened again: the position section again
        first.pause().stop().destroy();
        m_app.backToMain();
        // its watchlist row: the symbol once, no text (symbol, name, price, change) over another
        View row = row(m_app.main(), "AAPL");
        assertEquals(1, LoggedInApp.shownTexts(row).stream().filter(text -> "AAPL".contentEquals(text.getText())).count());
        LoggedInApp.assertTextsApart(row);
        m_app.tap("AAPL");
        details = m_app.next().get();
        settle(details);
        assertTrue(UserSteps.shows(details.findViewById(R.id.position_container).findViewById(R.id.mkt_val)));
        assertTrue(((TextView) details.findViewById(R.id.position_container).findViewById(R.id.cst_bas)).getText().toString().startsWith("$"));
        assertTrue(((TextView) details.findViewById(R.id.position_container).findViewById(R.id.pnl_perc)).getText().toString().endsWith("%"));
        // and the market data section's dividend with its Dividend history
        assertTrue(((TextView) details.findViewById(R.id.div_yield)).getText().toString().endsWith("2.40%"));
        assertTrue(UserSteps.shows(details.findViewById(R.id.dividend_history)));
        // a second stock added from the add row below AAPL's: back on the watchlist, AAPL's row keeps its live price
        m_app.backToMain();
        m_app.openFromSearch("MSFT");
        m_app.backToMain();
        m_app.currentController().pause().resume(); // as on a phone, where the details paused it: its page binds again
        settle(m_app.main());
        double aapl = m_app.server.getState().last(265598);
        assertEquals(aapl, Double.parseDouble(LoggedInApp.shownTexts(row(m_app.main(), "AAPL")).get(0).getText().toString()), aapl * 0.01);
        // the new row's name (MICROSOFT CORP) drawn whole in the Instrument column
        TextView name = row(m_app.main(), "MSFT").findViewById(R.id.symbol);
        assertTrue(name.getPaint().measureText(name.getText().toString()) <= name.getWidth());
    }

    /** The price this section's text view shows. */
    private static double number(View section, int id) {
        return Double.parseDouble(((TextView) section.findViewById(id)).getText().toString().replace(",", ""));
    }

    /** The watchlist row that shows this symbol. */
    private static View row(Activity main, String symbol) {
        LoggedInApp.frames(main);
        View row = LoggedInApp.findText(main.getWindow().getDecorView(), symbol);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static void writePng(Activity screen, String name) throws Exception {
        LoggedInApp.frames(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
