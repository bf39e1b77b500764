/*
 * Launches the enable-user flow keyed by a session id, either from an Android VIEW intent carrying
 * a URI or from an explicit intent carrying a prepared argument bundle. createController checks
 * the allowed-feature flags, turns the intent into a bundle through the controller's static bundle
 * builders, and hands that bundle to a new LorvaViaEnableUserController. createStartIntent and
 * startSIdEnableUseActivity build the explicit intents that createController later reads back
 * under the same ARGUMENTS key. The activity asks to run in its own task.
 */
package atws.activity.lorvavia.enableuser.sessionid;

import AlvoVik.IPlatformAccessor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;

import control.Control;

import lorvavia.LorvaViaEnableUserController;

import lorvavia.model.LorvaViaModel;

import utils.CommonUtils2;

public class LorvaViaSIdEnableUserActivity extends LorvaViaActivity<LorvaViaEnableUserController> {

    /**
     * Extra key shared by the two static launchers and createController; both sides must use it
     * for the argument bundle to be found.
     */
    private static final String ARGUMENTS = "atws.activity.lorvavia.enableuser.sessionid.Arguments";

    @Override
    public LorvaViaEnableUserController createController(Bundle savedInstanceState, LorvaViaActivity lorvaViaActivity, int fragmentContainerId) {
        CommonUtils2.logDebug("LorvaViaActivationActivity.createController(...)");
        Bundle bundle = null;
        final IPlatformAccessor platformAccessor = LorvaViaModel.getApp().getPlatformAccessor();

        // Java binds && before ||, so this passes when opened in root with menu enabling allowed,
        // or whenever general enabling is allowed; the second flag alone is enough either way.
        if (openInRoot() && Control.getInstance().getAllowedFeatures().isEnableUserFromMenuAllowed(platformAccessor)
                || Control.getInstance().getAllowedFeatures().isEnableUserAllowed(platformAccessor)) {
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                // EnableUser Activity is started by Android itself (implicit Intent).
                final Uri uri = getIntent().getData();
                CommonUtils2.logDebug("LorvaViaSIdEnableUserActivity.createController(...) Implicit intent - uri = " + uri);
                bundle = LorvaViaEnableUserController.bundleFromUri(uri);
            } else {
                // EnableUser Activity is started by our own Activity (explicit Intent).
                CommonUtils2.logDebug("LorvaViaSIdEnableUserActivity.createController(...) - Explicit Intent");
                bundle = getIntent().getBundleExtra(ARGUMENTS);
                if (bundle == null) {
                    CommonUtils2.logErrorMessage("LorvaViaSIdEnableUserActivity isn't started by Implicit Intent and doesn't have arguments in Intent.");
                }
            }
        } else {
            if (openInRoot()) {
                CommonUtils2.logWarning("IB Key/EnableUser via SessionId is started from NavMenu, but it isn't allowed by AllowedFeatures");
            } else {
                CommonUtils2.logWarning("IB Key/EnableUser via SessionId is started (NOT from NavMenu), but it isn't allowed.");
            }
        }

        // Reached when the feature flags refuse the flow, the explicit intent lacks ARGUMENTS, or
        // bundleFromUri yields null. The activity is finished, yet a controller is still built
        // from a bundle with a null session id, so createController returns one in every case.
        if (bundle == null) {
            // Close the unsupported Activity.
            finish();
            // Bundle without a session id.
            bundle = LorvaViaEnableUserController.bundleFromSessionId(null);
            CommonUtils2.logWarning("IB Key/EnableUser via SessionId is started, but it is not supported or missing data to start. Finishing.");
        }
        return new LorvaViaEnableUserController(savedInstanceState, lorvaViaActivity, fragmentContainerId, bundle);
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        setTitle(LorvaViaEnableUserActivity.getDefTitle());
        super.onCreateGuarded(savedInstanceState);
    }

    /**
     * Returns null when the URI yields no bundle, so callers must check before starting the
     * intent.
     */
    public static Intent createStartIntent(Context context, Uri uri) {
        Bundle launchBundle = LorvaViaEnableUserController.bundleFromUri(uri);
        if (launchBundle != null) {
            Intent intent = new Intent(context, LorvaViaSIdEnableUserActivity.class);
            intent.putExtra(ARGUMENTS, launchBundle);
            return intent;
        }
        return null;
    }

    /**
     * Always attaches a bundle, even for a null sessionId; createController then passes it through
     * unchanged on the explicit-intent path.
     */
    public static void startSIdEnableUseActivity(Context context, String sessionId) {
        Intent intent = new Intent(context, LorvaViaSIdEnableUserActivity.class);
        intent.putExtra(ARGUMENTS, LorvaViaEnableUserController.bundleFromSessionId(sessionId));
        context.startActivity(intent);
    }
}
