package atws.impact.account.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.LoggedInApp;
import atws.app.R;

/**
 * Impact (its JVM's app.type): the main screen opens on the watchlist page; its navigation menu lists
 * its entries, and its Account entry opens the account details, whose sections the stand-in
 * computes for the session's account; the bottom bar's Portfolio lists the account's positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the navigation menu's entries all show
public class ImpactAccountDetailsTest {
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
    public void menuAccountOpensTheStandInsAccountDetails() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();
        // the main screen opens on the watchlist page: the user's page has no instrument yet
        LoggedInApp.frames(main);
        View page = main.getWindow().getDecorView();
        assertNotNull(LoggedInApp.findText(page, main.getString(R.string.NO_DATA)));
        assertNotNull(LoggedInApp.findText(page, main.getString(R.string.ADD_INSTRUMENT)));

        View menu = m_app.openNavigationMenu().drawerLayout();
        for (int entry : new int[] {R.string.IMPACT_ACCOUNT_TITLE, R.string.NAVMENU_TRANSACTION_HISTORY, R.string.SETTINGS}) {
            assertNotNull(main.getString(entry), LoggedInApp.findText(menu, main.getString(entry)));
        }

        m_app.tap(main.getString(R.string.IMPACT_ACCOUNT_TITLE));
        Activity details = m_app.next().get();
        assertEquals(AccountDetailsActivity.class, details.getClass());
        View root = details.getWindow().getDecorView();
        // the stand-in's answer comes a moment later
        for (int i = 0; i < 50 && LoggedInApp.findText(root, "Balances") == null; i++) {
            Thread.sleep(100);
            LoggedInApp.frames(details);
        }
        assertNotNull(LoggedInApp.findText(root, "U1000001"));
        assertNotNull(LoggedInApp.findText(root, "Balances"));
        double cash = m_app.server.getState().account("U1000001").getCash();
        assertEquals(String.format(Locale.US, "$%,.2f", cash), valueOf(root, "Cash"));

        // the bottom bar's Portfolio: its page lists the stand-in's positions of the account
        m_app.backToMain();
        m_app.tap(main.getString(R.string.PORTFOLIO));
        Activity portfolio = m_app.next().get();
        View rows = portfolio.getWindow().getDecorView();
        for (int i = 0; i < 50 && LoggedInApp.findText(rows, "MSFT") == null; i++) {
            Thread.sleep(100);
            LoggedInApp.frames(portfolio);
        }
        assertNotNull(LoggedInApp.findText(rows, "AAPL"));
        assertNotNull(LoggedInApp.findText(rows, "MSFT"));
    }

    /** The value shown in the data row of this name. */
    private static String valueOf(View root, String name) {
        View label = LoggedInApp.findText(root, name);
        assertNotNull(name, label);
        return ((TextView) ((ViewGroup) label.getParent()).findViewById(R.id.dataRowValue)).getText().toString();
    }
}
