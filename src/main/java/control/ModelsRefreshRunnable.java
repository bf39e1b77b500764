/*
 * Subscribes the control's allocation request manager to global models and to groups/profiles
 * data. Login schedules it only for FA users while a pending login waits.
 */
package control;

import account.AllocationDataRequestManager;

public class ModelsRefreshRunnable implements Runnable {
    public final LoginListener loginListener;

    public ModelsRefreshRunnable(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void run() {
        final AllocationDataRequestManager manager = loginListener.control.getAllocationDataHolder().getRequestManager();
        manager.subscribeGlobal(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, null);
        manager.subscribeGlobal(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, null);
    }
}
