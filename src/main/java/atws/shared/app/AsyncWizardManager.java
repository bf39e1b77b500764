package atws.shared.app;

import android.app.Activity;

import async.AsyncWizardHandler;

import atws.activity.base.AsyncActivityHost;

import control.Control;

import app.requests.KeyValue;

/**
 * Holds at most one pending wizard; a newer one replaces the older.
 */
public class AsyncWizardManager implements AsyncWizardHandler {
    public final PromptHost m_host;
    /**
     * Written under the manager lock; it is read on the UI thread but may be set from other threads.
     */
    public volatile KeyValue m_pendingWizard;

    public AsyncWizardManager(PromptHost host) {
        m_host = host;
    }

    /**
     * Shows the pending wizard if there is an activity and the page host is active.
     */
    private void showPendingWizardIfReady() {
        // Shows nothing until there is an activity and the page host is active.
        if (m_host.activity() != null && Control.getInstance().getPageHost().isActive()) {
            onResume(m_host.activity());
        }
    }

    /**
     * Shows the pending wizard if the activity allows it and then drops it.
     */
    @Override
    public void onResume(Activity activity) {
        if (activity instanceof AsyncActivityHost && ((AsyncActivityHost) activity).allowAsyncWizard()) {
            KeyValue wizard = m_pendingWizard;
            if (wizard != null) {
                ((AsyncActivityHost) activity).showAsyncWizard(wizard);
                // Dropped only after it is shown, so a host that refuses keeps it for later.
                synchronized (this) {
                    if (m_pendingWizard == wizard) {
                        m_pendingWizard = null;
                    }
                }
            }
        }
    }

    @Override
    public void setPendingWizard(KeyValue wizard) {
        synchronized (this) {
            m_pendingWizard = wizard;
        }
        scheduleWizardCheck();
    }

    public final void scheduleWizardCheck() {
        m_host.runOnUiThread2(() -> showPendingWizardIfReady());
    }
}
