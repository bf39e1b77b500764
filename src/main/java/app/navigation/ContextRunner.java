package app.navigation;

import android.content.Context;

/**
 * Starts the app from the application context.
 */
public interface ContextRunner {

    void startApp(Context appContext);
}
