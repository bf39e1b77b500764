package dialog;

import android.app.Activity;
import android.app.Dialog;

import app.dialog.MessageDialog;

/**
 * A message dialog that runs an action whenever it is dismissed, by a button or otherwise.
 */
public class DownloadCallback extends MessageDialog {

    public DownloadCallback(Activity activity, int dialogId, boolean cancelable, boolean cancelOnTouchOutside) {
        super(activity, dialogId, cancelable, cancelOnTouchOutside);
    }

    public void setDismissAction(final Runnable action) {
        setOnDismissListener(dialog -> runIfNotNull(action));
    }

    public Dialog getDialog() {
        return this;
    }
}
