/*
 * Hosts the second device authentication help fragment in a LorvaViaActivity. Its controller is an
 * anonymous LorvaViaFragmentHost that creates the help fragment and logs under the registered
 * model id. That host has no model, since createModel returns null, and does nothing on resume or
 * pause.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import app.lorvavia.LorvaViaFragmentHost;
import atws.activity.lorvavia.LorvaViaActivity;
import lorvavia.model.LorvaViaModel;

/**
 * Hosts the second device authentication help screen.
 */
public class LorvaViaSecondAuthHelpActivity extends LorvaViaActivity<LorvaViaFragmentHost<LorvaViaModel, LorvaViaSecondAuthHelpFragment>> {

    /**
     * Registered once when the class loads; the returned id serves as the host's log tag.
     */
    private static final String TRANSACTION_PREFIX = LorvaViaModel.registerModelId("SAHLP");

    @Override
    public boolean allowedToShow() {
        // The screen may always be shown, with no further check.
        return true;
    }

    @Override
    public LorvaViaFragmentHost<LorvaViaModel, LorvaViaSecondAuthHelpFragment> createController(Bundle savedInstanceState, final LorvaViaActivity activity, int containerId) {
        return new LorvaViaFragmentHost<LorvaViaModel, LorvaViaSecondAuthHelpFragment>(savedInstanceState, activity, containerId) {
            @Override
            public String getLogTag() {
                return TRANSACTION_PREFIX;
            }

            @Override
            public LorvaViaSecondAuthHelpFragment createFragment2() {
                return new LorvaViaSecondAuthHelpFragment();
            }

            @Override
            public void onResumeInternal() {
            }

            @Override
            public void onControllerPaused() {
            }

            @Override
            public LorvaViaModel createModel() {
                return null;
            }
        };
    }
}
