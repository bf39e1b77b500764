/*
 * Hosts the UUID recovery flow. createStartIntent packs the recovery arguments, with the fallback
 * flag, into the intent, and createController unpacks them for a LorvaViaUuidRecoveryController.
 * If the activity is reached on an incorrect startup, it restarts the app when the stored
 * UUID-changed flag is set and otherwise only logs.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.lorvavia.recovery.LorvaViaUuidRecoveryController;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.TwsPersistentSettings;

import utils.CommonUtils2;

public class LorvaViaUuidRecoveryActivity extends LorvaViaActivity {

    /**
     * Extra key holding the argument bundle built by LorvaViaRecoveryController.createArguments;
     * createController reads it back under the same key.
     */
    private static final String ARGUMENTS = "atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity.Arguments";

    public static void startLorvaViaUuidRecoveryActivity(Context context, boolean fallback) {
        context.startActivity(createStartIntent(context, fallback));
    }

    public static Intent createStartIntent(Context context, boolean fallback) {
        Intent intent = new Intent(context, LorvaViaUuidRecoveryActivity.class);
        intent.putExtra(ARGUMENTS, LorvaViaRecoveryController.createArguments(fallback));
        return intent;
    }

    @Override
    public LorvaViaFragmentController createController(Bundle savedState, LorvaViaActivity activity, int containerId) {
        // Null when the activity was started by an intent without this extra, for example one not
        // built by createStartIntent.
        Bundle args = getIntent().getBundleExtra(ARGUMENTS);
        return new LorvaViaUuidRecoveryController(savedState, activity, containerId, args);
    }
    
    @Override
    public void finishedOnIncorrectStartup() {
        // The app is restarted only when the persistent settings report a changed UUID.
        if (TwsPersistentSettings.instance.isUuidChanged()) {
            CrashHandler.getInstance();
            CrashHandler.restartApp(true);
        } else {
            // unexpected state, only reported
            CommonUtils2.logErrorMessage(
                    "LorvaViaUuidRecoveryActivity wanted to be opened while aTWS was incorrectly started, but Config.isUuidChanged() is false. " +
                    "It is impossible, because LorvaViaUuidRecoveryActivity started after Config.isUuidChanged() is set to true.");
        }
    }
}
