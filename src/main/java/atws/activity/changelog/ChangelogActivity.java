/*
 * Shows one changelog fragment full screen, built with an empty arguments bundle. The navigation
 * menu and trade launchpad are turned off, and theming and wide-screen support are on.
 */
package atws.activity.changelog;

import android.os.Bundle;

import atws.activity.base.BaseSingleFragmentActivity;

public final class ChangelogActivity extends BaseSingleFragmentActivity<ChangelogFragment> {
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Set before the base onCreateGuarded runs, so the full-screen flag is already in place
        // during the base setup.
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public ChangelogFragment createFragment() {
        return ChangelogFragment.Companion.newInstance(new Bundle());
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
