/*
 * Runs one HTTP request on a background thread and reports the outcome through the
 * HttpRequestParams object passed to execute. doInBackground reads the request settings from that
 * object and calls fetch, which stores the status code and body text in the task's fields.
 * onPostExecute then hands them to onResult, with the code forced to -1 when the fetch did not
 * complete. A thrown error also calls onError on the background thread, and cancellation calls
 * onCancel.
 */
package melneno;

import android.os.AsyncTask;

import http.HttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import utils.CommonUtils2;

public class WebDrivenHttpTask extends AsyncTask<WebDrivenHttpTask.HttpRequestParams, Integer, Boolean> {
    public HttpRequestParams callback;
    public String responseBody = null;
    public int responseCode;

    public WebDrivenHttpTask() {}

    @Override
    public Boolean doInBackground(HttpRequestParams... params) {
        try {
            // Only the first element is used; it is stored before fetch so the catch block and
            // onCancelled can reach it.
            callback = params[0];
            return fetch(callback.getUrl(), callback.getMethod(), callback.getUserAgent(), callback.getReferer(), callback.getTimeout());
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("web driven http request failed " + e.getMessage(), e);
            if (callback != null) {
                // onError runs here on the background thread, and because false is returned,
                // onPostExecute still follows, so the caller sees onError and then onResult with
                // -1.
                callback.onError(Integer.MIN_VALUE, e.getMessage(), null);
            }
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean completed) {
        if (!completed) {
            // A failed fetch may already have stored the server's code, so it is overwritten to
            // mark the result as incomplete.
            responseCode = -1;
        }
        callback.onResult(responseCode, responseBody, callback.getTag());
    }

    public final boolean fetch(final String url, final String method, String userAgent, String referer, int timeout) throws IOException {
        Hashtable<String, String> requestProperties = new Hashtable<String, String>();
        if (userAgent != null) {
            requestProperties.put("User-Agent", userAgent);
        }
        if (referer != null) {
            requestProperties.put("Referer", referer);
        }
        HttpConnection conn = null;
        try {
            // Cancellation is checked before connecting and after each line read, so a long read
            // stops early; the finally block still closes the connection.
            if (isCancelled()) {
                return false;
            }
            conn = HttpConnection.open(url, method, requestProperties, timeout);
            responseCode = conn.getResponseCode();

            // readLine strips line endings and the loop appends '\n' after every line, so "a\r\nb"
            // comes back as "a\nb\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String str;
            StringBuilder result = new StringBuilder();
            while ((str = reader.readLine()) != null) {
                if (isCancelled()) {
                    return false;
                }
                result.append(str).append('\n');
            }
            responseBody = result.toString();
            return true;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Supplies the request settings and receives the outcome; the tag goes back to onResult, but
     * this task passes null as the tag to onError.
     */
    public interface HttpRequestParams {
        String getUrl();

        String getMethod();

        String getUserAgent();

        String getReferer();

        int getTimeout();

        void onResult(int responseCode, String responseBody, String tag);

        void onError(int error, String message, String tag);

        void onCancel();

        String getTag();
    }
}
