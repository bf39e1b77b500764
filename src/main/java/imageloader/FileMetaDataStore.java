/*
 * Runs image metadata database work on one dedicated worker thread, so callers queue saves,
 * lookups and expiry queries without waiting on them. Each public Async method submits a task to
 * the single-thread executor, which runs tasks in the order they were submitted. Each task calls
 * the matching private method against the shared database helper. The callback is then invoked on
 * that worker thread, not on the caller's thread.
 */
package imageloader;

import app.threads.DumpableThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ixrivik.FileMetaData;
import ixrivik.FilesQueriedCallback;
import ixrivik.RemoteFileMetaDataDatabaseHelper;

public class FileMetaDataStore {

    public final RemoteFileMetaDataDatabaseHelper database = new RemoteFileMetaDataDatabaseHelper();
    public final ExecutorService executor = Executors.newSingleThreadExecutor(
            FileMetaDataStore::newThread);

    /**
     * Thread factory used by the executor; it gives the single worker a fixed name.
     */
    public static Thread newThread(Runnable runnable) {
        return new DumpableThread(runnable, "Image_meta_data_loader_thread");
    }

    private void saveFileMetaData(FileMetaData metaData, FilesQueriedCallback callback) {
        database.saveByUrl(metaData, RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);
        // The callback is optional here, and when present it receives null instead of a list, so
        // it must not read the result.
        if (callback != null) {
            callback.onFilesQueried(null);
        }
    }

    private void queryExpiredImages(FilesQueriedCallback callback) {
        Calendar thirtyDaysAgo = Calendar.getInstance();
        // Subtracts 24 * 30 = 720 hours, which is 30 days, from now; rows whose date is at or
        // before that millisecond value match.
        thirtyDaysAgo.add(Calendar.HOUR, -24 * 30);

        String whereClause = "date <= ?";
        String[] whereValue = new String[] { Long.toString(thirtyDaysAgo.getTimeInMillis()) };

        List<FileMetaData> result = database.queryAndDelete(
                RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName(),
                RemoteFileMetaDataDatabaseHelper.COLUMNS, whereClause, whereValue
        );

        // Unlike in saveFileMetaData, the callback is called without a null check, so it must be
        // non-null.
        callback.onFilesQueried(result);
    }

    private void queryAllImages(FilesQueriedCallback callback) {
        // A null where clause and null arguments select every image row in the table.
        List<FileMetaData> result = database.queryAndDelete(
                RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName(),
                RemoteFileMetaDataDatabaseHelper.COLUMNS, null, null
        );
        callback.onFilesQueried(result);
    }

    private void queryFileMetaData(String url, FilesQueriedCallback callback) {
        FileMetaData metaData = database.findByUrlPrefix(url,
                RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);
        List<FileMetaData> result = new ArrayList<>();
        // The callback gets an empty list rather than null when no record matches the URL prefix.
        if (metaData != null) {
            result.add(metaData);
        }
        callback.onFilesQueried(result);
    }

    public void saveAsync(FileMetaData metaData, FilesQueriedCallback callback) {
        executor.execute(() -> {
            saveFileMetaData(metaData, callback);
        });
    }

    public void queryAllAsync(FilesQueriedCallback callback) {
        executor.execute(() -> {
            queryAllImages(callback);
        });
    }

    public void queryExpiredAsync(FilesQueriedCallback callback) {
        executor.execute(() -> {
            queryExpiredImages(callback);
        });
    }

    public void queryFileMetaDataAsync(String url, FilesQueriedCallback callback) {
        executor.execute(() -> {
            queryFileMetaData(url, callback);
        });
    }

}
