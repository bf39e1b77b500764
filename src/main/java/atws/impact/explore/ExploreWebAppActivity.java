/*
 * Hosts an explore web fragment and keeps its header in step with account changes. The intent
 * extras drive this class: they are copied into the fragment, they give the feedback screen name,
 * and they decide whether this is the explore root. A non-root screen changes its container type
 * before base creation, pins its toolbar height and shows no FYI button. An account listener is
 * live between onResumeGuarded and onPause and rebuilds the header on each change.
 */
package atws.impact.explore;

import account.AccountSelectionAdapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

import control.Control;

import app.resources.AndroidResources;

public final class ExploreWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<ExploreContainerFragment> {

    @Override
    public void onCreateGuarded(Bundle b) {
        // The container type is set before super.onCreateGuarded so the base setup runs with it;
        // root screens keep the default type.
        if (!ExploreContainerFragment.Companion.isExploreRoot(getIntent().getExtras())) {
            setRootContainerType(BaseActivity.ContainerType.IMPACT);
        }
        super.onCreateGuarded(b);
    }

    private final AccountSelectionAdapter m_accountListener = new AccountSelectionAdapter() {
        @Override
        public void onAccountsChanged() {
            setupHeader();
        }
    };

    public final AccountSelectionAdapter getM_accountListener() {
        return m_accountListener;
    }

    @Override
    public void onPause() {
        // Removal here pairs with registration after super.onResumeGuarded, so header rebuilds
        // from account changes happen only while the screen is resumed.
        Control.getInstance().removeAccountListener(m_accountListener);
        super.onPause();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        Control.getInstance().addAccountListener(m_accountListener);
    }

    @Override
    public String screenNameForFeedback() {
        return ExploreContainerFragment.Companion.getScreenName(getIntent().getExtras());
    }

    @Override
    public void setupHeader() {
        ExploreContainerFragment fragment = fragment();
        // With no fragment yet, title and toolbar behavior are skipped, but navigation and search
        // are still set up.
        if (fragment != null) {
            setTitle(fragment.getTitle(), fragment.getTitleView());
            setBehaviors(fragment.toolbarBehavior(), true);
        }

        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            // Root screens get the default navigation drawable, all others a back arrow.
            toolbar.setNavigationType(isNavigationRoot() ? TwsToolbar.defaultNavigationDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
            if (!ExploreContainerFragment.Companion.isExploreRoot(getIntent().getExtras())) {
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                if (params != null) {
                    // Non-root screens take the standard action bar height from the dimension
                    // resource.
                    params.height = AndroidResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
                }
            }
        }
        setSearchVisibility(View.GONE);
    }

    @Override
    public boolean showHeaderFyiButton() {
        return ExploreContainerFragment.Companion.isExploreRoot(getIntent().getExtras());
    }

    @Override
    public ExploreContainerFragment createFragment() {
        ExploreContainerFragment c = new ExploreContainerFragment();
        c.setArguments(getIntent().getExtras());
        return c;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_impact_dashboard;
    }
}
