/*
 * Deferred downloader action that carries the downloaded bytes; on the view it bumps progress,
 * closes the dialog and hands the parsed watchlists to the view.
 */
package app.watchlist.sync;

import atws.shared.persistent.QuotePagePersistentItem;

import java.util.Vector;

import utils.CommonUtils2;

public class ParseAction extends WatchlistDownloader.PendingAction {

    public final byte[] data;
    public final WatchlistDownloader downloader;

    public ParseAction(WatchlistDownloader downloader, byte[] data) {
        // PendingAction is an inner class, so this binds it to the given downloader, whose view
        // field its run() reads.
        downloader.super();
        this.downloader = downloader;
        this.data = data;
    }

    @Override
    public void execute(WatchlistImportView view) {
        try {
            view.setDownloadProgress(downloader.getProgress() + 5);
            view.dismissDownloadProgressDialog(false);

            // If the downloader already reports finished, the bytes are dropped unparsed.
            if (!downloader.isFinished()) {
                final Vector<QuotePagePersistentItem> wlists = WatchlistManager.parseWatchlists(data);
                view.handleRebuildWatchlists(wlists, false);
            }
        } catch (Exception e) {
            view.dismissDownloadProgressDialog(true);
            CommonUtils2.logErrorWithCause("Storage activity failed: ", e);
        }

    }
}
