package atws.activity.orders;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.navmenu.MenuIcons;
import atws.app.LoggedInApp;
import server.LoginJob;

/**
 * A user granted TRANSACTIONS_ALLOWED (the stand-in's user transactions, whose rights are not
 * limited): the orders screen (the menu's Transactions) has the position transfers tab after its
 * Orders and Trades tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersTabTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void ordersScreenHasTheTransfersTab() throws Exception {
        LoginJob.USER_FEATURES.put("transactions", ",TRANSACTIONS_ALLOWED");
        m_app = LoggedInApp.start("transactions");
        m_app.openNavigationMenu();
        m_app.tap(MenuIcons.INSTANCE.getMenuItems(m_app.main(), false).get("TRANSACTIONS").getTitle());
        FragmentActivity page = (FragmentActivity) m_app.next().get();
        OrderJobsTest.idle(30);
        TabLayout tabs = find(page.getWindow().getDecorView());
        assertEquals(3, tabs.getTabCount());
        assertEquals("Transfers", tabs.getTabAt(2).getText().toString());
    }

    /** The first tab layout in the tree, or null. */
    private static TabLayout find(View view) {
        if (view instanceof TabLayout) {
            return (TabLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TabLayout found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
