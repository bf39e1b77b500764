/*
 * Runs HTTP GET or POST requests on a caller-supplied executor and reports the outcome to a
 * ResponseListener. execute rejects an empty URL at once. Otherwise it wraps the request in an
 * HttpRequestTask, whose run opens a connection (with or without a session, as the listener asks),
 * writes any body and dispatches on the response code. Redirects and 408 timeouts re-run the same
 * task recursively, and counters on the task cap the attempts. 401 replies are counted per URL in
 * authCounts, a map shared by all tasks of one requester and reset to zero whenever a task for
 * that URL reports success or error.
 */
package app.remote;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import utils.CommonUtils2;

import http.HttpConnection;


/**
 * Executes HTTP requests.
 */
public class HttpRequester {

    /**
     * Fifteen seconds, passed as the timeout each time a connection is opened.
     */
    public static final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(15);

    public static final String encoding = StandardCharsets.UTF_8.name();

    public final static HttpRequester instance = new HttpRequester();

    /**
     * Counts consecutive 401 replies per URL across tasks; it is concurrent because tasks from one
     * requester may run on several executor threads.
     */
    public Map<String, Integer> authCounts = new ConcurrentHashMap<>();

    /**
     * Executes an HTTP request.
     */
    public void execute(String requestId, String url, Map<String, String> headers, String body, ResponseListener listener, ExecutorService executor) {
        // Checked on the caller's thread, so an empty URL is reported before anything is queued
        // and the executor is never used.
        if (CommonUtils2.isEmptyText(url)) {
            listener.report("Empty URL for request");
            return;
        }

        executor.execute(new HttpRequester.HttpRequestTask(requestId, url, body, headers, listener));
    }

    /**
     * A task that executes HTTP request and setups listener with response data.
     */
    public class HttpRequestTask implements Runnable {

        // Listener of the request responce.
        public ResponseListener listener;

        // Request ID; optional
        public String requestId;

        // URL for request.
        public String url;

        // Body for this request (if POST).
        public String body;

        // Request that is used for connection. Either GET or POST.
        public String method;

        // Headers for this request.
        public Map<String, String> headers;

        // Reconnect count.
        public int reconnectCount = 0;

        // Redirect count.
        public int redirectCount = 0;

        /**
         * Constructor.
         *
         * If body is empty, then requester will use GET method instead of POST.
         */
        public HttpRequestTask(String requestId, String url, String body,
                Map<String, String> headers, ResponseListener listener) {

            this.requestId = requestId;
            this.url = url;
            this.body = body;
            // The method is fixed here and kept across redirects and retries. For example, a null
            // or empty body gives GET, and "{}" gives POST.
            this.method = CommonUtils2.isNotEmpty(body) ? "POST" : "GET";
            this.headers = headers;
            this.listener = listener;
        }

        public final void reportError(String errorMsg) {
            // Clearing the URL's 401 counter on any final outcome means a later 401 for that URL
            // starts a fresh series.
            authCounts.put(url, 0);
            listener.report(errorMsg);
        }

        public final void reportSuccess(String requestId, String responseData) {
            authCounts.put(url, 0);
            // The request id and the body text reach the listener wrapped in one ResponseData.
            listener.applySsoParameters(new ResponseData(requestId, responseData));
        }

        /**
         * A binary response is read by the listener; a non-null result of it takes precedence.
         * Otherwise lines are joined with their line breaks dropped, so "a\nb" becomes "ab".
         */
        public final String readResponse(InputStream in) throws IOException {
            String data = listener.isBinaryResponse() ? listener.readStream(in) : null;
            if (data != null) {
                return data;
            }

            // Text is decoded as UTF-8, the same charset used to encode a POST body.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, getEncoding()))) {
                StringBuilder builder = new StringBuilder();
                String aux;

                while ((aux = reader.readLine()) != null) {
                    builder.append(aux);
                }
                return builder.toString();
            }
        }

        public final void handleUnauthorized(HttpConnection connection) {
            Integer counter = authCounts.get(url);
            // Worked through for a URL with no entry: the first 401 stores 0, and later ones store
            // 1, 2 and 3, all still asking the listener. The fifth consecutive 401 reaches 4,
            // reports failure and resets the count to 0. After a reset the next series starts at
            // 1.
            counter = counter != null ? counter + 1 : 0; // -> increment
            authCounts.put(url, counter);

            if (counter <= 3) {
                // The task does not retry a 401 itself. Whether the request is repeated rests with
                // onAuthRequired, and a false return only adds a log line.
                if (!listener.onAuthRequired(url)) {
                    CommonUtils2.logErrorMessage("HTTPRequestTask - response code is UNAUTHORIZED = 401; Connection: " + connection + "; RequestBody=" + body);
                }
                return;
            }

            authCounts.put(url, 0); // reset it
            listener.report("Authentication failed for URL " + url + " failed");

            CommonUtils2.logErrorMessage("HTTPRequestTask - response code is UNAUTHORIZED = 401 for " + counter +
                    " time -> fail; Connection: " + connection + "; RequestBody=" + body +
                    "; RedirectCount=" + redirectCount + "; RedirectCount=" + redirectCount);
        }

        // The code of this method can cause I/O.
        @Override
        public void run() {
            // These local flags are reset on each call, while reconnectCount, redirectCount and
            // url live on the task and carry over to recursive runs.
            boolean needsReconnect = false;
            boolean redirected = false;

            InputStream in = null;
            DataOutputStream out = null;

            try {
                // Try-with-resources closes the connection before the retry decision below, so a
                // recursive run never overlaps an open connection.
                try (HttpConnection connection = listener.isSsoRequired()
                        ? HttpConnection.openWithSession(url, method, headers, getTimeoutMillis())
                        : HttpConnection.openWithoutSession(url, method, headers, getTimeoutMillis())) {
                    // The body is written only when one exists, matching the POST choice made in
                    // the constructor.
                    if (CommonUtils2.isNotEmpty(body)) {
                        out = new DataOutputStream(connection.getOutputStream());
                        out.write(body.getBytes(getEncoding()));
                        out.flush();
                        out.close();
                    }

                    int responseCode = connection.getResponseCode();
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK: {
                            in = connection.getInputStream();
                            String data = readResponse(in);

                            // A 200 reply with an empty body counts as an error, not a success.
                            if (data.length() > 0) {
                                if (CommonUtils2.isExtLogEnabled() && !listener.isSsoRequired()) {
                                    CommonUtils2.logMessage("HTTP response for URL = " + url + "\nresponse=" + data);
                                }
                                reportSuccess(requestId, data);
                            } else {
                                reportError("No content in HTTP response");
                            }
                            break;
                        }
                        case HttpURLConnection.HTTP_MOVED_TEMP:      // 302
                        case HttpURLConnection.HTTP_MOVED_PERM: {    // 301
                            needsReconnect = true;
                            redirected = true;
                            redirectCount++;

                            // Update reconnect URL.
                            String location = url = connection.getHeaderField("Location");

                            if (CommonUtils2.isExtLogEnabled()) {
                                CommonUtils2.logMessage("HTTP engine. Redirect required. New URL: " + location + " Redirect count: " + redirectCount);
                            }
                            break;
                        }
                        // A 408 asks for a timed retry without marking a redirect.
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT: {    // 408
                            needsReconnect = true;
                            break;
                        }
                        case HttpURLConnection.HTTP_UNAUTHORIZED: {
                            handleUnauthorized(connection);
                            break;
                        }
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                        case 422: {
                            String responseText = null;
                            // Reading an error body is best effort; if it fails, responseText
                            // stays null and only the code is reported.
                            try {
                                in = connection.getInputStream();
                                responseText = readResponse(in);
                            } catch (Exception ignored) {
                                // ignoring error
                            }
                            // For example, a 400 reply with body bad reports: Wrong HTTP response
                            // code="400" and body="bad".
                            reportError("Wrong HTTP response code=\"" + responseCode + "\"" +
                                    (CommonUtils2.isNotEmpty(responseText) ? " and body=\"" + responseText + "\"" : ""));
                            CommonUtils2.logErrorMessage("HTTPRequestTask - wrong response code : " + responseCode + "; Connection: " + connection +
                                    "; RequestBody=" + body);
                            break;
                        }
                        default: {
                            reportError("Unknown HTTP response code: " + responseCode);
                            CommonUtils2.logErrorMessage("HTTPRequestTask - unknown response code : " + responseCode + "; Connection: " + connection +
                                    "; RequestBody=" + body);
                            break;
                        }
                    } // switch
                }
            } catch (MalformedURLException e) {
                // MalformedURLException is caught first because it is a subclass of IOException;
                // both branches report the exception message as the error.
                reportError(e.getMessage());
                CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run URL error: " + e.getMessage());
            } catch (IOException e) {
                reportError(e.getMessage());
                CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run I/O error: " + e.getMessage());
            } finally {
                // The streams are closed here as well, so an exception thrown after they were
                // opened still leaves them closed; close failures are only logged.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run can't close output stream: " + e.getMessage());
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run can't close input stream: " + e.getMessage());
                    }
                }
            }

            if (needsReconnect) {
                // Redirects re-run at once on the same thread while fewer than five have been
                // followed; other reconnects wait before running again.
                if (redirected && redirectCount < 5) {
                    // Restart the task immediately. No timeout is needed.
                    run();
                } else if (reconnectCount < 5) {
                    // restart task with timeout
                    reconnectCount++;
                    // The wait grows linearly: attempts one to five wait 3, 6, 9, 12 and 15
                    // seconds, 45 seconds in all.
                    long timeout = TimeUnit.SECONDS.toMillis(3 * reconnectCount);

                    try {
                        Thread.sleep(timeout);
                        run(); // -> HTTP call
                    } catch (InterruptedException e) {
                        // An interrupt ends the retries with an error instead of another attempt.
                        reportError("Thread interrupted while sleeping. Request attempt: " +
                                reconnectCount + " Last timeout: " + timeout);
                    }
                } else {
                    if (redirectCount >= 5) {
                        reportError("Maximum (5) redirects reached");
                    } else if (reconnectCount >= 5) {
                        reportError("Maximum (5) reconnect attempts reached");
                    }
                }
            }
        }
    }

    public static int getTimeoutMillis() {
        return timeoutMillis;
    }

    public static String getEncoding() {
        return encoding;
    }

    /**
     * Exposes the shared 401 counter map of the given requester as a raw Map.
     */
    public static Map getAuthCounts(HttpRequester requester) {
        return requester.authCounts;
    }

    public static HttpRequester getInstance() {
        return instance;
    }
}
