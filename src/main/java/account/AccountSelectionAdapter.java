/*
 * No-op versions of every callback from both interfaces, so subclasses override only the ones they
 * need.
 */
package account;

public abstract class AccountSelectionAdapter implements AccountSelectionObserver, AccountCallback {

	@Override
	public void accountSelected(final AllocationAccount alloc) {

	}

	@Override
	public void onAccountChanged(final AllocationAccount account) {

	}

	@Override
	public void onDone() {

	}

}
