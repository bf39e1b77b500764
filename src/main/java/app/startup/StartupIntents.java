/*
 * Sets and reads the intent extras that drive auto login at startup. It adds login extras when the
 * startup mode allows auto login, copies a demo auto-login flag from a source activity's intent,
 * and records when a demo login was requested.
 */
package app.startup;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import atws.shared.activity.login.BaseLoginActLogic;
import atws.shared.app.AppStartupParamsMgr;

/**
 * Helpers for the auto login extras of startup intents.
 */
public class StartupIntents {

    /**
     * Both extras are set together, and only when the startup mode allows auto login; otherwise
     * the intent is left unchanged.
     */
    public static void putLoginExtras(AppStartupParamsMgr.StartupMode sm, Intent intent) {
        if (sm.autoLoginAllowed()) {
            intent.putExtra("atws.form.login.ro", true);
            intent.putExtra("atws.paid.auto.login", true);
        }
    }

    public static void putDemoAutoLogin(Activity postponedIntentSource, Intent intent) {
        if (isDemoAutoLogin(postponedIntentSource)) {
            intent.putExtra("atws.demo.auto.login", true);
        }
    }

    public static void recordDemoAutoLoginTime(Intent sourceIntent) {
        if (isDemoIntent(sourceIntent)) {
            Log.w("aTws", "setting demoAutoLoginRequestTime...");
            // The stored time is in milliseconds since the epoch, taken when a demo intent is
            // seen.
            BaseLoginActLogic.setAutoLoginTime(System.currentTimeMillis());
        }
    }

    public static boolean isDemoAutoLogin(Activity act) {
        return isDemoIntent(act.getIntent());
    }

    /**
     * An intent counts as demo if its data string starts with the fixed sandbox prefix or the demo
     * auto-login extra is true. A null intent never counts.
     */
    public static boolean isDemoIntent(Intent intent) {
        return intent != null
                && ((intent.getDataString() != null
                && intent.getDataString().startsWith("sandbox.broker.example"))
                || intent.getBooleanExtra("atws.demo.auto.login", false));
    }

    public static boolean isDuplicateRun(Activity act) {
        // An activity that is not the root of its task is treated as a repeated launch.
        boolean result = !act.isTaskRoot();
        Log.i("aTws", "isDuplicateRun = " + result);
        return result;
    }
}
