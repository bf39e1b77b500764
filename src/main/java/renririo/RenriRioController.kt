/*
 * Hosts the welcome fragment and acts as its listener, sending each tap to the right screen. The
 * LorvaVia tap checks activation first, then a changed UUID, then a pending recovery, and falls
 * back to enabling the user. Login sets a persisted welcome-screen flag and logs analytics before
 * opening login. Sign-up opens the branded URL when one exists, and the in-app sign-up flow
 * otherwise.
 */
package renririo

import AlvoVik.AlvoVikClient
import android.os.Bundle
import app.lorvavia.LorvaViaFragmentHost
import app.melneto.LorvaViaAppFactory
import app.melneto.LorvaViaPlatformAccessor
import app.navigation.AppPlatformHolder
import atws.activity.lorvavia.LorvaViaActivity
import atws.activity.lorvavia.LorvaViaFragmentController
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import atws.activity.image.BaseStartupActivity
import atws.impact.welcome.RenriRioFragment
import atws.impact.welcome.signup.SignUpActivity
import atws.shared.app.Analytics
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.util.BaseUIUtil
import branding.WbTypeHolder
import lorvavia.model.LorvaViaModel
import lorvavia.model.RecoveryStatus
import lorvavia.model.WelcomeModel

internal class RenriRioController(bundle: Bundle?, lorvaViaActivity: LorvaViaActivity<out LorvaViaFragmentController<*>>, containerId: Int) :
        LorvaViaFragmentHost<WelcomeModel, RenriRioFragment>(bundle, lorvaViaActivity, containerId),
        RenriRioFragment.WelcomeListener {

    init {
        // The recovery check runs only when no saved bundle is passed in, and not when the
        // controller is rebuilt from saved state.
        if (bundle == null) {
            LorvaViaFragmentController.startRecoveryIfNeeded(lorvaViaActivity)
        }
    }

    override fun createModel(): WelcomeModel = style.getWelcomeModel(transactionId)

    override fun createFragment2(): RenriRioFragment = RenriRioFragment()

    override fun onControllerPaused() {}

    override fun onResumeInternal() {}

    override fun onFragmentReady(fragment: RenriRioFragment, bundle: Bundle?) {
        // Without this assignment, taps in the fragment would never reach the callbacks below.
        fragment.fragmentListener = this
    }

    override fun onLorvaViaClicked() {
        val lorvaViaApp = AppPlatformHolder.getApplicationHolder().application
        val ibKesActivated = AlvoVikClient.isAppActivatedLite2(
                LorvaViaModel.isDebugLogging(), LorvaViaPlatformAccessor(lorvaViaApp)
        )
        logger.debug("RenriRioController.onLorvaViaClicked() - ibKesActivated = $ibKesActivated")
        // The order of the checks matters: an activated app goes straight in, and only a
        // non-activated app is checked for a UUID change and then for a pending recovery.
        if (ibKesActivated) {
            LorvaViaAppFactory.startLorvaViaActivity(activity2)
        } else if (TwsPersistentSettings.instance.isUuidChanged) {
            LorvaViaUuidRecoveryActivity.startLorvaViaUuidRecoveryActivity(activity2, true)
        } else {
            // ibKesActivated is always false at this point, because the true case was handled by
            // the first branch.
            if (RecoveryStatus.isRecoveryPending(ibKesActivated)) {
                LorvaViaRecoveryActivity.startLorvaViaRecoveryActivity(activity2, true)
            } else {
                LorvaViaEnableUserActivity.startLorvaViaEnableUserActivity(activity2, false)
            }
        }
    }

    override fun onLoginClicked() {
        // The welcome-screen flag is saved before the login activity starts.
        TwsPersistentSettings.instance.setRtaoWelcomeScreen(true)
        Analytics.processEvent(Analytics.Event.LOGIN_TAPPED)
        BaseStartupActivity.startLoginActivity(activity2, false)
    }

    override fun onSignUpTextClicked(text: CharSequence) {
        Analytics.logEventWithMethod(Analytics.Event.SIGN_UP, text.toString())
        Analytics.processEvent(Analytics.Event.SIGN_UP_TAPPED)
        val signUpUrl = WbTypeHolder.signUpUrl
        // A null sign-up URL means the in-app sign-up activity is used instead of an external
        // page.
        if (signUpUrl != null) {
            BaseUIUtil.openUrl(signUpUrl)
        } else {
            SignUpActivity.startSignUp(activity2)
        }
    }

    override fun getLogTag(): String = WelcomeModel.typeKey
}
