/*
 * Lets a screen state whether it requires the activity that created it, and receive that activity.
 */
package atws.activity.base;

import android.app.Activity;

public interface CreatorActivityHost {
    boolean requireCreatorActivity();

    void creatorActivity(final Activity activity);
}
