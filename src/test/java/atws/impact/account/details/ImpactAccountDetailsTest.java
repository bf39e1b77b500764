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
import atws.impact.transactionhistory.ImpactTransactionHistoryActivity;
import atws.shared.activity.orders.OrderFailResponse;
import control.Control;
import orders.OrderCallback;
import orders.OrderMessage;
import orders.OrderRequest2;
import orders.OrderSubmitMessage;
import orders.OrderTypeToken;

/**
 * Impact (its JVM's app.type): the main screen opens on the watchlist page; its navigation menu lists
 * its entries, and its Account entry opens the account details, whose sections the stand-in
 * computes for the session's account; the bottom bar's Portfolio lists the account's positions; the
 * menu's Transaction history lists the user's orders with their states.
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

        // the menu's Transaction history: its Orders page lists the orders that the user placed
        // (sent as the order entry sends them): a market order the stand-in filled, an open limit
        m_app.backToMain();
        place("MSFT", OrderTypeToken.marketToken, 2, Double.MAX_VALUE);
        place("AAPL", OrderTypeToken.limitToken, 3, 1.0);
        m_app.openNavigationMenu();
        m_app.tap(main.getString(R.string.NAVMENU_TRANSACTION_HISTORY));
        Activity history = m_app.next().get();
        assertEquals(ImpactTransactionHistoryActivity.class, history.getClass());
        View orders = history.getWindow().getDecorView();
        for (int i = 0; i < 50 && LoggedInApp.findText(orders, "Buy 3 AAPL") == null; i++) {
            Thread.sleep(100);
            LoggedInApp.frames(history);
        }
        assertEquals("Filled", statusOf(orders, "Buy 2 MSFT"));
        assertEquals("Submitted", statusOf(orders, "Buy 3 AAPL"));
    }

    /** Sends a buy order of the session's account through the app's order request. */
    private void place(String symbol, OrderTypeToken type, double quantity, double limit) {
        int conid = m_app.server.getState().search(symbol).get(0).getConid();
        Control.getInstance().placeOrder(OrderRequest2.create("U1000001", conid + "@SMART", quantity, null, null, "SMART", type, 'B',
            limit, Double.MAX_VALUE, null, null, "DAY", null, false, null, false, false), new OrderCallback() {
                @Override public void onOrderSubmitted(OrderSubmitMessage message) { }
                @Override public void onOrderError(OrderMessage order) { }
                @Override public void onOrdersCleared() { }
                @Override public void onOrderUpdate(String message, OrderFailResponse response) { }
            });
    }

    /** The status shown in the order row of this description. */
    private static String statusOf(View root, String description) {
        View row = LoggedInApp.findText(root, description);
        assertNotNull(description, row);
        while (row.findViewById(R.id.status) == null) {
            row = (View) row.getParent();
        }
        return ((TextView) row.findViewById(R.id.status)).getText().toString();
    }

    /** The value shown in the data row of this name. */
    private static String valueOf(View root, String name) {
        View label = LoggedInApp.findText(root, name);
        assertNotNull(name, label);
        return ((TextView) ((ViewGroup) label.getParent()).findViewById(R.id.dataRowValue)).getText().toString();
    }
}
