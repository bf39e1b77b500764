package login;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;
import utils.CommonUtils2;

/**
 * Handles the read-only access messages of the session: a message whose read-only access state is
 * absent or 0 switches the session to read-write, and the callback is told.
 */
public class ReadWriteCommand implements Command {
    private final ReadWriteCallback m_callback;

    public ReadWriteCommand(ReadWriteCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onMessage(MessageProxy message) {
        FixFieldMap map = message.getParsedMessage();
        if (FixTags.ERROR_TEXT.hasIn(map)) {
            CommonUtils2.logErrorMessage("Read-write switch failed: " + FixTags.ERROR_TEXT.readFrom2(map));
            return;
        }
        Integer state = FixTags.READ_ONLY_ACCESS_STATE.readValue(map);
        if (state == null || state.intValue() == 0) {
            m_callback.onRwSwitch();
        } else {
            CommonUtils2.logMessage("Read-only access state " + state + ": the session stays read-only");
        }
    }
}
