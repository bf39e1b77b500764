package atws.impact.contractdetails3;

import android.os.Bundle;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.global.contractdetails3.GTContractDetailsFragment;

import control.AllowedFeatures;

/**
 * Contract details of the Impact builds: hosts the build's contract details fragment (Global
 * Trader's, else Impact's). The launching intent's extras become the fragment's arguments.
 */
public class ImpactContractDetailsActivity extends BaseSingleFragmentActivity<ContractDetailsFragment> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // the fragment's own top panel has the back button and the title
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public ContractDetailsFragment createFragment() {
        ContractDetailsFragment fragment = AllowedFeatures.isGlobalTrader() ? new GTContractDetailsFragment() : new ImpactContractDetailsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // the fragment consumes the back press while its popup shows
        ContractDetailsFragment fragment = (ContractDetailsFragment) getFragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean supportsTooltips() {
        // the fragment shows its top panel's popup over the screen's content (a FrameLayout)
        return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
