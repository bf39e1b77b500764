package atws.impact.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import atws.activity.launcher.LauncherActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.splash.ImpactSplashActivity;
import atws.impact.welcome.RenriRioActivity;
import control.AppType;
import control.Control;
import renririo.LoginPage;
import server.BrokerServer;
import server.PartnerAuthJob;

/**
 * The Global Trader partner's app, built from this code (its JVM's app.type, as `mvn -Dapp.type=HSBC`
 * builds it): its splash and welcome screens lead to the partner's login (HsbcLoginActivity, its
 * carousel and login button), whose login hands off to the partner's own app; with that app not
 * installed, it opens the login help screen, which offers to download it. Once the user has signed
 * in at the partner's app, that app opens this one by its deeplink with its code (tk): the app logs
 * in through the stand-in's partner login (OAuth and DH) and the broker's login to Impact's main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerStartTest {
    @BeforeClass
    public static void partnerBuild() {
        System.setProperty("app.type", "HSBC");
    }

    @Test
    public void partnerLoginOpensTheLoginHelpThenLogsInByThePartnersDeeplink() throws Exception {
        assertEquals(AppType.HSBC, AppType.currentApp());
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        Activity splash = next(UserSteps.open(main).get());
        assertEquals(ImpactSplashActivity.class, splash.getClass());
        Activity welcome = next(splash);
        assertEquals(RenriRioActivity.class, welcome.getClass());
        LoggedInApp.frames(welcome);
        // the carousel's texts name the brand's app (the placeholder replaced)
        assertFalse(((TextView) welcome.findViewById(R.id.title_description)).getText().toString().contains("${"));
        welcome.findViewById(R.id.log_in_button).performClick();

        ActivityController<? extends Activity> loginScreen = UserSteps.open(UserSteps.waitForNextScreen(welcome));
        Activity login = loginScreen.get();
        assertEquals(HsbcLoginActivity.class, login.getClass());
        BrokerServer server = BrokerServer.start(0);
        UserSteps.setFarm(loginScreen, "127.0.0.1", server.getPort());
        LoggedInApp.frames(login);
        // the carousel's first page
        assertEquals(login.getString(LoginPage.getPages()[0].titleRes), ((TextView) login.findViewById(R.id.title_text)).getText().toString());
        assertFalse(((TextView) login.findViewById(R.id.title_description)).getText().toString().contains("${"));
        login.findViewById(R.id.loginButton).performClick();

        Activity help = next(login);
        assertEquals(ImpactLoginHelpActivity.class, help.getClass());
        LoggedInApp.frames(help);
        assertNotNull(LoggedInApp.findText(help.getWindow().getDecorView(), help.getString(R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DOWNLOAD_BUTTON_)));

        // the user signs in at the partner's app, which opens this app by its deeplink with its code
        Uri deeplink = Uri.parse("comhsbchsbcuaeworldtrader://login?tk=" + PartnerAuthJob.of(server).signIn("trader"));
        Activity screen = UserSteps.open(new Intent(Intent.ACTION_VIEW, deeplink).setClassName("atws.app", LauncherActivity.class.getName())).get();
        while (!(screen instanceof RootContainerActivity)) {
            screen = next(screen);
        }
        LoggedInApp.frames(screen);
        assertNotNull(LoggedInApp.findText(screen.getWindow().getDecorView(), screen.getString(R.string.PORTFOLIO)));
        assertEquals("U1000001", Control.getInstance().getAccount().getAccountCode());
        server.stop();
    }

    /** Opens the screen that the given one starts. */
    private static Activity next(Activity from) throws Exception {
        Intent intent = UserSteps.waitForNextScreen(from);
        assertNotNull(intent);
        return UserSteps.open(intent).get();
    }
}
