// A plain stand-in for the broker's server (not the real one): one FIX message, as the app's
// FixUtils builds and its MessageProxy reads them.
package server;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One FIX message: its type (35) and its fields in the order they were put; a tag may come more
 * than once. The app's HeartbeatMessage, for one, puts its kind under a second tag 35: the first
 * 35 is the type, a later one is an ordinary field.
 */
public final class Fix {
    /** The app's request id (FixTags.ID_TAG) and the reply's copy of it (FixTags.REQUEST_ID_TAG). */
    public static final int ID = 20244;
    public static final int REQUEST_ID = 20463;

    private record Field(int tag, String value) {
    }

    private final String m_type;
    private final List<Field> m_fields = new ArrayList<>();

    public Fix(String type) {
        m_type = type;
    }

    /** A message of the request's type that carries the request's id as the reply's request id. */
    public static Fix replyTo(Fix request) {
        return new Fix(request.type()).put(REQUEST_ID, request.get(ID));
    }

    /** The reply to this message: see {@link #replyTo}. */
    public Fix reply() {
        return replyTo(this);
    }

    public String type() {
        return m_type;
    }

    /**
     * Adds a field; a null value adds nothing, a Boolean goes as 1/0 (FixTag.formatBoolean), and
     * characters that FIX values may not hold become '?' (FixUtils.sanitize), but for FS, which
     * splits a value's entries as the app reads them (Record.supportedSections).
     */
    public Fix put(int tag, Object value) {
        if (value != null) {
            String text = value instanceof Boolean flag ? (flag ? "1" : "0") : String.valueOf(value);
            m_fields.add(new Field(tag, String.join(FixUtils.FS_STRING, java.util.Arrays.stream(text.split(FixUtils.FS_STRING, -1)).map(FixUtils::sanitize).toList())));
        }
        return this;
    }

    /** The value of the first field with this tag, or null. */
    public String get(int tag) {
        for (Field field : m_fields) {
            if (field.tag() == tag) {
                return field.value();
            }
        }
        return null;
    }

    /** The values of every field with this tag, in order. */
    public List<String> getAll(int tag) {
        List<String> values = new ArrayList<>();
        for (Field field : m_fields) {
            if (field.tag() == tag) {
                values.add(field.value());
            }
        }
        return values;
    }

    public boolean has(int tag) {
        return get(tag) != null;
    }

    /**
     * Reads "tag=value" fields separated by SOH: a body, or a whole message, whose header (8, 9)
     * and trailer (10) fields are skipped. A token that is not tag=value is skipped too.
     */
    public static Fix parse(String text) {
        String type = null;
        List<Field> fields = new ArrayList<>();
        for (String token : text.split(FixUtils.SOH_STRING)) {
            int equals = token.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            int tag;
            try {
                tag = Integer.parseInt(token.substring(0, equals));
            } catch (NumberFormatException e) {
                continue;
            }
            String value = token.substring(equals + 1);
            if (tag == 35 && type == null) {
                type = value;
            } else if (tag != 8 && tag != 9 && tag != 10) {
                fields.add(new Field(tag, value));
            }
        }
        Fix message = new Fix(type);
        message.m_fields.addAll(fields);
        return message;
    }

    /**
     * The whole message as the app's parser reads it, FixUtils.build's
     * "8=FIX.4.1|9=NNNN|35=type|fields|10=CCC|" (| standing for SOH).
     */
    public String encode() {
        return new FixUtils() {
            @Override
            public void onUnicodeError() {
                // put has sanitized every value already
            }

            @Override
            public void writeBody(StringBuffer buffer) {
                // as appendField writes them, the values as put left them (with their FS)
                for (Field field : m_fields) {
                    buffer.append(field.tag()).append('=').append(field.value()).append(FixUtils.SOH_STRING);
                }
            }
        }.build(m_type);
    }

    @Override
    public String toString() {
        return encode().replace(FixUtils.SOH, '|');
    }
}
