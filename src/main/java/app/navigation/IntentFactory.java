/*
 * Builds one intent from a context alone; AppPlatform supplies two, among them the trade worldwide
 * one.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;

public interface IntentFactory {

    Intent createIntent(Context context);

}
