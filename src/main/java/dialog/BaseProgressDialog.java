package dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinning progress dialog shown while the app waits, e.g. for the account data after login.
 */
public class BaseProgressDialog extends ProgressDialog {

    public BaseProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
