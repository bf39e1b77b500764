/*
 * Hosts a single ImpactQuotesFragment built from the launching intent's extras, takes the window
 * title from that fragment on each resume, and turns the navigation button into a back action
 * unless the screen was opened as the navigation root.
 */
package atws.impact.quotes;

import android.content.Intent;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

public class ImpactQuotesActivity extends BaseSingleFragmentActivity<ImpactQuotesFragment> {

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The title is set before refreshToolbar so the refreshed toolbar shows the fragment's
        // title.
        setTitle(fragment().getTitle());
        refreshToolbar();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_notitle_priv_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onNavMenuClick(View v) {
        // At the navigation root the base class handles the tap; anywhere else the button behaves
        // like the back key.
        if (isNavigationRoot()) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }

    @Override
    public ImpactQuotesFragment createFragment() {
        ImpactQuotesFragment fragment = new ImpactQuotesFragment();
        Intent intent = getIntent();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }

    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
