/*
 * Fetches GStat maintenance bulletins over HTTP and hands the outcome to a LoginReadyCallback.
 * requestMaintenance either answers at once from built-in stub JSON or queues a DownloadTask on
 * the shared single-thread executor. The task opens the connection, posts the body if there is
 * one, and maps the status code to onSuccess, onReady or onError. The static useTestServer and
 * useStubData switches are read on each request, so changing them affects only later calls.
 * Callbacks from real requests arrive on the executor thread, while stub data arrives on the
 * calling thread.
 */
package atws.shared.activity.login;

import atws.shared.persistent.MiscUrlStorage;
import atws.shared.util.BaseUIUtil;

import http.HttpConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.StringUtils;

import app.threads.DumpableThread;

import utils.CommonUtils2;

/**
 Responsible for making HTTP requests to the GStat service.
 This is a singleton.
 */
public class GStatRequester {
    /**
     * The same charset encodes the request body and decodes the response.
     */
    public static final String charsetName = StandardCharsets.UTF_8.name();
    public static final GStatRequester instance = new GStatRequester();
    /**
     * When true, requests go to a fixed test endpoint as a GET with no body instead of posting to
     * the stored bulletins URL.
     */
    public static boolean useTestServer = false;
    /**
     * When true, requestMaintenance skips the network and delivers hard-coded JSON to onSuccess
     * before returning.
     */
    public static boolean useStubData = false;

    /**
     * One HTTP exchange whose URL, body, headers and callback are fixed at construction; it
     * reports its outcome through callback.
     */
    public static class DownloadTask implements Runnable {
        public final String url;
        public final String requestBody;
        public final Map<String, String> headers;
        public final LoginReadyCallback callback;

        public DownloadTask(String hostUrl, String hostReqBody, Map<String, String> reqHeaders,
                            LoginReadyCallback callback) {
            this.url = hostUrl;
            this.requestBody = hostReqBody;
            this.headers = reqHeaders;
            this.callback = callback;
        }

        /**
         * Logs the reason and forwards it to callback.onError; used for empty bodies, unexpected
         * status codes and connection exceptions.
         */
        public final void onFailure(String error) {
            CommonUtils2.logErrorMessage("GStat maintenance request failed, reason: " + error);
            callback.onError(error);
        }

        /**
         * Reads the whole stream line by line and joins the lines without separators, so a body of
         * "[", "{}" and "]" on three lines becomes "[{}]"; closing the reader also closes the
         * given stream.
         */
        public final String readStream(InputStream inputStream) throws IOException {
            try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, GStatRequester.getCharsetName()))) {
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                return responseStrBuilder.toString();
            }
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            DataOutputStream os = null;

            // A non-empty body selects POST, and an empty or null body selects GET; the connection
            // is closed by try-with-resources after the response is handled.
            try (HttpConnection connection = HttpConnection.open(this.url,
                    StringUtils.isNotEmpty(this.requestBody) ? "POST" : "GET", this.headers)) {

                if (StringUtils.isNotEmpty(this.requestBody)) {
                    os = new DataOutputStream(connection.getOutputStream());
                    // The body must be fully written before the response code is read below.
                    os.write(requestBody.getBytes(getCharsetName()));
                    os.flush();
                    os.close();
                }

                if (CommonUtils2.isExtLogEnabled())
                    CommonUtils2.logMessage("GStat request url: " + this.url + ", request body: " + BaseUIUtil.buildTaggedMessage(this.requestBody));

                int responseCode = connection.getResponseCode();
                // 200 with a non-empty body is the only success path; 200 with an empty body is
                // reported as a failure.
                if (responseCode == 200) {
                    inputStream = connection.getInputStream();
                    String response = readStream(inputStream);
                    if (response.length() > 0) {
                        if (CommonUtils2.isExtLogEnabled())
                            CommonUtils2.logMessageWithFlag("GStat response: " + response, true);
                        callback.onSuccess(response);
                    } else {
                        onFailure("No content in HTTP response");
                    }

                } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    // 204 maps to onReady, which carries no data.
                    if (CommonUtils2.isExtLogEnabled())
                        CommonUtils2.logMessageWithFlag("GStat response has not content.", true);
                    callback.onReady();

                } else {
                    // Any other code, for example 404 or 500, is reported as a failure with the
                    // code in the reason.
                    onFailure("Wrong HTTP response code: " + responseCode);
                }

            } catch (MalformedURLException e) {
                // Both caught exception types report to the callback first and then log; other
                // runtime exceptions are not caught here.
                onFailure(e.getMessage());
                CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run URL error: " + e.getMessage());
            } catch (IOException e) {
                onFailure(e.getMessage());
                CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run I/O error: " + e.getMessage());
            } finally {
                // Closing again here releases the stream even when write threw before the close
                // above.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run can't close output stream: " + e.getMessage());
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        CommonUtils2.logErrorMessage("HTTPRequester.DownloadTask.run can't close input stream: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Single-thread executor for all GStat requests.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor((r) -> {
        // Requests run on one named low-priority thread, so they execute one at a time in
        // submission order.
        Thread thread = new DumpableThread(r, "GStat Http Requester");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Returns the name of the character set used for encoding GStat messages.
     */
    public static String getCharsetName() {
        return charsetName;
    }

    /**
     * Returns the singleton instance of the GstatRequester.
     */
    public static GStatRequester getInstance() {
        return instance;
    }

    /**
     * Executes a request to GStat and invokes the result handler.
     * The result can be an error, a no-content response, or a valid message.
     * <p>
     * On success, the result handler is invoked with the maintenance message string (JSONArray) in case of HTTP 200,
     * or its no-content method for HTTP 204.
     * <p>
     * On failure, the result handler is invoked with a failure reason.
     *
     * @param rawBody Request body as a JSON string
     * @param callback callback for result or error
     */
    public void requestMaintenance(String rawBody, LoginReadyCallback callback) {
        // The stub array holds two bulletin objects, so a summary built from it takes the
        // multi-message count path.
        if (useStubData) {
            String testString = "[" +
                    "{" +
                    "\"id\":\"GSTAT-10\"," +
                    "\"title\":\"TEST2: Scheduled Maintenance for TEST #1\"," +
                    "\"type\":\"maintenance\"," +
                    "\"message\":\"<p><b>IMPORTANT:</b> Test system will be unavailable on <b>Week day, Month Day</b> from approximately <b>HOUR TimeZone</b> to <b>HOUR TimeZone</b>** due to scheduled maintenance. There are system availability issues, please review the <a href=\\\"https://www.status-page.example/en/index.php?f=2225&amp;nhf=T\\\" class=\\\"external-link\\\" rel=\\\"nofollow\\\">System Status Page</a> for more information.</p>\"," +
                    "\"updated\":\"2020-09-18T17:00:20.000-0400\"" +
                    "}," +
                    "{" +
                    "\"id\": \"GSTAT-10\"," +
                    "\"title\": \"TEST2: Scheduled Maintenance for TEST #1\"," +
                    "\"type\": \"maintenance\"," +
                    "\"message\": \"<p><b>IMPORTANT:</b> Test system will be unavailable on <b>Week day, Month Day</b> from approximately <b>HOUR TimeZone</b> to <b>HOUR TimeZone</b>** due to scheduled maintenance. There are system availability issues, please review the <a href=\\\"https://www.status-page.example/en/index.php?f=2225&amp;nhf=T\\\" class=\\\"external-link\\\" rel=\\\"nofollow\\\">System Status Page</a> for more information.</p>\"," +
                    "\"updated\": \"2020-09-18T17:00:20.000-0400\"" +
                    "}" +
                    "]";
            callback.onSuccess(testString);
        }else {
            // The JSON Content-Type is sent in both modes, including the test GET that has no
            // body.
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // In test mode rawBody is dropped, which also switches the task to GET; otherwise the
            // caller's JSON query is posted to the stored bulletins URL.
            executor.execute(new DownloadTask(useTestServer ? "https://api.gstat.example/v1/gstat/bulletins?p=test2&format=json" : MiscUrlStorage.getGstatBulletinsUrl(), useTestServer ? null : rawBody, headers, callback));
        }
    }
}
