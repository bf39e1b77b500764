/*
 * Base class for feature intro dialogs: both dismiss and cancel report the closing to
 * FeatureIntroManager, passing the host activity cast to AsyncActivityHost. The host activity must
 * implement that interface, or the cast throws ClassCastException. The dialog is built without a
 * title bar.
 */
package atws.shared.msg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;

import atws.activity.base.AsyncActivityHost;

import control.Control;

public abstract class FeatureIntroDialogFragment extends AppCompatDialogFragment {
    @Override
    public void dismiss() {
        super.dismiss();
        atws.shared.app.FeatureIntroManager.instance.onDialogDismissed((AsyncActivityHost) getActivity());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        atws.shared.app.FeatureIntroManager.instance.onDialogDismissed((AsyncActivityHost) getActivity());
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, so this is done here, before
        // the dialog is returned for content to be set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
