/*
 * Table model of the order screen. It starts or restarts the logic behind the rows, ends the table
 * progress state once the rows are complete, and forwards messages, errors and recentering to the
 * host and its screen. When the logic reports a Canceled failure, it marks the subscription
 * unsubscribed and schedules a reload on a java.util.Timer, after 500 ms the first time and 3000
 * ms while a timer is kept. The cancelPending flag lets only one reload wait at a time, and both
 * the reload and the clearing of that flag go through BaseTwsPlatform.post.
 */
package atws.shared.activity.alrafen;

import android.content.Context;

import atws.shared.activity.base.BaseActivityLogic;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.table.RowSelection;

import app.alrafen.AlraFenAdapter;
import app.alrafen.OrderScreenHost;
import app.orderpanel.OrderPanel;
import app.orderpanel.OrderPanelHost;
import app.style.StyleNode;

import utils.Logger;
import utils.StringList;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlraFenTableModel extends RowSelection implements OrderPanelHost {
    public final AlraFenHost host;
    public final AlraFenLogic logic;
    /**
     * Null until the first Canceled failure and again after cancelResubscribeTimer; whether it is
     * set picks the delay.
     */
    public Timer resubscribeTimer;
    /**
     * True from scheduling a reload until the timer task posts its clearing, or until
     * cancelResubscribeTimer.
     */
    public final AtomicBoolean cancelPending = new AtomicBoolean();
    /**
     * Error action used when the screen stays open after an error.
     */
    public static final Runnable NO_OP = () -> {};
    public final Logger logger = new Logger("AlraFenTableModel");

    public AlraFenTableModel(AlraFenHost host, String conidEx) {
        super(null);
        this.host = host;
        this.logic = new AlraFenLogic(conidEx, this, this);
    }

    private void reloadSubscription() {
        host.getSubscription().reloadData();
    }

    @Override
    public void refreshRows(int[] rows) {
        // The callbacks object is cast to AlraFenAdapter; when none is attached nothing is
        // refreshed.
        AlraFenAdapter adapter = (AlraFenAdapter) getCallbacks();
        if (adapter != null) {
            adapter.refreshRowsOnUiThread(rows);
        }
    }

    @Override
    public void onStart() {
        // Progress starts before the logic so onClose has a state to end. If order rules already
        // exist, reapplyJaltaVio runs right away.
        host.getTableHelper().startAction();
        logic.start();
        if (logic.getOrderRules() != null) {
            reapplyJaltaVio();
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled after the base cleanup, dropping any scheduled resubscribe.
        super.onDestroy();
        cancelResubscribeTimer();
        logic.clearSubscriptions();
    }

    @Override
    public OrderPanel createPanel(StyleNode styleNode) {
        return new OrderPanel(styleNode);
    }

    @Override
    public void onOrderFailed(AlraFenLogic.FailReason reason) {
        // Only Canceled failures lead to a resubscribe; other reasons are ignored here.
        if (reason == AlraFenLogic.FailReason.Canceled) {
            host.getSubscription().setSubscribed(false);
            BaseTwsPlatform.post(this::scheduleResubscribe);
        }
    }

    /**
     * Also clears the pending flag, so the next Canceled failure can schedule again; with no timer
     * only the flag changes.
     */
    public void cancelResubscribeTimer() {
        cancelPending.set(false);
        if (resubscribeTimer != null) {
            resubscribeTimer.cancel();
            resubscribeTimer = null;
        }
    }

    public final void scheduleResubscribe() {
        Timer timer = resubscribeTimer;
        logger.log(String.format("Cancelled request %s", timer == null ? "first time" : "repeatable"), true);
        // Example: first Canceled error, no timer, so 500 ms and a new Timer; a later one reuses
        // the stored timer with 3000 ms.
        long delay = timer == null ? 500 : 3000;
        if (timer == null) {
            timer = new Timer();
        }
        // getAndSet checks and sets in one step, so an error arriving while a reload waits is only
        // logged.
        if (!cancelPending.getAndSet(true)) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread; requestReload only posts reloadSubscription, so
                    // the reload itself runs through BaseTwsPlatform.post.
                    requestReload(AlraFenTableModel.this);
                    // The flag clears only after the reload is posted, so errors in between are
                    // ignored rather than stacked.
                    BaseTwsPlatform.post(this::clearPending);
                    getLogger(AlraFenTableModel.this).log("Resubscribed after Cancelled request error.", true);
                }

                private void clearPending() {
                    getCancelPendingFlag(AlraFenTableModel.this).set(false);
                }
            }, delay);
        } else {
            logger.log("Ignored next Cancelled error since already running.", true);
        }
        // Stored even when no task was added, keeping later delays at 3000 ms.
        resubscribeTimer = timer;
    }

    private static void requestReload(AlraFenTableModel model) {
        model.postReload();
    }

    private static Logger getLogger(AlraFenTableModel model) {
        return model.logger;
    }

    private static AtomicBoolean getCancelPendingFlag(AlraFenTableModel model) {
        return model.cancelPending;
    }

    /**
     * The rows are complete: the progress started by onStart or resetLogic ends.
     */
    @Override
    public void onClose() {
        BaseActivityLogic.ProgressState progress = host.getTableHelper();
        // onStop runs only when clearCurrentState returns true.
        if (progress.clearCurrentState()) {
            progress.onStop();
        }
    }

    @Override
    public void onRefresh() {
        reapplyJaltaVio();
    }

    public final void reapplyJaltaVio() {
        // Has the subscription's activity logic clear and notify the table progress state.
        host.getSubscription().clearStateAndNotify(host.getTableHelper());
    }

    @Override
    public void showMessage(String title, StringList orderIds) {
        // The order sheet keeps this list and may later cancel those orders.
        host.getOrderSheet().showOrderList(title, orderIds);
    }

    @Override
    public void recenterTable(final int index) {
        // Posted, with the screen looked up when the task runs, so a screen gone by then is
        // skipped.
        post(new Runnable() {
            @Override
            public void run() {
                OrderScreenHost screen = host.getScreen();
                if (screen != null) {
                    screen.recenterTable(index);
                }
            }
        });
    }

    @Override
    public void showError(String msg) {
        // With no screen the error action runs; otherwise the screen's closeScreenWhenError
        // chooses between it and NO_OP.
        boolean popup = true;
        OrderScreenHost screen = host.getScreen();
        if (screen != null) {
            popup = screen.closeScreenWhenError();
        }
        host.getSendHelper().showMessageWithAction(msg, popup ? host.getErrorRunnable() : NO_OP);
    }

    @Override
    public void onReset() {
        // A reset sets the host's request id back to 0.
        host.resetRequestId(0);
    }

    public AlraFenLogic getLogic() {
        return logic;
    }

    public final void postReload() {
        BaseTwsPlatform.post(this::reloadSubscription);
    }

    public void resetLogic() {
        // Same steps as onStart, but resubscribes the existing logic instead of starting it.
        host.getTableHelper().startAction();
        logic.resubscribe();
        if (logic.getOrderRules() != null) {
            reapplyJaltaVio();
        }
    }

    @Override
    public Context getContext() {
        OrderScreenHost screen = host.getScreen();
        // Null while no screen is bound.
        return screen != null ? screen.getActivity() : null;
    }

    @Override
    public String getName() {
        return "AlraFenTableModel";
    }
}
