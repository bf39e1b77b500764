package dialog;

import android.app.Activity;

import app.dialog.MessageDialog;

/**
 * A question for the user, answered with its yes or no button; each button runs its action.
 */
public class ConfirmDialog extends MessageDialog {

    public ConfirmDialog(Activity activity, int dialogId, Runnable onYes, Runnable onNo, String yesText, String noText) {
        super(activity, dialogId);
        setPositiveButton(yesText, onYes);
        setNegativeButton(noText, onNo);
        setCancelAction(onNo);
    }
}
