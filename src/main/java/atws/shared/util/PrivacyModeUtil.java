/*
 * Reports whether an activity has privacy mode on; an activity that does not implement
 * PrivacyModeAware, including null, counts as not private.
 */
package atws.shared.util;

import android.app.Activity;

import atws.shared.ui.component.PrivacyModeAware;

public final class PrivacyModeUtil {

    public static boolean isPrivacyModeActive(Activity activity) {
        if (activity instanceof PrivacyModeAware) {
            return ((PrivacyModeAware) activity).privacyMode();
        }
        return false;
    }
}
