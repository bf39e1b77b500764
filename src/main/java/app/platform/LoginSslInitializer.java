/*
 * Stores in the inherited pendingAction a deferred task that, when run, takes the current activity
 * and, only if it is a BaseMainLoginActivity, calls initUseSsl on its UI thread.
 */
package app.platform;

import android.app.Activity;

import atws.activity.login.BaseMainLoginActivity;
import atws.shared.app.MiscUrlChecker;

/**
 * Installs the action that re-initializes SSL usage on the login screen
 */
public class LoginSslInitializer extends MiscUrlChecker {

    public static void installSslInitializer() {
        pendingAction = () -> {
            Activity activity = app.navigation.AppPlatformHolder.getCurrentActivity();
            if (activity instanceof BaseMainLoginActivity) {
                activity.runOnUiThread(() -> ((BaseMainLoginActivity) activity).initUseSsl());
            }
        };
    }
}
