package atws.shared.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import atws.shared.activity.base.StateHolder;
import atws.shared.util.BaseUIUtil;

import java.util.Arrays;

import utils.CommonUtils2;

/**
 * A wrapper for Dialogs to avoid common mistakes:
 *  1. calling dismiss() or show() after activity is finished
 */
public class SafeDialog extends Dialog {

    public SafeDialog(final Context context) {
        super(context);
    }

    /**
     * Only contexts implementing StateHolder are checked; any other context is treated as still
     * alive.
     */
    public static boolean isActivityFinished(Context context) {
        if ((context instanceof StateHolder) && ((StateHolder)context).states().isFinished()) {
            CommonUtils2.logErrorMessage("Attempt to dismiss dialog with already finished activity, stack trace:"+Arrays.asList(Thread.currentThread().getStackTrace()));
            return true;
        }
        return false;
    }

    public boolean isFinished() {
        return isActivityFinished(getContext());
    }

    @Override
    public void dismiss() {
        // Dismissing after the activity finished would fail on a dead window, so it is skipped.
        if (isFinished()) {
            return;
        }

        // detach the text cursor of a focused edit field before dismissing
        Window window = getWindow();
        if (window != null) {
            BaseUIUtil.disableEditTextCursor(window.getDecorView());
        }

        super.dismiss();
    }

    @Override
    public void show() {
        // Showing on a finished activity would throw a bad token error, so the call is ignored.
        if (isFinished()) {
            return;
        }

        super.show();

        // reattach the cursor of the last focused edit field
        Window window = getWindow();
        // Runs after super.show() because the decor view is only attached once the dialog is
        // shown.
        if (window != null) {
            BaseUIUtil.restoreEditFocus(window.getDecorView());
        }
    }
}
