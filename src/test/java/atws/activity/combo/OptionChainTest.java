package atws.activity.combo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.combo.dalbedex.DalbeDexActivity;
import atws.activity.exercise.OptionExerciseAdapter;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.tortarex.TwsTortaRexWebAppActivity;
import atws.app.LoggedInApp;
import atws.app.UserSteps;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.activity.configmenu.PageConfigContext;
import app.message.FixMessage;
import app.text.tags.FixTags;
import chaindata.ChainQuote;
import chaindata.StrikeData;
import server.Contract;
import server.OptionsJob;
import server.Positions;
import portfolio.Position;

/**
 * The option chain of a stand-in stock, opened with the intent that the stock's contract details
 * build for it (their options tab with the legacy chains), after the login through the stand-in;
 * its strategy builder's legs, its settings, the options wizard's web app, the add-to-watchlist sheet
 * (ticking and unticking) and the watchlist's rows, and the portfolio's option exercise list.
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
    public void chainShowsTheStandInsStrikesAndQuotesAndAStockWithoutOptionsIsRefused() throws Exception {
        m_app = LoggedInApp.start(OptionsJob.WIZARD_USER);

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
        // The chain's screen as a phone draws it (LoggedInApp.frames lays the window out at another
        // size each frame, so the lists would lay out and put off their rows' request each frame).
        String middle = strikes.get(strikes.size() / 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 40 && !(shown.containsAll(expiries) && shown.contains(middle)); i++) {
            idle();
            shown.clear();
            texts(chain.getWindow().getDecorView(), shown);
        }
        assertTrue("shown: " + shown, shown.containsAll(expiries) && shown.contains(middle));

        // The middle strike's call: its Bid and Ask cells show the stand-in's quote of the option.
        int row = ((OptionChainActivity) chain).getCurrentAdapter().findRowIndex(middle);
        OptionChainRow strike = ((OptionChainActivity) chain).pageTracker().currentPage().getRows().get(row);
        ListView calls = shownCalls(chain.getWindow().getDecorView());
        ViewGroup cells = null;
        for (int i = 0; i < 40 && (cells == null || cellText(cells, 0).isEmpty() || cellText(cells, 1).isEmpty()); i++) {
            idle();
            View rowView = calls.getChildAt(row - calls.getFirstVisiblePosition());
            cells = rowView == null ? null : (ViewGroup) ((ViewGroup) rowView).getChildAt(0);
        }
        writePng(chain.getWindow().getDecorView(), new File("target/option-chain.png"));
        assertNotNull(cells);
        int conid = Integer.parseInt(strike.getSideModel(true).getConidEx().split("@")[0]);
        assertEquals(m_app.server.getState().bid(conid), Double.parseDouble(cellText(cells, 0)), 0.1);
        assertEquals(m_app.server.getState().ask(conid), Double.parseDouble(cellText(cells, 1)), 0.1);
        // The header's Last shows the stand-in's last price of the stock.
        TextView last = chain.findViewById(atws.app.R.id.price_panel_header).findViewById(atws.app.R.id.last_price);
        assertEquals(m_app.server.getState().last(stock.getConid()), Double.parseDouble(last.getText().toString()), 0.1);

        // No leg chosen yet: the bottom button reads Strategy, as a tap on it opens the strategy builder.
        assertEquals(chain.getString(atws.app.R.string.STRATEGY), ((TextView) chain.findViewById(atws.app.R.id.order_strategy_button)).getText().toString());

        // Choosing the option: a tap on its Ask cell makes it the chain's selected leg, bought.
        tap(cells.getChildAt(1));
        List<StrikeData> legs = ((OptionChainActivity) chain).getSubscription().getPriceModel().getLegs();
        assertEquals(1, legs.size());
        assertEquals(conid + "@SMART", legs.get(0).getLegKey());
        assertTrue(legs.get(0).isBuy());

        // The strategy builder (its switch in the bottom sheet): a tap on the next strike's call
        // adds a second leg, and the sheet counts both.
        View builder = chain.findViewById(atws.app.R.id.strategy_builder_switch);
        long now = SystemClock.uptimeMillis();
        builder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        tap(((ViewGroup) ((ViewGroup) calls.getChildAt(row + 1 - calls.getFirstVisiblePosition())).getChildAt(0)).getChildAt(0));
        assertEquals(2, legs.size());
        assertTrue(legs.get(0).isBuy() && !legs.get(1).isBuy()); // the next strike's Bid sells
        assertEquals("Leg count: 2", ((TextView) chain.findViewById(atws.app.R.id.strategy_builder_legs)).getText().toString());
        // the sheet's leg rows: each shows its option's strike, in a row of its own height
        ViewGroup legRows = chain.findViewById(atws.app.R.id.legs_container);
        assertEquals(2, legRows.getChildCount());
        TextView legStrike = legRows.getChildAt(1).findViewById(atws.app.R.id.strike_text);
        assertEquals(strikes.get(strikes.size() / 2 + 1), legStrike.getText().toString());
        assertTrue(legRows.getChildAt(1).getHeight() > 0 && legRows.getChildAt(1).getHeight() < chain.getWindow().getDecorView().getHeight() / 4);
        // the sheet's Order: the order entry for the combo of the legs, the sold one's ratio negative
        chain.findViewById(atws.app.R.id.order_leg_button).performClick();
        Intent comboOrder = UserSteps.waitForNextScreen(chain);
        String combo = comboOrder.<app.orders.Contract>getParcelableExtra(app.orders.Contract.DATA_KEY).getContractKey();
        assertEquals(stock.getConid() + ";;;" + conid + "/+1," + legs.get(1).getLegKey().split("@")[0] + "/-1", combo);
        // its screen shows the combo's legs (the stand-in's quote of the combo: a row a leg, its side
        // first) and its bid and ask, the legs' bids and asks netted (the sold leg's ask off the bid)
        ActivityController<? extends Activity> comboScreen = orderEntry(comboOrder);
        View comboView = comboScreen.get().getWindow().getDecorView();
        assertNotNull(LoggedInApp.findText(comboView, chain.getString(atws.app.R.string.LEGS_HEADER)));
        ViewGroup comboLegs = comboView.findViewById(atws.app.R.id.legs_description);
        for (int i = 0; i < 40 && comboLegs.getChildCount() < 2; i++) {
            idle();
        }
        writePng(comboView, new File("target/option-combo-order.png"));
        List<String> legTexts = new ArrayList<>();
        texts(comboLegs, legTexts);
        assertEquals(List.of("Buy", "1", stock.getSymbol(), expiries.get(0), middle, "C", "Sell", "1", stock.getSymbol(), expiries.get(0),
                strikes.get(strikes.size() / 2 + 1), "C"), legTexts);
        int sold = Integer.parseInt(legs.get(1).getLegKey().split("@")[0]);
        assertEquals(m_app.server.getState().bid(conid) - m_app.server.getState().ask(sold),
                Double.parseDouble(((TextView) comboView.findViewById(atws.app.R.id.bidPriceS)).getText().toString()), 0.1);
        assertEquals(m_app.server.getState().ask(conid) - m_app.server.getState().bid(sold),
                Double.parseDouble(((TextView) comboView.findViewById(atws.app.R.id.askPriceS)).getText().toString()), 0.1);
        comboScreen.pause().stop().destroy();

        // The chain's settings (its menu's strikes item): choosing 4 strikes there, the menu then names it.
        menuItem((OptionChainActivity) chain, "Strikes 8").getAction().run();
        ActivityController<? extends Activity> settings = UserSteps.open(m_app.nextIntent());
        assertTrue(settings.get() instanceof DalbeDexActivity);
        LoggedInApp.frames(settings.get());
        View four = LoggedInApp.findText(settings.get().getWindow().getDecorView(), "Strikes 4");
        while (!four.hasOnClickListeners()) {
            four = (View) four.getParent();
        }
        four.performClick();
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        Shadows.shadowOf(chain).receiveResult(new Intent(chain, DalbeDexActivity.class), Shadows.shadowOf(settings.get()).getResultCode(), null);
        m_app.currentController().resume();
        idle();
        assertNotNull(menuItem((OptionChainActivity) chain, "Strikes 4"));
        m_app.backToMain();

        // The options wizard, from the main screen's Trade page: its Option wizard tile (the
        // login of OptionsJob.WIZARD_USER holds its feature) opens the search, where the stock's
        // options entry opens the wizard's web app screen, titled with the stock and its price,
        // whose web view loads the page of the link that the stand-in answers.
        LoggedInApp.pause();
        Activity start = m_app.main();
        Activity trade = UserSteps.open(new Intent(start, start.getClass()).putExtra("atws.root.fragment", atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment.class)).get();
        LoggedInApp.frames(trade);
        View tile = LoggedInApp.findText(trade.getWindow().getDecorView(), "Option wizard");
        while (!tile.hasOnClickListeners()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        atws.activity.selectcontract.QueryContractActivity search = (atws.activity.selectcontract.QueryContractActivity) UserSteps.open(UserSteps.waitForNextScreen(trade)).get();
        android.widget.EditText editor = search.findViewById(atws.app.R.id.EditTextContractSelect);
        editor.setText(stock.getSymbol());
        editor.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        LoggedInApp.settle(search);
        View entry = LoggedInApp.findText(search.findViewById(atws.app.R.id.type_ahead_result_list), stock.getSymbol());
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        LoggedInApp.settle(search);
        Activity wizard = UserSteps.open(UserSteps.waitForNextScreen(search)).get();
        assertTrue(wizard instanceof TwsTortaRexWebAppActivity);
        WebView webView = wizard.findViewById(atws.app.R.id.tws_web_view);
        String url = null;
        for (int i = 0; i < 40 && url == null; i++) {
            idle();
            url = Shadows.shadowOf(webView).getLastLoadedUrl();
        }
        assertNotNull(url);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + m_app.server.getPort() + "/option_wizard/#/?"));
        assertTrue(url, url.endsWith("&legSecType=OPT&symbol=" + stock.getSymbol()));
        String title = ((TextView) ((atws.activity.base.BaseActivity<?>) wizard).getTwsToolbar().getTitleView()).getText().toString();
        assertTrue(title, title.startsWith(stock.getSymbol() + " "));
        m_app.backToMain();

        // The stock's position: a second tap on its row opens its details (the conid alone), whose
        // Options tab (legacy chains) opens the stock's chain: its expiries and strikes, as above.
        atws.shared.persistent.TwsPersistentSettings.instance.setShowLegacyOptionChains(true);
        LoggedInApp.pause();
        Activity home = m_app.main();
        Activity holdings = UserSteps.open(new Intent(home, home.getClass()).putExtra("atws.root.fragment", PortfolioContainerFragment.class)).get();
        androidx.recyclerview.widget.RecyclerView held = null;
        for (int i = 0; i < 100 && ((held = holdings.findViewById(atws.app.R.id.portfolio_list)) == null || LoggedInApp.findText(held, stock.getSymbol()) == null); i++) {
            UserSteps.idle();
            LoggedInApp.frames(holdings);
        }
        held.findContainingItemView(LoggedInApp.findText(held, stock.getSymbol())).performClick();
        LoggedInApp.frames(holdings);
        LoggedInApp.pause();
        held.findContainingItemView(LoggedInApp.findText(held, stock.getSymbol())).performClick();
        ActivityController<? extends Activity> detailsScreen = UserSteps.open(UserSteps.waitForNextScreen(holdings));
        Activity details = detailsScreen.get();
        View detailsTabs = details.findViewById(atws.app.R.id.tabs);
        for (int i = 0; i < 40 && LoggedInApp.findText(detailsTabs, "Tab options") == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(details);
        }
        // the stock's Watchlist button: its sheet's New watchlist makes a watchlist, ticked;
        // saved, the watchlist holds the stock
        details.findViewById(atws.app.R.id.add_to_watchlist).performClick();
        addToWatchlist(details, "Picks", true, stock.getConid(), true);
        // opened again, its sheet shows the watchlist ticked; unticked and saved, the watchlist no longer holds it
        details.findViewById(atws.app.R.id.add_to_watchlist).performClick();
        addToWatchlist(details, "Picks", false, stock.getConid(), false);
        ((View) LoggedInApp.findText(detailsTabs, "Tab options").getParent()).performClick();
        LoggedInApp.frames(details);
        ActivityController<? extends Activity> positionChainScreen = UserSteps.open(UserSteps.waitForNextScreen(details));
        Activity positionChain = positionChainScreen.get();
        shown.clear();
        for (int i = 0; i < 40 && !(shown.containsAll(expiries) && shown.contains(middle)); i++) {
            idle();
            shown.clear();
            texts(positionChain.getWindow().getDecorView(), shown);
        }
        writePng(positionChain.getWindow().getDecorView(), new File("target/option-chain-from-position.png"));
        assertTrue("shown: " + shown, shown.containsAll(expiries) && shown.contains(middle));
        // the options panel of the option chosen there: Details, Watchlist and Order
        tap(callCells(positionChain, row).getChildAt(1));
        positionChain.findViewById(atws.app.R.id.quote_details_button).performClick();
        ActivityController<? extends Activity> optionDetailsScreen = UserSteps.open(UserSteps.waitForNextScreen(positionChain));
        Activity optionDetails = optionDetailsScreen.get();
        assertEquals(conid, optionDetails.getIntent().<app.orders.Contract>getParcelableExtra(app.orders.Contract.DATA_KEY).getComboContract().getConId());
        optionDetailsScreen.pause().stop().destroy();
        positionChainScreen.resume();
        // its Watchlist: the sheet lists the user's watchlists; the user ticks one and saves, and
        // the watchlist holds the option
        positionChain.findViewById(atws.app.R.id.add_watchlist_button).performClick();
        addToWatchlist(positionChain, "Picks", false, conid, true);
        positionChain.findViewById(atws.app.R.id.order_strategy_button).performClick();
        Intent order = UserSteps.waitForNextScreen(positionChain);
        assertEquals(atws.activity.orders.OrderEditActivity.class.getName(), order.getComponent().getClassName());
        assertEquals('B', order.getCharExtra("atws.act.contractdetails.orderSide", ' '));
        assertEquals(conid, order.<app.orders.Contract>getParcelableExtra(app.orders.Contract.DATA_KEY).getComboContract().getConId());
        // the strike below's call goes to the watchlist too
        tap(callCells(positionChain, row - 1).getChildAt(1));
        positionChain.findViewById(atws.app.R.id.add_watchlist_button).performClick();
        int second = Integer.parseInt(((OptionChainActivity) positionChain).getSubscription().getPriceModel().getLegs().get(0).getLegKey().split("@")[0]);
        addToWatchlist(positionChain, "Picks", false, second, true);
        positionChainScreen.pause().stop().destroy(); // back to the Portfolio page, as a user goes
        detailsScreen.pause().stop().destroy();
        m_app.backToMain();
        // from the Portfolio page, the bottom bar's Watchlists and the watchlist's tab: a row each
        // option, its description under its symbol
        m_app.bottomBarPage("PORTFOLIO");
        m_app.bottomBarPage("QUOTES");
        m_app.tap("Picks");
        LoggedInApp.settle(m_app.main());
        assertEquals(2, LoggedInApp.shownTexts(m_app.main().findViewById(atws.app.R.id.quotes_list)).stream()
                .filter(text -> stock.getSymbol().contentEquals(text.getText())).count());
        for (int option : new int[] {conid, second}) {
            assertNotNull(LoggedInApp.findText(m_app.main().findViewById(atws.app.R.id.quotes_list), m_app.server.getState().find(option).getDescription()));
        }
        // a row tapped expands and shows its arrow; its Last cell reads whole: the Instrument cell, drawn over the
        // Last cell's start padding, ends where the Last price begins
        m_app.tap(m_app.server.getState().find(second).getDescription());
        LoggedInApp.settle(m_app.main());
        writePng(m_app.main().getWindow().getDecorView(), new File("target/option-watchlist.png"));
        androidx.recyclerview.widget.RecyclerView quotes = m_app.main().findViewById(atws.app.R.id.quotes_list);
        View expanded = quotes.findContainingItemView(LoggedInApp.findText(quotes, m_app.server.getState().find(second).getDescription()));
        assertTrue(expanded.findViewById(atws.app.R.id.expand_button).isShown());
        TextView lastCell = LoggedInApp.shownTexts(expanded.findViewById(atws.app.R.id.table_row_cellsContainer)).get(0);
        View instrument = LoggedInApp.findText(expanded.findViewById(atws.app.R.id.table_row_labelsContainer), stock.getSymbol());
        int[] lastAt = new int[2];
        int[] instrumentAt = new int[2];
        lastCell.getLocationOnScreen(lastAt);
        instrument.getLocationOnScreen(instrumentAt);
        assertTrue(lastCell.getText() + " under " + stock.getSymbol(), instrumentAt[0] + instrument.getWidth() <= lastAt[0] + lastCell.getTotalPaddingLeft());

        // Option exercise from the position (the Portfolio page's Positions tab): a tap on the
        // option's row expands it; the stand-in's quote of an option the account holds long carries
        // its exercise text (20592), so the expanded row shows its Exercise button, which opens the
        // app's web app screen on the option exercise web app's page (its link from the stand-in)
        // for the option's key. The other account holds the option: the user chooses it first in the
        // menu's account chooser.
        server.Contract option = m_app.server.getState().find(conid);
        Positions.of(m_app.server.getState()).fill("U1000002", conid, 2, 5.0);
        m_app.tapAccountSelector("U1000001");
        View otherAccount = LoggedInApp.findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "U1000002");
        ((View) otherAccount.getParent()).performClick();
        for (int i = 0; i < 100 && !"U1000002".equals(m_app.server.getSessions().get(0).getAccount()); i++) {
            UserSteps.idle();
        }
        LoggedInApp.pause();
        Activity main = m_app.main();
        Activity portfolio = UserSteps.open(new Intent(main, main.getClass()).putExtra("atws.root.fragment", PortfolioContainerFragment.class)).get();
        androidx.recyclerview.widget.RecyclerView positions = null;
        int optionRow = -1;
        for (int i = 0; i < 100 && optionRow < 0; i++) {
            UserSteps.idle();
            LoggedInApp.frames(portfolio);
            positions = portfolio.findViewById(atws.app.R.id.portfolio_list);
            List<?> portfolioRows = positions == null || positions.getAdapter() == null ? new ArrayList<>() : ((atws.activity.portfolio.PortfolioAdapter2) positions.getAdapter()).getRows();
            for (int r = 0; r < portfolioRows.size(); r++) {
                Position target = ((rows.PortfolioRow) portfolioRows.get(r)).getTarget();
                optionRow = target != null && String.valueOf(conid).equals(target.getConid()) ? r : optionRow;
            }
        }
        assertTrue(optionRow >= 0);
        positions.findViewHolderForAdapterPosition(optionRow + 1).itemView.performClick(); // after the header row
        View exerciseButton = null;
        for (int i = 0; i < 60 && (exerciseButton == null || !exerciseButton.isShown()); i++) {
            UserSteps.idle();
            LoggedInApp.frames(portfolio);
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = positions.findViewHolderForAdapterPosition(optionRow + 1);
            exerciseButton = holder == null ? null : holder.itemView.findViewById(atws.app.R.id.actionButton);
        }
        writePng(portfolio.getWindow().getDecorView(), new File("target/option-position-exercise.png"));
        assertTrue(exerciseButton != null && exerciseButton.isShown());
        assertEquals("Exercise", ((TextView) exerciseButton).getText().toString());
        exerciseButton.performClick();
        Intent exerciseIntent = UserSteps.waitForNextScreen(portfolio);
        assertNotNull(exerciseIntent);
        Activity exercise = UserSteps.open(exerciseIntent).get();
        assertTrue(String.valueOf(exercise), exercise instanceof atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity);
        assertTrue(((atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity) exercise).webappInitData().getConidExStr().startsWith(conid + "@"));
        WebView exerciseView = exercise.findViewById(atws.app.R.id.tws_web_view);
        String exerciseUrl = null;
        for (int i = 0; i < 40 && exerciseUrl == null; i++) {
            idle();
            exerciseUrl = exerciseView == null ? null : Shadows.shadowOf(exerciseView).getLastLoadedUrl();
        }
        assertEquals("http://127.0.0.1:" + m_app.server.getPort() + "/option_exercise/", exerciseUrl);
        m_app.backToMain();

        // The portfolio's Options page lists the account's option positions.
        LoggedInApp.pause();
        main = m_app.main();
        portfolio = UserSteps.open(new Intent(main, main.getClass()).putExtra("atws.root.fragment", PortfolioContainerFragment.class)).get();
        for (int i = 0; i < 20 && LoggedInApp.findText(portfolio.getWindow().getDecorView(), "Options") == null; i++) {
            UserSteps.idle();
        }
        View options = LoggedInApp.findText(portfolio.getWindow().getDecorView(), "Options");
        assertNotNull(options);
        ((View) options.getParent().getParent()).performClick();
        OptionExerciseAdapter list = null;
        for (int i = 0; i < 40 && (list == null || list.getRows().isEmpty()); i++) {
            UserSteps.idle();
            LoggedInApp.frames(portfolio);
            OptionExerciseListFragment page = exerciseList(((FragmentActivity) portfolio).getSupportFragmentManager());
            list = page == null ? null : (OptionExerciseAdapter) page.adapter();
        }
        assertNotNull(list);
        List<String> listed = new ArrayList<>();
        for (rows.PortfolioRow exerciseRow : list.getRows()) {
            listed.add(exerciseRow.getTarget().getConid() + "/" + exerciseRow.getTarget().getAlternateId());
        }
        assertTrue(listed.toString(), listed.contains(option.getConid() + "/2"));
        // its cells: the instrument and the position
        List<String> exerciseCells = new ArrayList<>();
        texts(exerciseList(((FragmentActivity) portfolio).getSupportFragmentManager()).getView(), exerciseCells);
        assertTrue("cells: " + exerciseCells, exerciseCells.contains(option.getSymbol()) && exerciseCells.contains("2"));

        // a chain quote without greeks fills a row's high and low with its high and low
        OptionChainRow quoteRow = new OptionChainRow("150");
        FixMessage quote = new FixMessage("").addField(FixTags.UNDERLYING_CONID_EX.create("265598@SMART"))
                .addField(FixTags.HIGH.create("2.5")).addField(FixTags.LOW.create("1.5"));
        app.events.OptionChainPage.applyQuoteFields(quoteRow, new ChainQuote(quote), true);
        assertEquals("2.5", quoteRow.getHigh(true));
        assertEquals("1.5", quoteRow.getLow(true));
    }

    /** The chain's menu item of this title. */
    private static PageConfigContext<?> menuItem(OptionChainActivity chain, String title) {
        for (PageConfigContext<?> item : chain.configItemsList()) {
            if (title.equals(item.getPageName())) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The portfolio's Options page, among the main screen's fragments. */
    private static OptionExerciseListFragment exerciseList(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            OptionExerciseListFragment found = fragment instanceof OptionExerciseListFragment ? (OptionExerciseListFragment) fragment
                    : exerciseList(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * On the screen's add-to-watchlist sheet: the watchlist's row tapped (or made by the sheet's New
     * watchlist, which ticks it), then Save; the stored watchlist then holds the contract, or no
     * longer holds it when the tap unticked the row.
     */
    private static void addToWatchlist(Activity screen, String watchlist, boolean create, int conid, boolean held) throws Exception {
        androidx.fragment.app.DialogFragment sheet = null;
        for (int i = 0; i < 40 && (sheet = sheet(((FragmentActivity) screen).getSupportFragmentManager())) == null; i++) {
            idle();
        }
        View view = sheet.getDialog().getWindow().getDecorView();
        if (create) {
            view.findViewById(atws.app.R.id.new_watchlist).performClick();
            androidx.appcompat.app.AlertDialog name = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((TextView) name.findViewById(atws.app.R.id.entry_edit)).setText(watchlist);
            name.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        View row = null;
        for (int i = 0; i < 40 && (row = LoggedInApp.findText(view, watchlist)) == null; i++) {
            idle();
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        if (!create) {
            ((View) row.getParent()).performClick();
        }
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        writePng(view, new File("target/add-to-watchlist-" + conid + ".png"));
        view.findViewById(atws.app.R.id.save_button).performClick();
        for (int i = 0; i < 40 && sheet(((FragmentActivity) screen).getSupportFragmentManager()) != null; i++) {
            idle();
        }
        boolean holds = false;
        for (atws.shared.persistent.QuotePagePersistentItem page : app.watchlist.sync.WatchlistManager.getInstance().getWatchlists()) {
            for (contract.item.QuotePersistentItem quote : watchlist.equals(page.getSymbol()) ? page.getEntries() : new ArrayList<contract.item.QuotePersistentItem>()) {
                holds |= quote.getConIdExRef().getConId() == conid;
            }
        }
        assertEquals(watchlist + " holds " + conid, held, holds);
    }

    /** The add-to-watchlist sheet among the screen's fragments. */
    private static androidx.fragment.app.DialogFragment sheet(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            androidx.fragment.app.DialogFragment found = fragment instanceof atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
                    ? (androidx.fragment.app.DialogFragment) fragment : sheet(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The chain's screen, as the contract details' options tab starts it. */
    private Activity openChain(String conidExchange, String symbol) throws Exception {
        LoggedInApp.pause();
        Activity main = m_app.main();
        Intent intent = OptionChainActivity.getStartActivityIntent(main, conidExchange, symbol, "STK", app.contract3.SecType.OPTIONS.getCode(), false, Integer.MIN_VALUE, true, true);
        main.startActivity(intent);
        return m_app.next().get();
    }

    /** The order entry that the intent opens, its window attached before it resumes, as on a phone. */
    private static ActivityController<? extends Activity> orderEntry(Intent intent) throws InterruptedException {
        assertEquals(atws.activity.orders.OrderEditActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = org.robolectric.Robolectric.buildActivity(atws.activity.orders.OrderEditActivity.class, intent)
                .create().start().postCreate(null).visible().resume();
        LoggedInApp.settle(screen.get());
        return screen;
    }

    /** A finger's tap on the view. */
    private static void tap(View view) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Lets the main looper run for a quarter of a second, as the screen's own frames do. */
    private static void idle() throws InterruptedException {
        Thread.sleep(250);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }

    /** The calls' list of the shown expiry's page. */
    private static ListView shownCalls(View view) {
        if (view.getId() == atws.app.R.id.left_list && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = shownCalls(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The cells of the calls' row of this index, once the chain's list shows it. */
    private static ViewGroup callCells(Activity chain, int row) throws InterruptedException {
        ViewGroup cells = null;
        for (int i = 0; i < 40 && cells == null; i++) {
            idle();
            ListView calls = shownCalls(chain.getWindow().getDecorView());
            View rowView = calls.getChildAt(row - calls.getFirstVisiblePosition());
            cells = rowView == null ? null : (ViewGroup) ((ViewGroup) rowView).getChildAt(0);
        }
        return cells;
    }

    /** The text of a row's cell (the side's columns in order: Bid, Ask, Last). */
    private static String cellText(ViewGroup cells, int column) {
        return ((TextView) cells.getChildAt(column).findViewById(atws.app.R.id.cell_value)).getText().toString();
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
