package atws.app;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import atws.activity.config.LoginOptionsActivity;
import atws.shared.app.MiscUrlChecker;
import atws.shared.persistent.TwsPersistentSettings;
import control.AllowedFeatures;

/** What a user does on the app's screens, for the start command and the tests that start the app. */
public final class UserSteps {
    private static final int WAIT_MS = 60000;
    private static final int STEP_MS = 100;

    private UserSteps() {
    }

    /**
     * On the login screen the user opens the login options (five taps on the company name, the
     * screen's backdoor) and types the server as the farm; back on the login screen, the app has
     * checked that server's SSL status.
     */
    public static void setFarm(ActivityController<? extends Activity> loginScreen, String host, int port) throws InterruptedException {
        Activity login = loginScreen.get();
        // the SSL check that the app runs at its start ends first (a user is slower than it)
        for (long end = System.currentTimeMillis() + WAIT_MS; MiscUrlChecker.getStorage().conmanSsl.m_entries.isEmpty() && System.currentTimeMillis() < end; ) {
            idle();
        }
        // the company name, or Impact's login label (LoginAbstractActivity's backdoor)
        View backdoor = login.findViewById(AllowedFeatures.isImpact() ? R.id.login_label : R.id.companyName);
        for (int i = 0; i < 5; i++) {
            backdoor.performClick();
        }
        Intent intent = waitForNextScreen(login);
        loginScreen.pause();
        ActivityController<LoginOptionsActivity> options = Robolectric.buildActivity(LoginOptionsActivity.class, intent).setup();
        EditTextPreference farm = ((PreferenceFragmentCompat) options.get().getFragment()).findPreference("FARM");
        String value = "iserver@" + host + ":" + port;
        // as the preference's dialog does on OK
        if (farm.callChangeListener(value)) {
            farm.setText(value);
        }
        // Impact's login screen has no SSL switch: its user turns SSL off here
        CheckBoxPreference ssl = ((PreferenceFragmentCompat) options.get().getFragment()).findPreference("USE_SSL");
        if (AllowedFeatures.isImpact() && ssl.isChecked() && ssl.callChangeListener(false)) {
            ssl.setChecked(false);
        }
        options.pause().stop().destroy();
        loginScreen.resume();
        String hostPort = host + ":" + port;
        // the login screen shows its SSL switch once the server's check has answered
        for (long end = System.currentTimeMillis() + WAIT_MS; !(TwsPersistentSettings.matchesCurrentHost(hostPort) && (AllowedFeatures.isImpact() || shows(login.findViewById(R.id.use_ssl_switch))))
                && System.currentTimeMillis() < end; ) {
            idle();
        }
        idle();
    }

    /**
     * On the login screen: turns the SSL switch off where it shows on, types the username and
     * password and taps the login button.
     */
    public static void login(Activity login, String username, String password) {
        SwitchCompat ssl = login.findViewById(R.id.use_ssl_switch);
        if (ssl != null && ssl.isShown() && ssl.isChecked()) {
            ssl.performClick();
        }
        ((EditText) login.findViewById(R.id.edit_username)).setText(username);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /**
     * The screen that the given one starts, or null. A screen may go on after a delay or after work
     * on background threads (host lookups, the server's answers): the main looper's clock is moved
     * on in steps, for up to 60 s of real time.
     */
    public static Intent waitForNextScreen(Activity from) throws InterruptedException {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        for (long end = System.currentTimeMillis() + WAIT_MS; intent == null && System.currentTimeMillis() < end; ) {
            idle();
            intent = Shadows.shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** Builds the screen that the intent opens. */
    public static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Lets the main looper run for a moment of its clock and of real time. */
    public static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
    }

    /** Whether the view is on the screen. */
    public static boolean shows(View view) {
        return view != null && view.isShown();
    }

    /** The URL the screen's web view was handed. */
    public static String loadedUrl(Activity screen) throws InterruptedException {
        WebView page = null;
        for (int i = 0; i < 200 && (page == null || Shadows.shadowOf(page).getLastLoadedUrl() == null); i++) {
            idle();
            LoggedInApp.frames(screen);
            page = screen.findViewById(R.id.tws_web_view);
        }
        return Shadows.shadowOf(page).getLastLoadedUrl();
    }

    /** The first list under this view. */
    public static RecyclerView recyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recyclerView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The phone is online (the single sign-on is asked only with network coverage). */
    public static void online() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
    }
}
