package history;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;

/**
 * Command of a chart request: hands each reply to the chart listener, as a failure when the reply
 * carries an error text.
 */
public class PersistentSettings implements HistoryCommand {
    public final MessageListener listener;

    public PersistentSettings(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(MessageProxy message) {
        FixFieldMap map = message.getParsedMessage();
        if (FixTags.ERROR_TEXT.hasIn(map)) {
            listener.onFailure(FixTags.ERROR_TEXT.readFrom2(map), FixTags.REQUEST_ID.readFrom2(map), FixTags.SERVER_ID.readFrom2(map), null);
        } else {
            listener.onIncoming(new AlertData(message));
        }
    }
}
