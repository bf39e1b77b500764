package atws.shared.fyi;

import android.os.Handler;
import android.os.Looper;

import app.navigation.AppPlatformHolder;

import feature.fyi.lib.model.HtmlMessage;

import fyi.callback.FyiHtmlCallback;

import utils.CommonUtils2;

/**
 * Loads the disclaimer page of a row's topic, keeps it on the row and hands it to the subscription
 * to be shown (or the row to be opened).
 */
public class FyiDetailLoadTask implements FyiHtmlCallback {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final BaseFyiTableModelAdapter.Origin m_origin;
    private final String m_id;
    private final FyiSubscriptionBase<?> m_subscription;

    public FyiDetailLoadTask(BaseFyiTableModelAdapter.Origin origin, String id, FyiSubscriptionBase<?> subscription) {
        m_origin = origin;
        m_id = id;
        m_subscription = subscription;
    }

    public void execute() {
        FyiTableRow row = findRow();
        if (row != null) {
            AppPlatformHolder.getSessionController().getStatusProvider().updateSettings(row.getNotificationData().getType().getCode(), this);
        }
    }

    private FyiTableRow findRow() {
        BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.getTableModel().getCallbacks();
        return adapter != null ? adapter.findRowById(m_id) : null;
    }

    @Override
    public void onHtml(final HtmlMessage message) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The list may have been rebuilt meanwhile: the row is looked up again.
                FyiTableRow row = findRow();
                if (row != null) {
                    String html = message.getHtml();
                    row.getNotificationData().setDisclaimerHtml(html);
                    m_subscription.requestDisclaimer((BaseFyiTableModelAdapter) m_subscription.getTableModel().getCallbacks(), html, m_origin, m_id);
                }
            }
        });
    }

    @Override
    public void onSuccess(int version) {
        // The page itself comes through onHtml.
        CommonUtils2.logMessage("FyiDetailLoadTask: disclaimer requested for " + m_id + ", version " + version);
    }

    @Override
    public void onError(String error) {
        CommonUtils2.logErrorMessage("FyiDetailLoadTask: " + error);
    }
}
