package control;

import account.AllocationDataRequestManager;

/**
 * Asks for the global models and the group profiles, so an FA user waiting on a snoozed login gets
 * its allocation lists refreshed.
 */
public class ModelsRefreshRunnable implements Runnable {
    public final LoginListener loginListener;

    public ModelsRefreshRunnable(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void run() {
        final AllocationDataRequestManager manager = loginListener.control.getAllocationService().getRequestManager();
        manager.request(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, null);
        manager.request(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, null);
    }
}
