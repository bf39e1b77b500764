/*
 * Request that switches an alert on or off; its reply is projected through the alert id, success
 * and text tags registered in the constructor.
 */
package alert;

import app.text.tags.FixTags;

public class AlertActivateRequest extends AlertRequest {
    public AlertActivateRequest() {
        super("AlertActivate");
        fields.add(new RequestField("alert id", FixTags.ALERT_ID));
        fields.add(new RequestField("success", FixTags.SUCCESS));
        fields.add(new RequestField("text", FixTags.TEXT));
    }

    public void activate(Long id, boolean active, RequestListener listener) {
        super.send(CancelOrderRequest.createSizedRequest(id, active, false), listener);
    }
}
