/*
 * Single-method handler that takes a context and an intent and returns a boolean.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.content.Intent;

public interface RoRwIntentHandler {
    boolean handleIntent(Context context, Intent intent);
}
