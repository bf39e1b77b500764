package atws.activity.quotes;

import static atws.app.LoggedInApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contract3.ContractMessage2;
import atws.activity.base.BaseActivity;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.contractdetails2.CdSectionEditorActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails4.ContractDetails4TabEditActivity;
import atws.activity.contractdetails4.ContractDetails4WebSectionEditActivity;
import atws.activity.contractdetails4.ContractDetailsSectionsKt;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4BaseWebappFragment;
import atws.activity.feedback.TwsFeedbackActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.quotes.edit.BasePageEditActivity2;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.QueryContractSubscription;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.PageSwiper;

import server.Positions;
import server.State;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The quotes and contract search jobs, logged in through the stand-in: the watchlist page shows
 * the stand-in's columns; its empty page's Add instrument opens the contract search, which lists
 * nothing for a symbol the stand-in doesn't know and the stand-in's contracts for a known one; the
 * chosen contract becomes a row with the stand-in's prices (each whole at the window's size), and
 * keeps them as the page menu's Add instrument adds a pair, whose details' header has no expiry; the held stock's row opens its
 * details, whose price panel shows those prices, whose Customize quote hides a web section switched
 * off there, and whose Buy opens the order entry, as the legacy
 * details' Buy does, whose page menu's Close position sells the held amount, whose section editor
 * hides a section unchecked there and which shows the contract again once recreated; the page, longer than
 * the window, drags to its last row and Add instrument row and back; the page's
 * three-dot menu opens its configuration dialog, whose Edit instruments screen removes the row; a
 * future added through the contract chooser opens in the legacy details with its Buy and Sell; the
 * menu's New watchlist and Rename watchlist add and rename a page (the page's next and previous move
 * between the tabs; an option added there shows its description under its symbol), and its Manage
 * tabs removes it; only the expanded row shows its panel;
 * back on the page from the bottom bar after the Portfolio page's Close positions, its menu opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a phone: the page's rows, as a user sees them, at the window's size
public class QuotesTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void searchAddsSymbolWithPricesAndEditRemovesIt() throws Exception {
        m_app = LoggedInApp.start();
        RootContainerActivity main = (RootContainerActivity) m_app.main();
        settle(main);
        // the watchlist page is the main screen's first page; its header holds the descriptor's columns
        assertTrue(main.fragment() instanceof QuotesFragment);
        for (String column : new String[] {"Instrument", "Last", "Change", "Bid", "Ask"}) {
            assertNotNull(column, LoggedInApp.findText(main.getWindow().getDecorView(), column));
        }

        // the empty page's Add instrument button opens the contract search
        main.findViewById(R.id.add_contract_button).performClick();
        ActivityController<? extends Activity> searchScreen = m_app.next();
        QueryContractActivity search = (QueryContractActivity) searchScreen.get();
        settle(search);
        // a symbol that the stand-in doesn't know lists nothing
        search("ZZZ", search);
        assertEquals("", symbols(search));
        RecyclerView list = search.findViewById(R.id.type_ahead_result_list);
        assertEquals(0, list.getAdapter().getItemCount());
        // the stand-in's contracts whose symbol starts so: the stock and its option
        search("AAPL", search);
        assertEquals(m_app.server.getState().search("AAPL").size(), search.getSubscription().contractList.size());
        assertTrue(symbols(search).startsWith("AAPL"));

        // choosing a stock (MSFT) takes it back to the page; the page menu's Add instrument adds EUR.USD below it:
        // each row shows its symbol with the stand-in's prices
        add(main, searchScreen, "MSFT", null);
        pageMenu(main, R.id.options_menu, "Add instrument");
        add(main, m_app.next(), "EUR.USD", null);
        View rows = main.findViewById(R.id.quotes_list);
        for (int conid : new int[] {272093, 12087792}) {
            double price = m_app.server.getState().last(conid);
            assertEquals(price, Double.parseDouble(lastCell(row(rows, m_app.server.getState().find(conid).getLocalSymbol()))), price * 0.01);
        }
        // at the window's own size (320 wide), each price of MSFT's row (413.84 and so on) reads whole: one line in its cell
        LoggedInApp.layOut(rows);
        assertPricesWhole(row(rows, "MSFT"));
        // the row added last is the expanded one: only its panel shows
        assertNull(LoggedInApp.findText(row(rows, "MSFT"), "Values label"));
        assertNotNull(LoggedInApp.findText(row(rows, "EUR.USD"), "Values label"));
        // the pair's details header: its symbol, exchange and type, and no expiry, which it hasn't
        assertEquals("EUR.USD IDEALPRO Forex EUR.USD", ((TextView) details(main, "EUR.USD").findViewById(R.id.descriptionHeader)).getText().toString());
        m_app.backToMain();
        m_app.currentController().pause().resume(); // as on a phone, the page shown again resumes

        // a tapped row expands; tapping it again opens the contract's details
        Activity details = details(main, "MSFT");
        ActivityController<? extends Activity> detailsScreen = m_app.currentController();
        assertTrue(details instanceof ContractDetailsActivity4);
        // its description and price panel show the stand-in's contract and prices
        double last = m_app.server.getState().last(272093);
        assertEquals("MSFT", ((TextView) details.findViewById(R.id.descriptionHeader)).getText().toString());
        assertEquals(last, Double.parseDouble(((TextView) details.findViewById(R.id.priceBody)).getText().toString()), last * 0.01);
        assertTrue(details.findViewById(R.id.bidPriceBody).isShown());
        // its market data grid holds the descriptor's four columns for the stock (Last, Change, Bid, Ask)
        assertEquals(4, ((RecyclerView) details.findViewById(R.id.market_data_list)).getAdapter().getItemCount());
        // the account holds the stock: the bottom sheet's header shows the position, its position row the market value
        Positions.Position held = Positions.of(m_app.server.getState()).find(m_app.server.getState().getAccounts().get(0).getId(), 272093);
        assertEquals(String.valueOf((long) held.quantity), ((TextView) details.findViewById(R.id.bottom_header_container).findViewById(R.id.position)).getText().toString());
        TextView marketValue = details.findViewById(R.id.position_container).findViewById(R.id.mkt_val).findViewById(R.id.cell_value);
        assertEquals(held.quantity * last, Double.parseDouble(marketValue.getText().toString().replace(",", "")), held.quantity * last * 0.01);
        // its page menu's Rearrange tabs opens the tab editor; a tab moved up and saved is the details' tab order
        details.findViewById(R.id.page_config_menu).performClick();
        assertEquals(Integer.valueOf(82), Shadows.shadowOf(details).getLastShownDialogId());
        Dialog detailsMenu = ((BaseActivity<?>) details).onCreateDialog(82, null);
        detailsMenu.show();
        settle(details);
        clickable(LoggedInApp.findText(detailsMenu.getWindow().getDecorView(), "Rearrange tabs")).performClick();
        ActivityController<? extends Activity> tabEditor = UserSteps.open(UserSteps.waitForNextScreen(details));
        ContractDetails4TabEditActivity tabEditorScreen = (ContractDetails4TabEditActivity) tabEditor.get();
        settle(tabEditorScreen);
        RecyclerView tabRows = tabEditorScreen.findViewById(R.id.recyclerView);
        int news = tabRows.getAdapter().getItemCount() - 1;
        assertNotNull(LoggedInApp.findText(tabRows.getChildAt(news), "Tab news"));
        tabEditorScreen.adapter().onRowMoved(news, 1); // as the row's rearrange handle drags it
        tabEditorScreen.onBackPressedSecured();
        settle(tabEditorScreen);
        assertTrue(tabEditorScreen.isFinishing());
        tabEditor.pause().stop().destroy();
        assertEquals(ContractDetails4TabDescriptor.news, ContractDetails4TabDescriptor.getTabs().get(1));
        // its Customize metrics opens the market data panel's column chooser (a web app)
        pageMenu(details, R.id.page_config_menu, "Customize metrics");
        ActivityController<? extends Activity> chooser = UserSteps.open(UserSteps.waitForNextScreen(details));
        assertTrue(chooser.get() instanceof WebAppColumnsChooserActivity);
        assertNotNull(LoggedInApp.findText(chooser.get().getWindow().getDecorView(), "Customize metrics"));
        // its web view is handed the chooser's page, the web app file its session's download names
        assertEquals(SharedPersistentStorage.getInstance().getWebAppUrl("columns.html"), UserSteps.loadedUrl(chooser.get()));
        // a continue-with-current-webview broadcast, twice, rebuilds its page each time; its receiver stays registered once
        for (int i = 0; i < 2; i++) {
            LocalBroadcastManager.getInstance(chooser.get()).sendBroadcastSync(new Intent("atws.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
        }
        assertEquals(0, repeatedRegistrations(chooser.get(), "atws.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
        chooser.pause().stop().destroy();
        // its Customize quote opens the web section editor: the stand-in's sections of the stock's quote, each with its switch;
        // one switched off and the screen left, the details' quote section asks for the others only
        pageMenu(details, R.id.page_config_menu, "Customize quote");
        ActivityController<? extends Activity> webSections = UserSteps.open(UserSteps.waitForNextScreen(details));
        ContractDetails4WebSectionEditActivity webSectionEditor = (ContractDetails4WebSectionEditActivity) webSections.get();
        settle(webSectionEditor);
        View dividends = clickable(LoggedInApp.findText(webSectionEditor.getWindow().getDecorView(), "Dividends"));
        assertTrue(((CheckBox) dividends.findViewById(R.id.check_id)).isChecked());
        dividends.performClick();
        assertTrue(!((CheckBox) dividends.findViewById(R.id.check_id)).isChecked());
        webSectionEditor.onBackPressedSecured();
        settle(webSectionEditor);
        assertTrue(webSectionEditor.isFinishing());
        webSections.pause().stop().destroy();
        settle(details);
        ContractDetails4BaseWebappFragment.WebappSubscription quoteSection = (ContractDetails4BaseWebappFragment.WebappSubscription)
                ((ContractDetailsActivity4) details).locateSubscription(ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN);
        assertEquals("key_stats,analyst_ratings,short_interest", ContractDetailsSectionsKt.joinVisibleSections(quoteSection.getRecord(), "main"));
        // its Buy button opens the order entry for the contract
        View buy = details.findViewById(R.id.btn_buy);
        assertTrue(buy.isShown());
        buy.performClick();
        Activity order = m_app.next().get();
        assertTrue(order instanceof OrderEditActivity);
        settle(order);
        assertTrue(!order.isFinishing());
        // its page menu's Revert to legacy, the first time, opens the dislike feedback form; the details, shown
        // again when the form is left, open the legacy details for the contract: its description and price panel
        pageMenu(details, R.id.page_config_menu, "Revert to legacy");
        Intent feedback = UserSteps.waitForNextScreen(details);
        assertEquals(TwsFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        detailsScreen.pause().resume();
        ActivityController<? extends Activity> legacy = UserSteps.open(UserSteps.waitForNextScreen(details));
        assertTrue(legacy.get() instanceof ContractDetailsActivity2);
        settle(legacy.get());
        assertEquals(last, Double.parseDouble(((TextView) legacy.get().findViewById(R.id.priceT)).getText().toString()), last * 0.01);
        // its Buy shows for the trading session and opens the order entry
        legacy.get().findViewById(R.id.btn_buy).performClick();
        settle(legacy.get());
        assertEquals(OrderEditActivity.class.getName(), Shadows.shadowOf(legacy.get()).getNextStartedActivity().getComponent().getClassName());
        // its three-dot menu's Customize page opens the section editor; a section unchecked there and saved leaves the details
        assertNotNull(LoggedInApp.findText(legacy.get().getWindow().getDecorView(), "Mkt data"));
        legacy.get().findViewById(R.id.options_menu).performClick();
        Dialog legacyMenu = ((BaseActivity<?>) legacy.get()).onCreateDialog(82, null);
        ((BaseActivity<?>) legacy.get()).onPrepareDialog(82, legacyMenu, null); // as showDialog does
        legacyMenu.show();
        settle(legacy.get());
        // for the held stock it offers Close position (Buy and Sell it offers for a contract not held)
        // which opens the Sell order entry for the held amount
        clickable(LoggedInApp.findText(legacyMenu.getWindow().getDecorView(), "Close position")).performClick();
        ActivityController<? extends Activity> closing = UserSteps.open(UserSteps.waitForNextScreen(legacy.get()));
        settle(closing.get());
        assertEquals(held.quantity, ((OrderEditActivity) closing.get()).fragment().dataHolder().quantityControl.getValue(), 0);
        closing.pause().stop().destroy();
        legacy.get().findViewById(R.id.options_menu).performClick();
        legacyMenu = ((BaseActivity<?>) legacy.get()).onCreateDialog(82, null);
        legacyMenu.show();
        settle(legacy.get());
        clickable(LoggedInApp.findText(legacyMenu.getWindow().getDecorView(), "Customize page")).performClick();
        ActivityController<? extends Activity> sections = UserSteps.open(UserSteps.waitForNextScreen(legacy.get()));
        CdSectionEditorActivity sectionEditor = (CdSectionEditorActivity) sections.get();
        settle(sectionEditor);
        sections.pause().resume();
        clickable(LoggedInApp.findText(sectionEditor.getWindow().getDecorView(), "Mkt data")).performClick();
        sectionEditor.onBackPressedSecured();
        settle(sectionEditor);
        assertTrue(sectionEditor.isFinishing());
        sections.pause().stop().destroy();
        legacy.pause().resume();
        settle(legacy.get());
        assertNull(LoggedInApp.findText(legacy.get().getWindow().getDecorView(), "Mkt data"));
        assertTrue(((TextView) legacy.get().findViewById(R.id.descriptionS)).getText().toString().startsWith("MSFT"));
        // recreated (a rotation), it shows the contract's description and prices again
        legacy.recreate();
        settle(legacy.get());
        assertTrue(legacy.get().findViewById(R.id.descriptionS).isShown());
        assertTrue(((TextView) legacy.get().findViewById(R.id.descriptionS)).getText().toString().startsWith("MSFT"));
        assertEquals(last, Double.parseDouble(((TextView) legacy.get().findViewById(R.id.priceT)).getText().toString()), last * 0.01);
        legacy.pause().stop().destroy();
        m_app.backToMain();
        settle(main);
        // the page's list, longer than the window (MSFT's row expanded): a finger's drag up it brings in whole its
        // last row, EUR.USD with its price, and the Add instrument row; drags down bring MSFT's row back under the header
        View page = main.findViewById(R.id.quotes_list);
        LoggedInApp.layOut(page);
        assertTrue(LoggedInApp.findText(page, "Add instrument") == null || row(page, "Add instrument").getBottom() > page.getHeight());
        for (int i = 0; i < 4; i++) {
            LoggedInApp.drag(page, -150);
        }
        // EUR.USD's row shows its symbol and price once its record has come, as details() waits for them
        for (long end = System.currentTimeMillis() + 60000; (LoggedInApp.findText(page, "EUR.USD") == null || lastCell(row(page, "EUR.USD")) == null) && System.currentTimeMillis() < end; ) {
            UserSteps.idle();
            LoggedInApp.layOut(page);
        }
        View eur = row(page, "EUR.USD");
        assertTrue(eur.getTop() >= row(page, "Instrument").getBottom() && eur.getBottom() <= row(page, "Add instrument").getTop());
        assertTrue(row(page, "Add instrument").getBottom() <= page.getHeight());
        assertEquals(m_app.server.getState().last(12087792), Double.parseDouble(lastCell(eur)), 0.02);
        for (int i = 0; i < 4; i++) {
            LoggedInApp.drag(page, 150);
        }
        assertEquals(row(page, "Instrument").getBottom(), row(page, "MSFT").getTop());
        assertPricesWhole(row(page, "MSFT")); // expanded, as at the start's window

        // the three-dot menu opens the page configuration dialog; its Edit instruments opens the editor
        main.findViewById(R.id.options_menu).performClick();
        assertEquals(Integer.valueOf(82), Shadows.shadowOf(main).getLastShownDialogId());
        Dialog menu = ((BaseActivity<?>) main).onCreateDialog(82, null);
        menu.show();
        settle(main);
        clickable(LoggedInApp.findText(menu.getWindow().getDecorView(), "Edit instruments")).performClick();
        BasePageEditActivity2<?> editor = (BasePageEditActivity2<?>) m_app.next().get();
        Intent editIntent = editor.getIntent();
        settle(editor);
        // the row is chosen and deleted, and the change saved
        RecyclerView editRows = editor.findViewById(R.id.recyclerView);
        editRows.getChildAt(0).performClick();
        settle(editor);
        editor.findViewById(R.id.deleteTool).performClick();
        settle(editor);
        editor.onBackPressedSecured();
        settle(editor);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(editor);
        assertTrue(editor.isFinishing());
        m_app.backToMain();
        Shadows.shadowOf(main).receiveResult(editIntent, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        m_app.currentController().pause().resume();
        settle(main);
        assertNull(LoggedInApp.findText(main.findViewById(R.id.quotes_list), "MSFT"));
        // a future (ES) is taken from the contract chooser, which its search result opens; its details, reverted to
        // legacy above, show the future, which the account doesn't hold, with its Buy and Sell (on resume too)
        pageMenu(main, R.id.options_menu, "Add instrument");
        add(main, m_app.next(), "ES", "ES " + State.expiry(3));
        legacy = UserSteps.open(UserSteps.waitForNextScreen(details(main, "ES")));
        legacy.pause().resume();
        settle(legacy.get());
        assertTrue(((TextView) legacy.get().findViewById(R.id.descriptionS)).getText().toString().startsWith("ES"));
        assertTrue(legacy.get().findViewById(R.id.btn_buy).isShown() && legacy.get().findViewById(R.id.btn_sell).isShown());
        legacy.pause().stop().destroy();
        m_app.backToMain();
        settle(main);

        // the menu's New watchlist asks for the page's name (dialog 103); the new page is the first tab
        pageMenu(main, R.id.options_menu, "New watchlist");
        assertEquals(Integer.valueOf(103), Shadows.shadowOf(main).getLastShownDialogId());
        Dialog add = ((BaseActivity<?>) main).onCreateDialog(103, null);
        add.show();
        ((EditText) add.findViewById(R.id.entry_edit)).setText("Tech");
        ((AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        assertEquals("Tech|Top watchlist", tabs(main));
        // the page's next shows the tab after it, and its previous the one before (switched at once, without the slide)
        QuotesFragment quotes = (QuotesFragment) main.fragment();
        PageSwiper.setAnimationsEnabled(false);
        quotes.showNextPage();
        int next = quotes.currentPageIndex();
        quotes.showPrevPage();
        PageSwiper.setAnimationsEnabled(true);
        settle(main);
        assertEquals(1, next);
        assertEquals(0, quotes.currentPageIndex());
        // on it, an option (the search's second AAPL result, the stand-in's call): its row shows the stock's
        // symbol, and under it, below the symbol's line of prices, the option's description
        server.Contract option = m_app.server.getState().find(700000001);
        pageMenu(main, R.id.options_menu, "Add instrument");
        add(main, m_app.next(), option.getSymbol(), null, 1);
        View description = LoggedInApp.findText(main.findViewById(R.id.quotes_list), option.getDescription());
        View symbol = LoggedInApp.findText(row(main.findViewById(R.id.quotes_list), option.getDescription()), option.getSymbol());
        int[] under = new int[2];
        int[] over = new int[2];
        description.getLocationOnScreen(under);
        symbol.getLocationOnScreen(over);
        assertTrue(under[1] >= over[1] + symbol.getHeight());
        // Rename watchlist (dialog 5) offers the page's name and renames the page
        pageMenu(main, R.id.options_menu, "Rename watchlist");
        assertEquals(Integer.valueOf(5), Shadows.shadowOf(main).getLastShownDialogId());
        Dialog rename = ((BaseActivity<?>) main).onCreateDialog(5, null);
        ((BaseActivity<?>) main).onPrepareDialog(5, rename, null);
        rename.show();
        EditText name = rename.findViewById(R.id.entry_edit);
        assertEquals("Tech", name.getText().toString());
        name.setText("Tech stocks");
        ((AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        assertEquals("Tech stocks|Top watchlist", tabs(main));
        // Manage tabs: the page is chosen and deleted, the change saved, and its tab leaves the main screen
        pageMenu(main, R.id.options_menu, "Manage tabs");
        QuoteTabEditActivity tabsEditor = (QuoteTabEditActivity) m_app.next().get();
        Intent tabsIntent = tabsEditor.getIntent();
        settle(tabsEditor);
        RecyclerView pages = tabsEditor.findViewById(R.id.recyclerView);
        row(pages, "Tech stocks").performClick();
        settle(tabsEditor);
        tabsEditor.findViewById(R.id.deleteTool).performClick();
        settle(tabsEditor);
        tabsEditor.onBackPressedSecured();
        settle(tabsEditor);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(tabsEditor);
        assertTrue(tabsEditor.isFinishing());
        m_app.backToMain();
        Shadows.shadowOf(main).receiveResult(tabsIntent, Shadows.shadowOf(tabsEditor).getResultCode(), Shadows.shadowOf(tabsEditor).getResultIntent());
        m_app.currentController().pause().resume();
        settle(main);
        assertEquals("Top watchlist", tabs(main));
        // the Portfolio page menu's Close positions, opened and left, keeps its choices apart from the page's
        // settings: back on the watchlists page from the bottom bar, its menu opens and its Rename watchlist asks
        m_app.bottomBarPage("PORTFOLIO");
        pageMenu(main, R.id.options_menu, "Close positions");
        assertTrue(m_app.next().get() instanceof CloseAllPositionsActivity);
        m_app.backToMain();
        m_app.bottomBarPage("QUOTES");
        pageMenu(main, R.id.options_menu, "Rename watchlist");
        assertEquals(Integer.valueOf(5), Shadows.shadowOf(main).getLastShownDialogId());
    }

    /** Taps the screen's page menu button (dialog 82) and the item of this text in it. */
    private static void pageMenu(Activity screen, int button, String item) throws Exception {
        screen.findViewById(button).performClick();
        Dialog menu = ((BaseActivity<?>) screen).onCreateDialog(82, null);
        menu.show();
        settle(screen);
        clickable(LoggedInApp.findText(menu.getWindow().getDecorView(), item)).performClick();
        settle(screen);
    }

    /**
     * The open search finds the symbol; its first result (or the one at that position; for a future,
     * the contract chooser's contract of the chosen text) closes it, and the page shows the contract.
     */
    private void add(Activity main, ActivityController<? extends Activity> searchScreen, String symbol, String chosen) throws Exception {
        add(main, searchScreen, symbol, chosen, 0);
    }

    private void add(Activity main, ActivityController<? extends Activity> searchScreen, String symbol, String chosen, int result) throws Exception {
        QueryContractActivity search = (QueryContractActivity) searchScreen.get();
        Intent searchIntent = search.getIntent();
        settle(search);
        search(symbol, search);
        ((RecyclerView) search.findViewById(R.id.type_ahead_result_list)).getChildAt(result).performClick();
        settle(search);
        if (chosen != null) {
            Activity chooser = m_app.next().get();
            settle(chooser);
            clickable(LoggedInApp.findText(chooser.getWindow().getDecorView(), chosen)).performClick();
            settle(chooser);
            Shadows.shadowOf(search).receiveResult(chooser.getIntent(), Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());
            searchScreen.pause().resume();
        }
        m_app.returnFromSearch(main, search, searchIntent);
    }

    /** The page's row of this symbol, tapped (a collapsed row expands) and tapped again: the contract's details. */
    private Activity details(Activity main, String symbol) throws Exception {
        for (int i = 0; i < 2 && Shadows.shadowOf(main).peekNextStartedActivity() == null; i++) {
            // the page asks for its rows' records anew when it shows again: the row shows its symbol once they come
            for (long end = System.currentTimeMillis() + 60000; LoggedInApp.findText(main.findViewById(R.id.quotes_list), symbol) == null && System.currentTimeMillis() < end; ) {
                UserSteps.idle();
                LoggedInApp.frames(main);
            }
            clickable(LoggedInApp.findText(main.findViewById(R.id.quotes_list), symbol)).performClick();
            settle(main);
            LoggedInApp.pause();
        }
        Activity details = m_app.next().get();
        for (int i = 0; i < 3; i++) {
            settle(details);
            LoggedInApp.pause();
        }
        return details;
    }

    /** The list's row that shows this text. */
    private static View row(View list, String text) {
        View row = LoggedInApp.findText(list, text);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The page tabs' titles, joined by '|'. */
    private static String tabs(Activity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i > 0 ? "|" : "").append(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    private static void search(String text, QueryContractActivity search) throws Exception {
        EditText editor = search.findViewById(R.id.EditTextContractSelect);
        editor.setText(text);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(search);
    }

    /** The symbols of the search's results, as the app parsed the stand-in's answer. */
    private static String symbols(QueryContractActivity search) {
        StringBuilder symbols = new StringBuilder();
        QueryContractSubscription<?> subscription = search.getSubscription();
        if (subscription.contractList != null) {
            for (ContractMessage2 row : subscription.contractList) {
                symbols.append(symbols.length() > 0 ? "," : "").append(row.getTradingClass());
            }
        }
        return symbols.toString();
    }

    /** The text of the first row's first price cell (the Last column's). */
    private static String lastCell(View view) {
        if (view instanceof android.widget.TextView && view.getId() == R.id.cell_value && view.isShown()) {
            String text = ((android.widget.TextView) view).getText().toString();
            if (text.matches("-?[0-9.]+")) {
                return text;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = lastCell(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Fails unless each price cell under the view shows its text whole: on one line, within the cell. */
    private static void assertPricesWhole(View view) {
        if (view instanceof TextView && view.getId() == R.id.cell_value && view.isShown() && ((TextView) view).getText().toString().matches("[-+]?[0-9.]+")) {
            TextView cell = (TextView) view;
            assertTrue(cell.getText() + " cut", cell.getLayout().getLineCount() == 1
                    && cell.getLayout().getLineWidth(0) <= cell.getWidth() - cell.getTotalPaddingLeft() - cell.getTotalPaddingRight());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertPricesWhole(((ViewGroup) view).getChildAt(i));
        }
    }

    /** How many of this local broadcast action's registrations repeat a receiver registered for it already. */
    private static int repeatedRegistrations(Context context, String action) throws Exception {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = (List<?>) ((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(context))).get(action);
        Set<Object> receivers = new HashSet<>();
        for (Object record : records) {
            Field receiver = record.getClass().getDeclaredField("receiver");
            receiver.setAccessible(true);
            receivers.add(receiver.get(record));
        }
        return records.size() - receivers.size();
    }

    private static View clickable(View view) {
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }
}
