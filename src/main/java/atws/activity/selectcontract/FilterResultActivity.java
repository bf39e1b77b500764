/*
 * Single-fragment activity that hosts FilterResultFragment. It has a back-style title, supports
 * theming and hides the navigation menu. Its toolbar navigation acts as the back button.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

public class FilterResultActivity extends BaseSingleFragmentActivity {
    @Override
    public BaseActivityDelegate createFragment() {
        return new FilterResultFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Base creation runs first; the back listener is attached to the toolbar afterwards.
        super.onCreateGuarded(savedInstanceState);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofeedback_back;
    }
}
