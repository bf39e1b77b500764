package atws.shared.persistent;

import android.content.Context;

import control.AllowedFeatures;

/**
 * The app's settings singleton: PersistentSettings plus the settings that only the trading app keeps.
 */
public class TwsPersistentSettings extends PersistentSettings {
    public static TwsPersistentSettings instance;

    /** No setting of the code holds it yet; false until one does. */
    private boolean m_locked;
    /** No setting of the code holds it yet; false until a caller sets it. */
    private boolean m_flag;

    public TwsPersistentSettings(Context context) {
        super(context);
    }

    /**
     * Creates the singleton once and makes it PersistentSettings' instance too, so that both names
     * read the same preferences.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new TwsPersistentSettings(context);
            PersistentSettings.instance = instance;
        }
    }

    public boolean isFirstLoginDone() {
        return getBooleanOrDefault("FIRST_LOGIN_DONE", false);
    }

    public void setFirstLoginDone(boolean value) {
        setBoolean("FIRST_LOGIN_DONE", value);
    }

    public void setKeyPinNumbersOnly(boolean value) {
        setBoolean("KEY_PIN_NUMBERS_ONLY", value);
    }

    public boolean isIbkrIconEnabled() {
        return getBooleanOrDefault("IBKR_ICON_ENABLED", true);
    }

    public boolean isLocked() {
        return m_locked;
    }

    public boolean isFlag() {
        return m_flag;
    }

    public void setFlag(boolean flag) {
        m_flag = flag;
    }

    public boolean isPrivacyModeAvailable() {
        return AllowedFeatures.PRIVACY_MODE.isAllowed(true);
    }
}
