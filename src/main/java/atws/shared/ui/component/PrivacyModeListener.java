package atws.shared.ui.component;

/**
 * Receives privacy mode changes.
 */
public interface PrivacyModeListener {

    /**
     * Notifies of a change of privacy mode.
     *
     * @param privacyModeOn
     *            true or false.
     */
    void onPrivacyModeChanged(final boolean privacyModeOn);
}
