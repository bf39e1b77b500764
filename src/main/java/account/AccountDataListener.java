package account;

/** An account listener that is also told when the data of the accounts changed. */
public interface AccountDataListener extends AccountSelectionListener {
	void onAccountDataChanged();
}
