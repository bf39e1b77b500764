/*
 * Message of type "CO" whose id and fields are added by create.
 */
package portfolio;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class CashOrderSubscription extends FixMessage {

    public CashOrderSubscription() {
        super("CO");
    }

    /**
     * Creates the message with a new id and both flag fields.
     */
    public static CashOrderSubscription create(boolean includePending, boolean includeRejected) {
        final CashOrderSubscription order = new CashOrderSubscription();

        order.addNewId();
        // The pending flag carries the inverse of includePending, e.g. true writes false, while
        // the rejected flag carries includeRejected as given.
        order.addField(FixTags.PENDING_FLAG.create(!includePending));
        order.addField(FixTags.REJECTED_FLAG.create(includeRejected));

        return order;
    }
}
