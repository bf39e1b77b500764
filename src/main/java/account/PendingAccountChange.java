package account;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import control.Control;

/**
 * Applies a pending accounts message ("NA"): the ids of the accounts that are still pending.
 */
public class PendingAccountChange {
    public static void apply(MessageProxy message) {
        String pendingIds = FixTags.pendingIds.readValue(message.getParsedMessage());
        if (pendingIds != null) {
            Control.getInstance().parseAndUpdatePendingAccounts(pendingIds);
        }
    }
}
