package account;

/** Told when the user selects an account (or an allocation group). */
public interface AccountSelectionListener {
	void accountSelected(AllocationAccount account);
}
