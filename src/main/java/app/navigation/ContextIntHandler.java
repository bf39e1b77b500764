package app.navigation;

import android.content.Context;

/**
 * Opens the screen that the integer id names.
 */
public interface ContextIntHandler {

    void openScreen(Context context, int screenId);

    /** Opens the option analysis of the contract of this conid: the screen this handler opens for it. */
    default void openOptionAnalysis(Context context, int conid) {
        openScreen(context, conid);
    }
}
