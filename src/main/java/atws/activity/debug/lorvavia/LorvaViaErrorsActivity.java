/*
 * Debug activity that hosts a LorvaViaErrorsController, which is created through createController.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;

import app.locale.LocalizedStrings;
import atws.activity.lorvavia.LorvaViaActivity;

/**
 * Debug activity listing LorvaVia errors.
 */
public class LorvaViaErrorsActivity extends LorvaViaActivity<LorvaViaErrorsController> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Replaces the ${keyApp} key in the current title before the base setup runs.
        setTitle(LocalizedStrings.substituteKeys(getTitle().toString(), "${keyApp}"));
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public LorvaViaErrorsController createController(Bundle savedInstanceState, LorvaViaActivity activity, int baseId) {
        return new LorvaViaErrorsController(savedInstanceState, activity, baseId);
    }
}
