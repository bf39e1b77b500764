package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import app.dialog.MessageDialog;

/**
 * Dialogs of the order entry screen that are built from the bundle passed to showDialog.
 */
public class OrderEntryDialogs {

    /**
     * The error message dialog (id 124): shows the bundle's "ERROR_MESSAGE" text with an OK button.
     */
    public static Dialog createErrorMessageDialog(Activity activity, Bundle bundle) {
        MessageDialog dialog = new MessageDialog(activity, 124);
        dialog.setMessage(bundle.getString("ERROR_MESSAGE"), null);
        return dialog;
    }
}
