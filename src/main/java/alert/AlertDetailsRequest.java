/*
 * Requests one alert's details and turns the reply into an AlertInfo; found tells whether the
 * reply carried a result marker.
 */
package alert;

import app.message.MessageProxy;
import app.text.tags.FixTags;

public class AlertDetailsRequest extends AlertRequest {
    public boolean found;
    public AlertInfo info = null;

    public AlertDetailsRequest() {
        this("AlertDetails");
    }

    @Override
    public void onMessage(MessageProxy message) {
        found = FixTags.RESULT_MARKER.readValue(message.getParsedMessage()) != null;
        // info is built from the reply even when found is false.
        info = new AlertInfo(new AlertRecord(message));
        // Both fields are set before the base class notifies the listener, so the listener can
        // read them.
        super.onMessage(message);
    }

    public AlertInfo getInfo() {
        return info;
    }

    public void requestDetails(Long id, RequestListener listener, boolean includeExpired) {
        super.send(CancelOrderRequest.createRequest(id, includeExpired), listener);
    }

    public void refresh() {
        // Resends with a null id and no listener, so the reply only updates found and info.
        requestDetails(null, null, false);
    }

    public AlertDetailsRequest(String requestName) {
        super(requestName);
    }
}
