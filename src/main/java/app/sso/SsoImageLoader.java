/*
 * Lazily created singleton bitmap loader that downloads images through an SsoLogoDownloadAgent and
 * classifies no file as a bundled asset.
 */
package app.sso;

import imageloader.AssetBitmapLoader;

import ixrivik.FileMetaData;
import ixrivik.SsoLogoDownloadAgent;

public class SsoImageLoader extends AssetBitmapLoader {
    public static SsoImageLoader instance;
    public SsoImageLoader() {
        super("SSOAuthImageLoader", new SsoLogoDownloadAgent());
    }

    public static SsoImageLoader getInstance() {
        if (instance == null) {
            instance = new SsoImageLoader();
        }
        return instance;
    }

    @Override
    public boolean isAssetFile(FileMetaData fileMetaData) {
        // Returns false for every file regardless of its metadata.
        return false;
    }
}
