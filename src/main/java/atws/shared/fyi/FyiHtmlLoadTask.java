package atws.shared.fyi;

import android.os.Handler;
import android.os.Looper;

import app.navigation.AppPlatformHolder;

import feature.fyi.lib.model.HtmlMessage;

import fyi.callback.FyiHtmlCallback;

import utils.CommonUtils2;

/**
 * Loads the extended page of a notification, keeps it on the row and asks the subscription to
 * show it.
 */
public class FyiHtmlLoadTask implements FyiHtmlCallback {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final String m_id;
    private final FyiSubscriptionBase<?> m_subscription;

    public FyiHtmlLoadTask(String id, FyiSubscriptionBase<?> subscription) {
        m_id = id;
        m_subscription = subscription;
    }

    public void execute() {
        AppPlatformHolder.getSessionController().getStatusProvider().updateSettings(m_id, this);
    }

    @Override
    public void onHtml(final HtmlMessage message) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.getTableModel().getCallbacks();
                FyiTableRow row = adapter != null ? adapter.findRowById(m_id) : null;
                // An empty page would be requested again and again: it is only logged.
                if (row != null && !CommonUtils2.isEmptyText(message.getHtml())) {
                    row.getNotificationData().setExtendedHtml(message.getHtml());
                    m_subscription.showExtendedHtml(m_id);
                } else {
                    CommonUtils2.logErrorMessage("FyiHtmlLoadTask: no page for " + m_id);
                }
            }
        });
    }

    @Override
    public void onSuccess(int version) {
        // The page itself comes through onHtml.
        CommonUtils2.logMessage("FyiHtmlLoadTask: page requested for " + m_id + ", version " + version);
    }

    @Override
    public void onError(String error) {
        CommonUtils2.logErrorMessage("FyiHtmlLoadTask: " + error);
    }
}
