/*
 * Adapts the recovery flow to the case where local data was deleted: it supplies the recovery
 * model and a start screen with that message. Dismissing the dialog or pressing back past it marks
 * the recovery dialog as declined, and the fallback opens the recovery activity.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;

import lorvavia.model.RecoveryModel;
import lorvavia.model.TypedModel;

public class LorvaViaRecoveryController2 extends LorvaViaRecoveryController {

    public LorvaViaRecoveryController2(Bundle savedInstanceState, LorvaViaActivity activity, int layoutId, Bundle presetModelBundle) {
        super(savedInstanceState, activity, layoutId, presetModelBundle);
    }

    @Override
    public String getLogTag() {
        return RecoveryModel.typeKey;
    }

    @Override
    public void onDismiss2() {
        // The declined flag is stored before the superclass dismiss runs.
        TwsPersistentSettings.instance.setAuthKeyRecoveryDialogDeclined(true);
        super.onDismiss2();
    }

    @Override
    public TypedModel createModel() {
        return getStyle().getRecoveryModel(getTransactionId());
    }

    @Override
    public LorvaViaStartRecoveryFragment createStartFragment() {
        return LorvaViaStartRecoveryFragment.createFragment(R.string.LORVAVIA_RECOVERY_LOCAL_DATA_DELETED);
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed2() {
        // handle back pressed for primary view.
        LorvaViaFragmentController.BackPressedResult backPressedResult = super.onBackPressed2();
        // Only when the superclass left back unhandled is the dialog marked declined and normal
        // back navigation allowed.
        if (!backPressedResult.m_handled) {
            // if we press Back we should hide dialog and not reopen it again.
            TwsPersistentSettings.instance.setAuthKeyRecoveryDialogDeclined(true);
            backPressedResult = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return backPressedResult;
    }

    @Override
    public void launchFallback(boolean flag) {
        LorvaViaRecoveryActivity.startLorvaViaRecoveryActivity(getActivity2(), flag);
    }
}
