/*
 * Collects notifications in a list guarded by its own lock and shows them as snackbars on the
 * current activity, once that is an AsyncActivityHost allowing async toasts. addToast and clear
 * post a check through the host's runOnUiThread2, which calls onResume only when there is an
 * activity and the page host is active.
 */
package atws.shared.app;

import android.app.Activity;

import async.AsyncToastHandler;

import atws.activity.base.AsyncActivityHost;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import app.requests.Notification2;

/**
 * Queues async toasts and shows them once the current activity allows it.
 */
public class AsyncToastManager implements AsyncToastHandler {
    public final PromptHost m_host;
    // Toasts waiting to be shown.
    public final List<Notification2> m_pendingToasts = new ArrayList<>();

    private void showPendingToastsIfReady() {
        if (m_host.activity() != null && Control.getInstance().getPageHost().isActive()) {
            onResume(m_host.activity());
        }
    }

    public AsyncToastManager(PromptHost host) {
        m_host = host;
    }

    @Override
    public void onResume(Activity activity) {
        // When the activity refuses, the toasts stay queued for a later resume.
        if (activity instanceof AsyncActivityHost && ((AsyncActivityHost) activity).allowAsyncToast()) {
            synchronized (m_pendingToasts) {
                for (Notification2 toast : m_pendingToasts) {
                    ((AsyncActivityHost) activity).showAsyncToastSnackbar(toast);
                }
                // Clearing in the same lock after showing keeps any toast from appearing twice.
                m_pendingToasts.clear();
            }
        }
    }

    @Override
    public void addToast(Notification2 toast) {
        synchronized (m_pendingToasts) {
            m_pendingToasts.add(toast);
        }
        scheduleToastCheck();
    }

    @Override
    public void clear() {
        synchronized (m_pendingToasts) {
            m_pendingToasts.clear();
        }
        // After clear the scheduled check has nothing to show.
        scheduleToastCheck();
    }

    public final void scheduleToastCheck() {
        m_host.runOnUiThread2(() -> showPendingToastsIfReady());
    }
}
