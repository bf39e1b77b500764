/*
 * Runs one HTTP request for an HttpRequester and reports its outcome back through that requester's
 * notifySuccess or notifyError, keyed by getKey. run first calls prepare, which must leave ready
 * true, then merges query parameters into the current url, opens the connection, writes any body
 * and branches on the response code. Redirects and 408 responses make the same instance call run
 * again, so url, headers, queryParams and the redirect and reconnect counters carry over between
 * attempts. A 401 goes to handleUnauthorized, whose outcome depends on canReauthorize, which
 * subclasses may override along with prepare, the content type, the success test and the limits.
 */
package app.http;

import static java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_MOVED_PERM;
import static java.net.HttpURLConnection.HTTP_MOVED_TEMP;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import http.HttpConnection;

import utils.Logger;
import utils.StringUtils;

import utils.CommonUtils2;

public class HttpRequestTask implements Runnable {
    public final String initialUrl;
    public final String body;
    public final String method;
    public final Map<String, String> headers;
    public final HttpRequester requester;
    public final Logger logger;
    /**
     * Timeout in milliseconds handed to HttpConnection; 15 s becomes 15000.
     */
    public int timeout = (int) TimeUnit.SECONDS.toMillis(15);
    public String charset = StandardCharsets.UTF_8.name();
    public int maxAuthAttempts = 3;
    public int maxRedirects = 5;
    public int maxReconnects = 2;
    /**
     * Current target: it starts as initialUrl, gains the appended query parameters in run and is
     * replaced by each redirect's resolved URL.
     */
    public String url;
    /**
     * Gate checked by run right after prepare; the base prepare sets it, while a subclass may
     * leave it false to defer the request.
     */
    public boolean ready;
    /**
     * The counters live on the instance, so they accumulate across the recursive runs of one task
     * and are never reset here.
     */
    public int redirectCount = 0;
    public int reconnectCount = 0;
    public final Map<String, String> queryParams;
    /**
     * Snapshots of the constructor's headers and parameters, used to restore the working maps when
     * a redirect leaves the origin.
     */
    private final Map<String, String> requestHeaders;
    private final Map<String, String> requestQueryParams;

    public HttpRequestTask(HttpRequester requester,
                           String initialUrl,
                           String body,
                           String method,
                           Map<String, String> headers,
                           Map<String, String> queryParams) {
        this.requester = requester;
        this.initialUrl = initialUrl;
        this.url = initialUrl;
        this.body = body;
        this.method = method;
        // Copies leave the caller's maps untouched, and null inputs give empty maps.
        this.headers = new HashMap<>();
        if (null != headers) this.headers.putAll(headers);
        this.queryParams = new HashMap<>();
        if (null != queryParams) this.queryParams.putAll(queryParams);
        this.requestHeaders = new HashMap<>(this.headers);
        this.requestQueryParams = new HashMap<>(this.queryParams);
        this.logger = new Logger(getLoggerName() + "@" + this.hashCode() + " for initial URL: " + initialUrl);
    }

    public HttpRequestTask(HttpRequester requester,
                           String initialUrl,
                           String body,
                           Map<String, String> headers,
                           Map<String, String> queryParams) {
        // The method follows the body: any non-empty body means POST, otherwise GET.
        this(requester, initialUrl, body, StringUtils.isNotEmpty(body) ? "POST" : "GET", headers, queryParams);
    }

    public String getLoggerName() {
        return "BaseHTTPRequestTask";
    }

    public String getContentType() {
        return "application/json";
    }

    public boolean isSuccessCode(int responseCode) {
        return responseCode == 200;
    }

    public String getCharset() {
        return charset;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Runs at the start of every run, so the default headers are put again on each retry and
     * overwrite caller headers of the same name.
     */
    public void prepare() {
        headers.putAll(getDefaultHeaders());
        this.ready = true;
    }

    /**
     * Tasks of one class and initial URL share this key, and with it the requester's callback list
     * and auth attempt count.
     */
    public String getKey() {
        return getClass().getName() + "_" + initialUrl;
    }

    public Map<String, String> getDefaultHeaders() {
        Map<String, String> result = new HashMap<>();
        // With the defaults this gives application/json;charset=UTF-8.
        result.put("Content-Type", getContentType() + ";charset=" + getCharset());
        return result;
    }

    public int getMaxAuthAttempts() {
        return maxAuthAttempts;
    }

    public int getMaxReconnects() {
        return maxReconnects;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    /**
     * A null stream gives an empty array, which run reports as no content.
     */
    public final byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            if (null != inputStream) {
                // this is storage overwritten on each iteration with bytes
                byte[] buffer = new byte[8 * 1024];
                int n;
                while ((n = inputStream.read(buffer)) != -1) baos.write(buffer, 0, n);
            }
            return baos.toByteArray();
        }
    }

    /**
     * readLine strips line terminators, so a multi-line body comes back joined without its line
     * breaks.
     */
    public final String readString(InputStream inputStream) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, getCharset()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
            return response.toString();
        }
    }

    /**
     * Linear back-off: reconnectCount is incremented before this is read, so the first retry waits
     * 3 s (3000 ms) and the second 6 s.
     */
    public long getRetryDelay() {
        return TimeUnit.SECONDS.toMillis(reconnectCount * 3L);
    }

    @Override
    public void run() {
        prepare();
        // A task whose prepare leaves ready false ends here, before the try block, so this call
        // does not unregister it from the requester's active set.
        if (!this.ready) {
            logger.log(".run execution finished due task is not ready");
            return;
        }
        logger.log(".run execution continues. Task is ready");

        // Runs on every retry against the current url, so only parameters the url does not
        // already carry are appended.
        Uri currentUri = Uri.parse(this.url);
        Uri.Builder uriBuilder = currentUri.buildUpon();
        for (String key : queryParams.keySet())
            if (null == currentUri.getQueryParameter(key))
                uriBuilder.appendQueryParameter(key, queryParams.get(key));
        this.url = uriBuilder.build().toString();

        boolean needToRetry = false;
        boolean redirected = false;

        if (logger.extLogEnabled()) {
            logger.log(String.format(".run %s URL %s will be requested with\n Headers:\n", method, this.url));
            if (headers.size() > 0) {
                for (String key : headers.keySet()) logger.log(key + " -> " + headers.get(key));
            } else logger.log(".run No headers");
            if (StringUtils.isNotEmpty(body)) logger.log(".run Body:\n" + body);
        }

        InputStream inputStream = null;
        String error = null;
        DataOutputStream outputStream = null;

        // GET uses openGet and every other method uses open; try-with-resources closes the
        // connection before the catch and finally blocks run.
        try (HttpConnection httpConnection = "GET".equalsIgnoreCase(method) ?
                HttpConnection.openGet(url, method, headers, getTimeout()) :
                HttpConnection.open(url, method, headers, getTimeout())) {

            // if body is present need to write to output before response will be received
            if (StringUtils.isNotEmpty(body)) {

                // Send the request body
                outputStream = new DataOutputStream(httpConnection.getOutputStream());
                outputStream.write(body.getBytes(getCharset()));
                outputStream.flush();
                outputStream.close();
            }

            int responseCode = httpConnection.getResponseCode();

            if (isSuccessCode(responseCode)) {
                // typical responseCode == 200 for whole success

                inputStream = httpConnection.getInputStream();

                byte[] responseBytes = readBytes(inputStream);

                // An empty body on a success code is reported as an error, not as a success.
                if (responseBytes.length > 0) {
                    if (CommonUtils2.isExtLogEnabled())
                        logger.log("run. Got HTTP response for URL = " + url + " with size " + responseBytes.length);
                    requester.notifySuccess(this, responseBytes);
                } else requester.notifyError(this, "No content in HTTP response");
            } else if (responseCode == HTTP_MOVED_TEMP || responseCode == HTTP_MOVED_PERM) {
                // redirect response
                // new URL must be read from header
                String location = httpConnection.getHeaderField("Location");
                // A missing Location ends in the IOException handler, which reports the error
                // while needToRetry is still false.
                if (null == location) throw new IOException("Redirect response without Location header");
                // A relative Location resolves against the current URL.
                String newUrl = new URL(new URL(url), location).toString();
                needToRetry = true;
                redirected = true;
                // The count rises before the limit check after the try, so with maxRedirects 5 the
                // fifth redirect response is reported as the limit instead of followed: four
                // redirects are followed in all.
                redirectCount++;
                // A URL that cannot be parsed counts as another origin, so the reset runs then
                // too.
                if (!isSameOrigin(url, newUrl)) {
                    // headers and parameters added after construction belong to the original origin only
                    headers.clear();
                    headers.putAll(requestHeaders);
                    headers.putAll(getDefaultHeaders());
                    queryParams.clear();
                    queryParams.putAll(requestQueryParams);
                }
                // The resolved absolute URL is requested by the next run.
                url = newUrl;
                if (CommonUtils2.isExtLogEnabled())
                    logger.log("run. Redirect required. New URL: " + newUrl + " Redirect count: " + redirectCount);
            } else if (responseCode == HTTP_CLIENT_TIMEOUT) {
                // request timeout - need to retry
                needToRetry = true;
            } else if (responseCode == HTTP_UNAUTHORIZED) {
                // failed to authorize
                handleUnauthorized(httpConnection);
            } else {
                // other HTTP response for success connection - consider as special error case

                // but try to read whatever there is for add info
                // if it is not possible then ignore and don't try to read from error stream
                try {
                    // Any failure while reading the error stream is swallowed, leaving error null
                    // so only the code is reported.
                    inputStream = httpConnection.getErrorStream();
                    error = readString(inputStream);
                } catch (Exception ignored) {
                }

                // Example: code 500 with error body oops gives "Wrong HTTP response code: 500 and
                // body oops".
                String m = "Wrong HTTP response code: " + responseCode + (StringUtils.isNotEmpty(error) ? " and body " + error : "");
                requester.notifyError(this, m);

                logger.err(".run - wrong response code : " + responseCode + "; Connection: " + httpConnection + "; RequestBody=" + body);
            }

        } catch (MalformedURLException exception) {
            // Both handlers report the exception message through the requester, so the callbacks
            // for this key receive it.
            requester.notifyError(this, exception.getMessage());
            logger.err(".run URL error: " + exception.getMessage());
        } catch (IOException exception) {
            requester.notifyError(this, exception.getMessage());
            logger.err(".run I/O error: " + exception.getMessage());
        } finally {

            // The connection is already closed by try-with-resources at this point; only the
            // streams are closed here.
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException exception) {
                    CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run can't close output stream: " + exception.getMessage());
                }
            }

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run can't close input stream: " + exception.getMessage());
                }
            }

            // Unregistering happens on every attempt, before any recursive retry, and that retry
            // does not add the task to the active set again.
            requester.unregister(this);

        }

        if (needToRetry) {
            // need to re-run same task because of some redirect or we need to re-queue same task
            if (redirected && redirectCount < getMaxRedirects()) run();
            else if (!redirected && reconnectCount < getMaxReconnects()) {
                // Only non-redirect retries (a 408) reach here; the counter rises before the delay
                // is computed.
                reconnectCount++;
                long timeOut = getRetryDelay();
                try {
                    // Sleeps and retries on the same pool thread, which stays occupied for the
                    // whole back-off.
                    Thread.sleep(timeOut);
                    run();
                } catch (InterruptedException ignored) {
                    // An interrupt ends the task with an error instead of retrying.
                    requester.notifyError(this, "Thread interrupted while sleeping. Request attempt: " + reconnectCount + " Last timeout: " + timeOut);
                }
            } else if (redirectCount >= getMaxRedirects())
                requester.notifyError(this, "Maximum " + getMaxRedirects() + " redirects reached");
            else if (reconnectCount >= getMaxReconnects())
                requester.notifyError(this, "Maximum " + getMaxReconnects() + " reconnect attempts reached");
        }
    }

    /**
     * A 401 sends an error once the shared attempt count for this key passes the limit, or at once
     * when the task cannot reauthorize. Otherwise nothing is reported and no retry is scheduled
     * here, so a re-attempt depends on canReauthorize.
     */
    public final void handleUnauthorized(HttpConnection httpConnection) {
        // failed to authorize - need to retry more than 1 time only if we are able to re-auth
        int attemptCount = requester.incrementAttempts(this);

        // With the limit 3, attempts 1 to 3 stay in this branch and the fourth 401 for the key
        // goes to the else branch; notifyError and notifySuccess set the count back to 0.
        if (attemptCount <= getMaxAuthAttempts()) {
            // can do attempt without time delay but the amount is limited in order to know about error
            if (!canReauthorize()) {
                // The base canReauthorize returns false, so a plain task fails on its first 401.
                requester.notifyError(this, "Authentication failed for URL " + initialUrl);
                logger.err("tryToAuthorize. Response code is UNAUTHORIZED = 401; Connection: " + httpConnection + "; RequestBody=" + body);
            }
        } else {
            requester.notifyError(this, "Authentication failed for URL " + initialUrl + " failed");
            logger.err("tryToAuthorize. HTTPRequestTask - response code is UNAUTHORIZED = 401 for " + attemptCount + " time -> fail; Connection: " + httpConnection + "; RequestBody=" + body + "; RedirectCount=" + redirectCount + "; RedirectCount=" + redirectCount);
        }
    }

    /**
     * Returning true suppresses the error in handleUnauthorized while the attempt count is within
     * the limit; run itself never retries after a 401.
     */
    public boolean canReauthorize() {
        return false;
    }

    private static boolean isSameOrigin(String currentUrl, String location) {
        try {
            URL current = new URL(currentUrl);
            URL target = new URL(current, location);
            int currentPort = current.getPort() == -1 ? current.getDefaultPort() : current.getPort();
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
            return current.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && current.getHost().equalsIgnoreCase(target.getHost())
                    && currentPort == targetPort;
        } catch (MalformedURLException exception) {
            return false;
        }
    }
}
