/*
 * Exposes a screen's base activity logic and whether its header shows an FYI button.
 */
package atws.activity.base;

public interface BaseLogicHost {
    boolean showHeaderFyiButton();

    BaseActivityLogic baseLogic();
}
