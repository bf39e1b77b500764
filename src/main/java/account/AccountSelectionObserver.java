package account;

/** A selection listener that also follows changes of the account list. */
public interface AccountSelectionObserver extends AccountSelectionListener {
	/** The list of accounts changed; nothing to do for observers that show no list. */
	default void onAccountsChanged() {
	}

	/** The user left the account chooser without a choice. */
	default void onCancel() {
	}
}
