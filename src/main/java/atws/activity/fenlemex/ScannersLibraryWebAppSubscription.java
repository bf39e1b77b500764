/*
 * Subscription for the scanners library web app, built on the watchlist library subscription. It
 * sends a handshake in scanners mode for the current library tab, runs a chosen scanner only while
 * connected, and turns a scanner result into a state action that opens the quotes screen. How it
 * finishes depends on whether the hosting fragment is the navigation root. Each session start
 * resets the root-menu flag and the pending-result flag.
 */
package atws.activity.fenlemex;

import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.quotes.QuotesFromScannerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.util.RequestCodes;
import app.resources.AndroidResources;
import store.ScannerResult;
import melneno.HandshakePayload;

public class ScannersLibraryWebAppSubscription extends WatchlistLibraryWebAppSubscription {

    /**
     * Cleared by startSession; otherwise changed only through setResultPending or by writing the
     * public field directly.
     */
    public boolean resultPending;

    public ScannersLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public HandshakePayload getHandshakePayload() {
        final ScannersWebAppRequest payload = new ScannersWebAppRequest(m_libraryTab, WebAppMode.SCANNERS);
        return payload;
    }

    @Override
    public void finishActivity(BaseActivity activity) {
        final BaseActivityDelegate fragment2 = getFragment();
        // Any other fragment type, including null, leaves the activity as it is. A root fragment
        // hands off to onFinishWebApp instead of finishing the activity.
        if ((fragment2 instanceof ScannersLibraryWebAppFragment)) {
            final ScannersLibraryWebAppFragment webAppFragment = (ScannersLibraryWebAppFragment)fragment2;
            if (!webAppFragment.isNavigationRoot()) {
                super.finishActivity(activity);
            } else {
                webAppFragment.onFinishWebApp();
            }
        }
    }

    @Override
    public StateDialogSubscription<BaseActivity>.ActivityState createResultAction(ScannerResult result) {
        return new OpenScannerResultAction(this, result);
    }

    private class OpenScannerResultAction extends StateDialogSubscription<BaseActivity>.ActivityState {

        private final ScannersLibraryWebAppSubscription outer;
        private final ScannerResult result;

        public OpenScannerResultAction(ScannersLibraryWebAppSubscription outer, ScannerResult result) {
            this.outer = outer;
            this.result = result;
        }

        @Override
        public void runOnActivity(BaseActivity activity) {
            // A null intent means the result cannot be opened, so an empty-result message is shown
            // instead; finishState runs in either case.
            final Intent intent = QuotesFromScannerActivity.createStartIntent(activity, result, true);
            if (intent != null) {
                activity.startActivityForResult(intent, RequestCodes.SCANNER_RESULT);
            } else {
                outer.showMessage(AndroidResources.getString(R.string.SCANNER_RESULT_IS_EMPTY), false);
            }
            finishState();
        }

    }

    @Override
    public void startSession() {
        // Both flags are reset before calling the base, so anything that reads them during
        // super.startSession sees the fresh values.
        m_rootMenu = true;
        resultPending = false;
        super.startSession();
    }

    @Override
    public void runScanner(String scanName, String longScanName, boolean userView, String scanSourceData) {
        // When not connected, the call is dropped with no message; longScanName is not used.
        if (control.Control.getInstance().getAllowedFeatures().isConnected()) {
            openScannerFromConfiguration(scanName, userView, scanSourceData);
        }
    }

    public void setResultPending(boolean resultPending) {
        this.resultPending = resultPending;
    }

    public boolean getResultPending() {
        return resultPending;
    }

    @Override
    public String loggerName() {
        return "ScannersLibraryWebAppSubscription";
    }
}
