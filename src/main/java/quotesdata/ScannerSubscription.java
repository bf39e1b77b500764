package quotesdata;

import android.app.Activity;

import atws.activity.base.CollapseManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

import app.quotes2.QuoteItem;

import utils.Callback;
import utils.CommonUtils2;

/**
 * Quotes subscription of a scanner run: shows the scanner's contracts as one page and can add the
 * scanner to the user's monitor pages.
 */
public class ScannerSubscription extends QuoteItem {

    public ScannerSubscription(BaseSubscription.SubscriptionKey key, String id) {
        super(key, id);
    }

    /**
     * Adds the scanner to the monitor pages; once added, the screen closes (or the whole stack
     * collapses to the navigation root when the screen was opened that way).
     */
    public void addToMonitor(String scannerId, String scannerTitle, boolean readOnly, final boolean collapseTabOnDone) {
        WatchlistToCcpStorageMgr.addWatchlistIfRoom(scannerId, scannerTitle, readOnly, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                Activity activity = activity();
                if (activity == null) {
                    return;
                }
                if (collapseTabOnDone) {
                    CollapseManager.getInstance().collapseToNavigationRoot(activity, null);
                } else {
                    activity.finish();
                }
            }

            @Override
            public void onError(String error) {
                CommonUtils2.logErrorMessage("addToMonitor failed: " + error);
            }
        });
    }
}
