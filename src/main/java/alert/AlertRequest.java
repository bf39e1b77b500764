/*
 * Base for alert requests. send stores the listener and hands the request to the controller with
 * this object as the callback, and the reply then arrives in onMessage or onError. onMessage
 * projects the first sub-message matched by the subclass's registered fields into response, clears
 * error and tells the listener it succeeded. onError logs the failure, stores the error and
 * reports the failure to the listener.
 */
package alert;

import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import control.Control;
import request.RequestCallback;
import utils.CommonUtils2;
import utils.ServiceWrapper;
import utils.StringUtils;
import utils.VectorList;

public abstract class AlertRequest extends RequestCallback {
    public FixMessage response;
    public VectorList fields = new VectorList();
    public String error;
    public RequestListener listener;
    public String requestName;

    public AlertRequest(String name) {
        requestName = name;
    }

    @Override
    public void onError(String error) {
        CommonUtils2.logErrorMessage(requestName + " request failed: " + error);
        this.error = error;
        if (listener != null) {
            listener.onRequestFailed();
        }
    }

    @Override
    public void onMessage(MessageProxy parsed) {
        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage(StringUtils.concat2(requestName, " request OK"));
        }
        // Subclasses that override onMessage set their own state before calling this, so the
        // listener sees it.
        parseResponse(parsed);
        // An empty error marks the last reply as a success; error stays null until a reply
        // arrives.
        error = "";
        if (listener != null) {
            listener.onRequestSucceeded();
        }
    }

    /**
     * Builds a message of the same type that holds only the registered fields, each copied from
     * atom by its tag code.
     */
    public final FixMessage project(FixMessage atom) {
        FixMessage result = new FixMessage(atom.getMsgType());
        for (int i = 0; i < fields.size(); i++) {
            ServiceWrapper field = (RequestField) fields.get(i);
            field.dispatch(result, atom.getField(FixTags.findTag(field.getCode())));
        }
        return result;
    }

    public String getError() {
        return error;
    }

    public void parseResponse(MessageProxy parsed) {
        // With no registered fields, or no matched sub-message, the response is left as it was;
        // otherwise the first matched sub-message is projected.
        if (fields.size() > 0 && FixParser.buildMessages(parsed.getMessage(), fields).size() > 0) {
            // The match is built a second time here, and the first sub-message is projected.
            response = project((FixMessage) FixParser.buildMessages(parsed.getMessage(), fields).get(0));
        }
    }

    public void send(CancelOrderRequest orderRequest, RequestListener requestListener) {
        // Set before sending so the reply's callbacks reach this listener; a later send replaces
        // it.
        listener = requestListener;
        Control.getInstance().sendMessage(orderRequest, this);
    }

    public class RequestField extends ServiceWrapper {
        public RequestField(String name, FixTags.FixTagDescription tag) {
            super(name, tag);
        }
    }
}
