/*
 * Decides whether a feature intro should appear when an activity starts, and otherwise attaches
 * the activity to the page host. The shared instance keeps the current intro and an introShown
 * flag that allows one attempt until resetIntroShown. Dialog intros go through Activity.showDialog
 * and getIntroDialog, whose dismissal attaches the activity. Fragment intros go to a
 * FullscreenDialogHost. Showing marks the intro shown with a timestamp and commits persistent
 * storage.
 */
package atws.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import atws.activity.base.AsyncActivityHost;
import atws.shared.msg.FeatureIntroDialogFragment;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.SharedPersistentStorage;

import control.Control;
import control.PageHost;

public class FeatureIntroManager {
    public FeatureIntro currentIntro;
    public boolean introShown;
    public static FeatureIntroManager instance = new FeatureIntroManager();

    public final PageHost getSessionState() {
        return Control.getInstance().getPageHost();
    }

    private void onIntroDismissed(Activity activity, DialogInterface dialog) {
        // Attach the activity to the page host once the intro is dismissed
        getSessionState().attach(((AsyncActivityHost) activity));
    }

    /**
     * A fragment intro was dismissed: its host is attached to the page host, like a dismissed
     * dialog intro's activity.
     */
    public void onDialogDismissed(AsyncActivityHost host) {
        getSessionState().attach(host);
    }

    public void showIntroIfNeeded(Activity activity, Intent activityIntent) {
        // An intro is tried only when the intent has extras and no attempt has been made yet.
        // Otherwise the activity is attached only if the page host is active.
        if (activityIntent != null && activityIntent.getExtras() != null && !introShown) {
            // the intent may ask to skip the feature intro check
            if (activityIntent.getExtras().getBoolean("atws.skip_check.feature.intro", false) || !showIntroDialog(activity)) {
                getSessionState().attach(((AsyncActivityHost) activity));
            }
        } else if (getSessionState().isActive()) {
            getSessionState().attach(((AsyncActivityHost) activity));
        }
    }

    /**
     * Shows the top feature intro, if any.
     *
     * @return true if the intro has a dialog id
     */
    public final boolean showIntroDialog(Activity activity) {
        if (introShown) {
            return false;
        }
        // Set before the lookup, so later calls return false even when no intro was found.
        introShown = true;

        FeatureIntro intro = atws.shared.persistent.FeatureIntroManager.getInstance().getTopFeatureIntro2();
        int introId = 0;
        if (intro != null) {
            currentIntro = intro;
            introId = currentIntro.getDialogId();
            if (introId != 0) {
                FeatureIntroDialogFragment f = currentIntro.getDialogFragment();
                if (f != null) {
                    // A fragment intro on another kind of activity is neither shown nor marked,
                    // yet the method returns true.
                    if (activity instanceof FullscreenDialogHost) {
                        markIntroShown();
                        ((FullscreenDialogHost)activity).showFullscreenDialog(f);
                    }
                } else {
                    // The dialog itself is built in getIntroDialog, which marks it shown.
                    activity.showDialog(introId);
                }
            }

        }
        return introId != 0;
    }

    public Dialog getIntroDialog(int dialogId, final Activity activity) {
        // Any id other than the current intro's dialog id gives null.
        if (currentIntro == null || currentIntro.getDialogId() != dialogId) {
            return null;

        }

        Dialog dlg = currentIntro.getDialog(activity);
        if (dlg != null) {
            markIntroShown();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onIntroDismissed(activity, dialog);
                }
            });
        }
        return dlg;
    }

    /**
     * Requires currentIntro to be set.
     */
    public final void markIntroShown() {
        currentIntro.state(FeatureIntro.State.STATE_SHOWN);
        currentIntro.lastShown(System.currentTimeMillis());
        SharedPersistentStorage.getInstance().commit();
    }

    public void resetIntroShown() {
        // Lets the next showIntroDialog call try again.
        introShown = false;
    }
}
