/*
 * Base for single-fragment preference activities whose navigation depends on openInRoot. When
 * openInRoot is true, the activity is a navigation root, the toolbar shows the default navigation
 * drawable and the nav button does the superclass menu action. Otherwise the toolbar shows a back
 * arrow and the nav button acts as back.
 */
package atws.activity.config;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.NavigationRootable;
import atws.shared.ui.TwsToolbar;

public abstract class PreferenceFragmentActivity<U extends BaseActivityDelegate> extends BaseSingleFragmentActivity<U> implements NavigationRootable {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);

        getTwsToolbar().setNavigationType(isNavigationRoot() ? TwsToolbar.defaultNavigationDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public void onNavMenuClick(View view) {
        if (openInRoot()) {
            super.onNavMenuClick(view);
        } else {
            super.onBackPressed();
        }
    }
}
