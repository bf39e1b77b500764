/*
 * Saves locally held watchlists once an apply step has finished. onApplied sets every entry list
 * to show the restrict-to-clear option, logs and saves the pages, then calls onSkipped on the
 * wrapped callback. When the save completes, SetupCompletionTask marks storage initialized and
 * notifies the listener.
 */
package atws.shared.fenlemex;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr.ApplyCallback;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr.WatchlistListener;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.QuotePagePersistentItem;

import java.util.List;

public class SaveLocalWatchlistsAction implements ApplyCallback {

    /**
     * This raw list's elements are cast to QuotePagePersistentItem, so an element of any other
     * type throws ClassCastException in onApplied.
     */
    public final List localWatchlists;

    public final UserPersistentStorage storage;

    public final boolean saveOnUpgrade;

    public final WatchlistListener listener;

    public final ApplyCallback callback;

    public SaveLocalWatchlistsAction(List localWatchlists, UserPersistentStorage storage, boolean saveOnUpgrade, WatchlistListener listener, ApplyCallback callback) {
        this.localWatchlists = localWatchlists;
        this.storage = storage;
        this.saveOnUpgrade = saveOnUpgrade;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onApplied() {
        for (Object localWatchlist : localWatchlists) {
            QuotePagePersistentItem localWl = (QuotePagePersistentItem) localWatchlist;
            localWl.getEntries().setShowRestrictToClear(true);
        }
        WatchlistToCcpStorageMgr.getLogger().log(" to save: localWlList=" + localWatchlists);
        // saveOnUpgrade is passed through unchanged. The completion task gets this action so it
        // can reach the storage, the listener and the list.
        storage.saveQuotePages(localWatchlists, saveOnUpgrade, new SetupCompletionTask(this));
        callback.onSkipped();
    }

    @Override
    public void onSkipped() {
    }
}
