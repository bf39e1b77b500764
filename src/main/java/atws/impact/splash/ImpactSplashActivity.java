/*
 * Startup splash activity that shows ImpactSplashFragment and chooses its theme, status bar color
 * and window background from the enabled features.
 */
package atws.impact.splash;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.image.BaseStartupActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import control.AllowedFeatures;

public final class ImpactSplashActivity extends BaseStartupActivity {
    @Override
    public void continueAppLaunchInt() {
        continueAppLaunch(this);
    }

    @Override
    public Fragment createFragment() {
        return new ImpactSplashFragment();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int getThemeId() {
        // Partner-only global-trader builds get a dedicated light login theme, and every other
        // build keeps the base theme.
        return AllowedFeatures.isPartnerGlobalTraderOnly() ?
                R.style.Theme_ImpactBase_Light_HSBC_Login :
                super.getThemeId();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Requested before the base onCreateGuarded, since window features generally have to be
        // set before content is added.
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);

        // Global trader tints the status bar with the title background color, passes the inverse
        // of dark mode, and uses the splash background. Every other build uses colorPrimary,
        // passes false, and uses the gradient background.
        if (AllowedFeatures.isGlobalTrader()) {
            int statusBarColor = BaseUIUtil.getThemeColor(this, R.attr.windowTitleBG);
            tintStatusBar(statusBarColor, !ThemeUtils.isDarkMode(this));
            getWindow().setBackgroundDrawableResource(R.drawable.splash_background);
        } else {
            int statusBarColor = BaseUIUtil.getThemeColor(this, R.attr.colorPrimary);
            tintStatusBar(statusBarColor, false);
            getWindow().setBackgroundDrawableResource(R.drawable.impact_gradient);
        }
    }
}
