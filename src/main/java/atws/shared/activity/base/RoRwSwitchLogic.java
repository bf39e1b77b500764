/*
 * Routes requests to open a screen, show a dialog or run an action through a read-only to
 * read-write switch. Every static launch path ends in launchIfAuthorized, which either handles the
 * request in place through dispatchOrStart or, depending on client sync, token state and the
 * SsoAction, stores the intent or action as pending on BaseClient and starts the app starter
 * activity. Each instance holds a context provider and a local broadcast receiver, and acts on an
 * upgrade broadcast only when its originator matches this instance's subscription key.
 * handleRoRwUpgradeIntent rebuilds the target activity or dialog from the extras, and release must
 * be called to unregister the receiver and drop the provider.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtil;
import atws.shared.util.ResultCallback;


import app.navigation.AppPlatformHolder;

import ssoserver.SsoAction;

import com.connection.auth2.AlertController;

import utils.CommonUtils2;
import utils.Logger;
import utils.Optional2;

public class RoRwSwitchLogic implements RoRwIntentHandler {
    /**
     * Used as the fallback when the provider is absent; it only logs.
     */
    public final Runnable startRwModeAction = this::startRwModeActivity;
    /**
     * Rewritten by every upgrade broadcast received, so it reflects only the most recent one.
     */
    public boolean handled;
    /**
     * Written as the originator extra on outgoing intents and compared against incoming
     * broadcasts, tying each broadcast to the instance that sent it.
     */
    public final String subscriptionKey;
    /**
     * The identity hash tells instances apart in the log output.
     */
    public final app.text.Logger log = new Logger(getName() + "@" + hashCode());
    /**
     * Becomes empty after release, and every public start method then only logs.
     */
    public Optional2<RoRwSwitchContext> provider;
    public BroadcastReceiver receiver;

    public RoRwSwitchLogic(RoRwSwitchContext roRwSwitchContext) {
        provider = Optional2.of(roRwSwitchContext);
        subscriptionKey = roRwSwitchContext.createSubscriptionKey().getName();
        receiver = new BroadcastReceiver() {

            private void onMissingProvider() {
                log.err(".BroadcastReceiver.onReceive. Context provider is absent");
            }

            private void onRoRwUpgrade(Intent roRwUpgradeIntent, Context context, RoRwSwitchContext ctx) {
                String originator = roRwUpgradeIntent.getStringExtra("atws.base.RO_RW.originator");
                ActivityStateMask states = ctx.states();
                if (CommonUtils2.equalStrings(originator, subscriptionKey)) {
                    // A matching broadcast that arrives while the screen is not visible is logged
                    // and dropped, not queued.
                    if (states.isVisible()) {
                        handleIntent(context, roRwUpgradeIntent);
                    } else {
                        CommonUtils2.logWarning(String.format("onRoRwUpgrade:provider \"%s\" handled RO-RW switch but skipped due current state=\"%s\"",
                                ctx.getActivity(), states));
                    }
                }
                // Set to false on a mismatch, not just left unchanged.
                handled = CommonUtils2.equalStrings(originator, subscriptionKey);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                provider.ifPresentOrElse(ctx -> onRoRwUpgrade(intent, context, ctx), this::onMissingProvider);
            }
        };

        // Registered on the application context for in-process broadcasts only, and stays
        // registered until release.
        LocalBroadcastManager.getInstance(AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext())
                             .registerReceiver(receiver, new IntentFilter("atws.RO_RW_UPGRADE_ACTION"));
    }

    public static void startActivityWithResult(RoRwSwitchContext roRwSwitchContext, Intent intent, Integer requestCode) {
        startActivityWithBundle(roRwSwitchContext, intent, requestCode, null);
    }

    public static void startActivityWithBundle(RoRwSwitchContext roRwSwitchContext, Intent intent, Integer requestCode, Bundle bundle) {
        try {
            // The target class is resolved by name so that the switch intent can carry it together
            // with the original extras, flags, request code and bundle.
            Class<?> roRwActivity = Class.forName(intent.getComponent().getClassName());
            Intent roRwSwitchIntent = RoRwSwitchContext.createSwitchIntent(
                    roRwActivity, intent.getExtras(),
                    roRwSwitchContext.createSubscriptionKey().getName(),
                    intent.getFlags(), requestCode, bundle);
            // The context's own switch logic is passed as the handler, so when no switch is needed
            // the rebuilt intent is handled in place at once.
            launchIfAuthorized(roRwSwitchContext.getActivity(), null, null, roRwSwitchIntent, roRwSwitchContext.roRwSwitchLogic());
        } catch (ClassNotFoundException exception) {
            CommonUtils2.logErrorMessage("RoRwSwitchLogic.startActivity due class was not found in start Intent. " + exception.getMessage());
        }
    }

    public static boolean startFullAuthProcedure(Context caller) {
        try {
            if (caller != null) {
                // Both pending arguments are null, so nothing is stored on BaseClient for the
                // starter to replay.
                Intent intent = createRoRwIntent(caller, null, null);
                intent.putExtra("atws.app.auto.approval.relogin", true);
                caller.startActivity(intent);
            } else {
                CommonUtils2.logErrorMessage("Unable to start full auth procedure due to missing caller activity!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils2.logException(e);
        }
        // Returns true even when the caller was null or the package lookup failed.
        return true;
    }

    public static boolean startIfLoggedIn(Activity activity, ResultCallback<Context> contextResultCallback) {
        return startIfConnected(activity, null, contextResultCallback);
    }

    public static boolean startIfConnected(Context activity, SsoAction ssoAction, ResultCallback<Context> roRwResultCallback) {
        return launchIfAuthorized(activity, ssoAction, roRwResultCallback, null, null);
    }

    // Returns false when the request was handled directly, true when the app starter was launched instead
    public static boolean launchIfAuthorized(Context activity, SsoAction action, ResultCallback<Context> dndAction,
                                             Intent dndIntent, RoRwIntentHandler roRwIntentHandler) {
        // With a null action the starter is launched only when synced: unsynced with no token
        // takes the first branch, and unsynced with a token takes the third.
        boolean isSynced = BaseClient.getInstance().isSynced();
        boolean isToken = AlertController.isTstTokenActive();

        if (!isSynced && !isToken) {
            dispatchOrStart(activity, dndAction, dndIntent, roRwIntentHandler);
            return false;
        } else if (isSynced && (action != null && action.isHelpOrWebApp())) {
            dispatchOrStart(activity, dndAction, dndIntent, roRwIntentHandler);
            return false;
        } else if (!isSynced && (action == null)) {
            dispatchOrStart(activity, dndAction, dndIntent, roRwIntentHandler);
            return false;
        } else {
            // Example: not synced, token active and an action that is neither help nor web app
            // reaches this branch, and the request waits as pending on BaseClient.
            try {
                Intent dndIntentEx = createRoRwIntent(activity, dndIntent, dndAction);
                activity.startActivity(dndIntentEx);
            } catch (PackageManager.NameNotFoundException e) {
                CommonUtils2.logException(e);
            }
            // Returns true even when the starter could not be started, because the exception is
            // only logged.
            return true;
        }
    }

    public static Intent createRoRwIntent(Context activity, Intent dndIntent, ResultCallback<Context> dndAction) throws PackageManager.NameNotFoundException {
        // A context for BaseUIUtil.PACKAGE_NAME is used so the intent names the starter activity
        // in that package.
        Context context = activity.createPackageContext(BaseUIUtil.PACKAGE_NAME, 0);
        Intent dndIntentEx = new Intent(context, AppPlatformHolder.getActivityRouter().getAppStarter());
        // An intent takes precedence over an action, so only one of them is stored as pending.
        if (dndIntent != null) {
            BaseClient.getInstance().setPendingIntent(dndIntent);
        } else if (dndAction != null) {
            BaseClient.getInstance().setPendingContextAction(dndAction);
        }
        dndIntentEx.putExtra("atws.activity.transparent", true);
        // Tells the starter whether the caller is the activity PipUtil reports as current.
        dndIntentEx.putExtra("atws.activity.video.extra_started_from_video_task", PipUtil.isCurrentActivity(activity));
        return dndIntentEx;
    }

    public static void dispatchOrStart(Context activity, ResultCallback<Context> dndAction, Intent dndIntent, RoRwIntentHandler roRwIntentHandler) {
        // A handler takes precedence over the action. With a null intent it does nothing, because
        // handleRoRwUpgradeIntent returns false for null. When both are null, nothing runs.
        if (roRwIntentHandler != null) {
            roRwIntentHandler.handleIntent(activity, dndIntent);
        } else if (dndAction != null) {
            dndAction.deliver(activity);
        }
    }

    private void startRwModeActivity() {
        log.err(".startActivityRwMode. Context provider is absent");
    }

    private void showDialogInRwMode(int dialogId, RoRwSwitchContext roRwSwitchContext) {
        Activity activity = roRwSwitchContext.getActivity();
        if (activity != null) {
            // The dialog id is bound to this instance's key, and handling in place reaches
            // showDialog through handleIntent.
            Intent dlgIntent = RoRwSwitchContext.createDialogIntent(subscriptionKey, dialogId);
            launchIfAuthorized(activity, null, null, dlgIntent, this);
        }
    }

    private void logDialogError() {
        log.err(".showDialogInRwMode: Context provider is null");
    }

    public static void startRoRwSwitchWith(Intent roRwIntent, RoRwSwitchContext roRwSwitchContext) {
        startActivityWithBundle(roRwSwitchContext, roRwIntent, null, null);
    }

    public static void startRoRwSwitchWithCode(Intent roRwIntent, Integer requestCode, RoRwSwitchContext roRwSwitchContext) {
        startActivityWithBundle(roRwSwitchContext, roRwIntent, requestCode, null);
    }

    public static void startRoRwSwitchWithBundle(Intent roRwIntent, Integer requestCode, Bundle parcel, RoRwSwitchContext roRwSwitchContext) {
        startActivityWithBundle(roRwSwitchContext, roRwIntent, requestCode, parcel);
    }

    private void sendRoRwUpgradeBroadcast(Bundle parcelable, RoRwSwitchContext roRwSwitchContext) {
        Activity activity = roRwSwitchContext.getActivity();
        if (activity != null) {
            Intent roRwIntent = new Intent("atws.RO_RW_UPGRADE_ACTION");
            if (parcelable != null) {
                // The caller's bundle is modified in place to carry the originator before its
                // extras are copied.
                parcelable.putString("atws.base.RO_RW.originator", subscriptionKey);
                roRwIntent.putExtras(parcelable);
            } else {
                roRwIntent.putExtra("atws.base.RO_RW.originator", subscriptionKey);
            }
            launchIfAuthorized(activity, null, null, roRwIntent, this);
        }
    }

    private void logStartError() {
        log.err(".startRoRwSwitch: Context provider is null");
    }

    public void startRoRwSwitch(Intent roRwIntent) {
        provider.ifPresentOrElse(ctx -> startRoRwSwitchWith(roRwIntent, ctx), startRwModeAction);
    }

    /** Starts the screen of the intent, switching to read-write first when the session is read-only. */
    public void startActivity(Intent intent) {
        // Same path as startRoRwSwitch, with no request code or bundle.
        provider.ifPresentOrElse(ctx -> startRoRwSwitchWith(intent, ctx), startRwModeAction);
    }

    public void startRoRwSwitchForResult(Intent roRwIntent, Integer requestCode) {
        provider.ifPresentOrElse(ctx -> startRoRwSwitchWithCode(roRwIntent, requestCode, ctx), startRwModeAction);
    }

    public void startRoRwSwitchWithBundleForResult(Intent roRwIntent, Integer requestCode, Bundle bundle) {
        provider.ifPresentOrElse(ctx -> startRoRwSwitchWithBundle(roRwIntent, requestCode, bundle, ctx), startRwModeAction);
    }

    public void sendRoRwUpgrade(Bundle parcelable) {
        provider.ifPresentOrElse(ctx -> sendRoRwUpgradeBroadcast(parcelable, ctx), this::logStartError);
    }

    public boolean isHandled() {
        return handled;
    }

    @Override
    public final boolean handleIntent(Context activity, Intent intent) {
        if (!(activity instanceof Activity)) {
            // A non-Activity context is replaced by the provider's activity. After release this is
            // null and the method returns false.
            activity = provider.map(RoRwSwitchContext::getActivity).orElse(null);
        }
        return activity != null && handleRoRwUpgradeIntent((Activity) activity, intent);
    }

    public void release() {
        if (receiver != null) {
            // Safe to call twice, since the second call finds the receiver already null.
            LocalBroadcastManager.getInstance(AppPlatformHolder.getApplicationHolder().getApplication().getApplicationContext()).unregisterReceiver(receiver);
        }
        provider = Optional2.empty();
        receiver = null;
    }

    public String getName() {
        return "RoRwSwitchLogic";
    }

    public boolean handleRoRwUpgradeIntent(Activity app, Intent intent) {
        log.log("onRoRwUpgrade app = " + app + " intent = " + intent);
        if (intent != null) {
            // A target activity class takes precedence over a dialog id when both extras are
            // present.
            String activityClass = intent.getStringExtra("atws.base.RO_RW.activityclass");
            if (CommonUtils2.isNotEmpty(activityClass)) {
                try {
                    Class<?> cls = Class.forName(activityClass);
                    Intent activityIntent = new Intent();
                    activityIntent.setClass(app, cls);
                    Bundle activityBundle = intent.getBundleExtra("atws.base.RO_RW.activitybundle");
                    if (activityBundle != null) {
                        activityIntent.putExtras(activityBundle);
                    }
                    activityIntent.setFlags(intent.getFlags());
                    // Integer.MIN_VALUE marks an absent extra. Any other value, including other
                    // negatives, starts the activity for a result.
                    int resultCode = intent.getIntExtra("atws.base.RO_RW.startForResultCode", Integer.MIN_VALUE);
                    if (resultCode == Integer.MIN_VALUE) {
                        app.startActivity(activityIntent);
                    } else {
                        app.startActivityForResult(activityIntent, resultCode);
                    }
                } catch (ClassNotFoundException e) {
                    log.err(" can't process intent. Class was not found for name " + activityClass);
                }
                // Returns true even when the class lookup failed, so the intent counts as
                // consumed.
                return true;
            } else {
                int dialogId = intent.getIntExtra("atws.base.RO_RW.dialogId", Integer.MIN_VALUE);
                // Example: an intent that has a dialog id but no activity class shows that dialog
                // and returns true.
                if (dialogId != Integer.MIN_VALUE) {
                    app.showDialog(dialogId);
                    return true;
                }
            }
        }
        // Reached for a null intent or one that has neither a class nor a dialog id.
        return false;
    }

    public void showRwDialog(int dialogId) {
        // After release this only logs, and no dialog is shown.
        provider.ifPresentOrElse(ctx -> showDialogInRwMode(dialogId, ctx), this::logDialogError);
    }
}
