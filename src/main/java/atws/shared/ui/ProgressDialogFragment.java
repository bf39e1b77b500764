/*
 * Builds an indeterminate progress dialog styled by a theme attribute of the hosting activity and
 * showing a fixed progress message. init() stores cancelability and a cancel listener,
 * onCreateDialog hands that listener to the dialog, and onCreateGuarded drops both when the
 * fragment comes back from saved state, so init() has to run before the dialog is created to have
 * any effect.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import app.ids.AttrIds;
import app.ids.StringIds;
import app.resources.AndroidResources;

import atws.shared.activity.launcher.BaseDialogFragment;

public class ProgressDialogFragment extends BaseDialogFragment {
    private DialogInterface.OnCancelListener m_cancelCallback;

    @Override
    public boolean allowedToShow() {
        return super.allowedToShow();
    }

    /**
     * Call after creation; on recreation from saved state onCreateGuarded resets both values to non-cancelable and no callback.
     */
    public void init(boolean cancelable, DialogInterface.OnCancelListener cancelCallback) {
        setCancelable(cancelable);
        m_cancelCallback = cancelCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        ProgressDialog progressDialog = null;
        if (activity != null) {
            TypedValue progressDialogTheme = new TypedValue();
            // resolveAttribute with resolveRefs true follows references, so resourceId names the
            // style that is passed as the dialog theme.
            activity.getTheme().resolveAttribute(AttrIds.progressDialogTheme, progressDialogTheme, true);
            progressDialog = new FinishSafeProgressDialog(activity, progressDialogTheme.resourceId);

            progressDialog.setMessage(AndroidResources.getString(StringIds.progressMessage));
            progressDialog.setOnCancelListener(m_cancelCallback);
            progressDialog.setIndeterminate(true);
        }

        // Null is returned when the fragment has no activity, since both the theme lookup and the
        // dialog need one.
        return progressDialog;
    }

    @Override
    public String logPrefix() {
        return "Progress Dialog";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // On recreation after state restore the callback from init() is lost, so the dialog
        // becomes non-cancelable with no callback.
        if (savedInstanceState != null) {
            setCancelable(false);
            m_cancelCallback = null;
        }
    }
}
