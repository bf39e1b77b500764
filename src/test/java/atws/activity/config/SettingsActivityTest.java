package atws.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.navmenu.MenuIcons;
import atws.activity.trades.TradingSettingsActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.LinksUtils;
import atws.shared.web.WebRequestParams;

import server.SettingsJob;

/**
 * The settings screen opened from the main screen's menu, logged in through the stand-in: a
 * setting changed on its page is kept (by the stand-in, for the settings it keeps, and by the app)
 * and read back where the app reads it; the pages are titled; Paper trading reset shows the app's
 * refusal of the single sign-on, which the stand-in does not give; the account page's Close account
 * opens the app's web page screen; the notifications page's MTA opens the trading assistant's form, titled;
 * the trading page's Trading settings opens the trading presets' web page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void changedSettingsAreKeptAndReadBack() throws Exception {
        m_app = LoggedInApp.start();
        m_app.openNavigationMenu();
        m_app.tap(MenuIcons.INSTANCE.getMenuItems(m_app.main(), false).get("CONFIG").getTitle());
        SettingsActivity settings = (SettingsActivity) m_app.next().get();
        assertFalse(TwsPersistentSettings.instance.isShowFxPrecision());

        // FX precision, on the trading page: the stand-in keeps it, and the precise FX orders that
        // it allows can be changed from then on.
        m_app.tap(settings.getString(R.string.SHOW_FX_PRECISION));
        m_app.tap(settings.getString(R.string.SHOW_FX_PRECISION));
        Map<String, String> capabilities = SettingsJob.capabilities(m_app.server.getSessions().get(0));
        for (int i = 0; i < 50 && !"1".equals(capabilities.get("fxp")); i++) {
            UserSteps.idle();
        }
        assertEquals("1", capabilities.get("fxp"));
        assertTrue(preference(settings, "SHOW_FX_PRECISION").isChecked());
        assertTrue(preference(settings, "ALLOW_FX_PRECISE_ORDERS").isEnabled());
        // The page's toolbar shows its name.
        assertNotNull(LoggedInApp.findText(settings.getWindow().getDecorView(), settings.getString(R.string.TRADING)));

        // Paper trading reset goes through the single sign-on, which the stand-in's login does not
        // give (no SSO account): the app shows its refusal (dialog 48).
        m_app.tap(settings.getString(R.string.PAPER_TRADING_RESET));
        for (int i = 0; i < 50 && !Integer.valueOf(48).equals(Shadows.shadowOf(settings).getLastShownDialogId()); i++) {
            UserSteps.idle();
        }
        assertEquals(Integer.valueOf(48), Shadows.shadowOf(settings).getLastShownDialogId());
        Dialog refusal = settings.onCreateDialog(48, null);
        refusal.show();
        LoggedInApp.frames(settings);
        assertNotNull(LoggedInApp.findText(refusal.getWindow().getDecorView(), settings.getString(R.string.sso_unavailable)));
        refusal.dismiss();

        // Combo positions, on the display page: turned off, and kept by the stand-in.
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        m_app.tap(settings.getString(R.string.COMBO_POSITIONS_ENABLED));
        assertTrue(preference(settings, "COMBO_POSITIONS_ENABLED").isChecked());
        m_app.tap(settings.getString(R.string.COMBO_POSITIONS_ENABLED));
        for (int i = 0; i < 50 && !"0".equals(capabilities.get("c")); i++) {
            UserSteps.idle();
        }
        assertEquals("0", capabilities.get("c"));
        assertFalse(TwsPersistentSettings.instance.isComboPositionsEnabled());

        // Both read back where the app reads them: the pages show them so when opened again.
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        m_app.tap(settings.getString(R.string.SHOW_FX_PRECISION));
        assertTrue(preference(settings, "SHOW_FX_PRECISION").isChecked());
        assertTrue(TwsPersistentSettings.instance.isShowFxPrecision());
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        m_app.tap(settings.getString(R.string.COMBO_POSITIONS_ENABLED));
        assertFalse(preference(settings, "COMBO_POSITIONS_ENABLED").isChecked());

        // Close account, on the account page: the app's web page screen opens, titled, with the
        // address of the FAQ page that the app builds.
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        RecyclerView list = settings.getWindow().getDecorView().findViewById(R.id.settings);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        m_app.tap(settings.getString(R.string.CLOSE_ACCOUNT));
        m_app.tap(settings.getString(R.string.CLOSE_ACCOUNT));
        Activity page = m_app.next().get();
        assertEquals(Gen2WebViewActivity.class, page.getClass());
        WebRequestParams params = page.getIntent().getParcelableExtra("atws.activity.webapp.url.data");
        assertEquals(LinksUtils.getFaqUrlFromMisc(), params.getBaseUrl());
        assertEquals("mobile_close_account", params.getRelUrl());
        assertNotNull(LoggedInApp.findText(page.getWindow().getDecorView(), settings.getString(R.string.CLOSE_ACCOUNT)));

        // The notifications page's MTA opens the trading assistant's form: a condition section
        // tapped is turned on.
        page.finish();
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((EditText) settings.findViewById(R.id.search)).setText(settings.getString(R.string.MTA));
        tapOn(settings, settings.findViewById(R.id.settings), settings.getString(R.string.MTA));
        tapOn(settings, settings.getWindow().getDecorView(), settings.getString(R.string.MTA));
        Activity mta = UserSteps.open(UserSteps.waitForNextScreen(settings)).get();
        assertEquals(MtaActivity.class, mta.getClass());
        LoggedInApp.frames(mta);
        assertNotNull(LoggedInApp.findText(mta.getWindow().getDecorView(), settings.getString(R.string.TRADING_ASSISTANT)));
        View price = mta.findViewById(R.id.price_section);
        assertNotNull(LoggedInApp.findText(price, settings.getString(R.string.section_off)));
        mta.findViewById(R.id.price_row).performClick();
        LoggedInApp.frames(mta);
        assertNotNull(LoggedInApp.findText(price, settings.getString(R.string.section_on)));

        // The trading page's Trading settings opens the trading presets' web page, whose web view
        // sits below the loading bar, in the screen's upper half (Robolectric's web view measures
        // no size).
        mta.finish();
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((EditText) settings.findViewById(R.id.search)).setText(settings.getString(R.string.TRADING_SETTINGS));
        tapOn(settings, settings.findViewById(R.id.settings), settings.getString(R.string.TRADING_SETTINGS));
        tapOn(settings, settings.getWindow().getDecorView(), settings.getString(R.string.TRADING_SETTINGS));
        Activity presets = UserSteps.open(UserSteps.waitForNextScreen(settings)).get();
        assertEquals(TradingSettingsActivity.class, presets.getClass());
        LoggedInApp.frames(presets);
        assertNotNull(LoggedInApp.findText(presets.getWindow().getDecorView(), settings.getString(R.string.TRADING_PRESETS)));
        assertTrue(presets.findViewById(R.id.tws_web_view).getTop() < 400);
    }

    /** Taps the shown text in the view of the settings screen. */
    private static void tapOn(Activity settings, View root, String text) {
        LoggedInApp.pause();
        LoggedInApp.frames(settings);
        View view = LoggedInApp.findText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The preference of the settings page that the screen shows. */
    private static TwoStatePreference preference(SettingsActivity settings, String key) {
        Fragment host = settings.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) host.getChildFragmentManager().getPrimaryNavigationFragment();
        return page.findPreference(key);
    }
}
