package app.navigation;

import android.app.Activity;

/**
 * Opens a URL from the given activity.
 */
public interface ActivityStringHandler {
    void openUrl(Activity activity, String url);
}
