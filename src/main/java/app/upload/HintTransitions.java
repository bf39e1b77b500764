package app.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import http.HttpConnection;

/**
 * Uploads a log bundle (Uploader.uploadTo) to the log upload URL: the archive is posted as the
 * request body, streamed in chunks, and the upload's progress is told in tenths of the whole.
 * The names of the query parameters that carry the upload name and the hidden flag ("name",
 * "hidden") are placeholders until the server's are known.
 */
public class HintTransitions {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Posts the archive read from in as fileName under uploadName; wantHid asks the server to keep
     * the upload hidden (public networks). Throws when the upload is interrupted (its task was
     * cancelled) or the server does not accept it.
     */
    public static void upload(String url, String uploadName, InputStream in, String fileName, boolean wantHid, DirectDebitModel progress) throws IOException {
        if (url == null || in == null) {
            throw new IOException("no upload URL or data");
        }
        String target = url + (url.indexOf('?') < 0 ? '?' : '&')
                + "name=" + URLEncoder.encode(uploadName != null ? uploadName : "", "UTF-8")
                + "&hidden=" + wantHid;
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        if (fileName != null) {
            headers.put("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

        int total = in.available();
        HttpConnection connection = HttpConnection.openForUpload(target, "POST", headers);
        try {
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int sent = 0;
            int lastTenth = -1;
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("upload cancelled");
                }
                out.write(buffer, 0, read);
                sent += read;
                int tenth = total > 0 ? Math.min(10, sent * 10 / total) : 0;
                if (progress != null && tenth != lastTenth) {
                    progress.onProgress(tenth);
                    lastTenth = tenth;
                }
            }
            out.close();

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("upload failed: HTTP " + code + " " + connection.getResponseMessage());
            }
            if (progress != null) {
                progress.onProgress(10);
            }
        } finally {
            connection.close();
        }
    }
}
