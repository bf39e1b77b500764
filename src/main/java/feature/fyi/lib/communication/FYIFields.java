/*
 * Declares the field keys of FYI messages as shared constants, each pairing a short key string
 * with a MessageField subtype that fixes the value kind: string, integer, long, boolean, array or
 * object. Two nested enums name tool ids and short codes, and ToolId converts to and from a
 * lowercase text form.
 */
package feature.fyi.lib.communication;

import messaging.MessageField;

public class FYIFields {

    /**
     * Each constant is created once when FYIFields is initialized and shared by every user; its
     * key string and its MessageField subtype are the only data it gets, so changing either one
     * changes the field for all callers.
     */
    public static final MessageField.StringField ACTION = new MessageField.StringField("A");
    public static final MessageField.StringField APPLICATION = new MessageField.StringField("AP");
    public static final MessageField.IntegerField BADGE_NUMBER = new MessageField.IntegerField("BN");
    public static final MessageField.StringField CATEGORY = new MessageField.StringField("C");
    public static final MessageField.StringField INFO = new MessageField.StringField("I");
    public static final MessageField.StringField NAME = new MessageField.StringField("NM");
    /**
     * The value kind comes only from the MessageField subtype, not from the Java name: HOLD_TIME
     * and RECORD_COUNT are BooleanFields and PAGE_NUMBER is a StringField, so check the subtype
     * before reading or writing a value.
     */
    public static final MessageField.BooleanField HEADER = new MessageField.BooleanField("H");
    public static final MessageField.StringField DATE_TIME = new MessageField.StringField("DT");
    public static final MessageField.ArrayField EVENT = new MessageField.ArrayField("E");
    public static final MessageField.BooleanField MESSAGE = new MessageField.BooleanField("M");
    public static final MessageField.BooleanField ACKNOWLEDGEMENT = new MessageField.BooleanField("A");
    public static final MessageField.StringField FORMAT_CODE = new MessageField.StringField("FC");
    public static final MessageField.StringField FORMAT_DATA = new MessageField.StringField("FD");
    public static final MessageField.StringField FILE_NAME = new MessageField.StringField("FN");
    public static final MessageField.StringField ERROR = new MessageField.StringField("ER");
    public static final MessageField.BooleanField OK_STATUS = new MessageField.BooleanField("OK");
    public static final MessageField.StringField STATUS = new MessageField.StringField("S");
    public static final MessageField.StringField TIME = new MessageField.StringField("T");
    public static final MessageField.IntegerField NUMBER = new MessageField.IntegerField("N");
    public static final MessageField.StringField MARKET_DATA = new MessageField.StringField("MD");
    public static final MessageField.StringField MESSAGE_SOURCE = new MessageField.StringField("MS");
    public static final MessageField.BooleanField MODIFIER = new MessageField.BooleanField("MO");
    public static final MessageField.BooleanField MESSAGE_TEXT = new MessageField.BooleanField("MT");
    public static final MessageField.IntegerField DATA = new MessageField.IntegerField("D");
    public static final MessageField.StringField IDENTIFIER = new MessageField.StringField("ID");
    public static final MessageField.IntegerField VALUE = new MessageField.IntegerField("V");
    public static final MessageField.StringField PUBLISHER = new MessageField.StringField("PB");
    public static final MessageField.StringField PRICE_CHANGE = new MessageField.StringField("PC");
    public static final MessageField.StringField PAGE_NUMBER = new MessageField.StringField("PN");
    public static final MessageField.ObjectField PRIORITY = new MessageField.ObjectField("P");
    public static final MessageField.BooleanField RESULT = new MessageField.BooleanField("R");
    public static final MessageField.StringField SESSION_STATUS = new MessageField.StringField("SS");
    public static final MessageField.ArrayField TITLE = new MessageField.ArrayField("TI");
    public static final MessageField.IntegerField TIME_FORMAT = new MessageField.IntegerField("TF");
    public static final MessageField.IntegerField TARGET_TIME = new MessageField.IntegerField("TT");
    public static final MessageField.StringField USER_ID = new MessageField.StringField("UI");

    public static final MessageField.StringField HEADER_DATA = new MessageField.StringField("HD");
    public static final MessageField.BooleanField HOLD_TIME = new MessageField.BooleanField("HT");

    public static final MessageField.ArrayField IO_FLAG = new MessageField.ArrayField("IO");
    public static final MessageField.BooleanField RECORD_COUNT = new MessageField.BooleanField("RC");
    public static final MessageField.StringField SESSION_ID = new MessageField.StringField("SID");

    public static final MessageField.StringField TYPE = new MessageField.StringField("TY");
    public static final MessageField.StringField SUBTYPE = new MessageField.StringField("ST");
    public static final MessageField.StringField BASE_SUBTYPE = new MessageField.StringField("BST");
    public static final MessageField.StringField TEXT = new MessageField.StringField("TX");
    public static final MessageField.StringField COLOR = new MessageField.StringField("CL");
    public static final MessageField.StringField RANGE = new MessageField.StringField("RG");
    public static final MessageField.BooleanField SILENT = new MessageField.BooleanField("SL");
    public static final MessageField.BooleanField ENABLED = new MessageField.BooleanField("EN");
    public static final MessageField.BooleanField SUBSCRIPTION_ENABLED = new MessageField.BooleanField("SE");
    public static final MessageField.ArrayField ITEMS = new MessageField.ArrayField("IT");
    public static final MessageField.ArrayField CONFIGURATIONS = new MessageField.ArrayField("CF");
    public static final MessageField.ArrayField TOOL_IDS = new MessageField.ArrayField("TID");
    public static final MessageField.ArrayField SHORT_CODES = new MessageField.ArrayField("SC");
    public static final MessageField.StringField KEY = new MessageField.StringField("K");
    public static final MessageField.StringField LABEL = new MessageField.StringField("L");
    public static final MessageField.StringField FILTER = new MessageField.StringField("F");
    public static final MessageField.StringField NOTE = new MessageField.StringField("NT");
    public static final MessageField.StringField TOPIC = new MessageField.StringField("TP");
    public static final MessageField.IntegerField LIMIT = new MessageField.IntegerField("LM");
    public static final MessageField.StringField PREFERENCE_ID = new MessageField.StringField("PID");
    public static final MessageField.StringField UNIQUE_ID = new MessageField.StringField("UID");
    public static final MessageField.LongField TIMESTAMP = new MessageField.LongField("TS");

    /**
     * Tool identifiers; INVALID also serves as the fallback that fromString returns for
     * unrecognized text.
     */
    public enum ToolId {
         OET, DS, REP, ORT, PBI, REBAL, MTA, RSK, PRL, STL, BBTV, BBTV_ASIA, FYIFAQ, IBOTTICKET, INVALID;

        /**
         * Case-insensitive lookup by constant name: the text is upper-cased and passed to valueOf,
         * so "Bbtv_Asia" yields BBTV_ASIA and "xyz" yields INVALID. Only IllegalArgumentException
         * is caught, so toolIdStr must not be null.
         */
        public static ToolId fromString(String toolIdStr) {
            try {
                return ToolId.valueOf(toolIdStr.toUpperCase());
            } catch (IllegalArgumentException ex) {
                return INVALID;
            }
        }

        @Override
        public String toString()
        {
            // Lower-cases the constant name, e.g. FYIFAQ gives "fyifaq"; fromString upper-cases it
            // again, so every constant, INVALID included, survives a round trip through its text.
            return this.name().toLowerCase();
        }
    }

    /**
     * Holds the single constant NS; it keeps the default toString, so its text stays upper-case,
     * unlike ToolId.
     */
    public enum ShortCode {

        NS
    }

}
