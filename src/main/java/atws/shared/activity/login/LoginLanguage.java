package atws.shared.activity.login;

import atws.shared.persistent.TwsPersistentSettings;

/**
 * The language chosen for the session, as read by the screens that report or format it.
 */
public final class LoginLanguage {

    private LoginLanguage() {
    }

    /**
     * Whether the user may choose the app language (otherwise the device language is used).
     */
    public static boolean isEnabled() {
        TwsPersistentSettings settings = TwsPersistentSettings.instance;
        return settings != null && settings.isLanguageEnabled();
    }
}
