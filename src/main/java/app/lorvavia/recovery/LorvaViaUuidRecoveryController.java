/*
 * Runs user recovery for the UUID-changed case, with a start screen showing the UUID-changed
 * message. Dismissing, or a back press that the base class leaves unhandled, stores in persistent
 * settings that the recovery was declined. Activation clears the stored UUID-changed flag. The
 * fallback restarts the UUID recovery activity, and the model comes from the style for the current
 * transaction id.
 */
package app.lorvavia.recovery;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryController;
import atws.activity.lorvavia.enableuser.LorvaViaStartRecoveryFragment;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;

import lorvavia.model.TypedModel;
import lorvavia.model.UserRecoveryModel;

public class LorvaViaUuidRecoveryController extends LorvaViaRecoveryController {

    public LorvaViaUuidRecoveryController(Bundle intentExtras, LorvaViaActivity activity, int parentLayoutId, Bundle savedInstanceState) {
        super(intentExtras, activity, parentLayoutId, savedInstanceState);
    }

    @Override
    public String getLogTag() {
        return UserRecoveryModel.typeKey;
    }

    @Override
    public void onDismiss2() {
        // The declined flag is stored before the base dismiss handling runs.
        TwsPersistentSettings.instance.setAuthKeyUuidRecoveryDeclined(true);
        super.onDismiss2();
    }

    @Override
    public LorvaViaStartRecoveryFragment createStartFragment() {
        return LorvaViaStartRecoveryFragment.createFragment(R.string.LORVAVIA_RECOVERY_UUID_CHANGED);
    }

    @Override
    public void onRecoveryActivated() {
        TwsPersistentSettings.instance.setUuidChanged(false);
    }

    @Override
    public void launchFallback(boolean forceNewRecovery) {
        LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(getActivity2(), forceNewRecovery);
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed2() {
        final LorvaViaFragmentController.BackPressedResult result = super.onBackPressed2();
        // A back press the base class doesn't handle counts as declining, and the controller then
        // reports it as handled with a back step.
        if (!result.m_handled) {
            TwsPersistentSettings.instance.setAuthKeyUuidRecoveryDeclined(true);
            return LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return result;
    }

    @Override
    public TypedModel createModel() {
        return getStyle().getUserRecoveryModel(getTransactionId());
    }
}
