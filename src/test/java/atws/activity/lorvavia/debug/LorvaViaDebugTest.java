package atws.activity.lorvavia.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager2.widget.ViewPager2;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import AlvoVik.KeyCallbackError;
import app.resources.AndroidResources;
import atws.activity.config.LoginOptionsActivity;

import atws.activity.login.LoginActivity;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthTest;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserTest;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.util.LinksUtils;
import atws.shared.web.WebRequestParams;
import atws.shared.log.UploadDialog;
import atws.shared.log.Uploader;
import lorvavia.model.LorvaViaModel;
import server.AuthServiceJob;

/**
 * The key's debug screen: with the key activated (by a session id and a PIN), the login screen's page menu (its toolbar's
 * menu icon, which also offers Report problem's form) offers it; it shows
 * the app's version and the key's identifier, and five taps on the version unlock its Reset (a
 * second user is first added to the key by a session id from the key's screen). The
 * debug hot key's screen opens the key's errors screen, which lists the key's errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LorvaViaDebugTest {
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void opensFromTheLoginScreen() throws Exception {
        m_app = LoggedInApp.start();
        // the key activated with a session id from the broker's web page and a PIN
        Activity enable = LorvaViaEnableUserTest.activateBySessionId(m_app, "8642");
        assertEquals(LoggedInApp.USERNAME, AuthServiceJob.of(m_app.server).keys().get("K1000001").user);
        m_app.tap(enable.getString(R.string.CONTINUE));
        m_app.backToMain();

        // a second user, whom the broker's web page gave a session id, is added to the key: the
        // menu's two-factor entry opens the key's screen, whose Add user takes the session id and
        // the key's PIN
        AuthServiceJob service = AuthServiceJob.of(m_app.server);
        m_app.openNavigationMenu();
        m_app.tap(m_app.main().getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE));
        Activity key = m_app.next().get();
        assertTrue(key instanceof LorvaViaChallengeActivity);
        key.findViewById(R.id.enableUserButton).performClick();
        Activity info = m_app.next().get();
        m_app.tap(info.getString(R.string.LORVAVIA_ENABLE_USER_INFO_SESSIONID));
        Activity addUser = m_app.next().get();
        // a session id that the broker's web page did not give is refused
        LorvaViaEnableUserTest.type(addUser, R.id.activation_code_holder, "ABCD-EFGH-JKLM-NPQR");
        LorvaViaEnableUserTest.type(addUser, R.id.pin_holder, "8642");
        m_app.tap(addUser.getString(R.string.ACTIVATE));
        DialogFragment refused = null;
        for (int i = 0; i < 100 && refused == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(addUser);
            refused = (DialogFragment) ((FragmentActivity) addUser).getSupportFragmentManager().findFragmentByTag("alertDialog");
        }
        assertNotNull(LoggedInApp.findText(refused.getDialog().getWindow().getDecorView(), KeyCallbackError.QR_CODE_SESSION_ID_INVALID.getDescription()));
        refused.dismiss();
        LorvaViaEnableUserTest.type(addUser, R.id.activation_code_holder, service.sessionIdFor("trader2"));
        LorvaViaEnableUserTest.type(addUser, R.id.pin_holder, "8642");
        m_app.tap(addUser.getString(R.string.ACTIVATE));
        LorvaViaEnableUserTest.waitFor(addUser, addUser.getString(R.string.CONTINUE));
        assertEquals("K1000001", service.recovery().addedUsers().get("trader2"));
        m_app.backToMain();

        LoginActivity login = (LoginActivity) LorvaViaCardPreAuthTest.logOut(m_app, m_app.main());

        // the login screen's page menu (its toolbar's menu icon): Contact us opens the help page,
        // Report problem shows the report form (dialog 9), and the key's debug entry opens the debug screen
        tapRow(pageMenu(login), login.getString(R.string.CONTACT_US));
        WebRequestParams help = UserSteps.waitForNextScreen(login).getParcelableExtra("atws.activity.webapp.url.data");
        assertEquals(LinksUtils.getHelpUrl(), help.getBaseUrl());
        Uploader.getInstance().logType = null;
        tapRow(pageMenu(login), login.getString(R.string.REPORT_PROBLEM));
        assertEquals(Uploader.LogType.USER, Uploader.getInstance().logType);
        // Robolectric's showDialog asks the one-argument onCreateDialog; the screen has the other
        assertTrue(login.onCreateDialog(9, null) instanceof UploadDialog);
        tapRow(pageMenu(login), AndroidResources.getJoinedString(R.string.LORVAVIA_DEBUG_TITLE2, "${keyApp}"));
        Activity debug = UserSteps.open(UserSteps.waitForNextScreen(login)).get();
        assertTrue(debug instanceof LorvaViaDebugActivity);
        LoggedInApp.frames(debug);
        assertEquals(LorvaViaModel.getVersionString(), ((TextView) debug.findViewById(R.id.identifierTextView)).getText().toString());

        // five taps on the version unlock the key's Reset
        assertFalse(debug.findViewById(R.id.resetLorvaViaButton).isEnabled());
        for (int i = 0; i < 5; i++) {
            debug.findViewById(R.id.versionButton).performClick();
        }
        assertTrue(debug.findViewById(R.id.resetLorvaViaButton).isEnabled());
        debug.finish();

        // the debug hot key (the login options' Invoke debug key) opens Debug, whose key errors
        // page opens the key's errors screen: it lists the errors that the key's screens show
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.companyName).performClick();
        }
        Activity options = UserSteps.open(UserSteps.waitForNextScreen(login)).get();
        ((PreferenceFragmentCompat) ((LoginOptionsActivity) options).getFragment()).findPreference("INVOKE_DEBUG_KEY").performClick();
        ShadowLooper.idleMainLooper();
        ListView hotKeys = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        hotKeys.performItemClick(hotKeys.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        Activity hotKey = UserSteps.open(UserSteps.waitForNextScreen(options)).get();
        ((ViewPager2) hotKey.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        LorvaViaEnableUserTest.waitFor(hotKey, hotKey.getString(R.string.OK));
        LorvaViaCardPreAuthTest.tap(hotKey, hotKey.getString(R.string.OK));
        Activity errors = UserSteps.open(UserSteps.waitForNextScreen(hotKey)).get();
        LorvaViaEnableUserTest.waitFor(errors, KeyCallbackError.FAILED_TO_READ_DATA.name());
        assertNotNull(LoggedInApp.findText(errors.getWindow().getDecorView(), KeyCallbackError.FAILED_TO_READ_DATA.name()));
    }

    /** Taps the login screen's page menu icon; the page menu (dialog 82) as Android shows it. */
    private static Dialog pageMenu(LoginActivity login) {
        login.findViewById(R.id.page_config_icon).performClick();
        // Robolectric's showDialog asks the one-argument onCreateDialog; the screen has the other
        Dialog menu = login.onCreateDialog(82, null);
        login.onPrepareDialog(82, menu, null);
        menu.show();
        ShadowLooper.idleMainLooper();
        return menu;
    }

    /** Taps the menu's row that shows the text. */
    private static void tapRow(Dialog menu, String text) {
        View row = LoggedInApp.findText(menu.getWindow().getDecorView(), text);
        assertNotNull("'" + text + "' is not in the page menu", row);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
    }
}
