/*
 * An abstract single-fragment activity that hosts a web-app container with an account selector and
 * hands most user and lifecycle events to that fragment. The three-dot menu, layout changes, new
 * intents, back presses, nav-menu clicks and privacy-mode setup all go to the fragment when one is
 * attached. Each falls back to, or is combined with, the base activity's handling. Because
 * isNavigationRoot is final and returns false here, closing the web app takes the branch that sets
 * RESULT_OK and finishes the activity.
 */
package atws.activity.melneno.restapiwebapp;

import android.content.Intent;
import android.view.View;

import atws.activity.base.BackPressHandler;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootable;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;

abstract public class BaseLeafWebActivityAccountSelectorAware<Frag extends BaseContainerForWebAppWithAccountSelector> extends BaseSingleFragmentActivity<Frag> implements NavigationRootable, BackPressHandler {

    @Override
    public void beforeThreeDotMenuAction() {
        // The base activity's handling runs first, then the fragment's, so the fragment sees any
        // state the base prepared.
        super.beforeThreeDotMenuAction();
        BaseContainerForWebAppWithAccountSelector fragment = fragment();
        if (fragment != null) {
            fragment.beforeThreeDotMenuAction();
        }
    }

    @Override
    public void finishWebAppActivity() {
        // Since isNavigationRoot is fixed to false in this class, this check picks the
        // result-and-finish branch for every subclass.
        if (isNavigationRoot()) {
            NavigationDrawerHelper.finishNavigationRoot(this, navigationDrawer());
        } else {
            // An empty intent with RESULT_OK tells the launching activity that the web app closed
            // normally.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public final boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void onBackPressed() {
        BaseContainerForWebAppWithAccountSelector fragment = fragment();
        // The fragment returns true when it handled the back press itself, for example by
        // navigating inside the web app; only false closes the activity. With no fragment
        // attached, the press does nothing.
        if (fragment != null && !fragment.onBackPressed()) {
            finishWebAppActivity();
        }
    }

    @Override
    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        super.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        BaseContainerForWebAppWithAccountSelector fragment = fragment();
        if (fragment != null) {
            fragment.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    @Override
    public void onNavMenuClick(View v) {
        BaseContainerForWebAppWithAccountSelector fragment = fragment();
        if (fragment != null) {
            // null means the fragment consumed the click itself
            Boolean handled = fragment.onNavMenuClick(v);
            // The fragment's answer has three states: false lets the base show its nav menu, and
            // true is treated as a back action.
            if (handled != null) {
                if (!handled) {
                    super.onNavMenuClick(v);
                } else {
                    // This calls the base back handling directly, skipping this class's
                    // onBackPressed, so the fragment is not asked a second time.
                    super.onBackPressed();
                }
            }
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        BaseContainerForWebAppWithAccountSelector fragment = fragment();
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }

    @Override
    public void setupPrivacyMode() {
        BaseContainerForWebAppWithAccountSelector fragment = fragment();
        if (fragment != null) {
            // The fragment decides whether the privacy-mode toggle is enabled, and that overrides
            // the base default.
            setupPrivacyMode(fragment.isPrivacyModeToggleEnabled());
        } else {
            super.setupPrivacyMode();
        }
    }

}
