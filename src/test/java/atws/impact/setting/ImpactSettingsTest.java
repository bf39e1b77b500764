package atws.impact.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.alerts.SsoAuthenticator;
import atws.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.impact.lens.ImpactLensSettingsWebAppActivity;

/**
 * Impact (its JVM's app.type): the main screen's menu Settings opens Impact's settings, whose list
 * shows the settings; a setting of the display, security, localization or advanced screen opens
 * that screen; News language settings opens the news language page, User settings and Account
 * settings the single sign-on, Fin lens and Impact lens the lens settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the navigation menu's entries all show
public class ImpactSettingsTest {
    private LoggedInApp m_app;

    @BeforeClass
    public static void impactBuild() {
        System.setProperty("app.type", "IMPACT");
    }

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void menuSettingsListsTheSettings() throws Exception {
        m_app = LoggedInApp.start();
        m_app.openNavigationMenu();
        m_app.tap(m_app.main().getString(R.string.SETTINGS));
        Activity settings = m_app.next().get();
        assertEquals(ImpactSettingsActivity.class, settings.getClass());
        LoggedInApp.frames(settings);
        View root = settings.getWindow().getDecorView();
        for (String item : new String[] {"Express login", settings.getString(R.string.CUSTOMIZE_NAVIGATION_BAR)}) {
            assertNotNull(item, LoggedInApp.findText(root, item));
        }

        // a setting of the display screen opens that screen: the theme choice and its settings
        m_app.tap(settings.getString(R.string.CUSTOMIZE_NAVIGATION_BAR));
        LoggedInApp.frames(settings);
        assertNotNull(LoggedInApp.findText(root, settings.getString(R.string.LIGHT_THEME)));
        assertNotNull(LoggedInApp.findText(root, "Increased contrast"));

        // the security, localization and advanced screens, each from a setting of its own
        back(settings);
        m_app.tap("Express login");
        assertNotNull(LoggedInApp.findText(root, settings.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE)));
        back(settings);
        tapSetting(settings, settings.getString(R.string.LOCALIZATION));
        assertNotNull(LoggedInApp.findText(root, settings.getString(R.string.RISE_GREEN)));
        // the base currency of the stand-in's account, from its currency pairs (once they have come)
        for (int i = 0; i < 100 && LoggedInApp.findText(root, "Impact base currency: USD") == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(settings);
        }
        assertNotNull(LoggedInApp.findText(root, "Impact base currency: USD"));
        back(settings);
        tapSetting(settings, settings.getString(R.string.EXTENDED_LOG));
        assertNotNull(LoggedInApp.findText(root, settings.getString(R.string.REPORT_PROBLEM)));

        // News language settings opens the news language page; User settings and Account settings
        // start the single sign-on, refused for the test's user (no web access: dialog 48)
        back(settings);
        tapSetting(settings, settings.getString(R.string.NEWS_LANGUAGE_SETTINGS));
        assertEquals(NewsLanguageSettingsActivity.class.getName(), m_app.nextIntent().getComponent().getClassName());
        for (int title : new int[] {R.string.USER_SETTINGS, R.string.ACCOUNT_SETTINGS}) {
            SsoAuthenticator.errorMessage = null;
            tapSetting(settings, settings.getString(title));
            for (int i = 0; i < 50 && SsoAuthenticator.errorMessage == null; i++) {
                UserSteps.idle();
            }
            assertEquals(settings.getString(R.string.sso_unavailable), SsoAuthenticator.errorMessage.getName());
            assertEquals(Integer.valueOf(48), Shadows.shadowOf(settings).getLastShownDialogId());
        }
        // Fin lens opens the lens settings of the Fin lens, handed the stand-in Fin lens's settings page
        tapSetting(settings, settings.getString(R.string.FIN_LENS));
        Intent fin = m_app.nextIntent();
        assertEquals(ImpactLensSettingsWebAppActivity.class.getName(), fin.getComponent().getClassName());
        String finUrl = UserSteps.loadedUrl(UserSteps.open(fin).get());
        assertTrue(finUrl, finUrl.startsWith("http://127.0.0.1:" + m_app.server.getPort() + "/financial_lens/settings?"));

        // the list's Impact lens row opens the lens settings, handed the stand-in lens's settings page
        tapSetting(settings, settings.getString(R.string.IMPACT_LENS));
        Activity lens = m_app.next().get();
        assertEquals(ImpactLensSettingsWebAppActivity.class, lens.getClass());
        String url = UserSteps.loadedUrl(lens);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + m_app.server.getPort() + "/impact_dashboard/settings?"));
    }

    /** Scrolls the settings list from its top as a user does until the setting shows, and taps it. */
    private void tapSetting(Activity settings, String title) {
        RecyclerView list = settings.findViewById(R.id.settings);
        list.scrollToPosition(0);
        LoggedInApp.frames(settings);
        for (int i = 0; i < 10 && LoggedInApp.findText(list, title) == null; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            LoggedInApp.frames(settings);
        }
        m_app.tap(title);
    }

    /** The phone's back: the settings' navigation returns to the settings list. */
    private static void back(Activity settings) {
        ((ComponentActivity) settings).getOnBackPressedDispatcher().onBackPressed();
        LoggedInApp.frames(settings);
    }
}
