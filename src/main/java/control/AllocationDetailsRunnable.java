/*
 * Applies an allocation message that carries an allocation mode: the control's allocation data is
 * updated from it, then account-data listeners are notified.
 */
package control;

import app.message.MessageProxy;

public class AllocationDetailsRunnable implements Runnable {
    public final LoginListener loginListener;
    public final MessageProxy message;

    public AllocationDetailsRunnable(LoginListener loginListener, MessageProxy message) {
        this.loginListener = loginListener;
        this.message = message;
    }

    @Override
    public void run() {
        Control.accessGetAllocationDataHolder(loginListener.control).updateFromMessage(message);
        Control.accessNotifyAccountDataChanged(loginListener.control);
    }
}
