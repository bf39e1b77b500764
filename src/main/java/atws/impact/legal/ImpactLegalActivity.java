/*
 * Shows Impact legal content in a REST web-app activity hosting an ImpactLegalFragment, with a
 * back-only title bar, theming enabled and the trade launchpad turned off.
 */
package atws.impact.legal;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.app.R;

public final class ImpactLegalActivity extends RestWebAppActivity<ImpactLegalFragment> {

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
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
    public ImpactLegalFragment createFragment() {
        return new ImpactLegalFragment();
    }
}
