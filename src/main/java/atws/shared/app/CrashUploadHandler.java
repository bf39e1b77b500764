/*
 * When extended logging is on, reacts to a reported error by showing the crash report dialog over
 * the current activity, posted 200 ms later on its decor view.
 */
package atws.shared.app;

import android.app.Activity;
import android.view.View;

import atws.shared.log.Uploader;
import atws.shared.persistent.TwsPersistentSettings;

import app.message.ErrorHandlerRegistry;

import app.navigation.DialogFactory;

import app.ids.StringIds;

import app.resources.AndroidResources;

public class CrashUploadHandler implements ErrorHandlerRegistry.ErrorHandler {
    @Override
    public void handle() {
        // Without extended logging the handler does nothing.
        if (TwsPersistentSettings.instance.isExtendedLog()) {
            final Activity activity = DialogFactory.getCurrentActivity();
            if(activity == null) {
                return;
            }

            View mainWnd = activity.getWindow().getDecorView();
            if(mainWnd == null) {
                return;
            }

            // Posting on the decor view runs the report on that view's thread after the delay.
            mainWnd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Uploader.showReport(activity, true, AndroidResources.getString(StringIds.crash_report_message), Uploader.LogType.CRASH);
                }
            }, 200);
        }
    }
}
