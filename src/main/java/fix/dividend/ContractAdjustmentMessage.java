/*
 * Builds a "ca" message that first takes a new id from the shared counter and then the adjustment
 * data field.
 */
package fix.dividend;

import app.message.FixMessage;

import app.text.tags.FixTags;

/**
 * Fix message of type "ca" <br>
 */
public class ContractAdjustmentMessage extends FixMessage {
	public ContractAdjustmentMessage() {
	    super("ca");
	}

	public static FixMessage create(String data) {
	    FixMessage msg = new ContractAdjustmentMessage();
        msg.addNewId();
        msg.addField(FixTags.ADJUSTMENT_DATA.create(data));
        return msg;
    }
}
