package alerts;

import alert.AlertDeleteRequest;
import alert.AlertRequestListener;

import utils.CommonUtils2;

/**
 * Acts on the alerts of an alert screen: cancelling (deleting) one alert with an AlertDeleteRequest,
 * as the alerts list's cancel action does.
 */
public class AlertsManager {
    private final ActivityNavigator m_navigator;

    public AlertsManager(ActivityNavigator navigator) {
        m_navigator = navigator;
    }

    /**
     * Deletes the one alert (never all alerts). A failure is always logged; with showResult set
     * it is also shown on the screen, as the alerts list shows its failures.
     */
    public void cancelAlert(final Long alertId, final boolean showResult) {
        final AlertDeleteRequest request = new AlertDeleteRequest();
        request.deleteAlert(alertId, new AlertRequestListener() {
            @Override
            public void onSuccess() {
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage("[alertId=" + alertId + "] Alert deleted");
                }
            }

            @Override
            public void onFailure() {
                CommonUtils2.logErrorMessage("[alertId=" + alertId + "] delete failed:" + request.getError());
                if (showResult && m_navigator != null) {
                    m_navigator.showError("Delete failed:" + request.getError());
                }
            }
        });
    }
}
