/*
 * Builds the settings fragment from the launching intent's extras and sends both ways of leaving,
 * the system back action and the toolbar navigation click, into the fragment's saveAndExit instead
 * of the default back handling.
 */
package atws.activity.combo.dalbedex;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

import app.resources.AndroidResources;

/**
 * Hosts a single DalbeDexFragment; both the system back action and the toolbar navigation
 * button save the settings before leaving.
 */
public class DalbeDexActivity extends BaseSingleFragmentActivity {
    public static final int REQUEST_CHAIN_SETTINGS = 666;

    /**
     * Does not call super, so this method does not finish the activity itself; leaving depends on
     * what saveAndExit does. The cast relies on fragment() returning the instance made by
     * createFragment.
     */
    @Override
    public void onBackPressed() {
        ((DalbeDexFragment)fragment()).saveAndExit();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(AndroidResources.getString(R.string.SETTINGS));
        toolbar.getNavigationView().setOnClickListener(this::onClick);
    }

    private void onClick(View view) {
        onBackPressed();
    }

    @Override
    public DalbeDexFragment createFragment() {
        DalbeDexFragment fragment = new DalbeDexFragment();
        // The fragment reads CONIDEX and DEFAULT_SECTION from these arguments, so callers must put
        // them in the intent extras.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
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
