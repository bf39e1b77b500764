package atws.impact.orders;

import static atws.app.LoggedInApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.base.BaseActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.orders.OrderJobsTest;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.options.exercise.ImpactOptionExerciseActivity;
import atws.impact.search.ImpactQueryContractActivity;
import atws.impact.transactionhistory.ImpactTradeDetailsActivity;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderFailResponse;
import control.Control;
import orders.OrderCallback;
import orders.OrderMessage;
import orders.OrderRequest2;
import orders.OrderSubmitMessage;
import orders.OrderTypeToken;
import server.Book;
import server.Contract;

/**
 * Impact (its JVM's app.type): the watchlist's Add instrument opens Impact's search; a symbol the
 * stand-in doesn't know finds nothing, a future is listed (and not taken), a known stock lists the
 * stand-in's contracts; the chosen stock joins the watchlist with its quote, the add row below it
 * searches again (the future and EUR.USD), its row opens its details, whose Buy opens Impact's order entry:
 * an order beyond the buying power is refused, a market order is filled by the stand-in (the status
 * sheet shows it Filled), and its
 * trade's details open from Transaction history; the Trade button's launchpad opens Impact's option
 * exercise list with the option bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ImpactOrdersTest {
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
    public void searchOpensTheInstrumentAndItsOrderEntry() throws Exception {
        m_app = LoggedInApp.start();
        Activity main = m_app.main();
        settle(main);
        m_app.tap("Add instrument");
        Activity search = m_app.next().get();
        assertEquals(ImpactQueryContractActivity.class, search.getClass());
        settle(search);
        EditText editor = search.findViewById(R.id.EditTextContractSelect);
        // a symbol that the stand-in doesn't know: no contract
        editor.setText("ZZZ");
        settle(search);
        assertTrue(((ImpactQueryContractActivity) search).getSubscription().contractList.isEmpty());
        // a future: its row (symbol and exchange) under the header; its section names no one contract
        // and Impact's search takes none that needs a choice: the search stays open
        editor.setText("ES");
        settle(search);
        RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(LoggedInApp.findText(list, "ES CME"));
        list.getChildAt(1).performClick();
        settle(search);
        assertTrue(!search.isFinishing() && Shadows.shadowOf(search).peekNextStartedActivity() == null);
        // the stand-in's contracts whose symbol starts so, under the list's header row
        editor.setText("AAPL");
        settle(search);
        int found = m_app.server.getState().search("AAPL").size();
        assertEquals(found, ((ImpactQueryContractActivity) search).getSubscription().contractList.size());
        assertEquals(found + 1, list.getAdapter().getItemCount());
        Intent searchIntent = search.getIntent();
        list.getChildAt(1).performClick();

        // the chosen stock goes back to the watchlist page, which lists it with the stand-in's quote
        m_app.returnFromSearch(main, search, searchIntent);
        View rows = main.findViewById(R.id.quotes_list);
        assertNotNull(LoggedInApp.findText(rows, "AAPL"));
        // the add row below it opens the search again: "E" lists the future and EUR.USD
        m_app.tap("Add instrument");
        search = m_app.next().get();
        settle(search);
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText("E");
        settle(search);
        list = search.findViewById(R.id.type_ahead_result_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(LoggedInApp.findText(list, "ES CME"));
        assertNotNull(LoggedInApp.findText(list, "EUR IDEALPRO"));
        m_app.backToMain();
        settle(main);
        // a tapped row opens the instrument's details with the stand-in's quote
        m_app.tap("AAPL");
        settle(main);
        if (Shadows.shadowOf(main).peekNextStartedActivity() == null) {
            m_app.tap("AAPL");
            settle(main);
        }
        Activity details = m_app.next().get();
        settle(details);
        assertEquals("AAPL", ((TextView) details.findViewById(R.id.symbol_text)).getText().toString());
        double last = m_app.server.getState().last(265598);
        String price = ((TextView) details.findViewById(R.id.bid_text)).getText().toString();
        assertEquals(last, Double.parseDouble(price.substring(0, price.indexOf(' '))), last * 0.01);
        // its Buy button opens Impact's order entry for the instrument
        details.findViewById(R.id.btn_buy).performClick();
        Intent order = m_app.nextIntent();
        assertEquals(ImpactOrderEditActivity.class.getName(), order.getComponent().getClassName());
        assertEquals('B', order.getCharExtra("atws.act.contractdetails.orderSide", ' '));

        // the order entry: its toolbar's title and the instrument (its symbol and subtitle, the record's currency)
        Activity entry = UserSteps.open(order).get();
        settle(entry);
        assertEquals("Buy Order", ((TextView) ((ViewGroup) ((BaseActivity<?>) entry).getTwsToolbar().getTitleView()).getChildAt(0)).getText().toString().trim());
        assertEquals("AAPL USD", ((TextView) entry.findViewById(R.id.descriptionS)).getText().toString());
        OrderEditFragment fragment = fragment(entry);
        OrderEntryDataHolder form = (OrderEntryDataHolder) fragment.dataHolder();
        form.orderTypeDropDown.setValueAndNotify(form.findOrderType(OrderTypeToken.marketToken));
        // beyond the account's buying power: the stand-in refuses it with its text
        form.quantityControl.setValueAndNotify(100000.0);
        OrderJobsTest.slide(entry, R.id.SliderTransmit);
        Dialog agreement = ((BaseActivity<?>) entry).onCreateDialog(94, null);
        agreement.show();
        LoggedInApp.findText(agreement.getWindow().getDecorView(), "Accept").performClick();
        settle(entry);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNotNull(LoggedInApp.findText(error.getWindow().getDecorView(), "OK"));
        assertTrue(Book.of(m_app.server).orders().isEmpty());
        LoggedInApp.findText(error.getWindow().getDecorView(), "OK").performClick();
        // two: the stand-in books the market order and fills it at its quote; the screen takes the order's id
        form.quantityControl.setValueAndNotify(2.0);
        OrderJobsTest.slide(entry, R.id.SliderTransmit);
        settle(entry);
        Book.Order placed = Book.of(m_app.server).orders().get(0);
        assertEquals("Filled", placed.status);
        assertEquals(2.0, placed.filled, 0);
        assertEquals(placed.id, fragment.orderId().longValue());
        // the status sheet over the order entry follows the order: the stand-in's status, Filled
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) entry).getSupportFragmentManager().findFragmentByTag(OrderStatusBottomSheetDialogFragment.TAG);
        View status = sheet.getDialog().getWindow().getDecorView();
        for (int i = 0; i < 10 && LoggedInApp.findText(status, "Order has status: Filled") == null; i++) {
            settle(entry);
        }
        assertNotNull(LoggedInApp.findText(status, "Order has status: Filled"));
        assertNotNull(LoggedInApp.findText(status, "Buy 2 AAPL MARKET"));
        LoggedInApp.findText(status, "Done").performClick();
        settle(entry);
        assertTrue(!sheet.isAdded());

        // Transaction history, its Trades page: the fill's row opens the trade's details with the
        // instrument's record (symbol, name and quote)
        m_app.backToMain();
        m_app.openNavigationMenu();
        m_app.tap(main.getString(R.string.NAVMENU_TRANSACTION_HISTORY));
        Activity history = m_app.next().get();
        settle(history);
        ((View) LoggedInApp.findText(history.getWindow().getDecorView(), "Trades").getParent()).performClick();
        ListView trades = history.findViewById(R.id.trades_list);
        for (int i = 0; i < 50 && trades.getChildCount() == 0; i++) {
            settle(history);
        }
        trades.performItemClick(trades.getChildAt(0), 0, trades.getAdapter().getItemId(0));
        Activity trade = m_app.next().get();
        assertEquals(ImpactTradeDetailsActivity.class, trade.getClass());
        settle(trade);
        assertEquals("AAPL", ((TextView) trade.findViewById(R.id.symbol_text)).getText().toString());
        assertEquals(m_app.server.getState().find(265598).getDescription(), ((TextView) trade.findViewById(R.id.quote_text)).getText().toString());

        // an AAPL option bought (through the app's order request): the main screen's Trade button
        // opens the trade launchpad, whose options row opens Impact's exercise list with the
        // option's row (its moneyness at the stock's price)
        Contract option = m_app.server.getState().find(700000001);
        Control.getInstance().placeOrder(OrderRequest2.create("U1000001", option.getConid() + "@SMART", 1.0, null, null, "SMART",
            OrderTypeToken.marketToken, 'B', Double.MAX_VALUE, Double.MAX_VALUE, null, null, "DAY", null, false, null, false, false), new OrderCallback() {
                @Override public void onOrderSubmitted(OrderSubmitMessage message) { }
                @Override public void onOrderError(OrderMessage message) { }
                @Override public void onOrdersCleared() { }
                @Override public void onOrderUpdate(String message, OrderFailResponse response) { }
            });
        m_app.backToMain();
        settle(main);
        main.findViewById(R.id.tradeLaunchpadFAB).performClick();
        settle(main);
        DialogFragment launchpad = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("TRADE_LAUNCHPAD");
        launchpad.getDialog().findViewById(R.id.option_count_container).performClick();
        Activity exercise = m_app.next().get();
        assertEquals(ImpactOptionExerciseActivity.class, exercise.getClass());
        View options = exercise.findViewById(R.id.impact_option_expiration_list);
        for (int i = 0; i < 10 && LoggedInApp.findText(options, "AAPL") == null; i++) {
            settle(exercise);
        }
        assertNotNull(LoggedInApp.findText(options, "AAPL"));
        boolean inTheMoney = m_app.server.getState().last(265598) > option.getStrike();
        assertNotNull(LoggedInApp.findText(options, inTheMoney ? "ITM" : "OTM"));
    }

    private static OrderEditFragment fragment(Activity entry) {
        for (Fragment fragment : ((FragmentActivity) entry).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderEditFragment) {
                return (OrderEditFragment) fragment;
            }
        }
        throw new AssertionError("no order entry fragment");
    }
}
