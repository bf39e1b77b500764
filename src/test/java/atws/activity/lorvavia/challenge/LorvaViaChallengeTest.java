package atws.activity.lorvavia.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;
import app.melneto.LorvaViaPlatformAccessor;
import atws.activity.login.AuthActivity;
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthTest;
import atws.activity.lorvavia.enableuser.LorvaViaSecondAuthHelpActivity;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserTest;
import atws.activity.main.RootContainerActivity;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import lorvavia.core.KeyUtils;
import server.AuthServiceJob;

/**
 * The key's challenge screen, opened from the security page once the key is activated: the user
 * types the stand-in's challenge and the PIN, and the response shown is the one that the
 * stand-in computes from the key it agreed on at the activation; a wrong PIN can't read the key
 * and is refused. On a new phone (the key's id changed) the next response opens the key's
 * recovery, which recovers the key for the new id: the next login's second factor is the key's.
 * Where the key's id is lost again, the login's own second-factor screen opens the key's help.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LorvaViaChallengeTest {
    private static final String PIN = "2468";
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void answersTheChallengeWithTheKeyAndRefusesAWrongPin() throws Exception {
        m_app = LoggedInApp.start();
        Activity enable = LorvaViaEnableUserTest.activate(m_app, PIN);
        // Continue leaves the result; the security page offers the challenge now
        m_app.tap(enable.getString(R.string.CONTINUE));
        ActivityController<? extends Activity> security = LorvaViaEnableUserTest.s_securityPage;
        security.pause().resume();
        ShadowLooper.idleMainLooper();
        security.get().findViewById(R.id.primaryActionButton).performClick();
        Intent intent = UserSteps.waitForNextScreen(security.get());
        Activity challenge = UserSteps.open(intent).get();
        assertTrue(challenge instanceof LorvaViaChallengeActivity);

        AuthServiceJob service = AuthServiceJob.of(m_app.server);
        AuthServiceJob.Key key = service.keys().get("K1000001");
        String question = AuthServiceJob.newChallenge();
        TextView passcode = answer(challenge, question, PIN);
        String response = passcode.getText().toString().replace(" ", "");
        assertEquals(8, response.length());
        assertTrue(service.verify(key, question, AuthServiceJob.pinHash(PIN), response));

        // a wrong PIN: the key can't be read, and the screen says so
        answer(challenge, AuthServiceJob.newChallenge(), "9999");
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) challenge).getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertNotNull(LoggedInApp.findText(dialog.getDialog().getWindow().getDecorView(), KeyCallbackError.FAILED_TO_READ_DATA.getDescription()));
        dialog.dismiss();

        // a new phone (the key's id did not come along): the next response finds the key's id
        // changed, and the key's recovery opens; a wrong code is refused, and the key is
        // recovered for the new id
        challenge.getSharedPreferences("lorvavia.preferences", 0).edit().remove("LORVAVIA_UID").commit();
        answer(challenge, AuthServiceJob.newChallenge(), PIN);
        Activity recovery = UserSteps.open(UserSteps.waitForNextScreen(challenge)).get();
        assertTrue(recovery instanceof LorvaViaUuidRecoveryActivity);
        LorvaViaEnableUserTest.recover(m_app, recovery, PIN, true);
        String uid = AlvoVikClient.getOrCreateLorvaViaUid(new LorvaViaPlatformAccessor(recovery));
        assertEquals(KeyUtils.hashWithAlgorithm("SHA-1", uid), service.keys().get("K1000001").hashedUuid);

        // the recovered key is active again: the next login's second factor opens the key's
        // challenge screen, which the recovered key answers with the PIN
        m_app.backToMain();
        Activity main = LorvaViaEnableUserTest.loginWithKey(LorvaViaCardPreAuthTest.logOut(m_app, m_app.main()), PIN, false);
        assertTrue(main.getClass().getSimpleName(), main instanceof RootContainerActivity);

        // on a phone whose key is not the one that the login's challenge is for (the id lost
        // again), the login opens its own second-factor screen, whose toolbar image opens the
        // key's help
        main.getSharedPreferences("lorvavia.preferences", 0).edit().remove("LORVAVIA_UID").commit();
        Activity login = LorvaViaCardPreAuthTest.logOut(m_app, main);
        UserSteps.login(login, LoggedInApp.USERNAME, "password");
        Activity auth = UserSteps.open(UserSteps.waitForNextScreen(login)).get();
        assertTrue(auth.getClass().getSimpleName(), auth instanceof AuthActivity);
        LoggedInApp.frames(auth);
        ((AuthActivity) auth).getTwsToolbar().findViewById(R.id.toolbarImage).performClick();
        assertTrue(UserSteps.open(UserSteps.waitForNextScreen(auth)).get() instanceof LorvaViaSecondAuthHelpActivity);
    }

    /** Types the challenge, taps Generate, types the PIN and submits it; the response's view. */
    private static TextView answer(Activity screen, String question, String pin) throws Exception {
        ((TextInputLayout) screen.findViewById(R.id.challengeInputLayout)).getEditText().setText(question);
        screen.findViewById(R.id.generatePasscodeLoginButton).performClick();
        LoggedInApp.frames(screen);
        ((TextInputLayout) screen.findViewById(R.id.pin_holder)).getEditText().setText(pin);
        screen.findViewById(R.id.actionButton).performClick();
        for (int i = 0; i < 60; i++) {
            UserSteps.idle();
            LoggedInApp.frames(screen);
        }
        return screen.findViewById(R.id.passcodeTextView);
    }
}
