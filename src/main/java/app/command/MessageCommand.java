package app.command;

import java.util.Collection;

import app.handler.MessageListener;
import app.message.FixFieldMap;
import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTags;

import utils.CommonUtils2;

/**
 * A command whose reply is either a list of entries (when it holds one of the primary tags) or a
 * single text (when it holds one of the secondary tags); a reply with an error text fails.
 */
public abstract class MessageCommand implements commands.Command {

    /** Tags whose presence marks a reply that lists entries. */
    public abstract Collection<Integer> getPrimaryTypes();

    /** Tags whose presence marks a reply with a single text. */
    public abstract Collection<Integer> getSecondaryTypes();

    public abstract void onResponse(String response, MessageProxy messageProxy);

    public abstract void onFieldMap(FixFieldMap fieldMap, MessageProxy messageProxy);

    public void fail(String error) {
        CommonUtils2.logErrorMessage(getClass().getSimpleName() + " failed: " + error);
    }

    @Override
    public void onMessage(MessageProxy messageProxy) {
        FixFieldMap map = messageProxy.getParsedMessage();
        if (FixTags.ERROR_TEXT.hasIn(map)) {
            fail(FixTags.ERROR_TEXT.readFrom2(map));
        } else if (hasAny(map, getPrimaryTypes())) {
            // the entries' fields as lists by row (FixParser.parseToMap), as the commands read them
            onFieldMap(FixParser.parseToMap(messageProxy.getMessage()), messageProxy);
        } else if (hasAny(map, getSecondaryTypes())) {
            onResponse(FixTags.TEXT.readFrom2(map), messageProxy);
        } else {
            fail("unexpected reply: " + messageProxy);
        }
    }

    public static boolean hasAny(FixFieldMap map, Collection<Integer> tags) {
        for (Integer tag : tags) {
            if (map.containsTag(tag)) {
                return true;
            }
        }
        return false;
    }
}
