/*
 * Receives the reply to a watchlist storage request. Errors are logged and passed to the optional
 * listener with the request's action. A response clears the shared initial-setup flag and queues a
 * SaveWatchlistTask on the background worker, which parses and forwards the watchlists.
 */
package atws.shared.fenlemex;

import atws.shared.app.BackgroundWorker;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr.WatchlistListener;

import fenlemex.ScannerStorageHandler;
import fenlemex.WatchlistStorageMessage;

import app.message.MessageProxy;

import org.json.JSONObject;

import utils.CommonUtils2;

public class WatchlistFetchListener implements ScannerStorageHandler.ScannerStorageCallback {

    public final WatchlistStorageMessage message;

    public final WatchlistListener listener;

    public WatchlistFetchListener(WatchlistStorageMessage message, WatchlistListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void onError(String error) {
        CommonUtils2.logErrorMessage("getWatchlistFromFenleMex failed:" + error);
        if (listener != null) {
            listener.onWatchlistError(message.getAction(), error);
        }
    }

    @Override
    public void onResponse(JSONObject data, MessageProxy messageProxy) {
        // getAndSet reads and clears the flag in one atomic step, so only the first response after
        // the flag is set sees true, and later responses get false.
        boolean wasInitialSetup = WatchlistToCcpStorageMgr.getInitialSetupFlag().getAndSet(false);
        WatchlistToCcpStorageMgr.getLogger().log(" .onReceiveData() wasInitialSetup=" + wasInitialSetup + "; messageProxy=" + messageProxy);
        BackgroundWorker.getInstance().enqueue(new SaveWatchlistTask(this, messageProxy, wasInitialSetup));
    }
}
