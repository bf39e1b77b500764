package atws.activity.lorvavia.debitcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import AlvoVik.AlvoVikClient;
import app.resources.AndroidResources;
import app.melneto.LorvaViaPlatformAccessor;
import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserTest;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import server.AuthServiceJob;

/**
 * The money transfers that the key signs: once the key is activated, the stand-in's key service
 * reports the user's card and accounts; at the next login the menu's Banking entry opens them. A
 * bank's direct debit is approved with the PIN; a check deposit is refused without an amount, then
 * deposited with the camera's two pictures and the PIN; an amount pre-authorised on the card is
 * granted until the expiry that the screen shows. The stand-in checks the key's signature of each.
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

        // a direct debit: a bank asks to pull 500 into the account; the user approves it
        double cash = m_app.server.getState().account("U1000001").getCash();
        service.transfers().requestPull("U1000001", "First Bank", 500);
        banking.findViewById(R.id.directDebitButton).performClick();
        Activity debits = UserSteps.open(UserSteps.waitForNextScreen(banking)).get();
        LorvaViaEnableUserTest.type(debits, R.id.pin_holder, PIN);
        debits.findViewById(R.id.actionButton).performClick();
        LorvaViaEnableUserTest.waitFor(debits, "First Bank");
        tap(debits, "First Bank");
        tap(debits, debits.getString(R.string.LORVAVIA_DEBITCARD_AUTHORIZE));
        LorvaViaEnableUserTest.type(debits, R.id.pin_holder, PIN);
        debits.findViewById(R.id.actionButton).performClick();
        LorvaViaEnableUserTest.waitFor(debits, debits.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S));
        assertNotNull(LoggedInApp.findText(debits.getWindow().getDecorView(), debits.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S)));
        assertEquals(cash + 500, m_app.server.getState().account("U1000001").getCash(), 0.001);
        debits.finish();

        // a check deposit: refused without an amount; 120.50 with both sides pictured is deposited
        banking.findViewById(R.id.depositCheckButton).performClick();
        Activity deposit = UserSteps.open(UserSteps.waitForNextScreen(banking)).get();
        tap(deposit, deposit.getString(R.string.CONTINUE));
        deposit.findViewById(R.id.actionButton).performClick();
        assertNotNull(((TextInputLayout) deposit.findViewById(R.id.amountHolder)).getError());
        LorvaViaEnableUserTest.type(deposit, R.id.amountHolder, "120.50");
        picture(deposit, R.id.checkFrontButton);
        picture(deposit, R.id.checkBackButton);
        deposit.findViewById(R.id.actionButton).performClick();
        LorvaViaEnableUserTest.waitFor(deposit, deposit.getString(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_PIN_TITLE));
        LorvaViaEnableUserTest.type(deposit, R.id.pin_holder, PIN);
        deposit.findViewById(R.id.actionButton).performClick();
        LorvaViaEnableUserTest.waitFor(deposit, deposit.getString(R.string.DONE));
        assertTrue(((TextView) deposit.findViewById(R.id.amountValue)).getText().toString().startsWith("120.5 USD"));
        assertEquals(cash + 620.5, m_app.server.getState().account("U1000001").getCash(), 0.001);
        deposit.finish();
        UserSteps.idle();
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
        // its expiry: the stand-in's 30 minutes, less what has passed since (under a minute)
        View expiry = null;
        for (int minutes = 30; minutes >= 29 && expiry == null; minutes--) {
            expiry = LoggedInApp.findText(banking.getWindow().getDecorView(), AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD,
                    AndroidResources.getFormattedString(R.string.durationMinutesEn, minutes)));
        }
        assertNotNull(expiry);
        String card = AuthServiceJob.cardOf(service.keys().get("K1000001"));
        assertEquals(List.of(card + ":250:USD"), service.preauthorized());
    }

    /** Taps the check side's button and hands back the camera's picture of it. */
    private static void picture(Activity deposit, int button) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        deposit.findViewById(button).performClick();
        Intent capture = Shadows.shadowOf(deposit).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(320, 140, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        Shadows.shadowOf(deposit).receiveResult(capture, Activity.RESULT_OK, new Intent()
                .putExtra("com.lanlazo.renbedex.ResultCode", "SuccessStillCamera").putExtra("com.lanlazo.renbedex.PICTURE", jpeg.toByteArray()));
    }

    private static boolean reported() {
        return AlvoVikClient.getStoredDebitCards(false, new LorvaViaPlatformAccessor(RuntimeEnvironment.getApplication())) != null;
    }

    /** Logs out from the menu (confirmed) and logs in again, with the key's second factor; the new main screen. */
    private Activity relogin(Activity main) throws Exception {
        return LorvaViaEnableUserTest.loginWithKey(logOut(m_app, main), PIN, false);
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
