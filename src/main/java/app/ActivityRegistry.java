package app;

import android.app.Activity;

import app.platform.LoginSubscription;

/**
 * Gives the activity classes that depend on the build, so screens can open them without naming
 * one.
 */
public class ActivityRegistry {
    public static final ActivityRegistry INSTANCE = new ActivityRegistry();

    public static ActivityRegistry instance() {
        return INSTANCE;
    }

    /** The login screen of this build. */
    public Class<? extends Activity> loginActivity() {
        return LoginSubscription.loginActivityClass();
    }
}
