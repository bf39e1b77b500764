/*
 * Main portfolio activity that hosts a PortfolioContainerFragment, passing the intent extras to it
 * as arguments.
 */
package atws.activity.portfolio;

import atws.shared.activity.configmenu.PageConfigContext;

import app.ui.RootActivity;

import java.util.List;

/**
 * Main portfolio activity.
 */
public class PortfolioContainerActivity extends BasePortfolioContainerActivity<PortfolioContainerFragment> {

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // The fragment's config items replace the inherited ones whenever the fragment exists.
        List contexts = super.configItemsList();
        PortfolioContainerFragment containerFragment = fragment();
        return containerFragment != null ? containerFragment.configItemsList() : contexts;
    }

    @Override
    public RootActivity description() {
        return new RootActivity<PortfolioContainerActivity>(PortfolioContainerActivity.class);
    }

    @Override
    public PortfolioContainerFragment createFragment() {
        PortfolioContainerFragment fragment = new PortfolioContainerFragment();
        // Intent extras become fragment arguments, so launch options reach the fragment.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

}
