package app.platform;

import atws.shared.persistent.PersistentSettings;

/**
 * Remembers which "new" badges of the navigation menu the user has seen: a badge is new until it
 * is marked seen, and stays seen across sessions.
 */
public class BadgeTracker {
    public static final String SEEN_KEY_PREFIX = "NAV_BADGE_SEEN_";

    public boolean isNew(String key) {
        // Without a key or stored settings nothing can be tracked, so no badge is shown.
        PersistentSettings settings = PersistentSettings.instance;
        if (key == null || settings == null) {
            return false;
        }
        return !settings.getBooleanOrDefault(SEEN_KEY_PREFIX + key, false);
    }

    public void markSeen(String key) {
        PersistentSettings settings = PersistentSettings.instance;
        if (settings != null) {
            settings.setBoolean(SEEN_KEY_PREFIX + key, true);
        }
    }
}
