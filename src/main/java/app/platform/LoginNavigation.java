package app.platform;

import android.app.Activity;

import app.navigation.DialogFactory;

import atws.activity.base.BaseActivity;

/**
 * What the screens' navigation does once the user is logged in: the navigation menu of the screen
 * on top is rebuilt, so that it shows the items of the logged-in session.
 */
public class LoginNavigation {

    /** Runs on the UI thread, right after the session has been authenticated. */
    public static void onLoggedIn() {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).baseLogic().updateImpactUserInfo();
        }
    }
}
