/*
 * Lets applyLogin of a pending login task run through the control's dispatcher.
 */
package control;

public class PendingLoginRunnable implements Runnable {
    public final LoginListener.PendingLoginTask task;

    public PendingLoginRunnable(LoginListener.PendingLoginTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.applyLogin();
    }
}
