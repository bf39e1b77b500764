/*
 * Builds a FIX message of type "n". createFromFields writes the account id and alias, plus an
 * account flag fixed at 1, and adds a new id before returning the message.
 */
package account;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class AccountFieldsMessage extends FixMessage {
	public AccountFieldsMessage() {
		super("n");
	}

	public static AccountFieldsMessage createFromFields(final String accountId, final String alias) {
		final AccountFieldsMessage msg = new AccountFieldsMessage() {
			@Override
			public void writeBody2(StringBuffer b) {
				FixTags.ACCOUNT_ID.write(b, accountId);
				FixTags.ACCOUNT_ALIAS.write(b, alias);
				FixTags.ACCOUNT_FLAG.write(b, 1);
			}

		};
		msg.addNewId();
		return msg;
	}
}
