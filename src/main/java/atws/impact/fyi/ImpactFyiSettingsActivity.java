/*
 * Hosts the Impact FYI settings screen as a single fragment, with a back-only title bar, theming,
 * and no trade launchpad, header FYI button or options menu. On both create and resume it asks the
 * session controller whether needsRoRwSwitch holds. If it does, the activity finishes itself and
 * starts that switch with an intent for this same class.
 */
package atws.impact.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

import app.navigation.AppPlatformHolder;

public class ImpactFyiSettingsActivity extends BaseSingleFragmentActivity {
    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public BaseActivityDelegate createFragment() {
        return new ImpactFyiSettingsFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // finish() only schedules the close, so the rest of this method still runs and the toolbar
        // listener below is set even when a switch was started.
        if (AppPlatformHolder.getSessionController().needsRoRwSwitch()) {
            finish();
            roRwSwitchLogic().startRoRwSwitch(new Intent(this, getClass()));
        }
        // The toolbar's navigation view acts as a back button, sending taps to onBackPressed.
        getTwsToolbar().getNavigationView().setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onResumeGuarded() {
        // Repeats the create-time check on every resume, so a switch requirement that arises while
        // the screen is in the background is also caught.
        if (AppPlatformHolder.getSessionController().needsRoRwSwitch()) {
            finish();
            roRwSwitchLogic().startRoRwSwitch(new Intent(this, getClass()));
        }
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    /**
     * Returning false keeps Android from showing an options menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
