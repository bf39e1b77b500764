package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that starts the app.
 */
public interface IntentProvider {
    Intent createLaunchIntent(Context baseContext);
}
