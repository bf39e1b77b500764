/*
 * Builds a three-button introduction dialog for a feature. Accept stores a flag in
 * PersistentSettings. It then runs the trading action that AppPlatformHolder returns for the
 * parent activity, or starts the router's target activity when that action is null. Later and
 * cancelling the dialog share one action that calls FeatureIntro.MTA.showLater. The neutral button
 * has no action, and setup runs after every button is configured.
 */
package app.alert;

import android.app.Activity;
import android.content.Intent;

import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.PersistentSettings;

import trading.Action;

import app.navigation.AppPlatformHolder;

import app.dialog.BaseDialog;

import app.ids.StringIds;

import app.resources.AndroidResources;

public class MtaAlertDialog extends BaseDialog {
    public final Runnable acceptAction = new Runnable() {
        public void run() {
            // The flag is stored before navigating, so it is set even if the trading action or the
            // activity start does not return normally.
            PersistentSettings.instance.setMtaShown(true);
            final Activity act = getParentActivity();
            Action runnable = AppPlatformHolder.getTradingProvider(act);
            if (runnable != null) {
                runnable.perform();
            } else {
                // Used only when no trading action is available; the intent targets whatever class
                // the activity router currently reports.
                Intent intent = new Intent(getContext(), AppPlatformHolder.getActivityRouter().getTargetActivityClass());
                getContext().startActivity(intent);
            }
        }
    };

    public final Runnable laterAction = new Runnable() {
        public void run() {
            FeatureIntro.MTA.showLater();
        }
    };

    public MtaAlertDialog(Activity owner) {
        super(owner, 55, false, false, AndroidResources.getString(StringIds.mta_title));

        // Cancelling and pressing Later share one Runnable, so both defer the intro the same way.
        setCancelAction(laterAction);
        setMessage(StringIds.mta_message);
        setPositiveButton(AndroidResources.getString(StringIds.mta_accept), acceptAction);
        setNeutralButton(AndroidResources.getString(StringIds.mta_dismiss), null);
        setNegativeButton(AndroidResources.getString(StringIds.mta_later), laterAction);
        setup();
    }

}
