package control;

import android.app.Activity;

import atws.activity.base.AsyncActivityHost;
import atws.shared.app.AsyncPromptManager;
import atws.shared.app.AsyncToastManager;
import atws.shared.app.AsyncWizardManager;
import atws.shared.app.PromptHost;

import app.contract3.PromptRequest;
import app.requests.Bulletin;
import app.requests.KeyValue;
import app.requests.Notification2;
import app.requests.NotificationHeader;
import app.requests.NotificationMessage;
import app.requests.NotifyProcessor;
import app.requests.ResponseValues;

import utils.CommonUtils2;

/**
 * The page host of the login session: it keeps the prompts, wizards and toasts that the server
 * sends on its own, and shows them on the activity attached to it. Its page model routes the
 * server's notify messages to the session's handlers.
 */
public class AsyncPageHost implements PageHost {
    private final PromptHost m_host;
    private final AsyncPromptManager m_promptManager;
    private final AsyncWizardManager m_wizardManager;
    private final AsyncToastManager m_toastManager;
    private final NotifyProcessor m_pageModel = new PageModel();
    /** Set once an activity is attached; reset clears it. */
    private volatile boolean m_active;

    public AsyncPageHost(PromptHost host) {
        m_host = host;
        m_promptManager = new AsyncPromptManager(host);
        m_wizardManager = new AsyncWizardManager(host);
        m_toastManager = new AsyncToastManager(host);
    }

    /** Drops the pending prompts, wizard and toasts; nothing is shown until an activity is attached again. */
    @Override
    public void reset() {
        m_active = false;
        clearPending();
    }

    @Override
    public NotifyProcessor getPageModel() {
        return m_pageModel;
    }

    /** Shows what is pending on the current activity, when the host is active. */
    @Override
    public void refresh() {
        m_promptManager.scheduleShowCheck();
        m_wizardManager.scheduleWizardCheck();
        m_toastManager.scheduleToastCheck();
    }

    @Override
    public boolean isActive() {
        return m_active;
    }

    /** Makes the host active and shows the pending prompts, wizard and toasts on the host's activity. */
    @Override
    public void attach(AsyncActivityHost host) {
        m_active = true;
        if (host instanceof Activity) {
            Activity activity = (Activity) host;
            m_promptManager.onResume(activity);
            m_wizardManager.onResume(activity);
            m_toastManager.onResume(activity);
        }
    }

    private void clearPending() {
        m_promptManager.clear();
        m_wizardManager.setPendingWizard(null);
        m_toastManager.clear();
    }

    /**
     * Hands each notify message to the session's handler for it.
     */
    private class PageModel extends NotifyProcessor {
        @Override
        public void onKeyValue(KeyValue responseKeyValue) {
            m_wizardManager.setPendingWizard(responseKeyValue);
        }

        @Override
        public void onNotification(Notification2 notification) {
            // null when the message's JSON was bad
            if (notification != null) {
                m_toastManager.addToast(notification);
            }
        }

        @Override
        public void onMessage(NotificationMessage notificationMessage) {
            m_host.getDialogHost().showNotification(notificationMessage);
        }

        @Override
        public void onHeader(NotificationHeader notificationHeader) {
            m_host.getDialogHost().getFyiHandler().onCounterUpdate(notificationHeader);
        }

        @Override
        public void onBulletin(Bulletin bulletin) {
            m_host.getDialogHost().getHandler().addBulletinAsync(bulletin);
        }

        @Override
        public void onResponseValues(ResponseValues responseValues) {
            // No handler of the app takes these values; they are only logged.
            CommonUtils2.logMessage("NotifyProcessor: response values first=" + responseValues.getFirst() + ", second=" + responseValues.getSecond());
        }

        @Override
        public void onClear() {
            clearPending();
        }

        @Override
        public void onPromptRequest(PromptRequest promptRequest) {
            m_promptManager.addPrompt(promptRequest);
        }
    }
}
