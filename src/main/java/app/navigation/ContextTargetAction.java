/*
 * Opens whatever the target string names, starting from the given context.
 */
package app.navigation;

import android.content.Context;

public interface ContextTargetAction {

    void openWithTarget(Context context, String target);
}
