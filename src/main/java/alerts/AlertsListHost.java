package alerts;

import android.widget.ListView;

import app.alerts2.AlertsListSubscription;

import atws.activity.base.BaseActivityDelegate;

/**
 * The screen that shows the alerts list: its table model, the subscription that feeds it and the
 * fragment it lives in.
 */
public interface AlertsListHost {
    AlertsTableModel getModel();

    AlertsListSubscription subscription(AlertsTableModel model);

    BaseActivityDelegate fragment();

    ListView getList();
}
