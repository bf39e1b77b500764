/*
 * Turns a parsed order-failure message into an error code, error text, order id, an optional JSON
 * payload and a list of reject options. The constructor reads each field from the message's field
 * map. The two JSON fields are parsed only when non-empty. A parse failure is logged and leaves
 * the field at its default rather than throwing.
 */
package atws.shared.activity.orders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.CommonUtils2;

public class OrderFailResponse {

    public final String errorText;
    public final String errorCode;
    /** The id of the order the failure is about, null when the message names none. */
    public final String orderId;
    /**
     * Stays the shared empty list when the message has no options or they fail to parse. It is
     * replaced only once every option has parsed.
     */
    public List<RejectOption> rejectOptions = Collections.emptyList();
    /**
     * Null when the payload is absent or is not valid JSON.
     */
    public JSONObject cqePayload;

    public String getErrorText() {
        return errorText;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public OrderFailResponse(MessageProxy responseProxy) {
        FixFieldMap data = responseProxy.getParsedMessage();
        errorCode = app.text.tags.StringTag.readString(data, FixTags.ERROR_CODE.getId());
        errorText = FixTags.ERROR_TEXT.readFrom2(data);
        Long id = FixTags.ORDER_ID.readValue(data);
        // Stored as text; a missing id gives null.
        orderId = id != null ? id.toString() : null;
        String cqePayloadStr = FixTags.CQE_JSON_PAYLOAD.readFrom2(data);
        if (CommonUtils2.isNotEmpty(cqePayloadStr)) {
            try {
                cqePayload = new JSONObject(cqePayloadStr);
            } catch (JSONException e) {
                CommonUtils2.logErrorMessage("OrderFailResponse can't parse CQE_JSON_PAYLOAD from string: " + cqePayloadStr);
            }
        }

        String orderRejectOptions = FixTags.ORDER_REJECT_OPTIONS.readFrom2(data);
        if (CommonUtils2.isNotEmpty(orderRejectOptions)) {
            try {
                // Options are collected in a local list so that a failure partway through leaves
                // rejectOptions empty rather than half filled.
                List<RejectOption> rejectOptions = new ArrayList<>();
                // Expects an object whose "options" key holds an array of objects, e.g.
                // {"options":[{"caption":...,"action":...}]}.
                JSONArray options = new JSONObject(orderRejectOptions).getJSONArray("options");
                for (int i = 0; i < options.length(); i++) {
                    rejectOptions.add(new RejectOption(options.getJSONObject(i)));
                }
                this.rejectOptions = rejectOptions;
            } catch (JSONException e) {
                CommonUtils2.logErrorMessage("OrderFailResponse can't parse ORDER_REJECT_OPTIONS JSON from string: " + orderRejectOptions);
            }

        }
    }

    public JSONObject getCqePayload() {
        return cqePayload;
    }

    public List<RejectOption> getRejectOptions() {
        return rejectOptions;
    }

    public static class RejectOption {
        public final String caption;
        public final String action;

        /**
         * Both keys are required. A missing key throws JSONException, which the outer constructor
         * catches, and then no options are kept.
         */
        public RejectOption(JSONObject json) throws JSONException {
            caption = json.getString("caption");
            action = json.getString("action");
        }

        public String getAction() {
            return action;
        }

        public String getCaption() {
            return caption;
        }
    }
}
