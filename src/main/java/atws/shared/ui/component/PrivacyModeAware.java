/*
 * Declares a paired setter and getter for a boolean privacy-mode flag on implementers.
 */
package atws.shared.ui.component;

public interface PrivacyModeAware {

    void privacyMode(final boolean privacyModeOn);

    boolean privacyMode();
}
