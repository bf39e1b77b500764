package account;

/** An account listener that is also told when an account was updated. */
public interface AccountUpdateListener extends AccountSelectionListener {
	void onAccountUpdated(AllocationAccount account);
}
