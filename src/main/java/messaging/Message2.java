/*
 * Holds a message's fields in an insertion-ordered map keyed by MessageField, alongside its type
 * and version. Field objects decode a received JSON object into the map through decodeAll and the
 * put and set methods, and typed getters read values back, with defaults for absent fields.
 * toJsonObject turns the map into a flat JSON object, and encodeWith wraps that object with the
 * encoded type, subtype and version; encodeToString passes the result through
 * StringHelper.toUnicodeEscapes. Integer and long MAX_VALUE mean "no value": the put methods skip
 * them, and getIntegerOrMax returns MAX_VALUE for a missing field.
 */
package messaging;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.model.IJSONMessage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import common.LoggerHolder;
import common.StringHelper;

/**
 * Base class for JSON messages
 */
public abstract class Message2 implements IJSONMessage {

    /**
     * LinkedHashMap keeps first-insertion order, and toJsonObject writes members in that order.
     * Keys compare by field class and name, so a StringField and an IntegerField with the same
     * name are separate entries.
     */
    public final Map<MessageField<?>, Object> payload = new LinkedHashMap<>();
    public final MessageTypeKey type;
    public final int version;
    public final boolean flag;

    /**
     * Constructs a message payload
     *
     * @param aType message type
     * @param aVersion message version
     */
    public Message2(MessageTypeKey aType, int aVersion) {
        this(aType, aVersion, false);
    }

    /**
     * Constructs a message payload
     */
    public Message2(MessageTypeKey aType, int aVersion, boolean aFlag) {
        type = aType;
        version = aVersion;
        flag = aFlag;
    }

    /**
     * Add list of messages to field
     */
    public void putMessages(MessageField.ArrayField aField, List<? extends IJSONMessage> aMessages) {
        if (aMessages != null) {
            JSONArray array = new JSONArray();
            for (IJSONMessage message : aMessages) {
                array.put(message.toJsonObject());
            }
            // A null list leaves any existing value untouched, while an empty list stores an empty
            // array.
            payload.put(aField, array);
        }
    }

    /**
     * Add boolean value to field
     */
    public void putBoolean(MessageField.BooleanField aField, boolean aFlag) {
        // Booleans are stored as 1 or 0, the form that getBooleanOr reads back and that the JSON
        // output carries.
        payload.put(aField, aFlag ? 1 : 0);
    }

    /**
     * Add integer value to field
     */
    public void putInteger(MessageField.IntegerField aField, int aValue) {
        // Integer.MAX_VALUE means no value, so it is not stored and any earlier value stays.
        if (aValue != Integer.MAX_VALUE) {
            payload.put(aField, aValue);
        }
    }

    /**
     * Add long value to field
     */
    public void putLong(MessageField.LongField aField, long aValue) {
        // Long.MAX_VALUE is likewise skipped; it is also the default that LongField.getValue falls
        // back to.
        if (aValue != Long.MAX_VALUE) {
            payload.put(aField, aValue);
        }
    }

    /**
     * Add timestamp to a message
     */
    public void putTimestamp() {
        // Whole seconds since the epoch; the division truncates, so 5,999 ms gives 5.
        int ts = (int) (System.currentTimeMillis() / 1000L);
        putInteger(FYIFields.TARGET_TIME, ts);
    }

    /**
     * Decodes all supported fields from specified JSONObject
     */
    public void decodeAll(JSONObject aJson, MessageField<?>[] aFields) {
        for (MessageField<?> field : aFields) {
            // Each field reads its own member from aJson and stores it through the matching put or
            // set method; members absent from aJson leave the payload as it was.
            field.decodeInto(this, aJson);
        }
    }

    public MessageTypeKey getType() {
        return type;
    }

    /** The key the message is routed by; its type unless a message says otherwise. */
    public MessageTypeKey getTypeKey() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void setFixField(MessageField.StringField aField, Integer aValue) {
        if (aValue != null) {
            // The number is stored under the field's IntegerField view, which is a separate key
            // from the StringField itself. If both are set, toJsonObject writes both under the
            // same name, and the key inserted later in payload order wins.
            payload.put(aField.getIntegerField(), aValue);
        }
    }

    @Override
    public void setJsonField(MessageField.StringField aField, String aValue) {
        if (aValue != null) {
            payload.put(aField, aValue);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject message = new JSONObject();
            for (MessageField<?> field : payload.keySet()) {
                Object value = payload.get(field);
                message.put(field.toString(), value);
            }
            return message;
        } catch (Exception exc) {
            // On failure the error is logged and null is returned instead of thrown, so callers
            // must handle null.
            LoggerHolder.getInstance().getLogger().logException(exc);
        }
        return null;
    }

    public JSONObject encodeWith(EncodeTypeValue aEncoder) {
        try {
            JSONObject json = new JSONObject();
            // This is the envelope layout that MessageHandler.handle reads back: the encoder
            // writes type and subtype under TIME, VALUE carries the version, and PRIORITY carries
            // the payload object.
            aEncoder.encode(json, FYIFields.TIME, type, getSubtype());
            json.put(FYIFields.VALUE.getName(), version);
            json.put(FYIFields.PRIORITY.getName(), toJsonObject());
            return json;
        } catch (Exception exc) {
            LoggerHolder.getInstance().getLogger().logException(exc);
        }
        return null;
    }

    /**
     * @return subtype parsed from json field
     */
    public MessageTypeKey getSubtype() {
        // The subtype is decoded from the message type together with the STATUS string, which
        // reads as empty when STATUS is absent.
        return FYIMessageSubtype.FYIMessageSubtypeEnum.decodeType(getType(), FYIFields.STATUS.getValueOr(this, ""));
    }

    public String encodeToString(EncodeTypeValue aEncoder) {
        try {
            // A null from encodeWith makes this call throw; the exception is logged and null is
            // returned.
            String str = encodeWith(aEncoder).toString();
            str = StringHelper.toUnicodeEscapes(str);
            return str;
        } catch (Exception exc) {
            LoggerHolder.getInstance().getLogger().logException(exc);
        }
        return null;
    }

    public int getIntegerOrMax(MessageField.IntegerField aField) {
        Integer value = (Integer) getRaw(aField);
        // A missing field yields Integer.MAX_VALUE, the same value that putInteger declines to
        // store.
        return (value != null) ? value : Integer.MAX_VALUE;
    }

    public Integer getIntegerOr(MessageField.IntegerField aField, Integer aDefaultValue) {
        Integer value = (Integer) getRaw(aField);
        return (value != null) ? value : aDefaultValue;
    }

    public Long getLongOr(MessageField.LongField aField, Long aDefaultValue) {
        Long value = (Long) getRaw(aField);
        return (value != null) ? value : aDefaultValue;
    }

    public String getStringOrEmpty(MessageField.StringField aField) {
        String value = (String) getRaw(aField);
        return (value != null) ? value : "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type " + type + ", subtype " + getSubtype() + ", version " + version + ", payload=" + payload + "]";
    }

    public boolean getBooleanOr(MessageField.BooleanField aField, boolean aDefaultValue) {
        Integer value = (Integer) getRaw(aField);
        if (value != null) {
            // Only a stored 1 reads as true and any other stored integer reads as false; the
            // default applies only when the field is absent.
            aDefaultValue = (value == 1);
        }
        return aDefaultValue;
    }

    public final Object getRaw(MessageField<?> aField) {
        return payload.get(aField);
    }

    public JSONArray getArrayOrCreate(MessageField.ArrayField aField) {
        JSONArray array = (JSONArray) getRaw(aField);
        if (array == null) {
            // The new array is stored before it is returned, so later calls get the same instance
            // and items added to it appear in the payload.
            array = new JSONArray();
            payload.put(aField, array);
        }
        return array;
    }

    public boolean hasValue(MessageField<?> aField) {
        return payload.get(aField) != null;
    }

    public void addToArray(MessageField.ArrayField aField, Object aValue) {
        Object items = payload.get(aField);
        if (items == null) {
            // A new array is started only when the field is empty. If a non-array value is already
            // stored under the field, it is left in place and aValue is dropped.
            items = new JSONArray();
        }
        if (items instanceof JSONArray) {
            JSONArray array = (JSONArray) items;
            array.put(aValue);
            payload.put(aField, array);
        }
    }

    public void putCollection(MessageField.ArrayField aField, Collection<? extends Object> aValues) {
        if (aValues != null) {
            JSONArray array = new JSONArray();
            for (Object value : aValues) {
                array.put(value);
            }
            payload.put(aField, array);
        }
    }

    /**
     * ArrayField.decodeInto calls this hook for object elements inside an array. Here they are
     * discarded, so a subclass must override it to keep them.
     */
    public void addObject(MessageField.ArrayField aField, JSONObject aJson) {
        // objects in arrays are ignored by default
    }
}
