/*
 * Routes each received JSON envelope to the Processor registered for its message type. handle
 * reads the version from the VALUE member and the type name from the TIME member, then looks the
 * type up in handlers and calls its processor with the envelope, version and sender. A missing
 * version, an unresolvable or unregistered type, or any exception is logged and passed to onError
 * instead. Processors must be registered before messages of their type arrive.
 */
package messaging;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import common.Logger;
import common.LoggerHolder;

/**
 * Message handler base class, contains a map of handlers
 */
public abstract class MessageHandler<T> {
    /**
     * Keys are MessageTypeKey, but lookups use a FYIMessageTypeEnum, so a processor is found only
     * when its key equals that enum constant.
     */
    public final Map<MessageTypeKey, Processor<T>> handlers = new HashMap<>();

    /**
     * Process a message
     */
    public void handle(JSONObject aMessage, T aFrom) {
        try {
            int version;
            if (aMessage.has(FYIFields.VALUE.getName())) {
                version = aMessage.getInt(FYIFields.VALUE.getName());
                String messageType = aMessage.getString(FYIFields.TIME.getName());
                // try without decoding fix
                FYIMessageType.FYIMessageTypeEnum type = (messageType == null) ? null : FYIMessageType.FYIMessageTypeEnum.decodeType(messageType);
                // The name is not a plain type, so it is tried as a fix subtype, and a match is
                // routed to the subtype's parent type.
                if (type == null && messageType != null) {
                    // decode fix value
                    FYIMessageSubtype.FYIMessageSubtypeEnum subtype = FYIMessageSubtype.FYIMessageSubtypeEnum.decodeFromFixType(messageType);
                    if (subtype != null) {
                        type = (FYIMessageType.FYIMessageTypeEnum) subtype.parentType();
                        JSONObject priority = FYIFields.PRIORITY.getObject(aMessage);
                        if (priority != null) {
                            // This writes the subtype's JSON value into STATUS of the PRIORITY
                            // object inside aMessage itself, so the processor and
                            // Message2.getSubtype see the subtype that the fix name implied.
                            priority.put(FYIFields.STATUS.getName(), subtype.jsonValue());
                        }
                    }
                }
                if (type != null) {
                    Processor<T> processor = handlers.get(type);
                    if (processor != null) {
                        // The boolean result of process is not used here.
                        processor.process(aMessage, version, aFrom);
                    } else {
                        String err = "json message handler, unknown type received: " + messageType + ", message " + aMessage;
                        LoggerHolder.getInstance().getLogger().log(err);
                        onError(err, aFrom);
                    }
                } else {
                    String err = "json message handler, empty message type received " + aMessage;
                    LoggerHolder.getInstance().getLogger().log(err);
                    onError(err, aFrom);
                }
            } else {
                String err = "json message handler, message doesn't have a version " + aMessage;
                LoggerHolder.getInstance().getLogger().log(err);
                onError(err, aFrom);
            }
        } catch (Exception exc) {
            LoggerHolder.getInstance().getLogger().logException(exc);
            // Exceptions such as a missing TIME member or a non-integer VALUE end here and reach
            // onError with the exception message.
            onError(exc.getMessage(), aFrom);
        }
    }

    /**
     * Register message processor by type
     */
    public void register(MessageTypeKey aKey, Processor<T> aProcessor) {
        getLogger().debug("json message handler, registering processor type " + aKey.jsonValue() + "/" + aProcessor.getClass());
        // A second registration for an equal key replaces the first.
        handlers.put(aKey, aProcessor);
    }

    /**
     * Handles an error
     */
    public abstract void onError(String aError, T aFrom);

    public static Logger getLogger() {
        return LoggerHolder.getInstance().getLogger();
    }

    /**
     * Specifies a message handler
     */
    public interface Processor<T> {
        boolean process(JSONObject aFrom, int aVersion, T aOneTimeToken);
    }
}
