package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.accountdata.AccountRecord;
import atws.activity.account.AccountActivity;
import atws.app.R;
import atws.app.UserSteps;
import server.BrokerServer;

/**
 * The jobs of the portfolio and account values issue, from the app's start through the login at
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {

    /** The account page (the account menu's screen) lists the stand-in's values of the account. */
    @Test
    public void accountPageShowsTheAccountsValues() throws Exception {
        BrokerServer server = BrokerServer.start(0);
        try {
            Activity main = logIn(server);
            // as the account menu does (NavMenuItemsAdapter.openAccountMenu)
            Activity account = UserSteps.open(new Intent(main, AccountActivity.class).putExtra("open_in_root", true)).get();
            ListView list = null;
            for (int i = 0; i < 100 && (list == null || list.getCount() == 0); i++) {
                UserSteps.idle();
                list = account.findViewById(R.id.account_list);
            }
            assertNotNull(list);
            String cash = String.format(Locale.ROOT, "%,.2f", server.getState().account("U1000001").getCash());
            assertNotNull(value(list, "Net liquidation"));
            assertEquals(cash, value(list, "Cash"));
        } finally {
            server.stop();
        }
    }

    /** The value that the list's row of that name shows (the row's name and value views bind the record's), or null. */
    private static String value(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof AccountRecord && name.equals(((AccountRecord) row).getName())) {
                return ((AccountRecord) row).getKey();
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
                UserSteps.login(activity, "trader", "password");
                intent = UserSteps.waitForNextScreen(activity);
            }
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
        return activity;
    }
}
