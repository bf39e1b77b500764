package atws.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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

    /** A finger's tap at the middle of the view, through its window as a touch comes. */
    public static void touch(View view) {
        LoggedInApp.layOut(view);
        Rect place = LoggedInApp.place(view);
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, place.exactCenterX(), place.exactCenterY(), 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, place.exactCenterX(), place.exactCenterY(), 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails when a control shown under the view (a view that takes a touch, or a text field) is 0 px,
     * lies off its window, or a touch at its middle goes to another view. In a list or a scrolling
     * view a control is scrolled to, so there only its size counts; a container that holds nothing
     * (a web app's frame before its page) is not one.
     */
    public static void assertControlsUsable(View view) {
        LoggedInApp.layOut(view);
        assertControlsUsable(view.getRootView(), view, false);
    }

    private static void assertControlsUsable(View window, View view, boolean scrolled) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((view.isClickable() || view instanceof EditText) && !holdsNothing(view)) {
            Rect place = LoggedInApp.place(view);
            if (place.isEmpty()) {
                throw new AssertionError(describe(view) + " is " + view.getWidth() + "x" + view.getHeight() + " px");
            }
            if (!scrolled && !new Rect(0, 0, window.getWidth(), window.getHeight()).contains(place)) {
                throw new AssertionError(describe(view) + " at " + place + " is off the " + window.getWidth() + "x" + window.getHeight() + " window");
            }
            View reached = scrolled ? view : touched(window, place.centerX(), place.centerY());
            for (View up = reached; up != view; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
                if (up == null) {
                    throw new AssertionError("a touch at the middle of " + describe(view) + " reaches " + (reached == null ? "nothing" : describe(reached)));
                }
            }
        }
        boolean scrolling = scrolled || view instanceof ScrollView || view instanceof NestedScrollView || view instanceof HorizontalScrollView
            || view instanceof RecyclerView || view instanceof AbsListView;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertControlsUsable(window, ((ViewGroup) view).getChildAt(i), scrolling);
        }
    }

    private static boolean holdsNothing(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && !holdsNothing(child)) {
                return false;
            }
        }
        return view instanceof ViewGroup;
    }

    /** The view that a touch at this point of the window goes to: the top one that takes touches, as a ViewGroup hands it on. */
    private static View touched(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || !LoggedInApp.place(view).contains(x, y)) {
            return null;
        }
        List<View> children = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            children.add(((ViewGroup) view).getChildAt(i));
        }
        children.sort(Comparator.comparingDouble(View::getZ));
        for (int i = children.size() - 1; i >= 0; i--) {
            View found = touched(children.get(i), x, y);
            if (found != null) {
                return found;
            }
        }
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    private static String describe(View view) {
        String id = "";
        try {
            id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (android.content.res.Resources.NotFoundException notAResource) {
            id = " " + view.getId();
        }
        String text = view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "";
        return view.getClass().getSimpleName() + id + text;
    }
}
