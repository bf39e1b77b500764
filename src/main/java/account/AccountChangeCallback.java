package account;

import messages.AccountChangeReply;

/** Receives the server's reply to an account change, or why it failed. */
public interface AccountChangeCallback {
	void onChanged(AccountChangeReply reply);

	void onFail(String reason);
}
