/*
 * Defines the top-level FYI message types, each with a JSON code and one fix value. Each constant
 * registers itself in two static lookup maps of the outer class as it is constructed, and
 * decodeType maps a command string back to a constant through them.
 */
package feature.fyi.lib.communication;

import java.util.HashMap;
import java.util.Map;

import common.LoggerHolder;
import messaging.MessageTypeKey;

public class FYIMessageType {

    // Static Maps to hold json and fix values
    public static final Map<String, FYIMessageTypeEnum> typesByJsonValue = new HashMap<>();
    public static final Map<Integer, FYIMessageTypeEnum> typesByFixValue = new HashMap<>();

    public static Map getTypesByJsonValue() {
        return typesByJsonValue;
    }

    public static Map getTypesByFixValue() {
        return typesByFixValue;
    }

    public enum FYIMessageTypeEnum implements MessageTypeKey {
        NONE(" ", 0),
        SUBSCRIBE("S", 1),
        NOTIFICATION("N", 3),
        MARK_READ("M", 4),
        UPDATE("U", 5),
        BADGE_NUMBER("BN", 6),
        DISCLAIMER("D", 7),
        GENERIC_ACK("A", 10),
        DELIVERY_PREFS("P", 26),
        HTML("H", 12),
        HTMLR("HR", 13),
        SUBSCRIBE_NS("S-NS", 14),
        STOP_NS("T-NS", 15),
        MARK_READ_NS("M-NS", 16),
        DISCLAIMER_NS("D-NS", 17),
        ;

        /**
         * A string starting with a digit is parsed as a fix value, e.g. "26" gives DELIVERY_PREFS;
         * any other string is matched as a whole JSON code, e.g. "S-NS" gives SUBSCRIBE_NS, and
         * unknown text gives null. There is no empty check here, so command must hold at least one
         * character.
         */
        public static FYIMessageTypeEnum decodeType(final String command) {

            final char firstChar = command.charAt(0);

            // Is this a fixVal Integer ?
            if ((firstChar >= '0') && (firstChar <= '9'))
            {
                try
                {
                    // Text such as "1a" makes parseInt fail; the exception is logged and null is
                    // returned.
                    final int fixTypeValue =  Integer.parseInt(command);

                    return (FYIMessageTypeEnum) getTypesByFixValue().get(fixTypeValue);
                }
                catch (final Exception ex)
                {
                    LoggerHolder.getInstance().getLogger().logException(ex);

                    return null;
                }
            }

            return (FYIMessageTypeEnum) getTypesByJsonValue().get(command);

        }

        FYIMessageTypeEnum(final String jsonTypeVAl,
                              final int fixTypeValue) {
            m_jsonTypeVale = jsonTypeVAl;
            m_fixTypeValue = fixTypeValue;

            getTypesByJsonValue().put(m_jsonTypeVale, this);
            getTypesByFixValue().put(m_fixTypeValue, this);
        }

        public char charValue() {
            // Only the first character is returned, so SUBSCRIBE and SUBSCRIBE_NS both give 'S'.
            return m_jsonTypeVale.charAt(0);
        }

        @Override
        public int fixValue() {
            return m_fixTypeValue;
        }

        @Override
        public String jsonValue() {
            return m_jsonTypeVale;
        }

        @Override
        public String toString() {
            return name() + "(JSON=" + m_jsonTypeVale + ", FIX=" + m_fixTypeValue + ")";
        }

        private final String m_jsonTypeVale;
        private final int m_fixTypeValue;
    }
}
