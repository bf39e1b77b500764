package app.navigation;

import android.content.Context;

/**
 * Looks up resource ids by name and checks if a feature is on.
 */
public interface ContextChecker {

    int getResourceId(String name, Context context);

    boolean isFeatureEnabled(Context context);

}
