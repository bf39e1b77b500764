/*
 * A deferred activity state that opens the scanner results screen for the stored scanner once an
 * activity is available. It does this only when the subscription's open mode is
 * FROM_CONFIGURATION. If no start intent can be built, it shows the "scanner result is empty"
 * message through the subscription instead. The current state is cleared on every path, including
 * when the mode does not match.
 */
package atws.activity.fenlemex;

import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.activity.quotes.QuotesFromScannerActivity;
import atws.app.R;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.util.RequestCodes;

import app.resources.AndroidResources;
import store.ScannerData;

// Opens the scanner results screen when the library was opened from configuration
public class ScannerOpenAction extends StateDialogSubscription<BaseActivity>.ActivityState {

  private final ScannerData _scanner;
  private final WatchlistLibraryWebAppSubscription _subscription;

  public ScannerOpenAction(WatchlistLibraryWebAppSubscription subscription, ScannerData scanner) {
    // ActivityState is an inner class of the subscription type, so the enclosing instance must be
    // bound explicitly with subscription.super() before the fields are set.
    subscription.super();
    _subscription = subscription;
    this._scanner = scanner;
  }

  @Override
  public void runOnActivity(BaseActivity activity) {
    if (_subscription.m_screenOpenMode == WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION) {
      Intent startIntent = QuotesFromScannerActivity.createStartIntent(activity, this._scanner, true);
      if (startIntent != null) {
        // SCANNER_RESULT is the request code that
        // ScannersLibraryWebAppFragment.onActivityResultGuarded checks to decide whether to force
        // a resubscribe.
        activity.startActivityForResult(startIntent, RequestCodes.SCANNER_RESULT);
      } else {
        _subscription.showMessage(AndroidResources.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
      }
    }
    clearCurrentState();
  }
}
