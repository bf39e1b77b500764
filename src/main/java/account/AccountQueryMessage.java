package account;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for one kind of account data (the query is the data type's code) of an account; the reply
 * goes to an AccountEventForwarder.
 */
public class AccountQueryMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "AccountQuery";

	public AccountQueryMessage() {
		super(TYPE);
	}

	public static AccountQueryMessage create(String accountNumber, String query) {
		AccountQueryMessage message = new AccountQueryMessage();
		message.addNewId();
		message.addField(FixTags.ACCOUNT_ID.create(accountNumber));
		message.addField(FixTags.QUERY.create(query));
		return message;
	}
}
