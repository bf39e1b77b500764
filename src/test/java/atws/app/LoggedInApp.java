package atws.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.base.BaseActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.navmenu.BottomNavMenu;
import atws.activity.navmenu.NavMenuBase;
import atws.activity.navmenu.NavMenuItemsAdapter;
import atws.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;

import server.BrokerServer;

/**
 * The app started as a phone starts it and logged in through the stand-in server, for the tests
 * that run jobs from the main screen: it follows the screens that the app opens as a user sees
 * them (a screen that the app brings back to the top receives the intent, as on a phone).
 */
public final class LoggedInApp {
    public static final String USERNAME = "trader";

    public final BrokerServer server;
    private ActivityController<? extends Activity> m_main;
    private ActivityController<? extends Activity> m_current;

    private LoggedInApp(BrokerServer server) {
        this.server = server;
    }

    /** Starts the stand-in and the app, and logs in through the welcome and login screens. */
    public static LoggedInApp start() throws Exception {
        return start(USERNAME);
    }

    /** As {@link #start()}, logged in as this user. */
    public static LoggedInApp start(String username) throws Exception {
        LoggedInApp app = new LoggedInApp(BrokerServer.start(0));
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName("atws.app", LauncherActivity.class.getName());
        app.m_current = Robolectric.buildActivity(LauncherActivity.class, main).setup();
        app.next(); // the startup screen
        app.next(); // the welcome screen
        // the welcome screen's Trade button (Impact's Log in)
        app.current().findViewById(AllowedFeatures.isImpact() ? R.id.log_in_button : R.id.tradeButton).performClick();
        ActivityController<? extends Activity> login = app.next();
        UserSteps.setFarm(login, "127.0.0.1", app.server.getPort());
        UserSteps.login(login.get(), username, "password");
        app.next(); // the blank screen that opens the destination
        app.m_main = app.next();
        return app;
    }

    public Activity current() {
        return m_current.get();
    }

    public ActivityController<? extends Activity> currentController() {
        return m_current;
    }

    /** The main screen, the root container that the login opened. */
    public Activity main() {
        return m_main.get();
    }

    /**
     * Opens the screen that the current one starts; an intent to the main screen is delivered to
     * it (the menu's entries bring it back to the top), and it becomes the current screen.
     */
    public ActivityController<? extends Activity> next() throws Exception {
        Intent intent = UserSteps.waitForNextScreen(current());
        if (intent == null || intent.getComponent() == null) {
            throw new AssertionError("no screen started by " + current());
        }
        if (m_main != null && intent.getComponent().getClassName().equals(main().getClass().getName())) {
            m_main.newIntent(intent);
            m_main.resume();
            ShadowLooper.idleMainLooper();
            m_current = m_main;
        } else {
            m_current = UserSteps.open(intent);
        }
        return m_current;
    }

    /** The intent of the screen that the current one starts, which is not opened. */
    public Intent nextIntent() throws InterruptedException {
        Intent intent = UserSteps.waitForNextScreen(current());
        if (intent == null) {
            throw new AssertionError("no screen started by " + current());
        }
        return intent;
    }

    /** Leaves the current screen and returns to the main screen. */
    public void backToMain() {
        if (m_current != m_main) {
            m_current.pause().stop().destroy();
            m_main.resume();
            ShadowLooper.idleMainLooper();
            m_current = m_main;
        }
    }

    /** Taps the main screen's bottom bar entry of this key (BottomNavMenu's ids), which shows its page. */
    public void bottomBarPage(String key) throws Exception {
        pause();
        BottomNavigationView bar = main().findViewById(R.id.bottomNavigation);
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.AT_MOST));
        bar.layout(0, 0, 480, bar.getMeasuredHeight());
        ((ViewGroup) bar.getChildAt(0)).getChildAt(BottomNavMenu.Companion.parseIds(UserPersistentStorage.getInstance().getBottomMenuId()).indexOf(key)).performClick();
        next();
        settle(main());
    }

    /** Taps the toolbar's navigation button, which opens the navigation menu. */
    public NavMenuBase openNavigationMenu() {
        BaseActivity<?> activity = (BaseActivity<?>) current();
        // the menu that opened the last screen has ended its closing slide, as on a phone
        if (activity.navigationDrawer() != null) {
            activity.navigationDrawer().drawerLayout().closeDrawer(GravityCompat.START, false);
        }
        activity.getTwsToolbar().getNavigationView().performClick();
        frames(activity);
        NavMenuBase menu = activity.navigationDrawer();
        if (menu == null || !menu.drawerLayout().isDrawerOpen(GravityCompat.START)) {
            throw new AssertionError("the navigation menu did not open on " + activity);
        }
        return menu;
    }

    /**
     * Lets the screen draw frames for a moment: the drawer's slide and the lists' rows are laid out
     * and drawn as on a phone.
     */
    public static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            root.draw(new Canvas(bitmap));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Lays the view's window out at its own size, as a phone does ({@link #frames} lays it out at 480x800, where a list
     * that fits in moves back to its top).
     */
    public static void layOut(View view) {
        view.getRootView().requestLayout();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * A finger's drag over the view by dy pixels (negative: up), in steps through the window as a touch comes, held
     * still before it lifts (no fling), in the window laid out at its own size.
     */
    public static void drag(View view, int dy) {
        layOut(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + (view.getHeight() - dy) / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 11; i++) {
            ShadowLooper.idleMainLooper(i < 11 ? 16 : 300, TimeUnit.MILLISECONDS);
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * Math.min(i, 10) / 10f, 0));
        }
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * A user's pause between two taps (a second of the main looper's clock): the app takes taps
     * that open the same screen in quick succession for one.
     */
    public static void pause() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The shown view with this text, or null. */
    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown under this view (not empty, drawn wider and higher than nothing). */
    public static List<TextView> shownTexts(View view) {
        List<TextView> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0 && !place(view).isEmpty()) {
            texts.add((TextView) view);
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Fails when two texts shown under this view are drawn over each other. */
    public static void assertTextsApart(View view) {
        List<TextView> texts = shownTexts(view);
        for (int i = 0; i < texts.size(); i++) {
            for (int j = i + 1; j < texts.size(); j++) {
                if (Rect.intersects(place(texts.get(i)), place(texts.get(j)))) {
                    throw new AssertionError("'" + texts.get(i).getText() + "' is drawn over '" + texts.get(j).getText() + "'");
                }
            }
        }
    }

    /** Where the view lies in its window. */
    static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The navigation menu's list under this view, or null. */
    public static RecyclerView menuList(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof NavMenuItemsAdapter) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = menuList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Taps the shown text: the click goes to the row or button that holds it, as a finger's does. */
    public void tap(String text) {
        pause();
        frames(current());
        View root = current().getWindow().getDecorView();
        View view = findText(root, text);
        // an entry further down the navigation menu is scrolled to, as a finger scrolls
        RecyclerView menu = view == null ? menuList(root) : null;
        for (int i = 0; menu != null && menu.isShown() && view == null && i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            frames(current());
            view = findText(root, text);
        }
        // a page that asks the server for what it shows shows it once the answer comes, later on a slower machine
        for (int wait = 0; view == null && wait < 10; wait++) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(200));
            pause();
            frames(current());
            view = findText(root, text);
        }
        if (view == null) {
            throw new AssertionError("'" + text + "' is not on " + current());
        }
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.hasOnClickListeners() ? target : view).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the account shown by the navigation menu's account selector (its chooser opens). */
    public void tapAccountSelector(String account) {
        View view = findText(openNavigationMenu().drawerLayout().findViewById(R.id.accountMenuAccSelectorContainer), account);
        pause();
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Impact: the stock added from the watchlist's Add instrument (the empty page's, or the add row
     * below the rows: the search's first contract for the symbol), as a user adds it; its watchlist
     * row tapped opens its details, returned.
     */
    public Activity openFromSearch(String symbol) throws Exception {
        Activity main = main();
        settle(main);
        tap("Add instrument");
        Activity search = next().get();
        settle(search);
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText(symbol);
        settle(search);
        Intent searchIntent = search.getIntent();
        ((RecyclerView) search.findViewById(R.id.type_ahead_result_list)).getChildAt(1).performClick();
        for (int i = 0; i < 5 && !search.isFinishing(); i++) {
            settle(search);
        }
        backToMain();
        Shadows.shadowOf(main).receiveResult(searchIntent, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        currentController().pause().resume();
        settle(main);
        tap(symbol);
        settle(main);
        if (Shadows.shadowOf(main).peekNextStartedActivity() == null) {
            tap(symbol);
            settle(main);
        }
        return next().get();
    }

    /** The contract search closes on the user's choice; back on the main screen, its page takes the search's result. */
    public void returnFromSearch(Activity main, Activity search, Intent searchIntent) throws InterruptedException {
        for (int i = 0; i < 5 && !search.isFinishing(); i++) {
            settle(search);
        }
        org.junit.Assert.assertTrue(search.isFinishing());
        backToMain();
        Shadows.shadowOf(main).receiveResult(searchIntent, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        currentController().pause().resume();
        settle(main);
    }

    /** Lets the screen's looper and frames run for a while. */
    public static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            UserSteps.idle();
            frames(activity);
        }
    }

    public void stop() {
        server.stop();
    }
}
