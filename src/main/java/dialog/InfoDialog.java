package dialog;

import android.app.Activity;

import app.dialog.MessageDialog;
import app.ids.StringIds;
import app.resources.AndroidResources;

/**
 * A message for the user to read, closed with its OK button.
 */
public class InfoDialog extends MessageDialog {

    public InfoDialog(Activity activity, int dialogId, boolean cancelable, boolean cancelOnTouchOutside) {
        super(activity, dialogId, cancelable, cancelOnTouchOutside);
        setPositiveButton(AndroidResources.getString(StringIds.OK), null);
    }
}
