/*
 * Hosts the Impact portfolio container fragment, which is built from the intent extras. It uses
 * its own title layout, resets the title from the fragment on every resume, and describes itself
 * as a root activity of this class.
 */
package atws.impact.portfolio;

import atws.activity.portfolio.BasePortfolioContainerActivity;
import atws.app.R;

import app.ui.RootActivity;

public class ImpactPortfolioContainerActivity extends BasePortfolioContainerActivity<ImpactPortfolioContainerFragment> {

    @Override
    public boolean enableImpactTradeLaunchpad() {
        // The launchpad shows only when this activity is the navigation root and both the base
        // activity and the fragment allow it; for example, the fragment refuses on the impact lens
        // page.
        return isNavigationRoot() && super.enableImpactTradeLaunchpad() && fragment().enableImpactTradeLaunchpad();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Always show the title and subtitle
        setTitle(fragment().getTitle(), fragment().getTitleView());
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_portfolio_container;
    }

    @Override
    public ImpactPortfolioContainerFragment createFragment() {
        ImpactPortfolioContainerFragment fragment = new ImpactPortfolioContainerFragment();
        // The intent extras are passed on unchanged as the fragment's arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public RootActivity description() {
        return new RootActivity<>(ImpactPortfolioContainerActivity.class);
    }
}
