package account;

/** A listener the controller tells when an account is selected. */
public interface AccountListener {
	void accountSelected(AllocationAccount account);
}
