package dialog;

import android.app.Activity;

import app.dialog.MessageDialog;
import app.ids.StringIds;
import app.resources.AndroidResources;

/**
 * Dialog 113 of the close-all-positions screen: the error that the close-all request failed with;
 * the screen sets the message each time it shows the dialog.
 */
public class CloseAllErrorDialog extends MessageDialog {

    public CloseAllErrorDialog(Activity activity) {
        super(activity, 113);
        setPositiveButton(AndroidResources.getString(StringIds.OK), null);
    }
}
