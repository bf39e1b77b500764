/*
 * Full-screen activity that hosts a single ImpactListFragment and hands it the launching intent's
 * extras as its arguments. It hides the navigation menu and opts into theming and wide-screen
 * layouts.
 */
package atws.impact.list;

import android.os.Bundle;

import atws.activity.base.BaseSingleFragmentActivity;

public final class ImpactListActivity extends BaseSingleFragmentActivity<ImpactListFragment> {
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The full-screen feature is set before the base onCreateGuarded runs.
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public ImpactListFragment createFragment() {
        ImpactListFragment impactListFragment = new ImpactListFragment();
        impactListFragment.setArguments(getIntent().getExtras());
        return impactListFragment;
    }

    @Override
    public boolean allowShowNavMenu() {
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
