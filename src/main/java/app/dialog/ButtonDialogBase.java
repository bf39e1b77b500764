package app.dialog;

import android.app.Activity;
import android.widget.CheckBox;

/**
 * Confirm dialog whose checkbox remembers the answer picked with one of its buttons; the action
 * left by the last pick runs once the dialog is dismissed.
 */
public abstract class ButtonDialogBase extends ConfirmDialog {

    public final CheckBox rememberCheckBox;
    public final int layoutId;
    public Runnable postDismissAction;
    public boolean dismissedFlag;

    public ButtonDialogBase(Activity owner, int dialogId, int layoutId) {
        super(owner, dialogId, layoutId);
        this.layoutId = layoutId;
        rememberCheckBox = checkBox;
        initContent();
    }

    /**
     * Called at the end of construction, before a subclass's own fields are set.
     */
    public abstract void initContent();

    public boolean isRememberEnabled() {
        return rememberCheckBox.isChecked();
    }

    public boolean getDismissedFlag() {
        return dismissedFlag;
    }

    /**
     * Every dismissal runs the pending action, checked or not.
     */
    @Override
    public void handleDismiss() {
        dismissedFlag = true;
        onConfirm();
    }

    @Override
    public void onConfirm() {
        Runnable action = postDismissAction;
        postDismissAction = null;
        runIfNotNull(action);
    }
}
