/*
 * Hosts the landing screen offered during login and leaves as soon as authentication has already
 * passed or later succeeds. Both onCreateGuarded and onResumeGuarded ask AuthLogic first and
 * return early when it reports a pass, so the base setup and the login subscription's resume
 * notice are skipped; onAuthenticationOk finishes the screen when the subscription reports
 * success.
 */
package atws.activity.lorvavia.landing;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.login.LoginAuthListener;
import atws.app.R;
import atws.shared.auth.AuthLogic;
import atws.shared.util.ThemeUtils;

import app.platform.ClientController;

import control.AllowedFeatures;

public class LorvaViaLandingActivity extends LorvaViaActivity<LorvaViaLandingController> implements LoginAuthListener {

    @Override
    public LorvaViaLandingController createController(Bundle savedInstanceState, LorvaViaActivity lorvaViaActivity, int fragmentContainerId) {
        return new LorvaViaLandingController(savedInstanceState, lorvaViaActivity, fragmentContainerId);
    }

    @Override
    public int getThemeId() {
        // Impact builds keep the base theme; other builds pick the dark or light transparent-title
        // landing theme from the current mode.
        if (AllowedFeatures.isImpact()) {
            return super.getThemeId();
        } else {
            return ThemeUtils.isDarkMode(this) ? R.style.LorvaViaThemeDarkTransparentTitle_Landing : R.style.LorvaViaThemeLightTransparentTitle_Landing;
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_notitle_nofyi_back;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        if (finishIfAlreadyAuthenticated()) return;
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onResumeGuarded() {
        if (finishIfAlreadyAuthenticated()) return;
        // The login subscription hears about the resume before the base resume handling runs.
        ClientController.getInstance().getLoginSubscription().onLandingResumed();
        super.onResumeGuarded();
    }

    private boolean finishIfAlreadyAuthenticated() {
        return AuthLogic.abortIfAlreadyPassed(ClientController.getInstance().getLoginSubscription().getAuthProcessor(), this);
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    public boolean fromLoginActivity() {
        return true;
    }
}
