package bulletins;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.requests.Bulletin;
import app.text.tags.FixTags;
import commands.Command;

/**
 * Reads each reply to the bulletins request as one Bulletin; a reply with an error text is an
 * error.
 */
public class BulletinsCommand implements Command {
    public final BulletinsCallback callback;

    public BulletinsCommand(BulletinsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(MessageProxy message) {
        FixFieldMap map = message.getParsedMessage();
        if (FixTags.ERROR_TEXT.hasIn(map)) {
            callback.onError(FixTags.ERROR_TEXT.readFrom2(map));
        } else {
            callback.onBulletin(new Bulletin(message));
        }
    }
}
