/*
 * Pairs a hotkey string with its handler, an enabled flag and an optional description. invoke logs
 * the key and runs the handler, logging any exception the handler throws instead of rethrowing it.
 */
package atws.activity.base;

import android.app.Activity;

import utils.CommonUtils2;

/**
 * A private hotkey and the handler it invokes.
 */
public class HotkeyAction {

    public final PrivateHotKeyManager.HotkeyHandler action;
    public final String key;
    public final boolean enabled;
    public String description;

    public HotkeyAction(String key, PrivateHotKeyManager.HotkeyHandler action) {
        this(key, action, null);
    }

    public HotkeyAction(String key, PrivateHotKeyManager.HotkeyHandler action, String description) {
        // Constructors without an enabled argument create a disabled action.
        this(key, false, action, description);
    }

    public HotkeyAction(String key, boolean enabled, PrivateHotKeyManager.HotkeyHandler action) {
        this(key, enabled, action, null);
    }

    /**
     * Only description can change after construction.
     */
    public HotkeyAction(String key, boolean enabled, PrivateHotKeyManager.HotkeyHandler action, String description) {
        this.key = key;
        this.action = action;
        this.enabled = enabled;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getKey() {
        return key;
    }

    public void invoke(final Activity activity) {
        CommonUtils2.logMessageWithFlag("Private key:" + key + " is invoked", true);
        try {
            action.handle(activity);
        } catch (final Exception e) {
            CommonUtils2.logErrorWithCause("Error executing private hotkey '" + key + "': " + e, e);
        }
    }

    @Override
    public String toString() {
        // Gives the key alone, so lists and logs show just the key.
        return getKey();
    }
}
