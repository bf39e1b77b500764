package dialog;

import android.app.Activity;

import app.dialog.MessageDialog;
import app.resources.AndroidResources;

/**
 * A message with up to three buttons (a text id of 0, or Integer.MAX_VALUE for the negative one,
 * leaves that button out), each running its action, under a primary message shown as the header.
 */
public class ButtonDialog extends MessageDialog {

    public ButtonDialog(Activity activity, String message, int positiveTextId, int neutralTextId, int negativeTextId,
                        Runnable positiveAction, Runnable neutralAction, Runnable negativeAction, String primaryMessage) {
        super(activity, 0);
        setMessage(message);
        if (positiveTextId != 0) {
            setPositiveButton(AndroidResources.getString(positiveTextId), positiveAction);
        }
        if (neutralTextId != 0) {
            setNeutralButton(AndroidResources.getString(neutralTextId), neutralAction);
        }
        if (negativeTextId != 0 && negativeTextId != Integer.MAX_VALUE) {
            setNegativeButton(AndroidResources.getString(negativeTextId), negativeAction);
        }
        setCancelAction(negativeAction);
        if (primaryMessage != null) {
            setHeaderText(primaryMessage);
        }
    }
}
