package browser;

import static utils.CommonUtils2.logErrorMessage;
import static utils.CommonUtils2.logMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import download.ImageCallbacks.ImageCallback;

import http.HttpConnection;

/**
 * The app's image fetcher. Each constant is a type of image screen; the images downloaded for a
 * type are kept in it until reset. Downloads run on one background thread.
 */
public enum AdBrowser {
    ABOUT,
    PDF_INTRO;

    private static ExecutorService s_executor = Executors.newSingleThreadExecutor();

    private final List<byte[]> m_images = new ArrayList<>();

    /**
     * The downloaded images of this type, in the order they arrived.
     */
    public synchronized List<byte[]> images() {
        return new ArrayList<>(m_images);
    }

    private synchronized void addImage(byte[] bytes) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        m_images.add(bytes);
    }

    /**
     * Drops the pending downloads and the images of every type.
     */
    public static synchronized void reset() {
        s_executor.shutdownNow();
        s_executor = Executors.newSingleThreadExecutor();
        for (AdBrowser type : values()) {
            synchronized (type) {
                type.m_images.clear();
            }
        }
    }

    /**
     * Downloads the url; a non-null type keeps the image as one of its own.
     */
    public static synchronized void loadImage(final AdBrowser type, final String url, final ImageCallback callback) {
        s_executor.execute(new Runnable() {
            @Override
            public void run() {
                download(url, null, type, callback);
            }
        });
    }

    /**
     * Downloads the url unless the server still holds the image of that etag; then the callback gets
     * no bytes and the same etag.
     */
    public static synchronized void loadImageWithEtag(final String url, final String etag, final ImageCallback callback) {
        s_executor.execute(new Runnable() {
            @Override
            public void run() {
                download(url, etag, null, callback);
            }
        });
    }

    private static void download(String url, String etag, AdBrowser type, ImageCallback callback) {
        Map<String, String> headers = new HashMap<>();
        if (etag != null) {
            headers.put("If-None-Match", etag);
        }
        byte[] bytes = null;
        String contentType = null;
        String serverEtag = null;
        try (HttpConnection connection = HttpConnection.openGet(url, "GET", headers, HttpConnection.DEFAULT_TIMEOUT)) {
            int code = connection.getResponseCode();
            serverEtag = connection.getHeaderField("ETag");
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                serverEtag = serverEtag != null ? serverEtag : etag;
            } else if (code / 100 == 2) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                bytes = out.toByteArray();
                contentType = connection.getHeaderField("Content-Type");
                logMessage("AdBrowser: loaded " + bytes.length + " bytes from " + url);
                if (type != null) {
                    type.addImage(bytes);
                }
            } else {
                logErrorMessage("AdBrowser: " + url + " failed: " + code + " " + connection.getResponseMessage());
            }
        } catch (IOException e) {
            logErrorMessage("AdBrowser: " + url + " failed: " + e.getMessage());
        }
        if (callback != null) {
            callback.onDownloaded(bytes, contentType, serverEtag);
        }
    }
}
