/*
 * Hosts a single ServiceAgreementFragment with no navigation menu, handing it the launching
 * intent's extras as arguments. The navigation button goes back, and the title uses the default
 * back layout.
 */
package atws.activity.serviceagreement;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

public final class ServiceAgreementActivity extends BaseSingleFragmentActivity<ServiceAgreementFragment> {

    @Override
    public ServiceAgreementFragment createFragment() {
        ServiceAgreementFragment fragment = new ServiceAgreementFragment();
        // Extras are null when the intent carried none, and the fragment then gets null arguments.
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
        return R.layout.window_title_default_back;
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable navigationType) {
        super.setNavigationType(navigationType);
    }
}
