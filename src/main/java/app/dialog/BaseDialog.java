package app.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Message dialog that is finished with setup() once its message and buttons are set.
 */
public class BaseDialog extends MessageDialog {

    public BaseDialog(Activity activity, int dialogId, boolean cancelable, boolean cancelOnTouchOutside, String title) {
        super(activity, dialogId, cancelable, cancelOnTouchOutside, title);
    }

    /**
     * A dialog with a cancel action can be cancelled; an empty message view is hidden.
     */
    public void setup() {
        setCancelable(cancelAction != null);
        TextView message = getMessageView();
        if (message != null) {
            message.setVisibility(TextUtils.isEmpty(message.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    public Activity getParentActivity() {
        return activity;
    }
}
