/*
 * A secondary quotes screen that hosts a QuotesSearchFragment and is not a navigation root, so its
 * navigation button acts as back; search clicks, tooltips and the options menu are turned off.
 */
package atws.activity.quotes;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import atws.app.R;

public class QuotesSearchActivity extends QuotesActivity {

    @Override
    public View.OnClickListener getSearchClickListener() {
        // no search click handling on this screen
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        View headerLabel = findViewById(R.id.header_label);
        if (headerLabel != null) {
            // Clears the header label's background; layouts without that label are skipped.
            headerLabel.setBackgroundDrawable(null);
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onNavMenuClick(View v) {
        onBackPressed();
    }

    @Override
    public BaseRegularQuotesFragment createFragment() {
        QuotesSearchFragment fragment = new QuotesSearchFragment();
        // The fragment receives the launching intent's extras, so its getArguments sees the same
        // keys the intent carried.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean supportsTooltips() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
