package app.navigation;

import android.app.Activity;

/**
 * Opens a URL from the given activity.
 */
public interface ActivityStringHandler {
    void openUrl(Activity activity, String url);

    /** Opens the option exercise screen for the contract of the given record key. */
    void open(Activity activity, String recordKey);

    /** Opens the option exercise screen for the option of the given key. */
    void openExercise(Activity activity, String optionKey);
}
