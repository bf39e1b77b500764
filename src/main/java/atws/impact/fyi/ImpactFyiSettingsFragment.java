/*
 * Supplies the Impact FYI settings page as the logic object of the shared FYI settings fragment,
 * built from this fragment and any saved instance state.
 */
package atws.impact.fyi;

import android.os.Bundle;

import atws.activity.fyi.BaseFyiSettingsFragment;
import atws.shared.fyi.BaseFyiSettingsLogic;

import app.impact.fyi.ImpactFyiSettingsPage;

public final class ImpactFyiSettingsFragment extends BaseFyiSettingsFragment {

    @Override
    public BaseFyiSettingsLogic createLogic(Bundle savedInstanceState) {
        return new ImpactFyiSettingsPage(this, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
