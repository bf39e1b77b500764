package atws.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import atws.activity.launcher.LauncherActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.signup.TwsSignUpActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.TwsApp;
import atws.app.UserSteps;
import app.resources.AndroidResources;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.log.Uploader;
import atws.shared.util.LinksUtils;
import atws.shared.web.WebRequestParams;

import control.Control;

import server.BrokerServer;

/**
 * The welcome screen, the app's first screen: Sign up shows the account types and opens the
 * sign-up screen with the URL that the app builds, Contact us hands the phone's browser the contact
 * page, Why NW? opens its page's web view, and Try the demo logs the demo user in through the
 * stand-in to the main screen (the blank screen before it sends its problem report); left for
 * longer than the auto logout time, the session ends and the app starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {
    private BrokerServer m_server;

    @After
    public void tearDown() {
        if (m_server != null) {
            m_server.stop();
        }
    }

    @Test
    public void welcomeScreenButtonsOpenTheirPagesTryTheDemoLogsInAndTheSessionTimesOut() throws Exception {
        m_server = BrokerServer.start(0);
        Intent start = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        Activity startup = UserSteps.open(UserSteps.waitForNextScreen(launcher)).get();
        ActivityController<? extends Activity> welcome = UserSteps.open(UserSteps.waitForNextScreen(startup));
        Activity screen = welcome.get();
        LoggedInApp.frames(screen);

        // Sign up: the sheet offers the account types; the individual one opens the sign-up screen.
        LoggedInApp.findText(screen.getWindow().getDecorView(), "Sign up").performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Individual account", ((TextView) sheet.findViewById(R.id.individual_card).findViewById(R.id.card_title)).getText().toString());
        assertEquals("Non individual account", ((TextView) sheet.findViewById(R.id.non_individual_card).findViewById(R.id.card_title)).getText().toString());
        sheet.findViewById(R.id.individual_card).performClick();
        Intent signUp = UserSteps.waitForNextScreen(screen);
        assertEquals(TwsSignUpActivity.class.getName(), signUp.getComponent().getClassName());
        WebRequestParams params = signUp.getParcelableExtra("atws.activity.webapp.url.data");
        assertEquals(LinksUtils.getSignupUrl(LinksUtils.TwsSignupType.Individual), params.getBaseUrl());
        assertTrue(params.getBaseUrl(), params.getBaseUrl().startsWith("https://gdcdyn.broker.example/Universal/Application?"));
        UserSteps.open(signUp).pause().stop().destroy();
        welcome.resume();

        // Contact us: the phone's browser (the system's, a host) is handed the contact page.
        ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        Shadows.shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, web);
        LoggedInApp.pause();
        LoggedInApp.findText(screen.getWindow().getDecorView(), screen.getString(R.string.CONTACT_US)).performClick();
        Intent contact = UserSteps.waitForNextScreen(screen);
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("https://www.broker.example/contact", contact.getDataString());

        // Why NW?: the app's web page screen, its web view handed the page's URL.
        LoggedInApp.pause();
        LoggedInApp.findText(screen.getWindow().getDecorView(), AndroidResources.getJoinedString(R.string.WHY_INTERACTIVE_BROKERS_3, "${companyNameLocal}")).performClick();
        ActivityController<? extends Activity> why = UserSteps.open(UserSteps.waitForNextScreen(screen));
        assertEquals("https://www.broker.example/mobile/whyib.php", UserSteps.loadedUrl(why.get()));
        why.pause().stop().destroy();
        welcome.resume();

        // The stand-in is the farm, without SSL, as the login screen's options set it.
        LoggedInApp.pause();
        screen.findViewById(R.id.tradeButton).performClick();
        ActivityController<? extends Activity> login = UserSteps.open(UserSteps.waitForNextScreen(screen));
        UserSteps.setFarm(login, "127.0.0.1", m_server.getPort());
        CompoundButton ssl = login.get().findViewById(R.id.use_ssl_switch);
        if (ssl.isShown() && ssl.isChecked()) {
            ssl.performClick();
        }
        login.pause().stop().destroy();
        welcome.resume();

        // Try the demo: the demo user logs in and the main screen opens.
        LoggedInApp.pause();
        LoggedInApp.frames(screen);
        LoggedInApp.findText(screen.getWindow().getDecorView(), "Try the demo").performClick();
        Activity blank = UserSteps.open(UserSteps.waitForNextScreen(screen)).get();
        Intent main = UserSteps.waitForNextScreen(blank);
        // The blank screen's Report problem sends the app's log bundle as a crash report.
        Uploader.getInstance().logType = null;
        blank.findViewById(R.id.report_problems).performClick();
        assertEquals(Uploader.LogType.CRASH, Uploader.getInstance().logType);
        for (int i = 0; i < 600 && Uploader.getInstance().task != null; i++) {
            UserSteps.idle();
        }
        assertNotNull(main);
        assertEquals(RootContainerActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(Control.getInstance().isConnected());
        assertEquals("demo", m_server.getSessions().get(0).getUser());

        // The demo user leaves the phone, its screen off, for longer than the auto logout time:
        // with the screen on again the session ends and the app starts anew from its launcher (to
        // the login), and no lost connection is reported.
        Activity mainScreen = UserSteps.open(main).get();
        Dialog shown = ShadowDialog.getLatestDialog();
        TwsApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        ShadowSystemClock.advanceBy(Duration.ofMillis(AutoLogoutMgr.AUTO_LOGOUT_TIMEOUT_MS + 60000));
        TwsApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent restart = UserSteps.waitForNextScreen(mainScreen);
        assertNotNull(restart);
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Control.getInstance().isConnected());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
