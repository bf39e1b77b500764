package atws.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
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
            if (bottomBar(main).getSelectedItemId() != i) {
                bottomBarItem(main, i).performClick();
                assertEquals(main, m_app.next().get());
            }
            assertEquals(keys.get(i), page, main.fragment().getClass());
            assertEquals(keys.get(i), i, bottomBar(main).getSelectedItemId());
        }

        // The navigation menu: each entry opens its screen.
        Object[][] entries = {
            {"ALL_BALANCES", RootContainerActivity.class},
            {"CONFIG", SettingsActivity.class},
            {"TRANSACTIONS", OrdersTradesActivity.class},
            {"ACCOUNT_MENU_TWO_FACTOR", SettingsActivity.class},
            {"HELP_AND_FEEDBACK", AccountMenuSubActivity.class},
        };
        for (Object[] entry : entries) {
            m_app.openNavigationMenu();
            NavMenuItemDescriptor item = items.get(entry[0]);
            m_app.tap(item.getTitle());
            Activity screen = m_app.next().get();
            assertEquals((String) entry[0], entry[1], screen.getClass());
            m_app.backToMain();
        }
        assertEquals(PortfolioContainerFragment.class, main.fragment().getClass());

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
    }

    private static BottomNavigationView bottomBar(Activity main) {
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigation);
        assertNotNull(bar);
        return bar;
    }

    private static View bottomBarItem(Activity main, int index) {
        LoggedInApp.pause();
        LoggedInApp.frames(main);
        return ((ViewGroup) bottomBar(main).getChildAt(0)).getChildAt(index);
    }
}
