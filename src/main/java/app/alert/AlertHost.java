/*
 * Gives an alert controller its activity, views and subscription, and takes back alert updates,
 * submissions and added contracts.
 */
package app.alert;

import android.app.Activity;
import android.view.View;

import alert.AlertInfo;

public interface AlertHost {
    Activity getActivity();

    View findViewById(int id);

    Subscription subscription();

    void updateFromAlertInfo(AlertInfo alertInfo);

    void alertSubmited();

    void addContract();
}
