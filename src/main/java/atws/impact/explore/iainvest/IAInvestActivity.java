/*
 * A web app activity hosting IAInvestFragment, built from the intent extras. It is never a
 * navigation root, supports theming and turns off the trade launchpad.
 */
package atws.impact.explore.iainvest;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;

public final class IAInvestActivity extends RestWebAppActivity<IAInvestFragment> {

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public IAInvestFragment createFragment() {
        IAInvestFragment f = new IAInvestFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }
}
