/*
 * By default, feedback is allowed only when the feature check passes and the user is logged in.
 */
package atws.activity.base;

import control.AllowedFeatures;
import control.Control;

public interface FeedbackPolicy {

    default boolean allowFeedback() {
        return AllowedFeatures.isNotWhiteLabelOrCesRating() && Control.getInstance().isLoggedIn();
    }
}
