package dialog;

import android.app.Activity;

/**
 * A button dialog whose secondary message is shown as a second paragraph after the message.
 */
public class TextButtonDialog extends ButtonDialog {

    public TextButtonDialog(Activity activity, String message, int positiveTextId, int neutralTextId, int negativeTextId,
                            Runnable positiveAction, Runnable neutralAction, Runnable negativeAction, String secondaryMessage) {
        super(activity, secondaryMessage != null ? message + "\n\n" + secondaryMessage : message, positiveTextId, neutralTextId,
                negativeTextId, positiveAction, neutralAction, negativeAction, null);
    }
}
