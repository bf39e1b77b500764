package app.watchlist.sync;

import android.app.Activity;

import atws.shared.persistent.QuotePagePersistentItem;

import java.util.Vector;

/**
 * Contract between the import UI and {@link WatchlistDownloader} allowing
 * the singleton task to interact with a visible {@link Activity}.
 */
public interface WatchlistImportView {
    /**
     * The downloader checks isFinishing before posting, and calls these methods from actions it
     * runs through runOnUiThread.
     */
    Activity getActivity();
    boolean isFinishing();

    void runOnUiThread(Runnable action);

    void dismissDownloadProgressDialog(boolean cancelled);

    void setDownloadProgress(int progress);

    void showNotFoundInfo();

    void handleRebuildWatchlists(Vector<QuotePagePersistentItem> watchlists, boolean succeeded);

    void checkMergeStartButtonEnabled();

    boolean numWatchlistsExceeded();
}
