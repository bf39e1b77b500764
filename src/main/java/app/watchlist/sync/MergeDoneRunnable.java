/*
 * Finishes a merge on the activity's UI thread: it rebuilds the selection lists from the
 * watchlists captured before merging, shows any truncation lines, notifies the owner through
 * onWatchlistsMerged and shows a short toast.
 */
package app.watchlist.sync;

import android.widget.Toast;

import app.ids.StringIds;

public class MergeDoneRunnable implements Runnable {
    public final SaveWatchlistsRunnable saveRunnable;

    public MergeDoneRunnable(SaveWatchlistsRunnable saver) {
        this.saveRunnable = saver;
    }

    @Override
    public void run() {
        saveRunnable.owner.rebuildWatchlists(saveRunnable.extractedWatchlists, false);
        SyncWatchlistsBase.showTruncateInfo(saveRunnable.owner, saveRunnable.truncateInfo);
        saveRunnable.owner.onWatchlistsMerged();
        Toast.makeText(SyncWatchlistsBase.getFragmentHost(saveRunnable.owner).getActivity(), StringIds.uo, Toast.LENGTH_SHORT).show();
    }
}
