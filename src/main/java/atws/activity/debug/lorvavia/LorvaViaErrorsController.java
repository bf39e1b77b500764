/*
 * Controller for the debug errors screen. On first creation it adds the errors list fragment under
 * the tag "errors". After recreation it finds the "errors" and "alert" fragments and registers
 * itself on them again, because the restored fragments do not hold this new controller. A selected
 * error goes to handleError. The alert's positive button, or a back press while the list is off
 * screen, brings the list back.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.branezo.LorvaViaErrorInfo;
import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import lorvavia.model.LorvaViaModel;

public class LorvaViaErrorsController extends LorvaViaFragmentController implements LorvaViaErrorsFragment.ErrorSelectionListener {

    public LorvaViaErrorsFragment errorsFragment;
    /**
     * Registered with LorvaViaModel once, when the class loads, and returned as the log tag.
     */
    public final static String ERROR_TAG = LorvaViaModel.registerModelId("DBG_ERROR");
    public LorvaViaAlertFragment alertFragment2;

    public LorvaViaErrorsController(Bundle savedInstanceState, LorvaViaActivity activity, int containerId) {
        super(savedInstanceState, activity, containerId);
        if (savedInstanceState == null) {
            errorsFragment = new LorvaViaErrorsFragment();
            getFragmentManager().beginTransaction().add(containerId, errorsFragment, "errors").commit();
        } else {
            final FragmentManager fragmentManager = getFragmentManager();
            // May be null if no fragment with that tag survived. The listener call below is then
            // skipped, and showErrorsFragment creates a new instance when it is needed.
            errorsFragment = (LorvaViaErrorsFragment) fragmentManager.findFragmentByTag("errors");
            alertFragment2 = (LorvaViaAlertFragment) fragmentManager.findFragmentByTag("alert");
            if (alertFragment2 != null) {
                alertFragment2.setOnLorvaViaAlertFragmentListener(this);
            }
        }
        if (errorsFragment != null) {
            errorsFragment.setOnLorvaViaErrorsFragmentListener(this);
        }
    }

    @Override
    public String getLogTag() {
        return ERROR_TAG;
    }

    @Override
    public void onPositiveButtonClicked(int resultCode) {
        showErrorsFragment();
    }

    @Override
    public void onNegativeButtonClicked(int resultCode) {
    }

    @Override
    public void onControllerPaused() {
    }

    public final void showErrorsFragment() {
        if (errorsFragment == null) {
            errorsFragment = new LorvaViaErrorsFragment();
            errorsFragment.setOnLorvaViaErrorsFragmentListener(this);
        }
        // Reuses the existing instance when there is one, so it keeps the listener set on it.
        replaceFragment(errorsFragment, "errors");
    }

    @Override
    public void onResumeInternal() {
    }

    @Override
    public BackPressedResult onBackPressed2() {
        final BackPressedResult result = super.onBackPressed2();
        if (!result.m_handled) {
            // Used only when the base class left the press unhandled. If the list is missing or
            // not attached, it is shown again and the press is consumed instead of leaving the
            // screen.
            if (errorsFragment == null || !errorsFragment.isAdded()) {
                showErrorsFragment();
                return BackPressedResult.HANDLED_AND_NOTBACK;
            }
        }
        return result;
    }

    @Override
    public LorvaViaModel createModel() {
        // This debug controller supplies no model.
        return null;
    }

    @Override
    public void onErrorSelected(LorvaViaErrorInfo lorvaViaErrorInfo) {
        handleError(lorvaViaErrorInfo);
    }
}
