/*
 * Serves bitmaps by key from an in-memory LRU cache. On a miss, concurrent requests for the same
 * key are merged into one loader fetch, and its result goes to every waiting callback. Keys are
 * prefixed with keyPrefix before they reach the loader. While no prefix is set, requestImage parks
 * keys in pendingKeys, and flushPendingKeys replays them once setKeyPrefix has run. reset clears
 * all state and raises pendingReset, and restartIfNeeded then runs initialize again once, provided
 * the prefix is still null.
 */
package imageloader;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import app.text.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ixrivik.IxriVik;



public abstract class ImageCache {
    public final Logger dataSource;
    public final List<String> pendingKeys = new ArrayList<>();
    /**
     * The capacity counts bytes because sizeOf returns each bitmap's byte count, so 2097152 = 2 *
     * 1024 * 1024 bytes of pixel data fit.
     */
    public final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(2097152) {
        @Override
        public int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Maps a key to its waiting callbacks by request id; keyByRequest is the reverse index, so
     * each request id waits on at most one key.
     */
    public final Map<String, Map<Integer, ImageCallback>> callbacksByKey = new HashMap<>();
    public final Map<Integer, String> keyByRequest = new HashMap<>();
    public String keyPrefix;
    public AtomicBoolean pendingReset = new AtomicBoolean(false);


    public ImageCache() {
        // getCacheName and initialize are called from this constructor, before any subclass field
        // initializers run, so overrides must not depend on subclass fields.
        dataSource = new utils.Logger(getCacheName());
        initialize();
    }

    public boolean isReady() {
        return true;
    }

    private void notifyCallbacks(String key, Bitmap bitmap) {
        // With no loader listeners, the result is neither cached nor delivered.
        if (getLoader().listenerCount() == 0) {
            return; // No listeners left
        }

        // A null result is still passed to the callbacks but is not cached, so a later loadImage
        // for this key fetches again.
        if (bitmap != null) {
            bitmapCache.put(key, bitmap);
        }

        Map<Integer, ImageCallback> callbacks = callbacksByKey.get(key);
        if (callbacks != null) {
            for (Map.Entry<Integer, ImageCallback> entry : callbacks.entrySet()) {
                keyByRequest.remove(entry.getKey());
                entry.getValue().onBitmap(bitmap);
            }
            callbacksByKey.remove(key);
        }
    }

    public void reset() {
        keyPrefix = null;
        pendingKeys.clear();
        bitmapCache.evictAll();
        callbacksByKey.clear();
        keyByRequest.clear();
        pendingReset.set(true);
    }

    public void requestImage(String key) {
        synchronized (pendingKeys) {
            // With the default isReady of true, keys wait in pendingKeys until a prefix is set.
            if (isReady() && keyPrefix == null) {
                pendingKeys.add(key);
                return;
            }
        }
        // logMessage passes the prefixed key to the loader's load as the URL.
        getLoader().logMessage(cacheKey(key));
    }

    public void loadImage(String key, int requestId, ImageCallback callback) {
        // This is the inverse of requestImage's queueing test: with the default isReady, it
        // proceeds only once a prefix exists, and otherwise the callback gets null at once.
        if (!isReady() || keyPrefix != null) {
            Bitmap bitmap = bitmapCache.get(key);
            if (bitmap == null) {

                // A request id reused for a different key is detached from the old key first, so
                // the earlier callback never fires for it.
                String previousKey = keyByRequest.get(requestId);
                if (previousKey != null) {
                    callbacksByKey.get(previousKey).remove(requestId);
                    keyByRequest.remove(requestId);
                }

                Map<Integer, ImageCallback> callbacks = callbacksByKey.get(key);
                // An existing map means a fetch for this key is already in flight, so the callback
                // just joins it; only the first requester calls fetchBitmap.
                if (callbacks != null) {
                    callbacks.put(requestId, callback);
                } else {
                    callbacks = new HashMap<>();
                    callbacks.put(requestId, callback);
                    callbacksByKey.put(key, callbacks);
                    RemoteImageLoader.BitmapLoadCallback loadCallback = bitmap1 -> notifyCallbacks(key, bitmap1);
                    getLoader().fetchBitmap(cacheKey(key), loadCallback);
                }

                keyByRequest.put(requestId, key);
            } else {
                callback.onBitmap(bitmap);
            }
        } else {
            callback.onBitmap(null);
        }
    }

    public void restartIfNeeded() {
        if (keyPrefix == null && isReady() && pendingReset.getAndSet(false)) {
            initialize();
        }
    }

    public Logger getDataSource() {
        return dataSource;
    }

    public void addListener(IxriVik.FileLoadListener listener) {
        getLoader().addListener(listener);
    }

    public void removeListener(IxriVik.FileLoadListener listener) {
        getLoader().removeListener(listener);
        // When the last listener is removed, waiting callbacks and cached bitmaps are dropped.
        if (getLoader().listenerCount() == 0) {
            callbacksByKey.clear();
            keyByRequest.clear();
            bitmapCache.evictAll();
        }
    }

    public void flushPendingKeys() {
        synchronized (pendingKeys) {
            // Because the prefix is now set, requestImage inside this loop loads directly instead
            // of queuing again; the synchronized block is reentrant, so the nested lock is
            // allowed.
            if (keyPrefix != null) {
                for (String key: pendingKeys) {
                    requestImage(key);
                }
                pendingKeys.clear();
            }
        }
    }

    public void setKeyPrefix(String key) {
        this.keyPrefix = key;
    }

    public String cacheKey(String key) {
        // For example, prefix "p/" and key "a.png" give "p/a.png".
        return keyPrefix + key;
    }

    public abstract String getCacheName();
    public abstract RemoteImageLoader getLoader();
    public abstract void initialize();

    public interface ImageCallback {
        void onBitmap(Bitmap bitmap);
    }
}
