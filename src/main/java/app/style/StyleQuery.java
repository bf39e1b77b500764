/*
 * Builds an outgoing style query message of type "y" that carries a query type, a new request id,
 * a layout index and a source reference.
 */
package app.style;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class StyleQuery extends FixMessage {
    public StyleQuery() {
        super("y");
    }

    public static FixMessage buildQuery(String type, Integer layout, String reference) {
        FixMessage message = new StyleQuery();

        message.addField(FixTags.QUERY_TYPE.parseValue(type));
        // StyleController reads the id added here back as its request key.
        message.addNewId();
        message.addField(FixTags.QUERY_INDEX.create(layout));
        message.addField(FixTags.QUERY_SOURCE.create(reference));

        return message;
    }
}
