package app.connection.logic;

/**
 * Message types (tag 35) that FixDispatcher treats apart: market data, AlraFen data, and the
 * types whose arrival is kept out of the log. A type the dispatcher never names is in no set.
 */
public class MessageTypes {
    /** Market data; the quote request is also sent with this type (see RecordBase). */
    public static final String[] MARKET_DATA_TYPES = {"i"};
    /** The dispatcher names no AlraFen type. */
    public static final String[] ALRA_FEN_TYPES = {};
    /** Kept out of the log whatever the sub type ("i" is also left out of "Received fix msg"). */
    public static final String[] SILENT_TYPES = {"i"};
    /** Type "u" whose sub types are the heartbeat monitor's exchange (settings, ok, late). */
    public static final String SILENT_SUB_TYPE_OWNER = "u";
    public static final String[] SILENT_SUB_TYPES = {"R", "O", "L"};
    /** Replies with a request id that are kept out of the log: none is named. */
    public static final String[] SILENT_REQUEST_TYPES = {};
    /** Messages without a request id that are kept out of the log: none is named. */
    public static final String[] SILENT_UNSOLICITED_TYPES = {};

    public static boolean contains(String[] types, String type) {
        if (type == null) {
            return false;
        }
        for (String t : types) {
            if (t.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMarketData(String type) {
        return contains(MARKET_DATA_TYPES, type);
    }

    public static boolean isAlraFen(String type) {
        return contains(ALRA_FEN_TYPES, type);
    }

    public static boolean isSilentType(String type) {
        return contains(SILENT_TYPES, type);
    }

    public static boolean isSilentSubType(String type, String subType) {
        return SILENT_SUB_TYPE_OWNER.equals(type) && contains(SILENT_SUB_TYPES, subType);
    }

    public static boolean isSilentRequest(String type, String subType, String requestId) {
        return requestId != null && !requestId.isEmpty() && contains(SILENT_REQUEST_TYPES, type);
    }

    public static boolean isSilentUnsolicited(String type) {
        return contains(SILENT_UNSOLICITED_TYPES, type);
    }
}
