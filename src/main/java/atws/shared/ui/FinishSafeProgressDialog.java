/*
 * Progress dialog that checks its owner activity before showing or dismissing. When the owner is a
 * StateHolder whose states report finished, the call is skipped and an error with the current
 * stack trace is logged instead.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import atws.shared.activity.base.StateHolder;

import java.util.Arrays;

import utils.CommonUtils2;

/**
 * Progress dialog that isn't shown or dismissed once its owner activity is finished.
 */
public class FinishSafeProgressDialog extends ProgressDialog {

    public final Activity owner;

    public FinishSafeProgressDialog(Activity activity, int type) {
        super(activity, type);
        owner = activity;
    }


    @Override
    public void dismiss() {
        // Owners that are not StateHolder instances are never checked and always reach the
        // platform call.
        if (owner instanceof StateHolder && ((StateHolder) owner).states().isFinished()) {
            CommonUtils2.logErrorMessage("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
            return;
        }
        super.dismiss();
    }

    @Override
    public void show() {
        if (owner instanceof StateHolder && ((StateHolder) owner).states().isFinished()) {
            CommonUtils2.logErrorMessage("Attempt to show dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
            return;
        }
        super.show();
    }
}
