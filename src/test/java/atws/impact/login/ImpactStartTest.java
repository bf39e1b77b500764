package atws.impact.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import atws.activity.launcher.LauncherActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.splash.ImpactSplashActivity;
import atws.impact.welcome.RenriRioActivity;
import atws.impact.welcome.signup.SignUpActivity;
import atws.shared.util.LinksUtils;
import atws.shared.web.WebRequestParams;
import control.AppType;
import control.Control;
import server.BrokerServer;

/**
 * Impact, built from this code (its JVM's app.type, as `mvn -Dapp.type=IMPACT` builds it): its
 * splash, welcome (and its Sign up) and login screens, the login screen's refusal of an email address for a username,
 * and the login through the stand-in to its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactStartTest {
    private BrokerServer m_server;

    @BeforeClass
    public static void impactBuild() {
        System.setProperty("app.type", "IMPACT");
    }

    @After
    public void tearDown() {
        m_server.stop();
    }

    @Test
    public void impactStartsAndLogsInThroughTheStandInToItsMainScreen() throws Exception {
        m_server = BrokerServer.start(0);
        assertEquals(AppType.IMPACT, AppType.currentApp());
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        Activity splash = next(UserSteps.open(main).get()).get();
        assertEquals(ImpactSplashActivity.class, splash.getClass());
        Activity welcome = next(splash).get();
        assertEquals(RenriRioActivity.class, welcome.getClass());

        // Sign up opens the sign-up web app, handed the Impact application's URL that its code builds
        welcome.findViewById(R.id.sign_up).performClick();
        ActivityController<? extends Activity> signUp = next(welcome);
        assertEquals(SignUpActivity.class, signUp.get().getClass());
        WebRequestParams params = signUp.getIntent().getParcelableExtra("atws.activity.webapp.url.data");
        assertTrue(params.getBaseUrl(), params.getBaseUrl().startsWith(LinksUtils.getImpactApplicationUrl()));
        signUp.pause().stop().destroy();

        welcome.findViewById(R.id.log_in_button).performClick();
        ActivityController<? extends Activity> loginScreen = next(welcome);
        Activity login = loginScreen.get();
        assertEquals(ImpactLoginActivity.class, login.getClass());
        UserSteps.setFarm(loginScreen, "127.0.0.1", m_server.getPort());
        // an email address is no Impact username: the field says so, and the login is not sent
        UserSteps.login(login, "trader@example.com", "secret");
        UserSteps.idle();
        assertEquals(login.getString(R.string.INVALID_ENTRY),
            String.valueOf(((TextInputLayout) login.findViewById(R.id.edit_username_input_layout)).getError()));
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        Thread.sleep(1100); // the login screen takes one attempt a second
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
