/*
 * Hosts ImpactTransactionHistoryFragment on a single-fragment screen. The intent extras are passed
 * to the fragment as its arguments. After creation, each toolbar's navigation button triggers back
 * and the toolbar gets the transaction history title. The remaining overrides turn off the nav
 * menu and launchpad and turn on theming and wide-screen support.
 */
package atws.impact.transactionhistory;

import android.os.Bundle;
import android.widget.TextView;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

public class ImpactTransactionHistoryActivity extends BaseSingleFragmentActivity<ImpactTransactionHistoryFragment> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Runs after super so that the toolbars already exist.
        for (TwsToolbar toolbar :getTwsToolbars()) {
            toolbar.getNavigationView().setOnClickListener(v -> onBackPressed());

            TextView titleText = (TextView) toolbar.findViewById(R.id.title_text);
            // Some toolbar layouts have no title view, so null is skipped.
            if(titleText != null) {
                titleText.setText(R.string.NAVMENU_TRANSACTION_HISTORY);
            }
        }
    }

    @Override
    public ImpactTransactionHistoryFragment createFragment() {
        ImpactTransactionHistoryFragment fragment = new ImpactTransactionHistoryFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_account_chooser;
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
