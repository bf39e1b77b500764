/*
 * Exposes a host's activity and the intent that launched it.
 */
package app.scanner;

import android.app.Activity;
import android.content.Intent;

public interface ActivityIntentHost {
    Activity getActivity();

    Intent getIntent();
}
