/*
 * Decodes an image by first reading its cached bytes from shared persistent storage, then, if that
 * fails or gives no bitmap, opening a bundled asset with the same file name. The isAssetFile hook
 * controls whether the asset fallback is used, and here it always allows it.
 */
package imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import atws.shared.persistent.SharedPersistentStorage;

import java.io.IOException;
import java.io.InputStream;

import ixrivik.FileMetaData;
import ixrivik.IxriVik;

public class AssetBitmapLoader extends RemoteImageLoader {
    public AssetBitmapLoader(String dataSourceName, IxriVik.ImageDownloader downloadAgent) {
        super(dataSourceName, downloadAgent);
    }

    @Override
    public Bitmap decodeBitmap(FileMetaData metaData) {
        try {
            // Any exception here, such as a null array reaching data.length, is swallowed so that
            // the asset fallback runs.
            byte[] data = SharedPersistentStorage.getInstance().readCachedImage(metaData.getFileName());
            Bitmap cached = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (cached != null) {
                return cached;
            }
        } catch (Exception ignored) {
        }
        // Fall back to a bundled asset with the same name
        Bitmap bitmap = null;
        if (!isAssetFile(metaData)) {
            return bitmap;
        }
        // An IOException leaves bitmap null, so callers get null when neither source yields an
        // image.
        try (InputStream stream = getContext().getAssets().open(metaData.getFileName())) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException ignore) {
        }
        return bitmap;
    }

    /**
     * Whether the file may be taken from the bundled assets when it is not cached.
     */
    public boolean isAssetFile(FileMetaData metaData) {
        return true;
    }
}
