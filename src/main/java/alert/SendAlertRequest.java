/*
 * Sends a new or changed alert built from an AlertInfo. sendAlert sets the editable flag, may
 * shorten the name, then sends a createFromSource message through the inherited send. The instance
 * initializer registers the alert id, success, text and status response fields, and getAlertId
 * reads the alert id from the inherited response.
 */
package alert;

import app.ids.ColumnIds;
import app.resources.AndroidResources;
import app.text.tags.FixTags;
import utils.CommonUtils2;

public class SendAlertRequest extends AlertRequest {
    {
        fields.add(new AlertRequest.RequestField("alert id", FixTags.ALERT_ID));
        fields.add(new AlertRequest.RequestField("success", FixTags.SUCCESS));
        fields.add(new AlertRequest.RequestField("text", FixTags.TEXT));
        fields.add(new AlertRequest.RequestField("status", FixTags.STATUS));
    }

    public SendAlertRequest() {
        super("SendAlert");
    }

    public Long getAlertId() {
        return FixTags.ALERT_ID.getFrom(response);
    }

    public void sendAlert(boolean isEditable, AlertInfo source, AlertRequestListener callback) {
        // Set before the message is built, because its serialization writes the negation of this
        // flag.
        source.setEditable(isEditable);

        String alertName = source.getName();
        // The limit comes from an integer resource and is read on every call.
        int maxLength = AndroidResources.getInteger(ColumnIds.alert_name_max_length);
        // Only editable alerts are trimmed. For example, with a maximum of 20 the name keeps its
        // first 20 characters.
        if (isEditable && alertName.length() > maxLength) {
            alertName = alertName.substring(0, maxLength);
            source.setName(alertName);
            CommonUtils2.logWarning("Alert name is too long - cutting off the end");
        }

        // Built from the source after trimming, so the message carries the shortened name.
        CancelOrderRequest request = CancelOrderRequest.createFromSource(source);
        super.send(request, callback);
    }
}
