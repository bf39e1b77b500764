/*
 * Hosts one AccountFragment and changes its window behaviour depending on openInRoot(). Opened as
 * a navigation root, it uses the 3-dot title layout, is opaque, and leaves nav menu clicks to the
 * superclass. Otherwise it uses the back/search title layout, is transparent, and treats a nav
 * click as back. The config menu items come from the fragment.
 */
package atws.activity.account;

import android.view.View;

import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootable;
import androidx.lifecycle.runtime.R;
import atws.shared.activity.configmenu.PageConfigContext;

import java.util.List;

public class AccountActivity extends BaseSingleFragmentActivity implements ActivityMarker, NavigationRootable
{
    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // The cast relies on fragment() returning the AccountFragment built by createFragment.
        return ((AccountFragment)this.fragment()).configItemsList();
    }
    
    @Override
    public BaseActivityDelegate createFragment() {
        final AccountFragment accountFragment = new AccountFragment();
        // The launching intent's extras become the fragment arguments, so callers configure the
        // fragment through the intent.
        accountFragment.setArguments(this.getIntent().getExtras());
        return accountFragment;
    }
    
    @Override
    public int customTitleLayoutId() {
        int n;
        if (this.openInRoot()) {
            n = R.layout.window_title_privacy_3dot;
        }
        else {
            n = R.layout.window_title_privacy_back_search_3dot;
        }
        return n;
    }
    
    @Override
    public boolean isNavigationRoot() {
        return this.openInRoot();
    }
    
    @Override
    public boolean isTransparent() {
        // XOR with true negates the value: the activity is transparent exactly when it is not
        // opened at root.
        return this.openInRoot() ^ true;
    }
    
    @Override
    public void onNavMenuClick(final View view) {
        if (this.openInRoot()) {
            super.onNavMenuClick(view);
        }
        else {
            this.onBackPressed();
        }
    }
    
    @Override
    public boolean supportsTheming() {
        return true;
    }
}
