/*
 * Contract for an object that an activity hands work to, giving access to its subscription,
 * fragment, activity and views, plus dialog, permission and result callbacks. Most methods have
 * defaults: null for the dialog, saved state and navigation type; true for reconfiguration and the
 * allow flags; an empty telemetry component; and no-op callbacks. Implementers therefore override
 * only what differs, and the feedback rule comes from the inherited FeedbackPolicy default.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsToolbar;

import telemetry.TelemetryAppComponent;

public interface BaseActivityDelegate<T extends Activity> extends FeedbackPolicy {

    BaseSubscription<?> getSubscription();

    Fragment getFragment();

    default void attachAsDelegateToParent(BaseSubscription<Activity> parent) {}

    /**
     * The default gives null, so callers must cope with no activity being available.
     */
    default Activity getActivityIfSafe() {
        return null;
    }

    default Dialog onCreateDialog(int dialogId, Bundle bundleArg, Activity activity) {
        return null;
    }

    void storagePermissionsChanged(final boolean granted);

    boolean onPrepareDialog(final int dialogId, final Dialog dialog, final Bundle bundle);

    View findViewById(int id);

    default Bundle savedInstanceState() {
        return null;
    }

    /**
     * Call this function to reconfigure Delegate if needed.
     */
    default boolean reconfigureIfNeeded(Bundle savedInstanceState) {
        // The default does nothing and reports true.
        return true;
    }

    default TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        return null;
    }

    default TelemetryAppComponent getTelemetryAppComponent() {
        // Gives an empty component instead of null, so callers can use the result without a null
        // check.
        return TelemetryAppComponent.Empty;
    }

    default boolean notifiesTelemetry() {
        return false;
    }

    default void onResultCancel() {
    }

    default boolean accountChooserRespectPrivacyMode() {
        return true;
    }

    T getActivity();

    default void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {}

    default boolean allowThreeDotMenu() {
        return true;
    }

    default boolean allowNotificationsOnToolbar() {
        return true;
    }

    default boolean allowGlobalSearch() {
        return true;
    }

    default String extraDataForPersistent() {
        return null;
    }

    default boolean onBulletinsUpdated(BulletinsMessageHandler bulletinsMessage) {
        return false;
    }
}
