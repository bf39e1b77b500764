package atws.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.login.LoginActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import control.Control;
import server.BrokerServer;

/**
 * The app's start: the manifest's application, then the launcher, the startup and welcome screens,
 * the login screen that the welcome screen's Trade button opens, and the login through the
 * stand-in for the broker's server to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final BrokerServer m_server = BrokerServer.start(0);

    @After
    public void tearDown() {
        m_server.stop();
    }

    @Test
    public void startGoesOnThroughTheLoginToTheMainScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        Activity launcher = UserSteps.open(main).get();

        Activity startup = next(launcher).get();
        assertEquals(StartupActivity.class, startup.getClass());
        Activity welcome = next(startup).get();
        assertEquals(WelcomeActivity.class, welcome.getClass());

        welcome.findViewById(R.id.tradeButton).performClick();
        ActivityController<? extends Activity> loginScreen = next(welcome);
        Activity login = loginScreen.get();
        assertEquals(LoginActivity.class, login.getClass());
        UserSteps.setFarm(loginScreen, "127.0.0.1", m_server.getPort());

        // an empty username is refused with the app's message, and nothing is sent
        UserSteps.login(login, "", "secret");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enterUsername), ShadowToast.getTextOfLatestToast());

        // the user corrects it a moment later (the screen ignores a second tap within a second)
        Thread.sleep(1000);
        UserSteps.login(login, "trader", "secret");
        Activity blank = next(login).get();
        assertEquals(NavMenuBlankActivity.class, blank.getClass());
        Intent mainScreen = UserSteps.waitForNextScreen(blank);
        assertEquals(RootContainerActivity.class.getName(), mainScreen.getComponent().getClassName());
        // the stand-in's first account is the session's
        assertEquals("U1000001", Control.getInstance().getAccount().getAccountCode());
    }

    /** Builds the screen that the given one starts. */
    private static ActivityController<? extends Activity> next(Activity from) throws Exception {
        Intent intent = UserSteps.waitForNextScreen(from);
        assertNotNull(intent);
        return UserSteps.open(intent);
    }
}
