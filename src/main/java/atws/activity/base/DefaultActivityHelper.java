package atws.activity.base;

import android.view.View;

import atws.activity.navmenu.NavMenuBase;
import atws.activity.navmenu.accountmenu.AccountNavigationDrawer;

/**
 * The activity logic outside Impact: the navigation menu is the account navigation drawer.
 */
public class DefaultActivityHelper extends BaseActivityLogic {

    public DefaultActivityHelper(ActivityHost host) {
        super(host);
    }

    @Override
    public NavMenuBase createNavMenu(View menuParent, BaseActivity activity) {
        return new AccountNavigationDrawer(menuParent, activity);
    }
}
