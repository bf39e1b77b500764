package alerts;

import android.content.Intent;

import alert.AlertInfo;

import atws.shared.activity.orders.OrderFragmentCallbacks;

/**
 * The screen that hosts an alert form: its activity and views, its subscription, and the notices
 * the form sends back to it.
 */
public interface AlertHost extends OrderFragmentCallbacks {

    Intent getIntent();

    void finish();

    void showDialog(int id);

    ActivityNavigator getTheSubscription();

    void alertSubmitted();

    void checkButtons();

    void showConditionSelect(String conditionName);

    void updateFromAlertInfo(AlertInfo alertInfo);
}
