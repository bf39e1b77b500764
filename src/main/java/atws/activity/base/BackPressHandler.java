package atws.activity.base;

import utils.Optional2;

/**
 * Interface for handling the back press.
 */
public interface BackPressHandler {
    /**
     * Allows to consume a back press and perform some actions instead.
     * @return - action to take instead of a regular go back.
     */
    default Optional2<PageMode> backPressAction() {
        // An empty result means the back press is not consumed and normal back navigation
        // proceeds.
        return Optional2.empty();
    }

    default void finishWebAppActivity() { };
}
