package app.message;

import com.connection.fix.FixUtils;
import app.requests.ClientFlags;
import common.StringHelper;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.StringUtils;

/**
 * This class provides access to a raw FIX message.
 *
 */
public class MessageProxy {

    /**
     * Matched to find a separator field that follows a field delimiter, not the same digits inside
     * a value. Escaped messages are only unescaped when it occurs.
     */
    public static final String prefixedSeparator = FixUtils.SOH_STRING + FixTags.MESSAGE_SEPARATOR_TAG.getId();

    /**
     * Kept unchanged so callers can still see the exact input even when unescaping alters the
     * message.
     */
    public final String rawMessage; // the message as it was passed in, before any unescaping
    public final String message;
    /**
    * whether this message was flagged
    */
    public boolean flagged;

    /**
     * create a new MessageProxy object with flagged=false
     * @param message the fix message
     */
    public MessageProxy(String message) {
        this(message, false);
    }

    /**
     * Both unescaping steps run only while ClientFlags.unescapeEnabled is set; otherwise message
     * and rawMessage are the same string.
     */
    public MessageProxy(String message, boolean isFlagged) {
        this.rawMessage = message;
        if(ClientFlags.unescapeEnabled) {
            // The message must be non-null here: contains and indexOf would throw on null.
            if(message.contains(prefixedSeparator)) {
                message = StringHelper.unescape(message);
            }

            // 27 is the ESC character
            if (message.indexOf(27) >= 0) {
                // Runs after unescaping, so ESC characters produced by the first step are decoded
                // as well.
                message = StringUtils.decodeEscapeCodes(message);
            }
        }
        this.message = message;
        this.flagged = isFlagged;
    }

    /**
     * simple utility to extract a FIX field value from a FIX message.
     *
     * @param message a FIX message
     * @param tag a FIX tag
     * @return the FIX field value for given tag, null if not found
     */
    public static String getFieldValue(String message, int tag) {
        // Any exception, including a null message, is logged and turns into a null result rather
        // than reaching the caller.
        try {
            String t = tag + "=";
            int idx = message.indexOf(t);
            if (idx >= 0 ) {
                // A match in the middle of the text counts only right after SOH. Otherwise "5="
                // inside "35=" would be taken as tag 5, so the search is redone for SOH followed
                // by the tag.
                if (idx > 0 && message.charAt(idx-1) != FixUtils.SOH) {
                    idx = message.indexOf(FixUtils.SOH_STRING + t);
                    if (idx >= 0) idx++;
                }
                if (idx >= 0) {
                    int endIdx = message.indexOf(FixUtils.SOH_STRING, idx+1);
                    // With no trailing SOH, the value runs to the end of the message. An empty
                    // field gives "".
                    return (endIdx > 0 ? message.substring(idx+t.length(), endIdx) : message.substring(idx+t.length()));
                }
            }
        } catch (Exception e) {
            CommonUtils2.logException(e);
        }
        return null;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
    * note that this method is lazy: the message is parsed on first access only
    * @return the parsed message
    */
    public FixFieldMap getParsedMessage() {
        // Read into a local once so that a concurrent assignment cannot turn the null check and
        // the return into different objects. Two threads may both parse; the later result wins.
        FixFieldMap map = parsedMessage;
        if (map == null) {
            parsedMessage = map = FixFieldMap.fromString(message);
        }
        return map;
    }

    /**
     * Public and non-final. Assigning it directly changes what getField reads.
     */
    public FixFieldMap parsedMessage;

    /**
     * returns the message type and two further fields, followed by "..."
     */
    public String toSummary() {
        StringBuilder sb = new StringBuilder();
        // tag 35 is the FIX message type
        sb.append(35);                              sb.append('='); sb.append(getField(35));       sb.append(FixUtils.SOH_STRING);
        FixTags.FixTagDescription ft;
        String val;

        ft = FixTags.FIRST_TAG; val = getField(ft.getId());
        if(CommonUtils2.isNotEmpty(val)) {
            sb.append(ft.getId()); sb.append('='); sb.append(val); sb.append(FixUtils.SOH_STRING);
        }

        ft = FixTags.SECOND_TAG; val = getField(ft.getId());
        if(CommonUtils2.isNotEmpty(val)) {
            sb.append(ft.getId()); sb.append('='); sb.append(val);
        }

        sb.append("...");
        return sb.toString();
    }

    public String getMessage() {
        return message;
    }

    //return the message as it was passed in
    public String getRawMessage() {
        return rawMessage;
    }

    /**
     * reads the field from the parsed message if it was already parsed, otherwise scans the message text
     */
    public String getField(int code) {
        IntStringMap m = parsedMessage;
        // Once parsed, lookups come from the map. Before that, each call rescans the text.
        return (m != null) ? m.getString(code) : getFieldValue(message, code);
    }

    @Override public String toString() {
        return "MessageProxy[" + message + "]";
    }

}
