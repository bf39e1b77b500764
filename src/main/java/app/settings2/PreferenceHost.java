package app.settings2;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

/**
 * The screen that shows a set of preferences, as seen by the logic that sets them up.
 */
public interface PreferenceHost {

    /**
     * Null once the screen has been detached.
     */
    FragmentActivity getActivity();

    <T extends Preference> T findPreference(CharSequence key);

    /**
     * Removes the preference of that key from the screen; false if there is none.
     */
    boolean removePreference(String key);
}
