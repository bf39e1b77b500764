package atws.impact.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.activity.launcher.LauncherActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.splash.ImpactSplashActivity;
import atws.impact.welcome.RenriRioActivity;
import control.AppType;
import renririo.LoginPage;

/**
 * The Global Trader partner's app, built from this code (its JVM's app.type, as `mvn -Dapp.type=HSBC`
 * builds it): its splash and welcome screens lead to the partner's login (HsbcLoginActivity, its
 * carousel and login button), whose login hands off to the partner's own app; with that app not
 * installed, it opens the login help screen, which offers to download it.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerStartTest {
    @BeforeClass
    public static void partnerBuild() {
        System.setProperty("app.type", "HSBC");
    }

    @Test
    public void partnerLoginOpensTheLoginHelpWithoutThePartnersApp() throws Exception {
        assertEquals(AppType.HSBC, AppType.currentApp());
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        Activity splash = next(UserSteps.open(main).get());
        assertEquals(ImpactSplashActivity.class, splash.getClass());
        Activity welcome = next(splash);
        assertEquals(RenriRioActivity.class, welcome.getClass());
        welcome.findViewById(R.id.log_in_button).performClick();

        Activity login = next(welcome);
        assertEquals(HsbcLoginActivity.class, login.getClass());
        LoggedInApp.frames(login);
        // the carousel's first page
        assertEquals(login.getString(LoginPage.getPages()[0].titleRes), ((TextView) login.findViewById(R.id.title_text)).getText().toString());
        login.findViewById(R.id.loginButton).performClick();

        Activity help = next(login);
        assertEquals(ImpactLoginHelpActivity.class, help.getClass());
        LoggedInApp.frames(help);
        assertNotNull(LoggedInApp.findText(help.getWindow().getDecorView(), help.getString(R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DOWNLOAD_BUTTON_)));
    }

    /** Opens the screen that the given one starts. */
    private static Activity next(Activity from) throws Exception {
        Intent intent = UserSteps.waitForNextScreen(from);
        assertNotNull(intent);
        return UserSteps.open(intent).get();
    }
}
