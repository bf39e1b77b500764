/*
 * Host contract for scanner quote screens: activity, launch intent, list view, and creating or
 * locating the scanner quote subscription.
 */
package app.scanner;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

public interface ScannerHost {

    Activity getActivity();

    Intent getIntent();

    ListView getListView();

    ScannerSubscriptionHost createScannerQuoteSubscription(ScannerQuoteTableModel tableModel);

    ScannerSubscriptionHost locateScannerQuoteSubscription();

}
