package atws.activity.lorvavia.debitcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import AlvoVik.AlvoVikClient;
import app.melneto.LorvaViaPlatformAccessor;
import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserTest;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import server.AuthServiceJob;

/**
 * A debit card pre-authorisation that the key signs: once the key is activated, the stand-in's
 * key service reports the user's card; at the next login the menu's Banking entry opens it, and an
 * amount authorised with the PIN is granted by the stand-in, which checks the key's signature of
 * card, amount and currency.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LorvaViaCardPreAuthTest {
    private static final String PIN = "1357";
    private LoggedInApp m_app;

    @After
    public void tearDown() {
        if (m_app != null) {
            m_app.stop();
        }
    }

    @Test
    public void preAuthorisesAnAmountSignedByTheKey() throws Exception {
        m_app = LoggedInApp.start();
        Activity enable = LorvaViaEnableUserTest.activate(m_app, PIN);
        m_app.tap(enable.getString(R.string.CONTINUE));
        m_app.backToMain();
        AuthServiceJob service = AuthServiceJob.of(m_app.server);
        // the key's report (the card) comes in the background
        for (int i = 0; i < 100 && !reported(); i++) {
            UserSteps.idle();
        }

        // the next login's menu has the Banking entry
        Activity main = relogin(m_app.main());
        ((BaseActivity<?>) main).getTwsToolbar().getNavigationView().performClick();
        tap(main, main.getString(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE));
        Activity banking = UserSteps.open(UserSteps.waitForNextScreen(main)).get();
        LoggedInApp.frames(banking);
        ((ViewGroup) banking.findViewById(R.id.cardsRecyclerView)).getChildAt(0).performClick();
        tap(banking, banking.getString(R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZE));
        LorvaViaEnableUserTest.waitFor(banking, banking.getString(R.string.LORVAVIA_DEBITCARD_AUTHORIZE));
        LorvaViaEnableUserTest.type(banking, R.id.amountHolder, "250");
        tap(banking, banking.getString(R.string.LORVAVIA_DEBITCARD_AUTHORIZE));
        LorvaViaEnableUserTest.type(banking, R.id.pin_holder, PIN);
        banking.findViewById(R.id.actionButton).performClick();
        LorvaViaEnableUserTest.waitFor(banking, banking.getString(R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_RECEIVED));

        assertNotNull(LoggedInApp.findText(banking.getWindow().getDecorView(), banking.getString(R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_RECEIVED)));
        String card = AuthServiceJob.cardOf(service.keys().get("K1000001"));
        assertEquals(List.of(card + ":250:USD"), service.preauthorized());
    }

    private static boolean reported() {
        return AlvoVikClient.getStoredDebitCards(false, new LorvaViaPlatformAccessor(RuntimeEnvironment.getApplication())) != null;
    }

    /** Logs out from the menu (confirmed) and logs in again; the new main screen. */
    private Activity relogin(Activity main) throws Exception {
        Activity login = logOut(m_app, main);
        UserSteps.login(login, LoggedInApp.USERNAME, "password");
        Activity blank = UserSteps.open(UserSteps.waitForNextScreen(login)).get();
        return UserSteps.open(UserSteps.waitForNextScreen(blank)).get();
    }

    /** Logs out from the main screen's menu (confirmed); the login screen. */
    public static Activity logOut(LoggedInApp app, Activity main) throws Exception {
        app.openNavigationMenu();
        app.tap(main.getString(R.string.LOG_OUT));
        // Robolectric's showDialog asks the one-argument onCreateDialog; the screen has the other
        AlertDialog confirm = (AlertDialog) ((BaseActivity<?>) main).onCreateDialog(3, null);
        confirm.show();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return UserSteps.open(UserSteps.waitForNextScreen(main)).get();
    }

    /** Taps the shown text on the screen, as LoggedInApp.tap does on its current screen. */
    public static void tap(Activity screen, String text) {
        LoggedInApp.pause();
        LoggedInApp.frames(screen);
        View view = LoggedInApp.findText(screen.getWindow().getDecorView(), text);
        assertNotNull("'" + text + "' is not on " + screen, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
