package atws.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.config.SettingsActivity;
import atws.activity.feedback.TwsFeedbackBottomSheetDialogFragment;
import atws.activity.jaltavio.OrdersTradesActivity;
import atws.activity.login.LoginActivity;
import atws.activity.navmenu.BottomNavMenu;
import atws.activity.navmenu.BottomNavigationEditorActivity;
import atws.activity.navmenu.MenuIcons;
import atws.activity.navmenu.NavMenuItemDescriptor;
import atws.activity.navmenu.accountmenu.AccountMenuSubActivity;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.quotes.edit.ItemTouchCallback;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.persistent.UserPersistentStorage;

import control.Control;

/**
 * The main screen, logged in through the stand-in: the bottom bar switches its pages, the
 * navigation menu opens each of its entries' screens and its account header the account chooser,
 * the bottom bar editor changes the bar, Help and feedback's Send feedback shows the feedback
 * sheet, and the menu's log out returns to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the navigation menu's entries all show
public class RootContainerActivityTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void bottomBarSwitchesPagesMenuOpensEntriesAndEditorChangesBar() throws Exception {
        m_app = LoggedInApp.start();
        RootContainerActivity main = (RootContainerActivity) m_app.main();
        Map<String, NavMenuItemDescriptor> items = MenuIcons.INSTANCE.getMenuItems(main, false);

        // The bottom bar: each entry shows its page in the main screen, and is the selected one.
        List<String> keys = BottomNavMenu.Companion.parseIds(UserPersistentStorage.getInstance().getBottomMenuId());
        for (int i = 0; i < keys.size(); i++) {
            Class<?> page = items.get(keys.get(i)).getFragmentClass();
            if (page == PortfolioContainerFragment.class) {
                // the positions' page, the portfolio job's: the bar hands it to the main screen
                bottomBarItem(main, i).performClick();
                assertEquals(page, m_app.nextIntent().getSerializableExtra("atws.root.fragment"));
                continue;
            }
            if (bottomBar(main).getSelectedItemId() != i) {
                bottomBarItem(main, i).performClick();
                assertEquals(main, m_app.next().get());
            }
            assertEquals(keys.get(i), page, main.fragment().getClass());
            assertEquals(keys.get(i), i, bottomBar(main).getSelectedItemId());
        }

        // Back to the watchlists' page, whose page the menu and the editor's return redraw.
        int watchlists = keys.indexOf("QUOTES");
        bottomBarItem(main, watchlists).performClick();
        m_app.next();

        // The bottom bar editor, opened by a long press on the bar: the last entry dragged to the
        // top is the bar's first entry once the editor is closed.
        String last = keys.get(keys.size() - 1);
        bottomBarItem(main, 0).performLongClick();
        BottomNavigationEditorActivity editor = (BottomNavigationEditorActivity) m_app.next().get();
        LoggedInApp.frames(editor);
        RecyclerView rows = editor.findViewById(R.id.recyclerView);
        // position 0 is the header, the entries follow
        new ItemTouchCallback(editor.adapter()).onMove(rows, rows.findViewHolderForAdapterPosition(keys.size()), rows.findViewHolderForAdapterPosition(1));
        editor.getTwsToolbar().getNavigationView().performClick();
        m_app.backToMain();
        assertEquals(last, BottomNavMenu.Companion.parseIds(UserPersistentStorage.getInstance().getBottomMenuId()).get(0));
        assertEquals(items.get(last).getDisplayName(), bottomBar(main).getMenu().getItem(0).getTitle().toString());

        // The navigation menu: each entry opens its screen (All balances the balances' page of
        // the main screen).
        Object[][] entries = {
            {"CONFIG", SettingsActivity.class},
            {"TRANSACTIONS", OrdersTradesActivity.class},
            {"ACCOUNT_MENU_TWO_FACTOR", SettingsActivity.class},
            {"HELP_AND_FEEDBACK", AccountMenuSubActivity.class},
            {"ALL_BALANCES", RootContainerActivity.class},
        };
        for (Object[] entry : entries) {
            m_app.openNavigationMenu();
            m_app.tap(items.get(entry[0]).getTitle());
            if (entry[1] == RootContainerActivity.class) {
                // the balances' page of the main screen, the portfolio job's
                Intent intent = m_app.nextIntent();
                assertEquals(main.getClass().getName(), intent.getComponent().getClassName());
                assertEquals(PortfolioContainerFragment.class, intent.getSerializableExtra("atws.root.fragment"));
                assertEquals(PortfolioPages.BALANCES.symbol(), intent.getStringExtra("atws.activity.tabbed.page.name"));
                continue;
            }
            Activity screen = m_app.next().get();
            assertEquals((String) entry[0], entry[1], screen.getClass());
            m_app.backToMain();
        }

        // Message center goes through its single sign-on, which the stand-in's login does not give
        // (no SSO account): the main screen shows the app's refusal (dialog 48).
        m_app.openNavigationMenu();
        m_app.tap(items.get("MESSAGE_CENTER").getTitle());
        for (int i = 0; i < 50 && !Integer.valueOf(48).equals(Shadows.shadowOf(main).getLastShownDialogId()); i++) {
            UserSteps.idle();
        }
        assertEquals(Integer.valueOf(48), Shadows.shadowOf(main).getLastShownDialogId());

        // The menu's account summary shows the totals that the stand-in computes for the account
        // (its cash in the Total cash row).
        View drawer = m_app.openNavigationMenu().drawerLayout();
        String cash = String.format(Locale.ROOT, "%,.2f", m_app.server.getState().account("U1000001").getCash());
        for (int i = 0; i < 100 && !cash.contentEquals(summaryValue(drawer, R.id.total_cash_element)); i++) {
            UserSteps.idle();
        }
        assertEquals(cash, summaryValue(drawer, R.id.total_cash_element));
        assertFalse(summaryValue(drawer, R.id.net_liq_element).isEmpty());
        assertFalse(summaryValue(drawer, R.id.buying_power_element).isEmpty());

        // The menu's account selector opens the account chooser; the account chosen there is the
        // app's and the stand-in's session's, and the menu shows it.
        m_app.tapAccountSelector("U1000001");
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        View other = LoggedInApp.findText(chooser.getWindow().getDecorView(), "U1000002");
        ((View) other.getParent()).performClick();
        for (int i = 0; i < 100 && !"U1000002".equals(m_app.server.getSessions().get(0).getAccount()); i++) {
            UserSteps.idle();
        }
        assertFalse(chooser.isShowing());
        assertEquals("U1000002", Control.getInstance().getAccount().getAccountNumber());
        assertEquals("U1000002", m_app.server.getSessions().get(0).getAccount());
        assertNotNull(LoggedInApp.findText(m_app.openNavigationMenu().drawerLayout(), "U1000002"));

        // Help and feedback's Send feedback shows the feedback sheet; a choice in it opens the form.
        m_app.openNavigationMenu();
        m_app.tap(items.get("HELP_AND_FEEDBACK").getTitle());
        Activity help = m_app.next().get();
        m_app.tap(main.getString(R.string.SEND_FEEDBACK));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.like).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(((AppCompatActivity) help).getSupportFragmentManager().findFragmentByTag(TwsFeedbackBottomSheetDialogFragment.TAG)
            .getChildFragmentManager().findFragmentByTag(TwsFeedbackBottomSheetDialogFragment.FEEDBACK_TAG));
        sheet.dismiss();
        m_app.backToMain();

        // The menu's last entry, Log out, asks first, then ends the session for the login screen.
        RecyclerView menu = LoggedInApp.menuList(m_app.openNavigationMenu().drawerLayout());
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        m_app.tap(main.getString(R.string.LOG_OUT));
        // the menu asks the screen for its dialog 3; Robolectric's showDialog asks the one-argument
        // onCreateDialog, a phone the two-argument one that the screen has, so it is shown here
        assertEquals(Integer.valueOf(3), Shadows.shadowOf(main).getLastShownDialogId());
        AlertDialog confirm = (AlertDialog) main.onCreateDialog(3, null);
        confirm.show();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), m_app.nextIntent().getComponent().getClassName());
        assertFalse(Control.getInstance().isConnected());
    }

    /** The value that the menu's account summary shows in the row. */
    private static String summaryValue(View drawer, int row) {
        return ((TextView) drawer.findViewById(row).findViewById(R.id.data)).getText().toString();
    }

    private static BottomNavigationView bottomBar(Activity main) {
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigation);
        assertNotNull(bar);
        return bar;
    }

    /** The bar's entry, laid out as shown (the bar alone: the pages are other jobs' screens). */
    private static View bottomBarItem(Activity main, int index) {
        LoggedInApp.pause();
        BottomNavigationView bar = bottomBar(main);
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.AT_MOST));
        bar.layout(0, 0, 480, bar.getMeasuredHeight());
        return ((ViewGroup) bar.getChildAt(0)).getChildAt(index);
    }
}
