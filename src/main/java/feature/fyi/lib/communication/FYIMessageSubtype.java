/*
 * Defines FYI message subtypes, each tied to a parent FYIMessageType and identified by a short
 * JSON code and one or two integer fix values. Each constant registers itself, while it is
 * constructed, in two static lookup maps of the outer class: one keyed by parent and then JSON
 * code, one keyed by fix value. The parent level is needed because codes repeat across parents,
 * e.g. "R" under SUBSCRIBE and under DISCLAIMER. decodeType and decodeFromFixType read these maps
 * to turn a command string back into a constant.
 */
package feature.fyi.lib.communication;

import java.util.HashMap;
import java.util.Map;

import common.LoggerHolder;
import messaging.MessageTypeKey;

public class FYIMessageSubtype
{
    // Static Maps to hold json and fix values
    public static final Map<MessageTypeKey, Map<String, FYIMessageSubtypeEnum>> subtypesByParent = new HashMap<>();
    /**
     * Holds the main and the alternate fix value of each constant, so 23 and 24 both lead to
     * USER_CONFIGURATION_REQUEST.
     */
    public static final Map<Integer, FYIMessageSubtypeEnum> subtypesByFixValue = new HashMap<Integer, FYIMessageSubtypeEnum>();

    /**
     * Returns the raw map, so callers such as decodeType cast its entries back to
     * FYIMessageSubtypeEnum.
     */
    public static Map getSubtypesByParent() {
        return subtypesByParent;
    }

    public static Map getSubtypesByFixValue() {
        return subtypesByFixValue;
    }

    public enum FYIMessageSubtypeEnum implements MessageTypeKey {
        /**
         * NONE uses a single space as its JSON code and 0 for both fix values, so it adds just one
         * fix entry.
         */
        NONE                            (FYIMessageType.FYIMessageTypeEnum.NONE,          " ", 0, 0),

        // User configuration request
        USER_CONFIGURATION_REQUEST      (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE,    "R", 23, 24),

        // User type configuration request
        USER_TYPE_CONFIGURATION_REQUEST (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE,   "RT", 29, 30),

        // Start subscription
        START_SUBSCRIPTION              (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE,    "I", 1, 1),

        // Get more notifications
        GET_MORE_NOTIFICATIONS          (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE,    "M", 11, 11),

        // Stop subscription
        STOP_SUBSCRIPTION               (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE,    "D", 2, 2),

        // Meta configuration
        META_CONFIGURATION              (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE,    "L", 21, 22),

        // Set configuration list
        SET_CONFIGURATION_LIST          (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE,   "SL", 25, 25),

        // Set configuration
        SET_CONFIGURATION               (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE,    "S", 26, 26),

        // Disclaimer
        // Request disclaimer
        REQUEST_DISCLAIMER              (FYIMessageType.FYIMessageTypeEnum.DISCLAIMER,   "R", 7, 7),

        // Disclaimer
        // Disclaimer response
        RESPONSE_DISCLAIMER             (FYIMessageType.FYIMessageTypeEnum.DISCLAIMER,   "D", 8, 8),

        // Disclaimer
        // Mark disclaimer read
        MARK_DISCLAIMER_READ            (FYIMessageType.FYIMessageTypeEnum.DISCLAIMER,   "M", 9, 9),

        // Delivery Preferences

        // Delivery Preferences Query
        DELIVERY_PREFS_QUERY            (FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS,  "Q", 26, 26),

        // Delivery Preferences Response
        DELIVERY_PREFS_RESPONSE         (FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS,  "R", 27, 27),

        // Delivery Preferences Update
        DELIVERY_PREFS_UPDATE           (FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS,  "U", 28, 28),

        // Delivery Preferences Remove
        DELIVERY_PREFS_REMOVE           (FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS,  "D", 31, 31),

        // Start subscription
        START_SUBSCRIPTION_NS           (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE_NS,   "I", 14, 14),

        // Stop subscription
        STOP_SUBSCRIPTION_NS            (FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE_NS,   "D", 15, 15),

        // Disclaimer
        // Request disclaimer
        REQUEST_DISCLAIMER_NS           (FYIMessageType.FYIMessageTypeEnum.DISCLAIMER_NS,   "R", 17, 17),


        ;

        /**
         * Commands are treated as numeric by their first character only and are then looked up by
         * fix value, ignoring parentType; other commands are looked up by JSON code within
         * parentType. E.g. (SUBSCRIBE, "R") gives USER_CONFIGURATION_REQUEST, (DISCLAIMER, "R")
         * gives REQUEST_DISCLAIMER, and "24" gives USER_CONFIGURATION_REQUEST through its
         * alternate value.
         */
        public static FYIMessageSubtypeEnum decodeType(final MessageTypeKey parentType, final String command) {

            // An empty command returns null before charAt(0) could throw; command itself must be
            // non-null.
            if (command.isEmpty()) {
                return null;
            }

            final char firstChar = command.charAt(0);

            // Is this a fixVal Integer ?
            if ((firstChar >= '0') && (firstChar <= '9'))
            {
                try {
                    // A leading digit followed by other text, as in "2x", makes parseInt throw;
                    // the exception is logged and null is returned.
                    final int fixTypeValue =  Integer.parseInt(command);

                    return (getSubtypesByFixValue() != null) ? (FYIMessageSubtypeEnum)getSubtypesByFixValue().get(fixTypeValue) : null;
                }
                catch (final Exception ex)
                {
                    LoggerHolder.getInstance().getLogger().logException(ex);

                    return null;
                }
            }

            // Return the type value found from the hashmap for the specific parent

            final Map typesFoParent = (Map)getSubtypesByParent().get(parentType);

            // An unknown parent or an unknown code yields null rather than an exception.
            return (typesFoParent != null) ?
                (FYIMessageSubtypeEnum)typesFoParent.get(command) :
                null;

        }

        /**
         * Unlike decodeType, this parses the whole string with no first-character check, so "+7"
         * is read as 7, while null or non-numeric text is logged and gives null.
         */
        public static FYIMessageSubtypeEnum decodeFromFixType(final String fixType) {

            try {
                final int fixTypeValue = Integer.parseInt(fixType);

                return (getSubtypesByFixValue() != null) ? (FYIMessageSubtypeEnum)getSubtypesByFixValue().get(fixTypeValue) : null;

            } catch (final Exception ex) {
                LoggerHolder.getInstance().getLogger().logException(ex);

                return null;
            }
        }

        /**
         * Runs once per constant while the enum initializes. The maps are static fields of the
         * outer class, so they are already created when the first constant is built; map fields
         * declared inside this enum would still be null at this point. The alternate fix value is
         * added only when it differs from the main one, e.g. META_CONFIGURATION adds both 21 and
         * 22.
         */
        FYIMessageSubtypeEnum(final MessageTypeKey parentType,
                              final String jsonTypeVAl,
                              final int fixTypeValue,
                              final int fixTypeAltValue) {
            m_jsonTypeValue = jsonTypeVAl;
            m_parentType = parentType;
            m_fixTypeValue = fixTypeValue;

            Map<String, FYIMessageSubtypeEnum> jsonToUriMap = ((Map<MessageTypeKey, Map<String, FYIMessageSubtypeEnum>>) getSubtypesByParent()).get(parentType);
            // The inner map for a parent is created when the first subtype of that parent
            // registers.
            if (jsonToUriMap ==null) {
                jsonToUriMap = new HashMap<>();
                ((Map<MessageTypeKey, Map<String, FYIMessageSubtypeEnum>>) getSubtypesByParent()).put(parentType, jsonToUriMap);
            }

            jsonToUriMap.put(m_jsonTypeValue, this);
            ((Map<Integer, FYIMessageSubtypeEnum>)getSubtypesByFixValue()).put(fixTypeValue, this);
            if (fixTypeValue != fixTypeAltValue) {
                ((Map<Integer, FYIMessageSubtypeEnum>)getSubtypesByFixValue()).put(fixTypeAltValue, this);
            }
        }

        public char charValue() {
            // Only the first character is returned, so "RT" and "SL" give 'R' and 'S', the same as
            // other codes; use jsonValue when the full code matters.
            return m_jsonTypeValue.charAt(0);
        }

        @Override
        public int fixValue() {
            return m_fixTypeValue;
        }

        @Override
        public String jsonValue() {
            return m_jsonTypeValue;
        }

        public MessageTypeKey parentType() {
            return m_parentType;
        }

        @Override
        public String toString() {
            return name() + "(JSON=" + m_jsonTypeValue + ", FIX=" + m_fixTypeValue + ")";
        }

        private final String m_jsonTypeValue;
        private final MessageTypeKey m_parentType;
        private final int m_fixTypeValue;
    }
}
