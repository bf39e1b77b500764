package melneno;

import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * A web-driven session message ("JP"): the session name and the command type are the keys under
 * which FixDispatcher finds the WebDrivenCommand for the replies (account alias tag and sub-type
 * tag); the body is the JSON text of the session.
 */
public class WebDrivenMessage extends FixMessage {

    public WebDrivenMessage() {
        // the type FixDispatcher reads web-driven replies under
        super("JP");
    }

    /** The legacy delivery flag is sent only when set. */
    public static WebDrivenMessage create(String name, String payload, String commandType, boolean legacyDelivery) {
        WebDrivenMessage message = new WebDrivenMessage();
        message.addNewId();
        message.addField(FixTags.SUB_TYPE_TAG.create(commandType));
        message.addField(FixTags.ACCOUNT_ALIAS_TAG.create(name));
        if (CommonUtils2.isNotEmpty(payload)) {
            message.addField(FixTags.JSON_PAYLOAD.create(payload));
        }
        if (legacyDelivery) {
            message.addField(FixTags.LEGACY_VALUE.create(String.valueOf(true)));
        }
        return message;
    }
}
