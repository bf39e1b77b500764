package atws.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.login.LoginActivity;

/**
 * The app's start: the manifest's application, then the launcher, the startup and welcome screens,
 * and the login screen that the welcome screen's Trade button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherGoesOnThroughTheWelcomeScreenToTheLogin() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();

        Activity startup = next(launcher);
        assertEquals(StartupActivity.class, startup.getClass());
        Activity welcome = next(startup);
        assertEquals(WelcomeActivity.class, welcome.getClass());

        welcome.findViewById(R.id.tradeButton).performClick();
        Activity login = next(welcome);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(View.VISIBLE, login.findViewById(R.id.edit_username).getVisibility());
    }

    /** Builds the screen that the given one starts. */
    private static Activity next(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // The startup screen goes on after work on background threads (host lookups), which takes
        // real time: the main looper's clock is moved on until 30 s have really passed.
        for (long end = System.currentTimeMillis() + 30000; intent == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            intent = Shadows.shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
