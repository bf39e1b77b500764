package download;

/**
 * The callbacks of image downloads.
 */
public interface ImageCallbacks {

    /** Receives a downloaded image: its bytes, content type and the server's etag of it. */
    interface ImageCallback {
        void onDownloaded(byte[] bytes, String contentType, String etag);
    }
}
