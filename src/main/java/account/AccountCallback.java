package account;

/** Told of an account change request: the account it changed to, then that it is done. */
public interface AccountCallback {
	void onAccountChanged(AllocationAccount account);

	void onDone();
}
