package atws.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;

import app.contract3.ComboContract;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import com.connection.fix.FixUtils;
import app.orders.Contract;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import app.jaltavio.JaltaVioTableModel;
import atws.activity.trades.TradesTableRow;
import com.google.android.material.tabs.TabLayout;
import trade.Trade;
import app.jaltavio.LiveOrderRow;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.jaltavio.OrdersFragment;
import atws.activity.navmenu.MenuIcons;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.persistent.SharedPersistentStorage;
import contract.item.QuotePersistentItem;
import orders.DecisionMakerManager;
import orders.OrderRecord;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import server.Book;

/**
 * The order jobs through the stand-in, from the app's start: the order entry opened as contract
 * details open it (Buy), its rules from the stand-in and its price panel's quote; an order beyond the account's buying power
 * is refused with the stand-in's text; a limit order shows its price row and is previewed with the
 * stand-in's amounts and booked open; a market order is booked and fills at the stand-in's quote;
 * the orders page's list holds both; the open one is modified through its row's order entry and
 * cancelled from its row's menu; the trades page lists the fill, whose row opens its details; the
 * presets editor opens from the settings with the trading settings web app.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private LoggedInApp m_app;
    private ActivityController<OrderEditActivity> m_entry;

    @After
    public void tearDown() {
        ShadowView.setUseRealViewAnimations(false);
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void orderEntryTakesRulesRefusesBeyondBuyingPowerPreviewsSubmitsAndOrdersPageCancels() throws Exception {
        m_app = LoggedInApp.start();
        // a decision makers reply without its tag still lets the waiting rules fetch go on; rules
        // without the fractional flag are read as not fractional
        DecisionMakerManager makers = DecisionMakerManager.INSTANCE;
        makers.reset();
        makers.m_requested.set(true);
        boolean[] fetched = {false};
        makers.request(() -> fetched[0] = true);
        makers.m_callback.onMessage(new MessageProxy("35=U"));
        assertTrue(fetched[0]);
        makers.reset();
        String soh = FixUtils.SOH_STRING;
        assertFalse(OrderRulesResponse.fromRules(new MessageProxy("35=U" + soh + FixTags.PRICE_THRESHOLDS.getId() + "=0"
                + soh + FixTags.PRICE_INCREMENT_LABELS.getId() + "=0.01")).fractionalSupported);
        // rules that carry only an error keep its text
        assertEquals("No trading permissions", OrderPresets.fromJson("{\"ERR\":\"No trading permissions\"}", null).errorMessage);

        OrderEditActivity entry = openOrderEntry(m_app.main(), "265598@NASDAQ", "AAPL", 'B');
        OrderEntryDataHolder form = form(entry);
        // the stand-in's rules: its order types and the preset's quantity
        assertTrue(form.orderTypeDropDown.getItemList().contains(form.findOrderType(OrderTypeToken.stopLimitToken)));
        assertEquals(100.0, form.quantityControl.getValue(), 0);
        // its price panel shows the stand-in's quote: the last price, the change and its percent
        double quote = m_app.server.getState().last(265598);
        assertEquals(quote, Double.parseDouble(((TextView) entry.findViewById(R.id.priceS)).getText().toString()), quote * 0.01);
        assertFalse(((TextView) entry.findViewById(R.id.changeS)).getText().toString().isEmpty());
        assertTrue(((TextView) entry.findViewById(R.id.changePercentS)).getText().toString().endsWith("%"));

        // beyond the buying power (100,000 of cash): the stand-in refuses with its text, shown at once
        form.orderTypeDropDown.setValueAndNotify(form.findOrderType(OrderTypeToken.marketToken));
        assertFalse(form.limitPriceControl.getContainer().isShown());
        form.quantityControl.setValueAndNotify(1000.0);
        transmit(entry);
        acceptAgreement(entry);
        idle(10);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNotNull(findTextStarting(error.getWindow().getDecorView(), "The order's value "));
        assertNotNull(findTextEnding(error.getWindow().getDecorView(), " exceeds the buying power 100000.00 of account U1000001"));
        assertTrue(Book.of(m_app.server).orders().isEmpty());
        LoggedInApp.findText(error.getWindow().getDecorView(), "OK").performClick();
        // the quantity cleared while a display size is set: the entry takes it, the display size stays
        form.partialQuantityControl.setValue(5.0);
        form.quantityControl.setValueAndNotify(null);
        assertEquals(5.0, form.partialQuantityControl.getValue(), 0);
        form.partialQuantityControl.setValue(null);

        // a limit order of 10 under the quote: its price row shows, the preview shows the stand-in's
        // amount (10 at the limit) and commission, and the stand-in books it open
        form.orderTypeDropDown.setValueAndNotify(form.findOrderType(OrderTypeToken.limitToken));
        LoggedInApp.frames(entry);
        assertTrue(form.limitPriceControl.getContainer().isShown());
        double limit = m_app.server.getState().last(265598) - 5;
        form.limitPriceControl.setValueAndNotify(limit);
        form.quantityControl.setValueAndNotify(10.0);
        ShadowView.setUseRealViewAnimations(true); // the preview's progress dots animate until the answer
        entry.findViewById(R.id.ButtonPreview).performClick();
        idle(10);
        assertEquals(String.format(Locale.US, "%.2f USD", 10 * form.limitPriceControl.getValue()),
                ((TextView) entry.findViewById(R.id.amount_first)).getText().toString());
        assertEquals("1.00", ((TextView) entry.findViewById(R.id.amount_second)).getText().toString());
        transmit(entry);
        idle(30);
        Book.Order open = Book.of(m_app.server).orders().get(0);
        assertEquals("LIMIT", open.type);
        assertEquals("Submitted", open.status);
        m_entry.pause().stop().destroy();
        // the contract's details: a tap on the open order in its orders section opens the order's sheet
        Contract aapl = new Contract(new QuotePersistentItem.Builder(new ComboContract("265598@NASDAQ")).setUnderlying("AAPL").setSecType("STK").build());
        ActivityController<? extends Activity> cd = UserSteps.open(new Intent(m_app.main(), ContractDetailsActivity4.class).putExtra("atws.contractdetails.data", aapl));
        idle(30);
        LoggedInApp.frames(cd.get());
        ListView cdOrders = cd.get().findViewById(R.id.live_orders_list);
        cdOrders.performItemClick(cdOrders.getChildAt(0), 0, cdOrders.getAdapter().getItemId(0));
        idle(5);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.modify_order));
        assertEquals(((LiveOrderRow) cdOrders.getAdapter().getItem(0)).getDescription(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.order_description)).getText().toString());
        cd.pause().stop().destroy();

        // a market order of 10: the stand-in books it and fills it at its quote
        entry = openOrderEntry(m_app.main(), "265598@NASDAQ", "AAPL", 'B');
        form = form(entry);
        form.orderTypeDropDown.setValueAndNotify(form.findOrderType(OrderTypeToken.marketToken));
        form.quantityControl.setValueAndNotify(10.0);
        transmit(entry);
        idle(30);
        assertEquals(2, Book.of(m_app.server).orders().size());
        Book.Order filled = Book.of(m_app.server).orders().get(1);
        assertEquals("Filled", filled.status);
        assertEquals(10.0, filled.filled, 0);
        m_entry.pause().stop().destroy();
        m_app.backToMain();

        // the orders page (the menu's Transactions, its Orders tab): its list holds both orders
        m_app.openNavigationMenu();
        m_app.tap(MenuIcons.INSTANCE.getMenuItems(m_app.main(), false).get("TRANSACTIONS").getTitle());
        ActivityController<? extends Activity> pageController = m_app.next();
        FragmentActivity page = (FragmentActivity) pageController.get();
        idle(30);
        m_app.tap("Orders");
        idle(10);
        LoggedInApp.frames(page);
        ListView list = page.findViewById(R.id.live_orders_list);
        assertTrue(list.isShown());
        assertEquals(2, list.getAdapter().getCount());
        // the orders have come: the page's progress bar is gone (its view holds the list's container)
        assertEquals(View.GONE, ((View) list.getParent().getParent()).findViewById(R.id.progressBar).getVisibility());
        // the row menu takes the row of the table's rows at the pressed position
        List<LiveOrderRow> rows = ((JaltaVioTableModel) list.getAdapter()).getAllRows();
        int position = -1;
        for (int i = 0; i < rows.size(); i++) {
            OrderRecord row = rows.get(i).getOrderRecord();
            assertEquals("AAPL", row.getSymbol());
            position = row.getOrderId() == open.id ? i : position;
        }

        // modify the open order: a tap on its row opens its order entry with its price and size; the
        // new limit price slid through goes into the stand-in's book, and the list's row takes it
        int tapped = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            tapped = ((LiveOrderRow) list.getAdapter().getItem(i)).getOrderRecord().getOrderId() == open.id ? i : tapped;
        }
        // the open order's row shows its filled size and the stand-in's last price
        assertNotNull(findTextStarting(list.getAdapter().getView(tapped, null, list), "Filled last price: 0, "));
        list.setSelection(tapped);
        LoggedInApp.frames(page);
        list.performItemClick(list.getChildAt(tapped - list.getFirstVisiblePosition()), tapped, list.getAdapter().getItemId(tapped));
        idle(5);
        pageController.pause();
        ActivityController<? extends Activity> modify = UserSteps.open(UserSteps.waitForNextScreen(page));
        idle(40);
        LoggedInApp.frames(modify.get());
        OrderEntryDataHolder edit = form((FragmentActivity) modify.get());
        assertEquals(Book.of(m_app.server).find(open.id).limit, edit.limitPriceControl.getValue(), 0.001);
        assertEquals(10.0, edit.quantityControl.getValue(), 0);
        edit.limitPriceControl.setValueAndNotify(edit.limitPriceControl.getValue() + 1);
        slide(modify.get(), R.id.SliderTransmitModify);
        idle(30);
        double modified = Book.of(m_app.server).find(open.id).limit;
        assertEquals(edit.limitPriceControl.getValue(), modified, 0.001);
        modify.pause().stop().destroy();
        pageController.resume();
        idle(10);
        for (LiveOrderRow row : ((JaltaVioTableModel) list.getAdapter()).getAllRows()) {
            if (row.getOrderRecord().getOrderId() == open.id) {
                assertEquals(modified, Double.parseDouble(row.getOrderRecord().getPrice()), 0.001);
            }
        }

        // cancel the open order from its row's menu (a long press), confirmed: the stand-in cancels it
        cancelFromMenu(page, list, position);
        idle(20);
        assertEquals("Cancelled", Book.of(m_app.server).find(open.id).status);

        // the Trades tab: its list holds the market order's fill, at the stand-in's price
        View tab = LoggedInApp.findText(page.getWindow().getDecorView(), "Trades");
        while (!(tab instanceof TabLayout.TabView)) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        idle(20);
        LoggedInApp.frames(page);
        ListView trades = page.findViewById(R.id.trades_list);
        Trade trade = null;
        int tradeRow = -1;
        for (int i = 0; i < trades.getAdapter().getCount(); i++) {
            Object row = trades.getAdapter().getItem(i);
            tradeRow = row instanceof TradesTableRow && ((TradesTableRow) row).isTradeRow() ? i : tradeRow;
            trade = tradeRow == i ? ((TradesTableRow) row).getTrade() : trade;
        }
        assertEquals("10", trade.getSize());
        assertEquals(Book.of(m_app.server).fills().get(0).price, Double.parseDouble(trade.getPrice()), 0.001);

        // a tap on the fill's row opens the trade's details: its price row and the market order's id
        trades.performItemClick(trades.getChildAt(tradeRow), tradeRow, trades.getAdapter().getItemId(tradeRow));
        idle(5);
        Activity details = UserSteps.open(UserSteps.waitForNextScreen(page)).get();
        idle(20);
        LoggedInApp.frames(details);
        View detailsView = details.getWindow().getDecorView();
        assertNotNull(LoggedInApp.findText(detailsView, "Price"));
        // its price panel names the trade's contract and shows the stand-in's quote of it
        assertEquals("AAPL", ((TextView) details.findViewById(R.id.descriptionS)).getText().toString());
        double last = m_app.server.getState().last(265598);
        assertEquals(last, Double.parseDouble(((TextView) details.findViewById(R.id.priceS)).getText().toString()), last * 0.01);
        assertTrue(details.findViewById(R.id.bidPriceS).isShown());
        ListView detailRows = details.findViewById(R.id.trade_list);
        detailRows.setSelection(detailRows.getCount() - 1);
        LoggedInApp.frames(details);
        assertNotNull(LoggedInApp.findText(detailsView, "Order id"));
        assertNotNull(LoggedInApp.findText(detailsView, String.valueOf(filled.id)));

        // the presets editor (Settings, its trading page, Trading settings): the trading settings web
        // app's screen, whose web view loads the app's copy of the page the stand-in's download names
        m_app.backToMain();
        m_app.openNavigationMenu();
        m_app.tap(MenuIcons.INSTANCE.getMenuItems(m_app.main(), false).get("CONFIG").getTitle());
        Activity settings = m_app.next().get();
        m_app.tap(settings.getString(R.string.SHOW_FX_PRECISION));
        m_app.tap(settings.getString(R.string.TRADING_SETTINGS));
        Activity presets = m_app.next().get();
        idle(30);
        assertEquals(settings.getString(R.string.TRADING_PRESETS), presets.getTitle().toString());
        assertEquals(SharedPersistentStorage.getInstance().getWebAppUrl("settings.html"),
                Shadows.shadowOf((WebView) presets.findViewById(R.id.tws_web_view)).getLastLoadedUrl());
    }

    /** Long-presses the row: its menu's Cancel order, then Yes in the confirmation (dialog 12). */
    private static void cancelFromMenu(FragmentActivity page, ListView list, int position) throws InterruptedException {
        OrdersFragment orders = null;
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                orders = child instanceof OrdersFragment ? (OrdersFragment) child : orders;
            }
        }
        RoboMenu items = new RoboMenu(page);
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(OrderJobsTest.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> Menu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(items, args));
        orders.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getAdapter().getItemId(position)));
        assertEquals("Cancel order", items.getItem(0).getTitle().toString());
        orders.onContextItemSelected(items.getItem(0));
        idle(5);
        Dialog confirm = ((BaseActivity) page).onCreateDialog(Shadows.shadowOf(page).getLastShownDialogId(), null);
        confirm.show();
        LoggedInApp.findText(confirm.getWindow().getDecorView(), "Yes").performClick();
    }

    /** The shown text view whose text starts with the words, or null. */
    static View findTextStarting(View view, String start) {
        return findText(view, start, true);
    }

    static View findTextEnding(View view, String end) {
        return findText(view, end, false);
    }

    static View findText(View view, String words, boolean start) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (start ? text.startsWith(words) : text.endsWith(words)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), words, start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            UserSteps.idle();
        }
    }

    /** Opens the order entry with the intent contract details build for the side. */
    private OrderEditActivity openOrderEntry(Activity from, String conidEx, String symbol, char side) throws Exception {
        Contract contract = new Contract(new QuotePersistentItem.Builder(new ComboContract(conidEx)).setUnderlying(symbol).setSecType("STK").build());
        Intent intent = new Intent(from, OrderEditActivity.class)
                .putExtra("atws.contractdetails.data", contract)
                .putExtra("atws.act.contractdetails.orderSide", side)
                .putExtra("atws.activity.orders.sameRecord", true);
        // the window is attached before the screen resumes, as on a phone
        m_entry = Robolectric.buildActivity(OrderEditActivity.class, intent).create().start().postCreate(null).visible().resume();
        OrderEditActivity entry = m_entry.get();
        idle(40);
        LoggedInApp.frames(entry);
        return entry;
    }

    static OrderEntryDataHolder form(FragmentActivity entry) {
        for (Fragment fragment : entry.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderEditFragment) {
                return (OrderEntryDataHolder) ((OrderEditFragment) fragment).dataHolder();
            }
        }
        throw new AssertionError("no order entry fragment");
    }

    /** Slides the transmit slider to its end. */
    static void transmit(Activity entry) throws InterruptedException {
        slide(entry, R.id.SliderTransmit);
    }

    public static void slide(Activity entry, int sliderId) throws InterruptedException {
        LoggedInApp.frames(entry);
        View slider = entry.findViewById(sliderId);
        long t = SystemClock.uptimeMillis();
        int y = slider.getHeight() / 2;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getHeight() / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, slider.getWidth() / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, slider.getWidth() - 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, slider.getWidth() - 2, y, 0));
        UserSteps.idle();
    }

    /**
     * Accepts the agreement that the order entry asks for before the first order (dialog 94; the
     * screen asks for it with Activity.showDialog, whose dialog Robolectric creates only through
     * the one-argument onCreateDialog, so it is created here as the phone creates it).
     */
    static void acceptAgreement(OrderEditActivity entry) throws InterruptedException {
        Dialog agreement = entry.onCreateDialog(94, null);
        agreement.show();
        LoggedInApp.findText(agreement.getWindow().getDecorView(), "Accept").performClick();
        idle(30);
    }
}
