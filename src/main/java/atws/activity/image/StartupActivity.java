/*
 * Concrete startup screen: it shows StartupFragment, continues the launch through the static
 * continueAppLaunch, and sets the loadscreen window background after the base creation.
 */
package atws.activity.image;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.app.R;

public class StartupActivity extends BaseStartupActivity {

    @Override
    public void continueAppLaunchInt() {
        continueAppLaunch(this);
    }

    @Override
    public Fragment createFragment() {
        return new StartupFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setWindowBackground(R.drawable.loadscreen);
    }
}
