/*
 * Deletes one alert by id: deleteAlert sends a subtype "c" request with cancelAllOrders false, so
 * the given id is written rather than -1, and the instance initializer registers the alert id,
 * success and text response fields.
 */
package alert;

import app.text.tags.FixTags;

public class AlertDeleteRequest extends AlertRequest {

    {
        fields.add(new AlertRequest.RequestField("alert id", FixTags.ALERT_ID));
        fields.add(new AlertRequest.RequestField("success", FixTags.SUCCESS));
        fields.add(new AlertRequest.RequestField("text", FixTags.TEXT));
    }

    public AlertDeleteRequest() {
        super("AlertDelete");
    }

    public void deleteAlert(Long alertId, AlertRequestListener callback) {
        CancelOrderRequest request = CancelOrderRequest.createQuantityRequest(alertId, false);
        super.send(request, callback);
    }

}
