/*
 * Hosts the landing fragment and turns its three clicks into login actions: entering read-only
 * mode, starting two-factor login, or opening migration. Whether read-only is offered is fixed at
 * construction from the client's busy state and passed as the fragment's argument bundle. The
 * controller registers itself as the fragment's listener once the fragment is ready, keeps no
 * model, and skips the base resume and pause handling.
 */
package atws.activity.lorvavia.landing;

import app.lorvavia.LorvaViaFragmentHost;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.shared.app.BaseClient;
import atws.shared.auth.AuthLogic;
import atws.shared.persistent.TwsPersistentSettings;

import app.navigation.AppPlatformHolder;

import app.platform.ClientController;

import control.Control;

import lorvavia.model.LorvaViaModel;

public class LorvaViaLandingController extends LorvaViaFragmentHost<LorvaViaModel, LorvaViaLandingFragment> implements
        LorvaViaLandingFragment.LorvaViaLandingListener {

    public static final String LOG_TAG = LorvaViaModel.registerModelId("LND");

    public LorvaViaLandingController(Bundle savedInstanceState, LorvaViaActivity lorvaViaActivity, int fragmentContainerId) {
        // The busy state at this moment decides whether the fragment shows the read-only panel;
        // later changes in busy state are not seen by this fragment.
        super(savedInstanceState, lorvaViaActivity, fragmentContainerId, LorvaViaLandingFragment.createBundle(BaseClient.getInstance().isBusy()));
    }

    @Override
    public LorvaViaModel createModel() {
        return null;
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onResumeInternal() {
        // do not invoke super
    }

    @Override
    public LorvaViaLandingFragment createFragment2() {
        return new LorvaViaLandingFragment();
    }

    @Override
    public void onFragmentReady(LorvaViaLandingFragment fragment, Bundle savedInstanceState) {
        super.onFragmentReady(fragment, savedInstanceState);
        fragment.setOnLorvaViaLandingFragmentListener(this);
    }

    @Override
    public void onControllerPaused() {
        // do not invoke super
    }

    @Override
    public void onReadOnlyClick() {
        Control.getInstance().getConnection().loginHandler().enterReadOnly();
        ClientController.getInstance().getLoginSubscription().onB2fRoClick();
    }

    @Override
    public void onTwoFactorClick() {
        // Read-only login is switched off in persistent settings before the subscription learns of
        // the two-factor choice.
        TwsPersistentSettings.instance.setEnableReadOnlyLogin(false);
        ClientController.getInstance().getLoginSubscription().onTwoFactorClicked();
    }

    @Override
    public void onMigrateClick() {
        AppPlatformHolder.getActivityRouter().openLorvaViaMigration(getActivity2(), true);
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed2() {
        LorvaViaFragmentController.BackPressedResult backPressedResult = super.onBackPressed2();
        // When nothing in the base handling consumed the back press, the pending login is
        // cancelled, authentication is exited, and the result is forced to HANDLED_AND_BACK.
        if (!backPressedResult.m_handled) {
            ClientController.getInstance().getLoginSubscription().cancelLogin(getActivity2());
            AuthLogic.exitAuth(false);
            backPressedResult = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return backPressedResult;
    }
}
