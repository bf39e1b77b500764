/*
 * Hosts one portfolio container fragment and turns on wide-screen, tooltip and theming support
 * with an empty config menu. openInRoot() decides whether the page is a navigation root, which
 * picks the title layout and what the nav menu button does. Search clicks, window focus changes
 * and page switches are passed on to the hosted fragment.
 */
package atws.activity.portfolio;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.Describable;
import atws.activity.base.NavigationRootable;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;

import app.ui.RootActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePortfolioContainerActivity<FragT extends BasePortfolioContainerFragment> extends BaseSingleFragmentActivity<FragT> implements NavigationRootable, Describable, PortfolioPageSwitcher {

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // Returns a new empty list on each call.
        return new ArrayList<>();
    }

    @Override
    public int customTitleLayoutId() {
        // Root and non-root pages use different title layouts, both chosen from
        // isNavigationRoot().
        return isNavigationRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_search_3dot;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        // The fragment gets the default listener and may return its own; a null return keeps the
        // default.
        View.OnClickListener searchClickListener = super.getSearchClickListener();
        View.OnClickListener listener = ((BasePortfolioContainerFragment) fragment()).getSearchClickListener(searchClickListener);
        return listener != null ? listener : searchClickListener;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onNavMenuClick(View buttonView) {
        // On a non-root page the nav button acts as back instead of opening the menu.
        if (!isNavigationRoot()) {
            onBackPressed();
        } else {
            super.onNavMenuClick(buttonView);
        }
    }

    @Override
    public abstract RootActivity description();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The base class handles the focus change first, then the fragment is told.
        super.onWindowFocusChanged(hasFocus);
        ((BasePortfolioContainerFragment) fragment()).onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean switchToPortfolioPage(PortfolioPageNames page, boolean isUserAction) {
        BasePortfolioContainerFragment fragment = (BasePortfolioContainerFragment) fragment();
        // With no fragment attached yet, the switch is reported as not done by returning false.
        return fragment != null ? fragment.switchToPortfolioPage(page, isUserAction) : false;
    }
}
