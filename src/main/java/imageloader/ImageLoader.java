/*
 * Lazily creates one shared asset-backed loader named "ImageLoader" with an ImageDownloadAgent on
 * the first getInstance call.
 */
package imageloader;

import ixrivik.ImageDownloadAgent;

public class ImageLoader extends AssetBitmapLoader {
    public static ImageLoader instance;

    public ImageLoader() {
        super("ImageLoader", new ImageDownloadAgent());
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }
}
