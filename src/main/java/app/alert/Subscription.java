/*
 * Supplies the stored and edited alerts, applies picked contracts, keeps option flags, confirms
 * submissions and builds the alert dialog.
 */
package app.alert;

import android.app.Dialog;

import alert.AlertInfo;

import app.orders.Contract;

public interface Subscription {
    AlertInfo getAlert();

    AlertInfo getCurrentAlert();

    void applyReply(Contract contract);

    void refreshAlertView();

    void setOptionState(int i, Boolean state);

    Boolean getOptionState(int i);

    void confirmAlert(boolean confirm, Runnable r);

    Dialog createDialog();
}
