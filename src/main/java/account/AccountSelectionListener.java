package account;

/** Told when the user selects an account (or an allocation group); registered with the controller as an account listener. */
public interface AccountSelectionListener {
	void accountSelected(AllocationAccount account);
}
