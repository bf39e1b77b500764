package atws.shared.activity.base;

import android.app.Activity;

/**
 * Interface for providing activity visibility information.
 */
public interface ActivityVisibilityListener {
    /**
     * Reports whether the given activity is currently visible.
     */
    boolean isActivityVisible(Activity passedInActivity);

    void setActivityVisible(Activity activity, boolean visible);
}
