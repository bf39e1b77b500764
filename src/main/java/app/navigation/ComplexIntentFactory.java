/*
 * Builds one intent from a context and several loose arguments;
 * AppPlatformHolder.getOrderIntentFactory returns it.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;

public interface ComplexIntentFactory {

    Intent createIntent(Context context, String id, Integer orderParams, String url, String[] lm, String selectMode, String quantity, String arrays);

}
