/*
 * Builds type "z" messages whose sender field carries a subtype string. Factories cover the "J"
 * variant and a "D" variant that also carries a parameter and a flag.
 */
package app.message;

import app.text.tags.FixTags;

public class TypedMessage extends FixMessage {
    public TypedMessage(String subtype) {
		super("z");
		addField(FixTags.SENDER_TAG.create(subtype));
    }

    public static TypedMessage create() {
        return new TypedMessage("J");
    }

    public static TypedMessage createWithFlag(String param, boolean flag) {
        TypedMessage message = new TypedMessage("D");
        message.addField(FixTags.PARAM_TAG.create(param));
        message.addField(FixTags.FLAG_TAG.create(flag));
        return message;
    }

    public static TypedMessage createDefault() {
        return createWithFlag("ccp", true);
    }
}
