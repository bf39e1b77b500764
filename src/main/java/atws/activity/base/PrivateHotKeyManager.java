package atws.activity.base;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import atws.activity.debug.DebugActivity;
import atws.shared.util.BaseUIUtil;

/**
 * The private hot keys: actions for support and development, invoked by a typed key word or chosen
 * from a list that the fifth click on the logo, the navigation menu or the login options open.
 */
public final class PrivateHotKeyManager {

    /**
     * What a hot key does.
     */
    public interface HotkeyHandler {
        void handle(Activity activity) throws Exception;
    }

    private static final Map<String, HotkeyAction> s_actions = new LinkedHashMap<>();

    private PrivateHotKeyManager() {
    }

    /**
     * Registers the hot keys once.
     */
    public static synchronized void initialize() {
        if (s_actions.isEmpty()) {
            add(new HotkeyAction("debug", true, activity -> activity.startActivity(new Intent(activity, DebugActivity.class)), "Debug"));
        }
    }

    private static void add(HotkeyAction action) {
        s_actions.put(action.getKey(), action);
    }

    public static synchronized Collection<HotkeyAction> actions() {
        return new ArrayList<>(s_actions.values());
    }

    /**
     * A new screen takes the typed keys; what was typed on the previous one is dropped.
     */
    public static void register(Activity activity) {
        initialize();
        HotKeyHandler.getInstance().reset();
    }

    /**
     * Shows the list of the enabled hot keys; the chosen one is invoked.
     */
    public static void open(final Activity activity) {
        initialize();
        final List<HotkeyAction> enabled = new ArrayList<>();
        for (HotkeyAction action : actions()) {
            if (action.isEnabled()) {
                enabled.add(action);
            }
        }
        String[] titles = new String[enabled.size()];
        for (int i = 0; i < titles.length; i++) {
            HotkeyAction action = enabled.get(i);
            titles[i] = action.getDescription() != null ? action.getDescription() : action.getKey();
        }
        BaseUIUtil.createAlertBuilder(activity)
                .setItems(titles, (dialog, which) -> enabled.get(which).invoke(activity))
                .show();
    }

    public static void attachToPreference(Preference preference, final Activity activity) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(p -> {
                open(activity);
                return true;
            });
        }
    }
}
