/*
 * Activity that hosts a NotificationFragment, refreshes the fragment's tabs after each FYI update,
 * and treats the toolbar's navigation button as a back press.
 */
package atws.activity.fyi;

import android.view.View;

import atws.app.R;

public final class NotificationActivity extends BaseNotificationActivity<NotificationFragment> {

    private void updateTabs() {
        NotificationFragment fragment = fragment();
        if (fragment != null) {
            fragment.updateTabs();
        }
    }

    @Override
    public void onFyisUpdated() {
        super.onFyisUpdated();
        updateTabs();
    }

    @Override
    public void onNavMenuClick(final View view) {
        onBackPressed();
    }

    @Override
    public NotificationFragment createFragment() {
        NotificationFragment fragment = new NotificationFragment();
        // Passing the launch intent's extras as arguments is how the requested notification mode
        // reaches the fragment's tab selection.
        fragment.setArguments( getIntent().getExtras() );

        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_fyi;
    }
}
