package atws.impact.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.FileOutputStream;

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

/**
 * Impact (its JVM's app.type): the watchlist's Add instrument opens Impact's search, whose Popular
 * lists page lists the stand-in's popular stocks and whose Most active page its most moved stocks;
 * opened again after MSFT and EUR.USD were chosen, its first page lists them under Impact recently searched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpactMostActiveTest {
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
    public void searchListsPopularAndMostActiveStocks() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();
        settle(main);
        main.findViewById(R.id.add_contract_button).performClick();
        Activity search = m_app.next().get();
        assertEquals(ImpactQueryContractActivity.class, search.getClass());
        settle(search);
        writePng(search, "impact-popular-lists");
        // the Popular lists page (ViewPager2's page "f0") lists the stand-in's stocks by symbol
        FragmentManager pages = ((FragmentActivity) search).getSupportFragmentManager();
        for (Contract stock : m_app.server.getState().getContracts()) {
            if ("STK".equals(stock.getSecType())) {
                assertNotNull(stock.getSymbol(), LoggedInApp.findText(pages.findFragmentByTag("f0").getView(), stock.getSymbol()));
            }
        }
        // the Most active page lists them too, most moved first
        ((ViewPager2) search.findViewById(R.id.instrumentSuggestionsViewPager)).setCurrentItem(1, false);
        settle(search);
        writePng(search, "impact-most-active");
        View list = pages.findFragmentByTag("f1").getView();
        for (int i = 0; i < 10 && LoggedInApp.findText(list, m_app.server.getState().find(272093).getDescription()) == null; i++) {
            settle(search);
        }
        for (Contract stock : m_app.server.getState().getContracts()) {
            if ("STK".equals(stock.getSecType())) {
                // each row shows the stand-in's description once under Instrument, as the watchlist's rows do (its
                // description cell shows the item's company name, which its record's details give as the symbol),
                // and no text over another
                assertEquals(stock.getSymbol(), 1, LoggedInApp.shownTexts(list).stream().filter(text -> text.getId() == R.id.symbol && stock.getDescription().contentEquals(text.getText())).count());
            }
        }
        LoggedInApp.assertTextsApart(list);
        // MSFT and EUR.USD chosen from the search; opened again, its first page lists them under Impact
        // recently searched, by the stand-in's description as the watchlist's rows name them
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText(i == 0 ? "MSFT" : "EUR");
            settle(search);
            names[i] = m_app.server.getState().search(i == 0 ? "MSFT" : "EUR").get(0).getDescription();
            Intent searchIntent = search.getIntent();
            ((RecyclerView) search.findViewById(R.id.type_ahead_result_list)).getChildAt(1).performClick();
            m_app.returnFromSearch(main, search, searchIntent);
            m_app.tap("Add instrument");
            search = m_app.next().get();
            settle(search);
        }
        View recent = ((FragmentActivity) search).getSupportFragmentManager().findFragmentByTag("f0").getView();
        for (int i = 0; i < 10 && (LoggedInApp.findText(recent, names[0]) == null || LoggedInApp.findText(recent, names[1]) == null); i++) {
            settle(search);
        }
        writePng(search, "impact-recently-searched");
        assertNotNull(LoggedInApp.findText(recent, "Impact recently searched"));
        for (String name : names) {
            assertEquals(name, 1, LoggedInApp.shownTexts(recent).stream().filter(text -> text.getId() == R.id.symbol && name.contentEquals(text.getText())).count());
        }
    }

    private static void writePng(Activity screen, String name) throws Exception {
        LoggedInApp.frames(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 1200, Bitmap.Config.ARGB_8888);
        screen.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
            LoggedInApp.frames(activity);
        }
    }
}
