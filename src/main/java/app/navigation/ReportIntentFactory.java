/*
 * Builds report intents from a context, either plain or with a code, three email strings and an
 * error message.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;

public interface ReportIntentFactory {

    Intent createIntent(Context activity);
    Intent createIntentWithParams(Context activity, int code, String email, String ryEmail, String selectedEmail, String errorMessage);
}
