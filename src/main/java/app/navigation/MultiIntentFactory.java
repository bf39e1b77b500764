/*
 * Builds four related intents from a context alone, for summary, detail, edit and export;
 * AppPlatformHolder.getIntentFactories returns it.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;

public interface MultiIntentFactory {

    Intent createSummaryIntent(Context context);

    Intent createDetailIntent(Context context);

    Intent createEditIntent(Context context);

    Intent createExportIntent(Context context);
}
