package app.navigation;

import android.content.Context;

/**
 * Opens the stock scanners from the given context.
 */
public interface ContextRunner {

    void startApp(Context appContext);
}
