/*
 * Wraps a piece of text as a FIX message of type "et" with a fresh id and a single TEXT field.
 */
package melneno;

import app.message.FixMessage;
import app.text.tags.FixTag;

import app.text.tags.FixTags;

public class TextPayload extends FixMessage {

    public TextPayload(String text) {
        super("et");
        addNewId();
        final FixTag s = FixTags.TEXT.create(text);
        addField(s);
    }
}
