package account;

/** Receives the data of an account request, or its error. */
public interface AccountErrorListener {
	void onAccountData(AccountGroupInfo data);

	void onError(String error);
}
