/*
 * Deferred downloader action for a failed download that closes the import view's progress dialog,
 * passing true for cancelled.
 */
package app.watchlist.sync;

public class DismissAction extends WatchlistDownloader.PendingAction {

    public final WatchlistDownloader downloader;

    public DismissAction(WatchlistDownloader downloader) {
        downloader.super();
        this.downloader = downloader;
    }

    @Override
    public void execute(WatchlistImportView view) {
        view.dismissDownloadProgressDialog(true);
    }

}
