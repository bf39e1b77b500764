package imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ixrivik.IxriVik;

import org.json.JSONObject;

import utils.Callback;
import utils.CommonUtils2;

/**
 * Loads the icon of a discover menu item (its "icon_url") through the shared image loader: from the
 * local store when it is there, else downloaded and then decoded.
 */
public class DiscoverImageLoader {
    public static final String ICON_URL_KEY = "icon_url";

    /**
     * The loader holds its listeners weakly, so the pending ones are kept here until their file
     * arrives.
     */
    public static final Set<IxriVik.FileLoadListener> pendingListeners = new CopyOnWriteArraySet<>();

    public static void load(Context context, JSONObject itemData, final Callback<Bitmap> callback) {
        final String url = itemData.optString(ICON_URL_KEY);
        if (CommonUtils2.isEmpty(url)) {
            callback.onError("no " + ICON_URL_KEY + " in " + itemData);
            return;
        }
        final ImageLoader loader = ImageLoader.getInstance();
        loader.fetchBitmap(url, stored -> {
            if (stored != null) {
                callback.onSuccess(stored);
                return;
            }
            IxriVik.FileLoadListener listener = new IxriVik.FileLoadListener() {
                @Override
                public void onFileLoaded(String remoteUrl, String fileName) {
                    if (!CommonUtils2.equalStrings(url, remoteUrl)) {
                        return;
                    }
                    pendingListeners.remove(this);
                    loader.removeListener(this);
                    loader.fetchBitmap(url, bitmap -> {
                        if (bitmap != null) {
                            callback.onSuccess(bitmap);
                        } else {
                            callback.onError("could not decode " + url);
                        }
                    });
                }
            };
            pendingListeners.add(listener);
            loader.addListener(listener);
            loader.load(url, loader.fileName(url));
        });
    }
}
