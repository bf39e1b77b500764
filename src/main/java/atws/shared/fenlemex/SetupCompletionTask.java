/*
 * Finishes the first setup after local watchlists are saved: it marks the owner's storage
 * initialized, then sends those watchlists to the listener as an INIT_SETUP update.
 */
package atws.shared.fenlemex;

import fenlemex.WatchlistStorageMessage;

public class SetupCompletionTask implements Runnable {

    public final SaveLocalWatchlistsAction owner;

    public SetupCompletionTask(SaveLocalWatchlistsAction owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.storage.setInitialized();
        owner.listener.onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction.INIT_SETUP, owner.localWatchlists);
    }
}
