/*
 * Connects the IxriVik download flow to image files in shared persistent storage and their
 * metadata in a FileMetaDataStore. Downloaded bytes are written in a task posted through
 * BaseTwsPlatform.post. Their metadata is then saved on the store's worker thread, and the
 * download callback runs only after that save. fetchBitmap looks up metadata by URL, posts back
 * through BaseTwsPlatform, and asks the subclass to decode the file. Building a loader queues
 * deletion of files whose metadata is 30 days old or older, and clearImages queues deletion of
 * every stored file.
 */
package imageloader;

import android.graphics.Bitmap;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.SharedPersistentStorage;

import java.util.List;

import ixrivik.FileMetaData;
import ixrivik.FilesQueriedCallback;
import ixrivik.IxriVik;

import utils.CommonUtils2;

public abstract class RemoteImageLoader extends IxriVik {
    public final FileMetaDataStore metaDataStore = new FileMetaDataStore();

    public RemoteImageLoader(String dataSourceName, ImageDownloader downloadAgent) {
        super(dataSourceName, 2, downloadAgent);
        // This call in the constructor queues expiry cleanup whenever a loader is built;
        // cleanupStaleFiles is final, so a subclass cannot override it while the object is only
        // partly constructed.
        cleanupStaleFiles();
    }


    @Override
    public void storeFile(String url, String filename, String etag, byte[] uncompressedData, Runnable callback) {
        BaseTwsPlatform.post(() -> {
            cacheImage(filename, uncompressedData, url, etag, callback);
        });
    }

    private void cacheImage(String filename, byte[] data, String url, String etag, Runnable callback) {
        try {
            SharedPersistentStorage.getInstance().saveCachedImage(filename, data);
            // Both timestamps start as now; isStale later reads the time field.
            FileMetaData metaData = new FileMetaData(url, etag, filename, System.currentTimeMillis(), System.currentTimeMillis());
            // The download callback runs on the store thread only after the metadata save; the
            // null list it is handed is ignored by runCallback.
            metaDataStore.saveAsync(metaData, queryResult -> runCallback(callback, queryResult));
        } catch (Exception e) {
            // On failure no metadata is saved, but the callback still runs.
            CommonUtils2.logErrorMessage(e.getMessage());
            CommonUtils2.logErrorMessage("Couldn't cache image: " + filename);
            callback.run();
        }
    }

    public static void runCallback(Runnable callback, List<FileMetaData> queryResult) {
        callback.run();
    }

    @Override
    public boolean isStale(FileMetaData metaData) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic. For example, a time
        // saved 25 hours ago makes now minus one day greater than that time, so the file is stale.
        long oneDayInMillis = 24 * 60 * 60 * 1000;
        long updateTize = metaData.getTime();
        long now = System.currentTimeMillis();
        return now - oneDayInMillis > updateTize;
    }

    @Override
    public void queryLocalFiles(String url, String etag, FilesQueriedCallback callback) {
        // The etag is ignored, and the lookup matches by URL prefix only.
        metaDataStore.queryFileMetaDataAsync(url, callback);
    }

    public void fetchBitmap(String key, BitmapLoadCallback callback) {
        // The prefixed cache key serves as the URL for the metadata lookup.
        queryLocalFiles(key, null, queryResult -> {
            deliverFromStore(callback, queryResult);
        });
    }

    private void deliverFromStore(BitmapLoadCallback callback, List<FileMetaData> queryResult) {
        BaseTwsPlatform.post(() -> {
            deliverBitmap(queryResult, callback);
        });
    }

    private void deliverBitmap(List<FileMetaData> queryResult, BitmapLoadCallback callback) {
        // Only the first match is decoded; a null or empty result gives the callback null.
        FileMetaData metaData = CommonUtils2.isEmptyCollection(queryResult) ? null: queryResult.get(0);
        if (metaData != null) {
            callback.onLoaded(decodeBitmap(metaData));
        } else {
            callback.onLoaded(null);
        }
    }


    public abstract Bitmap decodeBitmap(FileMetaData metaData);

    public final void cleanupStaleFiles() {
        metaDataStore.queryExpiredAsync(RemoteImageLoader::scheduleDeleteFiles);
    }

    public void clearImages() {
        // Queries all image metadata rows and deletes each listed file, then clears the
        // superclass's loading URLs.
        metaDataStore.queryAllAsync(RemoteImageLoader::scheduleDeleteStoredFiles);
        clearLoadingUrls();
    }

    @Override
    public void refreshMetaData(FileMetaData metaData) {
        // Resetting the time that isStale reads makes the file count as fresh for another day.
        metaData.setTime(System.currentTimeMillis());
        metaDataStore.saveAsync(metaData, null);
    }

    public static void scheduleDeleteFiles(List<FileMetaData> result) {
        BaseTwsPlatform.post(() -> {
            deleteFiles(result);
        });
    }

    public static void deleteFiles(List<FileMetaData> result) {
        // Each file is deleted on its own, and a failure is logged with its URL while the loop
        // continues.
        for (FileMetaData metaData : result) {
            try {
                SharedPersistentStorage.getInstance().deleteCachedImage(metaData.getFileName());
            } catch (Exception e) {
                CommonUtils2.logErrorMessage("Couldn't delete file: " + metaData.getUrl());
            }
        }
    }

    public static void scheduleDeleteStoredFiles(List<FileMetaData> result) {
        BaseTwsPlatform.post(() -> {
            deleteStoredFiles(result);
        });
    }

    public static void deleteStoredFiles(List<FileMetaData> result) {
        // This does the same per-file deletion as deleteFiles, used by clearImages for the full
        // list.
        for (FileMetaData metaData : result) {
            try {
                SharedPersistentStorage.getInstance().deleteCachedImage(metaData.getFileName());
            } catch (Exception e) {
                CommonUtils2.logErrorMessage("Couldn't delete file: " + metaData.getUrl());
            }
        }
    }

    public void logMessage(String key) {
        // The full key is passed as the URL and its last path segment as the file name.
        super.load(key, fileName(key));
    }

    public final String fileName(String url) {
        // For example, "a/b/c.png" gives "c.png"; with no slash, lastIndexOf returns -1, so start
        // is 0 and the whole string is kept.
        int start = url.lastIndexOf("/") + 1;
        return url.substring(start);
    }

    public interface BitmapLoadCallback {
        void onLoaded(Bitmap bitmap);
    }
}
