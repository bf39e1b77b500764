/*
 * Deferred downloader action for a missing remote file that closes the progress dialog without
 * marking it cancelled, then shows the not-found info.
 */
package app.watchlist.sync;

public class NotFoundAction extends WatchlistDownloader.PendingAction {

    public final WatchlistDownloader downloader;

    public NotFoundAction(WatchlistDownloader downloader) {
        downloader.super();
        this.downloader = downloader;
    }

    @Override
    public void execute(WatchlistImportView view) {
        view.dismissDownloadProgressDialog(false);
        view.showNotFoundInfo();
    }
}
