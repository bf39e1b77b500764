package app.dialog;

import android.app.Activity;

import app.ids.StringIds;
import app.resources.AndroidResources;

import utils.FlaggedValue;

/**
 * Message dialog of the app that shows a flagged value's text with an OK button.
 */
public class AppDialog extends MessageDialog {

    public AppDialog(Activity activity, int dialogId, FlaggedValue message) {
        super(activity, dialogId);
        if (message != null) {
            setMessage(message.getName());
        }
        setPositiveButton(AndroidResources.getString(StringIds.ok), null);
    }
}
