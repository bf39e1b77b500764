package http;

import android.webkit.CookieManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP request to a URL: opened with its method and headers, then its body written and its
 * response read; closing it disconnects.
 */
public class HttpConnection implements Closeable {
    /** How long connecting and reading may take when the caller gives no timeout, in ms. */
    public static final int DEFAULT_TIMEOUT = 30000;

    private final HttpURLConnection m_connection;

    private HttpConnection(HttpURLConnection connection) {
        m_connection = connection;
    }

    public static HttpConnection open(String url, String method, Map<String, String> headers) throws IOException {
        return open(url, method, headers, DEFAULT_TIMEOUT);
    }

    /** A request that may send a body: output is enabled for every method but GET. */
    public static HttpConnection open(String url, String method, Map<String, String> headers, int timeout) throws IOException {
        HttpURLConnection connection = create(url, method, headers, timeout);
        connection.setDoOutput(!"GET".equalsIgnoreCase(method));
        return new HttpConnection(connection);
    }

    /** A request without a body. */
    public static HttpConnection openGet(String url, String method, Map<String, String> headers, int timeout) throws IOException {
        return new HttpConnection(create(url, method, headers, timeout));
    }

    /** The request carries the session cookies that the app's web views hold for the URL. */
    public static HttpConnection openWithSession(String url, String method, Map<String, String> headers, int timeout) throws IOException {
        HttpURLConnection connection = create(url, method, headers, timeout);
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null && !cookies.isEmpty()) {
            connection.setRequestProperty("Cookie", cookies);
        }
        connection.setDoOutput(!"GET".equalsIgnoreCase(method));
        return new HttpConnection(connection);
    }

    /** The request carries only the given headers, no session cookie. */
    public static HttpConnection openWithoutSession(String url, String method, Map<String, String> headers, int timeout) throws IOException {
        HttpURLConnection connection = create(url, method, headers, timeout);
        connection.setDoOutput(!"GET".equalsIgnoreCase(method));
        return new HttpConnection(connection);
    }

    /** An upload: the body is streamed in chunks instead of being buffered whole. */
    public static HttpConnection openForUpload(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = create(url, method, headers, DEFAULT_TIMEOUT);
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        return new HttpConnection(connection);
    }

    private static HttpURLConnection create(String url, String method, Map<String, String> headers, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    public OutputStream getOutputStream() throws IOException {
        return m_connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return m_connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return m_connection.getResponseMessage();
    }

    public InputStream getInputStream() throws IOException {
        return m_connection.getInputStream();
    }

    /** The body of a failed response; null when the server sent none. */
    public InputStream getErrorStream() {
        return m_connection.getErrorStream();
    }

    public String getHeaderField(String name) {
        return m_connection.getHeaderField(name);
    }

    public int getContentLength() {
        return m_connection.getContentLength();
    }

    public long getContentLengthLong() {
        return m_connection.getContentLengthLong();
    }

    @Override
    public void close() throws IOException {
        m_connection.disconnect();
    }
}
