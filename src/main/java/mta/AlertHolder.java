package mta;

import alert.AlertCallback;
import alert.AlertDetailsRequest;
import alert.AlertInfo;
import alert.CancelOrderRequest;

import app.columnids.AlertToolField;

/**
 * Loads the MTA alert and holds it. The MTA alert is asked for by its tool id
 * ({@link AlertToolField#defaultId()}, "mta_alert_tool") through an alert details request that
 * carries no alert id; the reply (subtype "d") comes back to that details request.
 */
public class AlertHolder {

    private final AlertDetailsRequest m_request = new AlertDetailsRequest("MtaAlertDetails");

    public void requestMtaAlert(AlertCallback callback, boolean includeExpired) {
        m_request.send(CancelOrderRequest.createRequestWithExtra(AlertToolField.defaultId(), includeExpired), callback);
    }

    /** The error of the last request; "" after a success. */
    public String getError() {
        return m_request.getError();
    }

    /** The MTA alert of the last reply, or null before one came. */
    public AlertInfo getAlert() {
        return m_request.getInfo();
    }
}
