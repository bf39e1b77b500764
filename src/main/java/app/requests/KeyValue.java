/*
 * Pairs two strings read from a parsed message, the TITLE tag as key and the TEXT tag as value,
 * for the "w" notify sub-type that NotifyProcessor dispatches.
 */
package app.requests;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;

public class KeyValue {
    public String key;
    public String value;

    public static KeyValue from(MessageProxy message) {
        FixFieldMap parsedMessage = message.getParsedMessage();
        String key = FixTags.TITLE.readFrom2(parsedMessage);
        String value = FixTags.TEXT.readFrom2(parsedMessage);

        return new KeyValue(key, value);
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

}
