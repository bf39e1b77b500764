/*
 * Supplies the host activity to callers that need only that.
 */
package app.scanner;

import android.app.Activity;

public interface ActivityProvider {

    Activity getActivity();
}
