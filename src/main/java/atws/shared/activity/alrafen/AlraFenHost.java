/*
 * Supplies the controller and table model with the shared dialog and progress states, the screen,
 * the subscription and the error action, and lets the table model reset the request id.
 */
package atws.shared.activity.alrafen;

import atws.shared.activity.base.BaseActivityLogic;

import app.alrafen.OrderScreenHost;

public interface AlraFenHost {
    long getConid();
    AlraFenTableModel getTableModel();
    BaseActivityLogic.ProgressState getTableHelper();
    OrderScreenHost getScreen();
    BaseActivityLogic.TextDialogState getSendHelper();
    Runnable getErrorRunnable();
    void resetRequestId(long tid);

    AlraFenController.AlraFenOrderSheet getOrderSheet();

    BaseActivityLogic<?> getSubscription();
}
