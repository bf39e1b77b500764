package app.navigation;

import android.content.Context;

/**
 * Opens the screen that the integer id names.
 */
public interface ContextIntHandler {

    void openScreen(Context context, int screenId);
}
