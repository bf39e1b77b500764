/*
 * Hosts a RatingFragment in a single-fragment activity with a back-arrow title bar; the navigation
 * button calls onBackPressed, and theming is turned on.
 */
package atws.activity.rating;

import android.os.Bundle;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

public class RatingActivity extends BaseSingleFragmentActivity {

    @Override
    public BaseActivityDelegate createFragment() {
        return new RatingFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
