package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.currency.CashBalance;
import atws.activity.account.AccountFragment;
import atws.activity.base.BaseActivity;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.converter.ConverterActivity;
import atws.activity.converter.CurrencyAmountEditor;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.navmenu.BottomNavMenu;
import atws.activity.orders.OrderJobsTest;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerView;
import server.BrokerServer;
import server.Positions;
import server.SsoJob;

/**
 * The jobs of the portfolio and account values, from the app's start through the login at the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {

    /**
     * The Portfolio page lists the account's positions; the account page (the account menu's
     * screen) lists the stand-in's values of the account, and those of the other account once the
     * user switches to it, whose positions list, longer than the window, drags to its last row and back
     * (the app starts once per test JVM: one test).
     */
    @Test
    public void portfolioListsPositionsAndAccountPageSwitchesAccounts() throws Exception {
        BrokerServer server = BrokerServer.start(0);
        // the phone online (the single sign-on asks for the network)
        UserSteps.online();
        try {
            Activity main = logIn(server);
            List<String> symbols = portfolioPageListsThePositions(server, main);

            // A tap on a position row expands it (it stays the expanded row as the stand-in's
            // portfolio comes again); a second tap on the expanded row opens its contract details.
            Activity positionsPage = UserSteps.open(new Intent(main, main.getClass()).putExtra("atws.root.fragment", PortfolioContainerFragment.class)).get();
            RecyclerView positions = null;
            for (int i = 0; i < 100 && ((positions = positionsPage.findViewById(R.id.portfolio_list)) == null || LoggedInApp.findText(positions, symbols.get(0)) == null); i++) {
                UserSteps.idle();
                LoggedInApp.frames(positionsPage);
            }
            // The table, wider than the window, scrolls sideways: a drag to the left moves the
            // row's scrollable columns by its length (and a drag back returns them).
            LoggedInApp.layOut(positions);
            View columns = ((ViewGroup) positions.findContainingItemView(LoggedInApp.findText(positions, symbols.get(0)))).getChildAt(0);
            int[] before = new int[2], after = new int[2];
            columns.getLocationInWindow(before);
            positions.scrollBy(60, 0);
            columns.getLocationInWindow(after);
            assertEquals(before[0] - 60, after[0]);
            positions.scrollBy(-60, 0);
            positions.findContainingItemView(LoggedInApp.findText(positions, symbols.get(0))).performClick();
            for (int i = 0; i < 100 && !((PortfolioAdapter2) positions.getAdapter()).getRows().get(0).isFlagged(); i++) {
                UserSteps.idle();
            }
            assertEquals(symbols.get(0), ((PortfolioAdapter2) positions.getAdapter()).getRows().get(0).getCode());
            assertTrue(((PortfolioAdapter2) positions.getAdapter()).getRows().get(0).isFlagged());
            // its expanded area draws the bid and ask of the stand-in's quote under the row
            View askText = null;
            for (int i = 0; i < 100 && (askText == null || !askText.isShown()); i++) {
                UserSteps.idle();
                LoggedInApp.frames(positionsPage);
                askText = positions.findContainingItemView(LoggedInApp.findText(positions, symbols.get(0))).findViewById(R.id.askPriceSize);
            }
            assertTrue(askText.isShown() && askText.getHeight() > 0);
            assertTrue(((TextView) askText).getText().toString().matches("[0-9.,]+ x .*"));
            LoggedInApp.frames(positionsPage);
            positions.findContainingItemView(LoggedInApp.findText(positions, symbols.get(0))).performClick();
            Intent details = UserSteps.waitForNextScreen(positionsPage);
            assertEquals(ContractDetailsActivity4.class.getName(), details.getComponent().getClassName());
            // left open, so the account switch below reaches it too
            UserSteps.open(details).get();

            // The Portfolio page's menu entry Manage tabs opens the pages' editor, which lists the
            // portfolio's pages by their titles.
            ActivityController<? extends Activity> portfolioScreen = UserSteps.open(new Intent(main, main.getClass())
                    .putExtra("atws.root.fragment", PortfolioContainerFragment.class));
            FragmentActivity portfolio = (FragmentActivity) portfolioScreen.get();
            UserSteps.idle();
            for (Fragment fragment : portfolio.getSupportFragmentManager().getFragments()) {
                for (PageConfigContext<?> item : fragment instanceof PortfolioContainerFragment ? ((PortfolioContainerFragment) fragment).configItemsList() : new ArrayList<PageConfigContext<?>>()) {
                    if ("ManageTabs".equals(item.getItemId())) {
                        item.getAction().run();
                    }
                }
            }
            Activity pagesEdit = UserSteps.open(UserSteps.waitForNextScreen(portfolio)).get();
            LoggedInApp.frames(pagesEdit);
            RecyclerView pages = pagesEdit.findViewById(R.id.recyclerView);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < pages.getChildCount(); i++) {
                titles.add(((TextView) pages.getChildAt(i).findViewById(R.id.row_text)).getText().toString());
            }
            List<String> expectedTitles = new ArrayList<>();
            PortfolioPages.itemsForManageTabs().forEach(page -> expectedTitles.add(page.first.title()));
            assertEquals(expectedTitles, titles);
            assertTrue(titles.contains("Positions"));

            // Close all positions, the Portfolio page's menu's Close positions (the account's
            // allocation details active): its Close positions button sends the closing request and
            // the stand-in fills it; back on it (left while the close screen shows, as on a phone),
            // the portfolio page shows the closed positions at 0 (the app keeps each position it was sent).
            pageMenu(portfolio).findViewById(R.id.closePositionsButton).performClick();
            Intent closeIntent = UserSteps.waitForNextScreen(portfolio);
            portfolioScreen.pause().stop();
            Activity close = UserSteps.open(closeIntent).get();
            assertEquals(CloseAllPositionsActivity.class, close.getClass());
            UserSteps.idle();
            close.findViewById(R.id.cap_confirm).performClick();
            for (int i = 0; i < 100 && !Positions.of(server.getState()).list("U1000001").isEmpty(); i++) {
                UserSteps.idle();
            }
            assertEquals(0, Positions.of(server.getState()).list("U1000001").size());
            List<String> closed = new ArrayList<>();
            for (String symbol : symbols) {
                closed.add(symbol + " 0 0.00 0.00");
            }
            portfolioScreen.restart().resume();
            assertEquals(closed, waitForRows(portfolio, closed));

            // The sort pill: the user picks the descending order; the page opened again applies
            // the saved sort (applySortFromSettings): its rows by symbol from Z to A.
            RecyclerView sortedList = openPortfolioPage(main, closed.size());
            sortedList.getRootView().findViewById(R.id.sortPill).performLongClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(PortfolioAdapter2.SORT_DESCENDING, 0);
            sortedList = openPortfolioPage(main, closed.size());
            Collections.reverse(closed);
            assertEquals(closed, shownRows(sortedList));
            String sortText = ((TextView) sortedList.getRootView().findViewById(R.id.tvSortText)).getText().toString();
            assertTrue(sortText, sortText.matches("Sorted descending: \\S.*"));

            // Error path: closing again with nothing open is refused by the stand-in, and the
            // close-all screen shows its error dialog (113) instead of the cost report.
            pageMenu(portfolio).findViewById(R.id.closePositionsButton).performClick();
            close = UserSteps.open(UserSteps.waitForNextScreen(portfolio)).get();
            UserSteps.idle();
            close.findViewById(R.id.cap_confirm).performClick();
            for (int i = 0; i < 100 && !Integer.valueOf(113).equals(Shadows.shadowOf(close).getLastShownDialogId()); i++) {
                UserSteps.idle();
            }
            assertEquals(Integer.valueOf(113), Shadows.shadowOf(close).getLastShownDialogId());

            // Currency conversion (the converter screen, the Portfolio page's menu's Convert, then
            // Convert currencies): the user picks the account's USD to sell and EUR to buy, and
            // types an amount; the screen shows the stand-in's USD.EUR rate and the amount at it.
            convertSheet(portfolio, "Convert currencies");
            Activity converter = UserSteps.open(UserSteps.waitForNextScreen(portfolio)).get();
            assertEquals(ConverterActivity.class, converter.getClass());
            Spinner from = converter.findViewById(R.id.from_currency_spinner);
            Spinner to = converter.findViewById(R.id.to_currency_spinner);
            pick(from, "USD");
            pick(to, "EUR");
            CurrencyAmountEditor amount = converter.findViewById(R.id.from_amount_spinner);
            // An amount cleared is no amount (no row of the editor): the field goes back to the
            // amount it had (1, the rate's), not to 0.01.
            amount.editText.setText("");
            amount.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("1", amount.editText.getText().toString());
            amount.editText.setText("1000");
            amount.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TextView rateText = converter.findViewById(R.id.currency_rate);
            CurrencyAmountEditor converted = converter.findViewById(R.id.to_amount_spinner);
            // until the rate has come (the amount converted at no rate yet shows 0)
            for (int i = 0; i < 100 && converted.editText.getText().toString().replaceAll("[0.,]", "").isEmpty(); i++) {
                UserSteps.idle();
            }
            String[] shown = rateText.getText().toString().split(" ");
            assertEquals("1 USD = " + shown[3] + " EUR", rateText.getText().toString());
            double rate = Double.parseDouble(shown[3]);
            assertEquals(Positions.of(server.getState()).rate("USD", "EUR"), rate, 0.02 * rate);
            assertEquals(View.VISIBLE, converted.getVisibility());
            assertEquals(1000 * rate, Double.parseDouble(converted.editText.getText().toString().replace(",", "")), 1);
            // The user slides Transmit: the conversion goes to the stand-in as an FX order of 1000
            // USD, which fills; the account holds the EUR bought, and the screen closes with the
            // conversion it submitted.
            double cashBefore = server.getState().account("U1000001").getCash();
            OrderJobsTest.slide(converter, R.id.SliderTransmit);
            for (int i = 0; i < 100 && !converter.isFinishing(); i++) {
                UserSteps.idle();
            }
            assertEquals("1,000 USD To EUR", Shadows.shadowOf(converter).getResultIntent().getStringExtra("order_submit_extra"));
            Positions.Position euros = Positions.of(server.getState()).list("U1000001").get(0);
            assertEquals("EUR", euros.contract.getSymbol());
            assertEquals(1000 * Positions.of(server.getState()).rate("USD", "EUR"), euros.quantity, 1);
            assertEquals(cashBefore - 1000, server.getState().account("U1000001").getCash(), 10);

            // Closing the currency balance (the Portfolio page's menu's Convert, then Close
            // balances): the screen lists the EUR balance; the user ticks it, continues, confirms
            // the warning and submits the stand-in's preview (the EUR and its value in USD at the
            // quote); the stand-in closes the EUR and the screen closes with "Closed EUR".
            convertSheet(portfolio, "Close balances");
            FragmentActivity closeCash = (FragmentActivity) UserSteps.open(UserSteps.waitForNextScreen(portfolio)).get();
            View eurRow = null;
            for (int i = 0; i < 100 && eurRow == null; i++) {
                UserSteps.idle();
                LoggedInApp.frames(closeCash);
                eurRow = LoggedInApp.findText(closeCash.getWindow().getDecorView(), "EUR");
            }
            assertNotNull(eurRow);
            assertEquals(euros.quantity, Double.parseDouble(((TextView) ((View) eurRow.getParent()).findViewById(R.id.balance)).getText().toString().replace(",", "")), 0.01);
            ((View) eurRow.getParent()).performClick();
            closeCash.findViewById(R.id.converter_btn).performClick();
            UserSteps.idle();
            View sheet = ((DialogFragment) closeCash.getSupportFragmentManager().findFragmentByTag("closeCurrencyBottomSheet")).getView();
            sheet.findViewById(R.id.continue_button).performClick();
            for (int i = 0; i < 100 && !sheet.findViewById(R.id.submit_button).isShown(); i++) {
                UserSteps.idle();
            }
            TextView amountTo = sheet.findViewById(R.id.amount_to);
            assertEquals("EUR", ((TextView) sheet.findViewById(R.id.currency_from)).getText().toString());
            assertEquals(euros.quantity * Positions.of(server.getState()).rate("EUR", "USD"), Double.parseDouble(amountTo.getText().toString().replace(",", "")), 10);
            sheet.findViewById(R.id.submit_button).performClick();
            for (int i = 0; i < 100 && !closeCash.isFinishing(); i++) {
                UserSteps.idle();
            }
            assertEquals("Closed EUR", Shadows.shadowOf(closeCash).getResultIntent().getStringExtra("order_submit_extra"));
            assertEquals(0, Positions.of(server.getState()).list("U1000001").size());

            // The menu's header (the legacy menu: no ACCOUNT_MENU feature): its account opens the account page.
            String cash = String.format(Locale.ROOT, "%,.2f", server.getState().account("U1000001").getCash());
            ListView list = accountPage(main, cash);
            assertNotNull(value(list, "Net liquidation"));
            assertEquals(cash, value(list, "Cash"));

            // Delivery intent: the other account holds a future (the stand-in fills one). On the
            // shown Portfolio page the user picks that account in its header's account chooser: the
            // stand-in switches the session and the page lists the other account's positions. A tap
            // on the future's position row expands it, a second tap opens its contract details, whose
            // position section shows the stand-in's position and its Delivery button (the stand-in's
            // quote marks a future deliverable, 7740); the button opens the futures delivery screen.
            server.Contract future = null;
            for (server.Contract contract : server.getState().getContracts()) {
                future = "FUT".equals(contract.getSecType()) ? contract : future;
            }
            // (and AAPL, so that its list is longer than the window)
            for (int conid : new int[] {future.getConid(), 265598}) {
                Positions.of(server.getState()).fill("U1000002", conid, 1, server.getState().last(conid));
            }
            ActivityController<? extends Activity> futureScreen = UserSteps.open(new Intent(main, main.getClass()).putExtra("atws.root.fragment", PortfolioContainerFragment.class));
            Activity futurePage = futureScreen.get();
            // the page left for the Watchlists page and shown again, with the bottom bar
            bottomBar(futureScreen, "QUOTES");
            bottomBar(futureScreen, "PORTFOLIO");
            assertTrue(waitForRows(futurePage, closed).containsAll(closed));
            pickAccount(futurePage, "U1000002");
            positions = futurePage.findViewById(R.id.portfolio_list);
            for (int i = 0; i < 100 && !codes(positions).contains(future.getSymbol()); i++) {
                UserSteps.idle();
            }
            // and back: the first account's rows (closed above), not the future; then the other's again
            pickAccount(futurePage, "U1000001");
            assertTrue(waitForRows(futurePage, closed).containsAll(closed));
            assertFalse(codes(positions).contains(future.getSymbol()));
            assertEquals("", ((TextView) futurePage.findViewById(R.id.loading_text)).getText().toString());
            pickAccount(futurePage, "U1000002");
            List<String> otherRows = new ArrayList<>();
            for (Positions.Position position : Positions.of(server.getState()).list("U1000002")) {
                otherRows.add(position.contract.getSymbol());
            }
            positions = futurePage.findViewById(R.id.portfolio_list);
            for (int i = 0; i < 100 && !codes(positions).containsAll(otherRows); i++) {
                UserSteps.idle();
                LoggedInApp.frames(futurePage);
            }
            assertEquals(otherRows.size(), codes(positions).size());
            assertTrue(codes(positions).containsAll(otherRows));
            positions.findContainingItemView(LoggedInApp.findText(positions, future.getSymbol())).performClick();
            for (int i = 0; i < 20; i++) {
                UserSteps.idle();
                LoggedInApp.frames(futurePage);
            }
            // the list, longer than the window with the future's row expanded: a finger's drag up it brings in whole its
            // last row, drags down its first row back under the header
            RecyclerView.LayoutManager rows = positions.getLayoutManager();
            LoggedInApp.layOut(positions);
            assertTrue(rows.findViewByPosition(otherRows.size()) == null || rows.findViewByPosition(otherRows.size()).getBottom() > positions.getHeight());
            for (int i = 0; i < 4; i++) {
                LoggedInApp.drag(positions, -150);
            }
            assertTrue(rows.findViewByPosition(otherRows.size()).getBottom() <= positions.getHeight());
            assertNotNull(LoggedInApp.findText(rows.findViewByPosition(otherRows.size()), codes(positions).get(otherRows.size() - 1)));
            for (int i = 0; i < 4; i++) {
                LoggedInApp.drag(positions, 150);
            }
            assertEquals(rows.findViewByPosition(0).getBottom(), rows.findViewByPosition(1).getTop());
            positions.findContainingItemView(LoggedInApp.findText(positions, future.getSymbol())).performClick();
            Activity futureDetails = UserSteps.open(UserSteps.waitForNextScreen(futurePage)).get();
            View delivery = null;
            for (int i = 0; i < 100 && (delivery = LoggedInApp.findText(futureDetails.getWindow().getDecorView(), "Delivery")) == null; i++) {
                UserSteps.idle();
                LoggedInApp.frames(futureDetails);
            }
            TextView marketValue = futureDetails.findViewById(R.id.position_container).findViewById(R.id.mkt_val).findViewById(R.id.cell_value);
            assertTrue(marketValue.getText().toString(), marketValue.getText().toString().matches("[0-9,]+\\.[0-9]{2}"));
            delivery.performClick();
            Intent deliveryIntent = UserSteps.waitForNextScreen(futureDetails);
            assertEquals(DeliveryIntentActivity.class.getName(), deliveryIntent.getComponent().getClassName());
            // its page: the stand-in's single sign-on link, with the SSO's web session of the user
            String url = UserSteps.loadedUrl(UserSteps.open(deliveryIntent).get());
            assertTrue(url, url.startsWith(page(server, "physical_delivery") + "?USERID=" + SsoJob.USER + "&XYZAB="));

            // The account page opened now lists the other account's values.
            String otherCash = String.format(Locale.ROOT, "%,.2f", server.getState().account("U1000002").getCash());
            assertEquals(otherCash, value(accountPage(main, otherCash), "Cash"));

            // The menu's All balances: the Portfolio page's Balances tab, handed the stand-in's page.
            Activity home = UserSteps.open(new Intent(main, main.getClass())).get();
            View balances = LoggedInApp.findText(menu(home), main.getString(R.string.ALL_BALANCES));
            while (!balances.hasOnClickListeners()) {
                balances = (View) balances.getParent();
            }
            balances.performClick();
            url = UserSteps.loadedUrl(UserSteps.open(UserSteps.waitForNextScreen(home)).get());
            assertTrue(url, url.startsWith(page(server, "portfolio_balances")));
        } finally {
            server.stop();
        }
    }

    /**
     * The Portfolio page (the main screen's page of the bottom bar's Portfolio entry) shows a row
     * per stand-in position of the account: its symbol, quantity, market value and unrealized P&L
     * at the last price the stand-in sent with it. Returns the symbols shown.
     */
    private static List<String> portfolioPageListsThePositions(BrokerServer server, Activity main) throws Exception {
        List<Positions.Position> positions = Positions.of(server.getState()).list("U1000001");
        RecyclerView list = openPortfolioPage(main, positions.size());
        List<String> expected = new ArrayList<>();
        List<String> symbols = new ArrayList<>();
        for (PortfolioTableModel.PortfolioRow row : ((PortfolioAdapter2) list.getAdapter()).getRows()) {
            Positions.Position position = null;
            for (Positions.Position candidate : positions) {
                if (candidate.contract.getSymbol().equals(row.getCode())) {
                    position = candidate;
                }
            }
            assertNotNull(row.getCode(), position);
            double last = Double.parseDouble(row.getTarget().getBaseCode());
            expected.add(position.contract.getSymbol() + " " + (long) position.quantity
                    + String.format(Locale.ROOT, " %,.2f %,.2f", position.quantity * last, position.quantity * (last - position.avgCost)));
            symbols.add(position.contract.getSymbol());
        }
        assertEquals(positions.size(), expected.size());
        assertEquals(expected, shownRows(list));
        // the list's title, "Nothing to display in portfolio" while no position came, is empty
        assertEquals("", ((TextView) list.getRootView().findViewById(R.id.loading_text)).getText().toString());
        return symbols;
    }

    /** Opens the Portfolio page and waits until its list holds that many rows; the list drawn. */
    private static RecyclerView openPortfolioPage(Activity main, int rows) throws Exception {
        Activity portfolio = UserSteps.open(new Intent(main, main.getClass())
                .putExtra("atws.root.fragment", PortfolioContainerFragment.class)).get();
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || ((PortfolioAdapter2) list.getAdapter()).getRows().size() < rows); i++) {
            UserSteps.idle();
            list = portfolio.findViewById(R.id.portfolio_list);
        }
        assertNotNull(list);
        LoggedInApp.frames(portfolio);
        return list;
    }

    /** Waits until the page's list draws these rows (or a while); the rows drawn. */
    private static List<String> waitForRows(Activity page, List<String> rows) throws Exception {
        for (int i = 0; i < 100 && (page.findViewById(R.id.portfolio_list) == null || !shownRows(page.findViewById(R.id.portfolio_list)).containsAll(rows)); i++) {
            UserSteps.idle();
            LoggedInApp.frames(page);
        }
        return shownRows(page.findViewById(R.id.portfolio_list));
    }

    /** The symbols of the list's rows. */
    private static List<String> codes(RecyclerView list) {
        List<String> codes = new ArrayList<>();
        for (PortfolioTableModel.PortfolioRow row : ((PortfolioAdapter2) list.getAdapter()).getRows()) {
            codes.add(row.getCode());
        }
        return codes;
    }

    /** The texts of the cells of the list's position rows as drawn, one line per row. */
    private static List<String> shownRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View labels = row.findViewById(R.id.table_row_labelsContainer);
            if (labels != null) {
                StringBuilder line = new StringBuilder();
                cells(labels, line);
                cells(row.findViewById(R.id.table_row_cellsContainer), line);
                rows.add(line.toString().trim());
            }
        }
        return rows;
    }

    private static void cells(View view, StringBuilder line) {
        if (view.getId() == R.id.cell_value && view.getVisibility() == View.VISIBLE) {
            line.append(((TextView) view).getText()).append(' ');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            cells(((ViewGroup) view).getChildAt(i), line);
        }
    }

    /** The account page, opened from the menu's header, once its list shows this cash (or a while). */
    private static ListView accountPage(Activity main, String cash) throws Exception {
        Activity home = UserSteps.open(new Intent(main, main.getClass())).get();
        menu(home).findViewById(R.id.account_click_area).performClick();
        Intent accountIntent = UserSteps.waitForNextScreen(home);
        assertEquals(AccountFragment.class, accountIntent.getSerializableExtra("atws.root.fragment"));
        Activity account = UserSteps.open(accountIntent).get();
        ListView list = null;
        for (int i = 0; i < 100 && (list == null || !cash.equals(value(list, "Cash"))); i++) {
            UserSteps.idle();
            list = account.findViewById(R.id.account_list);
        }
        assertNotNull(list);
        return list;
    }

    /** The navigation menu, opened by the toolbar's button, its first rows drawn. */
    private static View menu(Activity screen) {
        ((BaseActivity<?>) screen).getTwsToolbar().getNavigationView().performClick();
        LoggedInApp.frames(screen);
        LoggedInApp.menuList(screen.getWindow().getDecorView()).scrollToPosition(0);
        LoggedInApp.frames(screen);
        return screen.getWindow().getDecorView();
    }

    /** The stand-in's address of one of the account's pages (AccountPagesJob). */
    private static String page(BrokerServer server, String key) {
        return "http://" + server.getAddress().getHostAddress() + ":" + server.getPort() + "/" + key + "/";
    }

    /** Opens the page's menu (⋮, dialog 82), as its toolbar button does; the menu's view. */
    private static View pageMenu(Activity page) throws Exception {
        page.findViewById(R.id.options_menu).performClick();
        assertEquals(Integer.valueOf(82), Shadows.shadowOf(page).getLastShownDialogId());
        Dialog menu = ((BaseActivity<?>) page).onCreateDialog(82, null);
        menu.show();
        UserSteps.idle();
        return menu.getWindow().getDecorView();
    }

    /** The page menu's Convert, then the entry of its sheet (Convert currencies or Close balances). */
    private static void convertSheet(Activity page, String entry) throws Exception {
        pageMenu(page).findViewById(R.id.convertButton).performClick();
        View found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            UserSteps.idle();
            found = ShadowDialog.getLatestDialog() == null ? null : LoggedInApp.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
        }
        assertNotNull(entry, found);
        while (!found.hasOnClickListeners()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    /** Picks the currency in the converter's spinner, once its list holds it. */
    private static void pick(Spinner spinner, String currency) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (int position = 0; spinner.getAdapter() != null && position < spinner.getAdapter().getCount(); position++) {
                Object item = spinner.getAdapter().getItem(position);
                if (item instanceof CashBalance && currency.equals(((CashBalance) item).getName())) {
                    spinner.setSelection(position);
                    UserSteps.idle();
                    return;
                }
            }
            UserSteps.idle();
        }
        throw new AssertionError("no " + currency + " to pick");
    }

    /** Picks the account in the page header's account chooser. */
    private static void pickAccount(Activity page, String account) throws Exception {
        findChooser(page.findViewById(R.id.account_selector_container)).performClick();
        UserSteps.idle();
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        chooser.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chooser.layout(0, 0, 480, 800);
        View other = LoggedInApp.findText(chooser, account);
        while (!other.hasOnClickListeners()) {
            other = (View) other.getParent();
        }
        other.performClick();
    }

    /** Taps the screen's bottom bar entry of this key (BottomNavMenu's ids), which shows its page. */
    private static void bottomBar(ActivityController<? extends Activity> screen, String key) throws Exception {
        LoggedInApp.pause();
        LoggedInApp.frames(screen.get());
        ViewGroup items = (ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.bottomNavigation)).getChildAt(0);
        items.getChildAt(BottomNavMenu.Companion.parseIds(UserPersistentStorage.getInstance().getBottomMenuId()).indexOf(key)).performClick();
        screen.newIntent(UserSteps.waitForNextScreen(screen.get())).resume();
        LoggedInApp.frames(screen.get());
    }

    private static AccountChoicerView findChooser(View view) {
        if (view instanceof AccountChoicerView) {
            return (AccountChoicerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AccountChoicerView found = findChooser(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The value that the list's row of that name shows (its name and value views, as laid out), or null. */
    private static String value(ListView list, String name) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shownName = list.getChildAt(i).findViewById(R.id.name);
            if (shownName != null && name.contentEquals(shownName.getText())) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.value)).getText().toString();
            }
        }
        return null;
    }

    /** From the app's start to the main screen, logged in at the stand-in. */
    private static Activity logIn(BrokerServer server) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", "atws.activity.launcher.LauncherActivity");
        Activity activity = null;
        while (intent != null) {
            ActivityController<? extends Activity> controller = UserSteps.open(intent);
            activity = controller.get();
            intent = UserSteps.waitForNextScreen(activity);
            View trade = activity.findViewById(R.id.tradeButton);
            if (intent == null && UserSteps.shows(trade)) {
                trade.performClick();
                intent = UserSteps.waitForNextScreen(activity);
            }
            if (intent == null && UserSteps.shows(activity.findViewById(R.id.loginButton))) {
                UserSteps.setFarm(controller, "127.0.0.1", server.getPort());
                UserSteps.login(activity, SsoJob.USER, "password");
                intent = UserSteps.waitForNextScreen(activity);
            }
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
        return activity;
    }
}
