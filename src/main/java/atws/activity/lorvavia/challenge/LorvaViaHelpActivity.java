/*
 * Help screen activity. Its host has no model, empty resume and pause hooks, and a new
 * LorvaViaHelpFragment as its content. The log tag is the model id registered under "HLP" when the
 * class loads. allowedToShow always returns true, so the help page can open.
 */
package atws.activity.lorvavia.challenge;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;

import app.lorvavia.LorvaViaFragmentHost;

import lorvavia.model.LorvaViaModel;

public class LorvaViaHelpActivity extends LorvaViaActivity<LorvaViaFragmentHost<LorvaViaModel, LorvaViaHelpFragment>> {

    /**
     * Registered once, during class initialization, and shared by every host this activity
     * creates.
     */
    private static final String TRANSACTION_PREFIX = LorvaViaModel.registerModelId("HLP");

    @Override
    public boolean allowedToShow() {
        return true;
    }

    @Override
    public LorvaViaFragmentHost<LorvaViaModel, LorvaViaHelpFragment> createController(Bundle bundle, LorvaViaActivity controllerHost, int controllerId) {
        return new LorvaViaFragmentHost<LorvaViaModel, LorvaViaHelpFragment>(bundle, controllerHost, controllerId) {

            @Override
            public LorvaViaModel createModel() {
                // The help page shows only static text, so the host gets no model.
                return null;
            }

            @Override
            public String getLogTag() {
                return TRANSACTION_PREFIX;
            }

            @Override
            public void onResumeInternal() {
            }

            @Override
            public void onControllerPaused() {
            }

            @Override
            public LorvaViaHelpFragment createFragment2() {
                return new LorvaViaHelpFragment();
            }
        };
    }
}
