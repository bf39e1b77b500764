package messaging;

import feature.fyi.lib.communication.FYIFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.LoggerHolder;
import common.StringHelper;

/**
 * JSON message field definition
 */
public abstract class MessageField<T> {
    public final String name;
    /**
     * Cached so hashCode need not rehash the name; a null name fails here with
     * NullPointerException.
     */
    public final int hash;

    /**
     * Constructs a field with the given name
     */
    public MessageField(String aName) {
        name = aName;
        hash = aName.hashCode();
    }

    /**
     * Is field present in message
     */
    public boolean isPresentIn(Message2 aMessage) {
        return aMessage.hasValue(this);
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Fields of different subclasses never compare equal even with the same name, so a
        // StringField and its IntegerField view are separate payload keys.
        if (o == null || getClass() != o.getClass()) return false;
        MessageField<?> that = (MessageField<?>) o;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Decodes from JSON object field to message property
     */
    public abstract void decodeInto(Message2 aMessageInTable, JSONObject aJson);

    /**
     * Object field reference
     */
    public static class ObjectField extends MessageField<Object> {
        public ObjectField(String aName) {
            super(aName);
        }

        @Override
        public void decodeInto(Message2 aMessageInTable, JSONObject aJson) {
            LoggerHolder.getInstance().getLogger().log("Not supported");
        }

        /**
         * Parses JSONObject value
         */
        public JSONObject getObject(JSONObject aJson) {
            JSONObject object = null;
            try {
                // Reads the member named after this field; returns null when
                // it is absent or not an object.
                if (aJson.has(getName())) {
                    object = aJson.getJSONObject(getName());
                }
            } catch (JSONException e) {
                // no value
            }
            return object;
        }
    }

    /**
     * Boolean field reference
     */
    public static class BooleanField extends MessageField<Boolean> {
        public boolean defaultValue = false;

        public BooleanField(String aName) {
            super(aName);
        }

        @Override
        public void decodeInto(Message2 aMessage, JSONObject aJson) {
            // check that the field is present
            try {
                if (aJson.has(getName())) {
                    // getString throws for a JSON boolean or number in this library, so such
                    // values reach the catch and are not stored.
                    String stringValue = aJson.getString(getName());
                    // Accepts "true"/"false" in any case, otherwise requires the number 1; for
                    // example "1" gives true, 0 or 2 gives false, and a non-numeric string throws
                    // and is logged, leaving the field unset.
                    boolean value = "true".equalsIgnoreCase(stringValue) || (!"false".equalsIgnoreCase(stringValue) && aJson.getInt(getName()) == 1);
                    aMessage.putBoolean(this, value);
                }
            } catch (Exception exc) {
                LoggerHolder.getInstance().getLogger().logException(exc);
            }
        }

        /**
         * Returns boolean value
         *
         * @return value or defaultValue
         */
        public Boolean getValue(Message2 aMessage) {
            return aMessage.getBooleanOr(this, defaultValue);
        }
    }

    /**
     * Array field reference
     */
    public static class ArrayField extends MessageField<JSONArray> {
        public ArrayField(String aName) {
            super(aName);
        }

        @Override
        public void decodeInto(Message2 aMessageInTable, JSONObject aJson) {
            try {
                if (aJson.has(getName())) {
                    JSONArray attrArray = aJson.getJSONArray(getName());
                    for (int i = 0; i < attrArray.length(); i++) {
                        Object aValue = attrArray.get(i);
                        // Nested arrays go through getJSONObject, which throws for an array
                        // element and aborts the remaining elements; objects are handed to
                        // addObject, which Message2 ignores by default.
                        if ((aValue instanceof JSONArray) || (aValue instanceof JSONObject)) {
                            aMessageInTable.addObject(this, attrArray.getJSONObject(i));
                        } else {
                            // Scalars are appended one by one, so decoding twice into the same
                            // message duplicates them.
                            aMessageInTable.addToArray(this, aValue);
                        }
                    }
                }
            } catch (Exception exc) {
                LoggerHolder.getInstance().getLogger().logException(exc);
            }
        }
    }

    /**
     * String field reference
     */
    public static class StringField extends MessageField<String> {
        public final Object lock = new Object();
        public IntegerField integerField;

        public StringField(String aName) {
            super(aName);
        }

        @Override
        public void decodeInto(Message2 aMessage, JSONObject aJson) {
            // check that the field is present
            try {
                if (aJson.has(getName())) {
                    aMessage.setJsonField(this, StringHelper.unescape(aJson.getString(getName())));
                }
            } catch (Exception exc) {
                LoggerHolder.getInstance().getLogger().logException(exc);
            }
        }

        /**
         * @return string value of the field, empty if not found
         */
        public String getValue(Message2 aMessage) {
            Object value = aMessage.getStringOrEmpty(this);
            // getStringOrEmpty never returns null, so a missing field yields "" rather than null.
            return (value instanceof String) ? (String) value : null;
        }

        /**
         * @return string value of the field, empty if not found
         */
        public String getValueOr(Message2 aMessage, String aDefaultValue) {
            Object value = aMessage.getStringOrEmpty(this);
            return (value instanceof String) ? (String) value : aDefaultValue;
        }

        /**
         * @return field reference for referring as numeric type
         */
        public IntegerField getIntegerField() {
            // Lazily creates one IntegerField sharing this name; the check is repeated under the
            // lock so concurrent callers do not each create one, though integerField is not
            // volatile.
            if (integerField != null) {
                return integerField;
            } else {
                synchronized (lock) {
                    if (integerField == null) {
                        integerField = new IntegerField(getName());
                    }
                }
            }
            return integerField;
        }
    }

    /**
     * Long integer field reference
     */
    public static class LongField extends MessageField<Long> {
        /**
         * Long.MAX_VALUE doubles as the "absent" marker: putLong refuses to store it.
         */
        public Long defaultValue = Long.MAX_VALUE;

        public LongField(String aName) {
            super(aName);
        }

        /**
         * @return field value as long or defaultValue if not found
         */
        public Long getValue(Message2 aMessage) {
            return aMessage.getLongOr(this, defaultValue);
        }

        @Override
        public void decodeInto(Message2 aMessage, JSONObject aJson) {
            // check that the field is present
            try {
                if (aJson.has(getName())) {
                    // A non-numeric value throws, is logged, and leaves the field unset.
                    aMessage.putLong(this, aJson.getLong(getName()));
                }
            } catch (Exception exc) {
                LoggerHolder.getInstance().getLogger().logException(exc);
            }
        }
    }

    /**
     * Integer field reference
     */
    public static class IntegerField extends MessageField<Integer> {
        /**
         * Integer.MAX_VALUE doubles as the "absent" marker: putInteger refuses to store it.
         */
        public Integer defaultValue = Integer.MAX_VALUE;

        public IntegerField(String aName) {
            super(aName);
        }

        /**
         * @return field value as int or defaultValue if not found
         */
        public Integer getValue(Message2 aMessage) {
            return aMessage.getIntegerOr(this, defaultValue);
        }

        @Override
        public void decodeInto(Message2 aMessage, JSONObject aJson) {
            // check that the field is present
            try {
                if (aJson.has(getName())) {
                    aMessage.putInteger(this, aJson.getInt(getName()));
                }
            } catch (Exception exc) {
                LoggerHolder.getInstance().getLogger().logException(exc);
            }
        }
    }
}
