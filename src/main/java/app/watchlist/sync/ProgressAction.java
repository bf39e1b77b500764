/*
 * Deferred downloader action that forwards one progress value from the transfer to the import
 * view's progress display.
 */
package app.watchlist.sync;

public class ProgressAction extends WatchlistDownloader.PendingAction {

    public final int progress;
    public final WatchlistDownloader downloader;

    public ProgressAction(WatchlistDownloader downloader, int progress) {
        downloader.super();
        this.downloader = downloader;
        this.progress = progress;
    }

    @Override
    public void execute(WatchlistImportView view) {
        view.setDownloadProgress(progress);
    }
}
