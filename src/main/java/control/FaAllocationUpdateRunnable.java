/*
 * Applies a full allocation update parsed from a message without an allocation mode. An empty
 * update is logged and dropped; otherwise it replaces the control's allocation data. If the
 * primary account selected before the update is present again and selectable, a login task still
 * waiting on its timer is cancelled and applied at once. In every other case account-data
 * listeners are notified and the new allocation state is logged.
 */
package control;

import account.AllocationDataHolder;
import account.AllocationAccount;
import utils.CommonUtils2;

public class FaAllocationUpdateRunnable implements Runnable {

    public final LoginListener loginListener;
    public final AllocationDataHolder holder;

    public FaAllocationUpdateRunnable(LoginListener loginListener, AllocationDataHolder holder) {
        this.loginListener = loginListener;
        this.holder = holder;
    }

    @Override
    public void run() {
        if (CommonUtils2.isEmptyCollection(holder.getAllocationDetails())) {
            Control.accessGetLogger(loginListener.control).err("Control.onFaAllocationUpdate: empty allocation.");
            return;
        }
        Control.accessGetAllocationDataHolder(loginListener.control).update(holder);

        // remember currently selected
        AllocationAccount currentSelectedAccount = Control.getPrimaryAccount(loginListener.control);
        // The lookup uses the freshly updated allocations, so a non-null result means the earlier
        // selection is still there.
        AllocationAccount previouslySelected = currentSelectedAccount != null? AllocationDataHolder.findAccountInAllocations(currentSelectedAccount.getAccountCode()) : null;

        if (previouslySelected != null) {
            if(!previouslySelected.isSelectable()) {
                Control.accessGetLogger(loginListener.control).err(
                        "Control/onAccountsUpdate(...) - Previously selected account ["
                                + currentSelectedAccount
                                + "] arrived, but not allowed to select.");
            } else if( LoginListener.getPendingTask(loginListener) != null && LoginListener.getPendingTask(loginListener).cancel() ) { // run the pending login task now instead of waiting for its timer
                LoginListener.getPendingTask(loginListener).applyLogin();
                // Returning skips the notification below, since applyLogin notifies account-data
                // listeners itself.
                return;
            }
        }

        Control.accessNotifyAccountDataChanged(loginListener.control);
        Control.accessGetLogger(loginListener.control).log("Control.onFaAllocationUpdate:" + Control.accessGetAllocationDataHolder(loginListener.control), true);
    }
}
