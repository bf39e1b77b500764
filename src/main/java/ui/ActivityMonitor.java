package ui;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps which screen the login flow was bound to last, and when; held weakly, so a finished
 * screen is not kept.
 */
public class ActivityMonitor {
    private static volatile WeakReference<Activity> s_boundActivity = new WeakReference<>(null);
    private static volatile long s_boundTime;

    /** The login flow is bound to the activity. */
    public static void onActivityBound(Activity activity) {
        s_boundActivity = new WeakReference<>(activity);
        s_boundTime = System.currentTimeMillis();
    }
}
