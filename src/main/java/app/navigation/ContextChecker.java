package app.navigation;

import android.content.Context;

/**
 * The colour of a value by its sign, and whether an empty combo price shows a dash.
 */
public interface ContextChecker {

    int getValueColor(String value, Context context);

    boolean isComboDashEnabled(Context context);

}
