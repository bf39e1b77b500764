package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that opens the app's root screen on its trade page.
 */
public interface IntentProvider {
    Intent createLaunchIntent(Context baseContext);
}
