/*
 * Hosts a single MtaFragment and sends each exit path through the fragment's navigateAway: back
 * press, nav menu tap and search tap. The follow-up action is passed in as a Runnable. Whether the
 * screen counts as a navigation root, and how the nav menu button behaves, depend on openInRoot().
 * Subscription handling is delegated to the fragment.
 */
package atws.activity.mta;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootable;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.ContractIntents;

import debug.ping.NavigationListener;

public class MtaActivity extends BaseSingleFragmentActivity<MtaFragment> implements NavigationListener, NavigationRootable {

    @Override
    public MtaFragment createFragment() {
        // The fragment takes the launching intent's extras as its arguments.
        MtaFragment fragment = new MtaFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // The real back action runs only when the fragment invokes the callback, so the fragment
        // decides when the screen is left.
        fragment().navigateAway(() -> MtaActivity.super.onBackPressed());
    }

    @Override
    public void navigateAway(Runnable runnable) {
        mtaFragment().navigateAway(runnable);
    }

    @Override
    public void onNavMenuClick(View view) {
        // Opened in root, the nav menu works normally; otherwise the button acts as back and still
        // passes through the fragment's navigateAway.
        if (openInRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        // The contract search screen starts only after the fragment lets the user leave.
        return v -> navigateAway(() -> startActivity(ContractIntents.baseIntent(MtaActivity.this)));
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        return mtaFragment().getSubscription();
    }

    private MtaFragment mtaFragment() {
        return fragment();
    }
}
