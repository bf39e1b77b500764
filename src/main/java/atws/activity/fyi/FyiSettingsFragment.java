/*
 * Concrete FYI settings screen that supplies a FyiSettingsLogic built from this fragment and its
 * arguments; the rest of its behaviour comes from BaseFyiSettingsFragment.
 */
package atws.activity.fyi;

import android.os.Bundle;

import atws.shared.fyi.FyiSettingsLogic;

public final class FyiSettingsFragment extends BaseFyiSettingsFragment {

    @Override
    public FyiSettingsLogic createLogic(Bundle args) {
        return new FyiSettingsLogic(this, args);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
