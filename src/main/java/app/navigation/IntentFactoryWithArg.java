/*
 * Builds an intent from a context and a url string.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;

public interface IntentFactoryWithArg {
    Intent createIntent(Context context, String url);
}
