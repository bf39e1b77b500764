package download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import http.HttpConnection;

/**
 * Downloads a URL with a GET on the calling thread.
 */
public class HttpDownloader {

    /** Receives the body and its content type, or the error text when the download failed. */
    public interface Callback {
        void onResult(byte[] data, String contentType, String errorText);
    }

    public static void download(Map<String, String> headers, String url, Callback callback) {
        try (HttpConnection connection = HttpConnection.openGet(url, "GET", headers, HttpConnection.DEFAULT_TIMEOUT)) {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                callback.onResult(null, null, code + " " + connection.getResponseMessage());
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            callback.onResult(out.toByteArray(), connection.getHeaderField("Content-Type"), null);
        } catch (IOException e) {
            callback.onResult(null, null, e.getMessage());
        }
    }
}
