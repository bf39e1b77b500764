package account;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;
import messages.AccountChangeReply;

/**
 * Hands the reply to an account change to the callback; a reply with an error text is a failure.
 */
public class AccountChangeCommand implements Command {
	public final AccountChangeCallback callback;

	public AccountChangeCommand(AccountChangeCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onMessage(MessageProxy message) {
		FixFieldMap map = message.getParsedMessage();
		if (FixTags.ERROR_TEXT.hasIn(map)) {
			callback.onFail(FixTags.ERROR_TEXT.readFrom2(map));
		} else {
			callback.onChanged(new AccountChangeReply(message));
		}
	}
}
