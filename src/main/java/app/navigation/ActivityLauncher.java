/*
 * Starts an activity for the platform, reached through AppPlatformHolder.getLauncher; both methods
 * take an ActivityVisibilityListener, the callback variant also a Predicate2.
 */
package app.navigation;

import android.app.Activity;

import atws.shared.activity.base.ActivityVisibilityListener;
import utils.Predicate2;

public interface ActivityLauncher {


    void launchActivity(Activity doLogin, Class aClass, ActivityVisibilityListener dissmissActivityNotification);

    void launchActivityWithCallback(Activity activity, Predicate2<Activity> ACT_LISTENER, ActivityVisibilityListener notification);
}
