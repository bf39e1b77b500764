package atws.activity.lorvavia.enableuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;
import app.melneto.LorvaViaPlatformAccessor;
import app.resources.AndroidResources;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthTest;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import atws.shared.persistent.TwsPersistentSettings;
import server.AuthServiceJob;

/**
 * The key's activation from the main screen's menu, through the stand-in's key service: the user
 * signs in with the broker's username and password (SRP), adds the phone the code goes to, types
 * the code and a PIN, and the key that the app and the stand-in agreed on is stored. The key is
 * then recovered from the login screen's options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LorvaViaEnableUserTest {
    public static final String PHONE = "5550100";
    /** The security page that the last activation started from. */
    public static ActivityController<? extends Activity> s_securityPage;
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void activatesTheKeyWithAPin() throws Exception {
        m_app = LoggedInApp.start();
        Activity screen = activate(m_app, "1234");
        assertTrue(LoggedInApp.findText(screen.getWindow().getDecorView(), screen.getString(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE)) != null);
        AuthServiceJob.Key key = AuthServiceJob.of(m_app.server).keys().get("K1000001");
        assertNotNull(key);
        assertEquals(LoggedInApp.USERNAME, key.user);
        assertTrue(AlvoVikClient.isAppActivatedLite2(false, new LorvaViaPlatformAccessor(screen)));

        // the key's recovery from the login screen's options (Key recovery): the stand-in sends
        // the code to the phone, and the key gets a new secret under the PIN
        String secret = key.ocraKey;
        m_app.tap(screen.getString(R.string.CONTINUE));
        m_app.backToMain();
        Activity login = LorvaViaCardPreAuthTest.logOut(m_app, m_app.main());
        // the key's user logs in again: the login asks the key's second factor (a wrong PIN is
        // refused), and the key's answer completes it
        Activity main = loginWithKey(login, "1234", true);
        assertTrue(main.getClass().getSimpleName(), main instanceof RootContainerActivity);
        login = LorvaViaCardPreAuthTest.logOut(m_app, main);
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.companyName).performClick();
        }
        Activity options = UserSteps.open(UserSteps.waitForNextScreen(login)).get();
        ((PreferenceFragmentCompat) ((LoginOptionsActivity) options).getFragment()).findPreference("IB_KEY_RECOVERY").performClick();
        Activity recovery = UserSteps.open(UserSteps.waitForNextScreen(options)).get();
        assertTrue(recovery instanceof LorvaViaRecoveryActivity);
        recover(m_app, recovery, "1234", false);
        assertEquals(List.of("K1000001"), AuthServiceJob.of(m_app.server).recovery().recovered());
        assertNotEquals(secret, AuthServiceJob.of(m_app.server).keys().get("K1000001").ocraKey);
    }

    /**
     * Logs in as the key's user: the login's second factor opens the key's challenge screen, whose
     * Log in and PIN answer it with the key (a wrong PIN first, refused, if asked); the main screen.
     */
    public static Activity loginWithKey(Activity login, String pin, boolean wrongPinFirst) throws Exception {
        UserSteps.login(login, LoggedInApp.USERNAME, "password");
        Activity challenge = UserSteps.open(UserSteps.waitForNextScreen(login)).get();
        assertTrue(challenge instanceof LorvaViaChallengeActivity);
        if (wrongPinFirst) {
            // the key can't be read: no answer goes, the login waits on the screen (its error
            // dialog is one that the app shows only in a session)
            answer(challenge, "9999");
            assertFalse(challenge.isFinishing());
            assertNull(Shadows.shadowOf(login).peekNextStartedActivity());
        }
        answer(challenge, pin);
        assertTrue(challenge.isFinishing());
        Activity blank = UserSteps.open(UserSteps.waitForNextScreen(login)).get();
        return UserSteps.open(UserSteps.waitForNextScreen(blank)).get();
    }

    /** Log in on the key's challenge screen, then the PIN. */
    private static void answer(Activity challenge, String pin) throws Exception {
        LoggedInApp.frames(challenge);
        challenge.findViewById(R.id.generatePasscodeLoginButton).performClick();
        LoggedInApp.frames(challenge);
        type(challenge, R.id.pin_holder, pin);
        challenge.findViewById(R.id.actionButton).performClick();
        for (int i = 0; i < 60; i++) {
            UserSteps.idle();
            LoggedInApp.frames(challenge);
        }
    }

    /**
     * Recovers the key on the recovery screen: Recover, Continue, the broker's username and
     * password, then the code that the stand-in sent to the phone and the PIN (after a wrong code,
     * which is refused, if asked); the screen shows that the key is recovered.
     */
    public static void recover(LoggedInApp app, Activity screen, String pin, boolean wrongCodeFirst) throws Exception {
        LoggedInApp.frames(screen);
        screen.findViewById(R.id.recoverButton).performClick();
        LorvaViaCardPreAuthTest.tap(screen, screen.getString(R.string.CONTINUE));
        type(screen, R.id.username_holder, LoggedInApp.USERNAME);
        type(screen, R.id.password_holder, "password");
        LorvaViaCardPreAuthTest.tap(screen, screen.getString(R.string.LORVAVIA_RECOVERY_INITIALIZE));
        waitFor(screen, screen.getString(R.string.SUBMIT));
        if (wrongCodeFirst) {
            type(screen, R.id.activation_code_holder, "AAAA-BBBB-CCCC-DDDD");
            type(screen, R.id.pin_holder, pin);
            LorvaViaCardPreAuthTest.tap(screen, screen.getString(R.string.SUBMIT));
            DialogFragment refused = null;
            for (int i = 0; i < 100 && refused == null; i++) {
                UserSteps.idle();
                LoggedInApp.frames(screen);
                refused = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("alertDialog");
            }
            assertNotNull(LoggedInApp.findText(refused.getDialog().getWindow().getDecorView(), KeyCallbackError.SE_SMS_NOT_VALIDATED.getDescription()));
            refused.dismiss();
        }
        type(screen, R.id.activation_code_holder, AuthServiceJob.of(app.server).smsTo(PHONE));
        type(screen, R.id.pin_holder, pin);
        LorvaViaCardPreAuthTest.tap(screen, screen.getString(R.string.SUBMIT));
        String recovered = AndroidResources.getJoinedString(R.string.LORVAVIA_RECOVERY_ACTIVATED, "${companyNameShort}", "${keyApp}");
        waitFor(screen, recovered);
        assertNotNull(LoggedInApp.findText(screen.getWindow().getDecorView(), recovered));
    }

    /**
     * Points the app at the stand-in's key service (the login options' key server URL), opens the
     * menu's two-factor entry and its security page's action, and activates the key with the PIN;
     * returns the screen showing the result.
     */
    public static Activity activate(LoggedInApp app, String pin) throws Exception {
        Activity screen = openActivation(app);
        app.tap(screen.getString(R.string.LORVAVIA_ENABLE_USER_INFO_CREDENTIALS));
        type(screen, R.id.username_holder, LoggedInApp.USERNAME);
        type(screen, R.id.password_holder, "password");
        app.tap(screen.getString(R.string.CONTINUE));
        waitFor(screen, screen.getString(R.string.SMS_CODE));
        // the add-phone page: country code and number
        EditText[] fields = {null, null};
        collectEdits(screen.getWindow().getDecorView(), fields, 0);
        fields[0].setText("1");
        fields[1].setText("555 0100");
        app.tap(screen.getString(R.string.SMS_CODE));
        waitFor(screen, screen.getString(R.string.ACTIVATE));
        type(screen, R.id.activation_code_holder, AuthServiceJob.of(app.server).smsTo(PHONE));
        type(screen, R.id.pin_holder, pin);
        app.tap(screen.getString(R.string.ACTIVATE));
        waitFor(screen, screen.getString(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE));
        return screen;
    }

    /**
     * Activates the key with the session id that the broker's web page gave the user (the
     * stand-in's sessionIdFor) and the PIN, the activation's second choice; returns the screen
     * showing the result.
     */
    public static Activity activateBySessionId(LoggedInApp app, String pin) throws Exception {
        Activity info = openActivation(app);
        app.tap(info.getString(R.string.LORVAVIA_ENABLE_USER_INFO_SESSIONID));
        Activity screen = app.next().get();
        type(screen, R.id.activation_code_holder, AuthServiceJob.of(app.server).sessionIdFor(LoggedInApp.USERNAME));
        type(screen, R.id.pin_holder, pin);
        app.tap(screen.getString(R.string.ACTIVATE));
        waitFor(screen, screen.getString(R.string.CONTINUE));
        return screen;
    }

    /**
     * Points the app at the stand-in's key service (the login options' key server URL), opens the
     * menu's two-factor entry and its security page's action; returns the activation's first page.
     */
    private static Activity openActivation(LoggedInApp app) throws Exception {
        // the phone's own id, which the app keeps its secrets under (Robolectric's device has none)
        Settings.Secure.putString(app.main().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        TwsPersistentSettings.instance.prefs.edit().putString("IB_KEY_URL", AuthServiceJob.of(app.server).url()).commit();
        app.openNavigationMenu();
        app.tap(app.main().getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE));
        s_securityPage = app.next();
        app.current().findViewById(R.id.primaryActionButton).performClick();
        return app.next().get();
    }

    public static void type(Activity screen, int holder, String text) {
        ((TextInputLayout) screen.findViewById(holder)).getEditText().setText(text);
    }

    /** Lets the key's requests run until the screen shows the text. */
    public static void waitFor(Activity screen, String text) throws InterruptedException {
        for (int i = 0; i < 150 && LoggedInApp.findText(screen.getWindow().getDecorView(), text) == null; i++) {
            UserSteps.idle();
            LoggedInApp.frames(screen);
        }
    }

    private static int collectEdits(android.view.View view, EditText[] fields, int found) {
        if (view instanceof EditText && found < fields.length) {
            fields[found++] = (EditText) view;
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found = collectEdits(((android.view.ViewGroup) view).getChildAt(i), fields, found);
            }
        }
        return found;
    }
}
