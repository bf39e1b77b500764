/*
 * Callbacks for the allocation dialog, which reports a chosen account and closing and reads the
 * account filter. The defaults give no preset account and show accounts.
 */
package atws.shared.account;

import account.AllocationAccount;

import java.util.List;

/**
 * Listener for Allocations dialog.
 */
public interface AllocationListener {
    void onAccountChosen(AllocationAccount selectedAccount);
    void onClose();

    default AllocationAccount getDefaultAccount() {
        return null;
    }

    List<String> getAccountFilter();
    
    default boolean shouldShowAccounts() {
        return true;
    }
}
