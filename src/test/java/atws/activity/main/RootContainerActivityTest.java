package atws.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.config.SettingsActivity;
import atws.activity.jaltavio.OrdersTradesActivity;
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
import atws.shared.persistent.UserPersistentStorage;

/**
 * The main screen, logged in through the stand-in: the bottom bar switches its pages, the
 * navigation menu opens each of its entries' screens, and the bottom bar editor changes the bar.
 */
@RunWith(RobolectricTestRunner.class)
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
