/*
 * Opens a web-app file in the link activity of the settings' host under the given title, then
 * clears itself. runAction does nothing, so all the work happens in onResume, and while the host
 * has no activity the state stays set and each later resume tries again.
 */
package atws.shared.activity.base;

import android.app.Activity;

import atws.shared.persistent.SharedPersistentStorage;

public class ContactUsTask extends StateDialogSubscription.ActionState {
    public final String fileName;
    public final String linkTitle;
    public final PersistentSettings settings;

    public ContactUsTask(PersistentSettings persistentSettings, StateDialogSubscription stateDialogSubscription, boolean modal, String fileName, String linkTitle) {
        stateDialogSubscription.super(modal);
        this.settings = persistentSettings;
        this.fileName = fileName;
        this.linkTitle = linkTitle;
    }

    @Override
    public void runAction() {
    }

    @Override
    public void onResume() {
        Activity activity = PersistentSettings.getHost(this.settings).activity();
        if (activity != null) {
            PersistentSettings.getHost(this.settings).startLinkActivity(activity, SharedPersistentStorage.getInstance().getWebAppFileUrl(this.fileName), false, this.linkTitle, null);
            // Cleared only after the link activity was started, so the link opens once.
            clearCurrentState();
        }
    }
}
