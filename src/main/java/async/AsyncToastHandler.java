package async;

import android.app.Activity;

import app.requests.Notification2;

/**
 * Keeps the toasts that arrive while no screen can show them, and shows them when one resumes.
 */
public interface AsyncToastHandler {
    void onResume(Activity activity);

    void addToast(Notification2 toast);

    void clear();
}
