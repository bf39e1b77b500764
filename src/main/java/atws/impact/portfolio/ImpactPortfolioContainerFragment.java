/*
 * Sets up the Impact portfolio pager. Tabs use a toggle button layout with titles and descriptions
 * taken from the page adapter, the feedback screen name follows the selected page, and the trade
 * launchpad is hidden on the impact lens page. Each resume creates an account selector button for
 * every toolbar of the host activity; pause and destroy unregister them and empty the list. A page
 * change asks the host to refresh its launchpad button.
 */
package atws.impact.portfolio;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.portfolio.BasePortfolioContainerFragment;
import atws.activity.portfolio.PortfolioPages;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import account.sheet.AccountSelectorButton;

import org.json.JSONException;

import impact.ImpactFeature;

public class ImpactPortfolioContainerFragment extends BasePortfolioContainerFragment<BasePortfolioContainerFragment.PortfolioContainerSubscription> {
    /**
     * Holds the buttons created on resume; it is emptied on pause and destroy, so repeated resumes
     * do not stack duplicates.
     */
    private final List<AccountSelectorButton> m_accountSpinnerHolder = new ArrayList<>();

    @Override
    public boolean enableImpactTradeLaunchpad() {
        // The impact lens page hides the launchpad even when the base class would allow it.
        return super.enableImpactTradeLaunchpad() && PortfolioPages.IMPACT_LENS != currentSelectedPage();
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_portfolio_container;
    }

    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return m_pageChangeListener;
    }

    @Override
    public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        return (TabLayout.Tab tab, int position) -> {
            BasePortfolioContainerFragment<BasePortfolioContainerFragment.PortfolioContainerSubscription>.PortfolioPagerAdapter adapter = pageAdapter();
            // The custom view is set even without an adapter; in that case only the tab text and
            // description stay unset.
            tab.setCustomView(R.layout.impact_prominent_toggle_tab_button);
            if (adapter != null) {
                tab.setText(adapter.getPageTitle(position));
                tab.setContentDescription(adapter.getPageDescription(position));
            }
        };
    }

    @Override
    public String screenNameForFeedback() {
        PortfolioPages currentSelectedPage = currentSelectedPage();
        // Maps the selected page to a feedback label; any other page, or no page, gives null.
        return (currentSelectedPage == PortfolioPages.POSITIONS)
                ? "Portfolio"
                : (currentSelectedPage == PortfolioPages.IMPACT_LENS)
                        ? "Impact Dashboard"
                        : (currentSelectedPage == PortfolioPages.FIN_LENS)
                                ? "Financial Lens"
                                : null;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // No customization list in Impact.
        return new ArrayList<>();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // A detached fragment gets a null activity and skips button setup; an attached host must
        // be a BaseActivity for the cast to succeed.
        BaseActivity hostActivity = (BaseActivity) getActivity();
        if (hostActivity != null) {
            for (Object toolbar : hostActivity.getTwsToolbars()) {
                // Each toolbar is treated as a view and gets its own selector button, which is
                // tracked so it can be unregistered later.
                m_accountSpinnerHolder.add(new AccountSelectorButton(hostActivity, (View) toolbar));
            }
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Cleanup runs on both pause and destroy; when both happen, the second call finds an empty
        // list and does nothing.
        destroyAccSpinnerHolder();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        ImpactFeature.Companion.showAccountChooser(accessor());
    }

    /**
     * Each button's listener is unregistered before the list is cleared, so no dropped button
     * stays subscribed.
     */
    private void destroyAccSpinnerHolder() {
        for (AccountSelectorButton spinner : m_accountSpinnerHolder) {
            spinner.unregisterListener();
        }
        m_accountSpinnerHolder.clear();
    }

    private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageSelected(int position) {
            try {
                // Every page selection makes the host rebuild its launchpad button, which picks up
                // the page-dependent rule in enableImpactTradeLaunchpad.
                TradeLaunchpadActivity activity = (TradeLaunchpadActivity) getActivity();
                activity.invalidateTradeLaunchpadFAB();
            } catch (ClassCastException e) {
                // A host that is not a trade launchpad activity fails the cast; this is only
                // logged, and the page change goes ahead.
                logger().err("It looks like we started using ImpactPortfolioContainerFragment in a not TradeLaunchpadActivity as well.", e);
            }
        }
    };
}
