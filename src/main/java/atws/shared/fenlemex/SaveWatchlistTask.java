/*
 * Runs on the background worker to parse a watchlist reply and forward it with the owning fetch
 * listener's action and listener. Any exception from parsing or forwarding is logged. When a
 * listener exists, it is also reported as a watchlist error carrying the exception message, so
 * exceptions never leave run.
 */
package atws.shared.fenlemex;

import atws.shared.activity.quotes.QuotePageType;

import app.message.MessageProxy;

import utils.CommonUtils2;

public class SaveWatchlistTask implements Runnable {

    /**
     * Holds the value of the initial-setup flag that the fetch listener read and cleared.
     */
    public final boolean wasInitialSetup;

    public final WatchlistFetchListener owner;

    public final MessageProxy messageProxy;

    public SaveWatchlistTask(WatchlistFetchListener owner, MessageProxy messageProxy, boolean wasInitialSetup) {
        this.owner = owner;
        this.messageProxy = messageProxy;
        this.wasInitialSetup = wasInitialSetup;
    }

    @Override
    public void run() {
        try {
            WatchlistToCcpStorageMgr.forwardWatchlistResponse(
                    owner.message.getAction(),
                    WatchlistToCcpStorageMgr.parseWatchlists(QuotePageType.WATCHLIST, messageProxy),
                    owner.listener,
                    wasInitialSetup
            );
        } catch (Exception e) {
            CommonUtils2.logException(e);
            if (owner.listener != null) {
                owner.listener.onWatchlistError(owner.message.getAction(), e.getMessage());
            }
        }
    }
}
