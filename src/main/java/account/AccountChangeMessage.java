package account;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks the server to switch the session to another account; the reply goes to an
 * AccountChangeCommand.
 */
public class AccountChangeMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "AccountChange";

	public AccountChangeMessage() {
		super(TYPE);
	}

	public static AccountChangeMessage create(String accountNumber) {
		AccountChangeMessage message = new AccountChangeMessage();
		message.addNewId();
		message.addField(FixTags.REQUESTED_ACCT.create(accountNumber));
		return message;
	}
}
