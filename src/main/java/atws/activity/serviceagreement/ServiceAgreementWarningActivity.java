/*
 * Hosts a single ServiceAgreementWarningFragment with the intent's extras as arguments, hides the
 * navigation menu, and makes the navigation button go back under a close-style title bar.
 */
package atws.activity.serviceagreement;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

public final class ServiceAgreementWarningActivity extends BaseSingleFragmentActivity<ServiceAgreementWarningFragment> {

    @Override
    public ServiceAgreementWarningFragment createFragment() {
        ServiceAgreementWarningFragment fragment = new ServiceAgreementWarningFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onNavMenuClick(View view) {
        super.onBackPressed();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_close;
    }
}
