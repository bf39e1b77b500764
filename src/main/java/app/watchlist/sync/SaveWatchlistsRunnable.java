/*
 * Runs as the callback that SyncWatchlistsBase.mergeWatchlists passes to storage.savePages. It
 * records the page names as previously imported, asks storage to save quote pages if modified, may
 * mark quotes dirty, then posts a MergeDoneRunnable to the host activity's UI thread.
 * MergeDoneRunnable reads the fields captured here; pageNames is null unless the f5 tab was
 * selected.
 */
package app.watchlist.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.ids.StringIds;
import utils.CommonUtils2;

/**
 * Runs after the merged watchlists are saved: stores the page names, persists the changes
 * and shows the result of sync/merge.
 */
public class SaveWatchlistsRunnable implements Runnable {

    public final SyncWatchlistsBase owner;
    public final List pageNames;
    public final int modeId;
    public final Vector extractedWatchlists;
    public final ArrayList truncateInfo;

    public SaveWatchlistsRunnable(SyncWatchlistsBase owner, List pageNames, int modeId, Vector extractedWatchlists, ArrayList truncateInfo) {
        this.owner = owner;
        this.pageNames = pageNames;
        this.modeId = modeId;
        this.extractedWatchlists = extractedWatchlists;
        this.truncateInfo = truncateInfo;
    }

    @Override
    public void run() {
        CommonUtils2.logMessage(" saveQuotePages.run()");
        SyncWatchlistsBase.getStorage(owner).setPrevImportedPages(pageNames);
        SyncWatchlistsBase.getStorage(owner).saveQuotePagesIfModified(null);
        // Quotes are marked dirty only when a device tab is selected, its mode equals the stored
        // mode from getDefaultMode, and the merge ran with StringIds.eh, the id the sync and
        // import buttons use.
        if (SyncWatchlistsBase.getSelectedDeviceId(owner) != null && SyncWatchlistsBase.getSelectedDeviceId(owner) == SyncWatchlistsBase.getDefaultMode() && modeId == StringIds.eh) {
            SyncWatchlistsBase.getStorage(owner).markQuotesDirty();
        }
        SyncWatchlistsBase.runOnUi(owner, new MergeDoneRunnable(this));
    }
}
