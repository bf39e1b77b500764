/*
 * Callbacks a panel's owner provides: building an OrderPanel from a StyleNode, posting Runnables,
 * recentering the table, refreshing, closing, and reporting failed orders, errors and messages.
 */
package app.orderpanel;

import atws.shared.activity.alrafen.AlraFenLogic;

import app.style.StyleNode;

import utils.StringList;

public interface OrderPanelHost {
    OrderPanel createPanel(StyleNode styleNode);

    void onClose();

    void onOrderFailed(AlraFenLogic.FailReason failReason);

    void onRefresh();

    void post(Runnable runnable);

    void recenterTable(int i);

    void showError(String str);

    void showMessage(String str, StringList stringList);
}
