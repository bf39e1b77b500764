package atws.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import atws.activity.base.BaseActivity;
import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.login.LoginActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import control.Control;
import server.BrokerServer;

/**
 * The app's start on a phone of 360 by 740 dp, followed by touch: the manifest's application, then
 * the launcher, the startup and welcome screens (its Sign up sheet), the login screen that the
 * welcome screen's Trade button opens, the login through the stand-in for the broker's server to
 * the main screen, each page of its bottom bar and its navigation menu. On each screen every
 * control shows, on the screen, and a touch at its middle reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        UserSteps.assertControlsUsable(welcome.getWindow().getDecorView());

        UserSteps.touch(welcome.findViewById(R.id.signUpButton));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        UserSteps.assertControlsUsable(sheet.getWindow().getDecorView());
        sheet.dismiss();

        UserSteps.touch(welcome.findViewById(R.id.tradeButton));
        ActivityController<? extends Activity> loginScreen = next(welcome);
        Activity login = loginScreen.get();
        assertEquals(LoginActivity.class, login.getClass());
        UserSteps.setFarm(loginScreen, "127.0.0.1", m_server.getPort());
        UserSteps.assertControlsUsable(login.getWindow().getDecorView());

        // an empty username is refused with the app's message, and nothing is sent
        UserSteps.login(login, "", "secret");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enterUsername), ShadowToast.getTextOfLatestToast());

        // the user corrects it a moment later (the screen ignores a second tap within a second)
        Thread.sleep(1000);
        ((EditText) login.findViewById(R.id.edit_username)).setText("trader");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret");
        UserSteps.touch(login.findViewById(R.id.loginButton));
        Activity blank = next(login).get();
        assertEquals(NavMenuBlankActivity.class, blank.getClass());
        ActivityController<? extends Activity> mainScreen = next(blank);
        Activity root = mainScreen.get();
        assertEquals(RootContainerActivity.class, root.getClass());
        // the stand-in's first account is the session's
        assertEquals("U1000001", Control.getInstance().getAccount().getAccountCode());
        LoggedInApp.settle(root);
        UserSteps.assertControlsUsable(root.getWindow().getDecorView());

        // each page of the bottom bar (the bar brings the main screen back with the page's intent)
        ViewGroup bar = (ViewGroup) ((ViewGroup) root.findViewById(R.id.bottomNavigation)).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            LoggedInApp.pause();
            UserSteps.touch(bar.getChildAt(i));
            mainScreen.newIntent(UserSteps.waitForNextScreen(root)).resume();
            LoggedInApp.settle(root);
            UserSteps.assertControlsUsable(root.getWindow().getDecorView());
        }

        // the navigation menu
        UserSteps.touch(((BaseActivity<?>) root).getTwsToolbar().getNavigationView());
        LoggedInApp.frames(root);
        DrawerLayout drawer = ((BaseActivity<?>) root).navigationDrawer().drawerLayout();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (((DrawerLayout.LayoutParams) drawer.getChildAt(i).getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                UserSteps.assertControlsUsable(drawer.getChildAt(i));
            }
        }
    }

    /** Builds the screen that the given one starts. */
    private static ActivityController<? extends Activity> next(Activity from) throws Exception {
        Intent intent = UserSteps.waitForNextScreen(from);
        assertNotNull(intent);
        return UserSteps.open(intent);
    }
}
