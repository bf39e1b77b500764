/*
 * Subscription contract exposing its host, the scanner table model, subscribed field names and a
 * data reload.
 */
package app.scanner;

import android.app.Activity;

import atws.shared.activity.base.ExpandedRowSubscription;

public interface ScannerSubscriptionHost  {
    ExpandedRowSubscription<? extends Activity> getActivityHost();
    void setSubscribedFields(String[] fields);
    ScannerQuoteTableModel getScannerModel();

    void reloadData();
}
