/*
 * Single-fragment host for ScannersListFragment, with config menu items taken from the fragment.
 * Its chrome depends on openInRoot(). As a navigation root it uses the plain 3-dot title, opens
 * the nav menu on a nav click, and is opaque. Otherwise it shows back and search buttons, treats a
 * nav click as back, and reports itself as transparent.
 */
package atws.activity.scanners;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootable;
import atws.activity.base.ActivityMarker;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;

import java.util.List;

public class ScannersListActivity extends BaseSingleFragmentActivity<ScannersListFragment> implements NavigationRootable, ActivityMarker {

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        return fragment().configItemsList();
    }

    @Override
    public int customTitleLayoutId() {
        return openInRoot() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onNavMenuClick(View view) {
        if (openInRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    @Override
    public ScannersListFragment createFragment() {
        return new ScannersListFragment();
    }

    /**
     * Should window be halftransparent or full screen.
     */
    @Override
    public boolean isTransparent() {
        return !openInRoot();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
