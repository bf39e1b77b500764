/*
 * Moves per-user files to and from S3-style object storage by appending signed query parameters to
 * plain HTTP GET, PUT and DELETE URLs. The public entry points (download, upload and list) first
 * build a request text and hand it to Control.requestSign. On the sign callback, the matching
 * *Async method passes the work to CloudWorker, which calls the *Internal method. That method
 * checks the single SignResponse, builds the URL with signUrl and opens the connection with up to
 * three attempts. Each step reports progress to the task and stops as soon as task.isFinished()
 * turns true, whether the task failed or was cancelled.
 */
package app.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import control.Control;
import com.connection.auth2.EncryptionProvider;
import http.HttpConnection;
import sign.SignCallback;
import sign.SignDisplayRow;
import sign.SignResponse;
import utils.Base64Codec;
import utils.CommonUtils2;
import utils.StringUtils;
import utils.VectorList;

/**
 * Asynchronous authless access to files in AWS S3 cloud
 * <p/>
 * Uploads, downloads and deletes files using signed PUT, GET and DELETE URLs.
 */
public class S3StorageManager extends CloudStorage {
    /**
     * Appended as the AWSAccessKeyId query parameter of every signed URL.
     */
    public final String accessKeyId;
    /**
     * Prefix of every object path, in the form "/" + userKey + "." + filePath, used identically in
     * the signed text and in the URL.
     */
    public final String userKey;
    /**
     * Scheme and host that every signed URL begins with; the bucket path and file path are
     * appended to it.
     */
    public final String baseUrl;
    /**
     * Passed into every SignDisplayRow sent for signing.
     */
    public final boolean encrypted;

    /**
     * @param encrypted - should request be encrypted?
     */
    public S3StorageManager(String endpoint, String accessKeyId, String combinedUserKey, boolean encrypted) {
        this.accessKeyId = accessKeyId;
        // The combined key is reduced once by encodeKey, so the per-file paths never contain the
        // raw combined value.
        this.userKey = encodeKey(combinedUserKey);
        this.encrypted = encrypted;
        String bucketEndpoint;
        // In debug mode the supplied endpoint is replaced by a fixed local http URL.
        if (isDebugEnabled()) {
            endpoint = "http://10.0.2.2:8080";
        }
        bucketEndpoint = endpoint;
        baseUrl = (bucketEndpoint.toLowerCase().startsWith("http") ? "" : "https://") + bucketEndpoint;

        CommonUtils2.logMessage("S3StorageManager initialized for user " + StringUtils.encryptConditionally(combinedUserKey));
    }

    /**
     * Holds the user-prefixed object path and the request text that is sent for signing; the same
     * path is later placed in the URL, so signature and URL refer to one object.
     */
    public static class GetDataHolder {
        public String filePath;
        public String requestString;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getRequestString() {
            return requestString;
        }

        public void setRequestString(String requestString) {
            this.requestString = requestString;
        }

        @Override
        public String toString() {
            return "GetDataHolder{" +
                    "requestString='" + requestString + '\'' +
                    ", filePath='" + filePath + '\'' +
                    '}';
        }
    }

    /**
     * Adds the encrypted bytes to upload and their Base64 MD5, which goes both into the signed
     * text and into the Content-Md5 header.
     */
    public static class PutDataHolder extends GetDataHolder {
        public byte[] content;
        public String contentMd5;

        public void setContent(byte[] content) {
            this.content = content;
        }

        public byte[] getContent() {
            return content;
        }

        public String getContentMd5() {
            return contentMd5;
        }

        public void setContentMd5(String contentMd5) {
            this.contentMd5 = contentMd5;
        }

        /**
         * Prints only the content length and the MD5, never the bytes themselves.
         */
        @Override
        public String toString() {
            return "PutDataHolder{" +
                    "contentToUpload.len='" + content.length + '\'' +
                    ", md5base64='" + contentMd5 + '\'' +
                    '}';
        }
    }

    /**
     * Authorless GET
     */
    public final void downloadInternal(final VectorList requestForUrls, GetDataHolder request, final String bucketName,
                                       final TransferTask task) {
        HttpConnection connection = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        // Each early return leaves the outcome to whoever finished the task; nothing more is
        // reported here.
        if (task.isFinished()) {
            return;
        }
        // A null result means validateSignResponse has already failed the task.
        SignResponse signResponse = validateSignResponse(requestForUrls, task);
        if (signResponse == null) {
            return;
        }
        // For an UploadTask the body is not read; only its length is recorded (see below).
        UploadTask uploadTask = task instanceof UploadTask ? (UploadTask) task : null;

        try {
            // The bucket here is the caller's bucketName, which must equal the one buildGetRequest
            // wrote into the signed text.
            final String fileUrl = signUrl(request.getFilePath(), signResponse.getDigest(), bucketName, signResponse.getExpirationTime());
            CommonUtils2.logMessageWithFlag("S3: Opening URL connection to download " +
                    (isTraceEnabled() ? fileUrl : request.getFilePath()), true);

            Hashtable<String, String> headers = new Hashtable<>();
            // send an empty Content-Type with the GET request
            headers.put("Content-Type", "");
            // The UploadTask key becomes an extra header name with an empty value.
            if (uploadTask != null) {
                headers.put(uploadTask.getKey(), "");
            }

            int status = -1;
            connection = null;
            // A new connection is opened only while the response code is negative, so any real
            // HTTP status, including an error, ends the retries. Before each retry the previous
            // connection is closed and cancellation is checked.
            for (int i = 0; status < 0 && i < 3; i++) {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                        // nothing
                    }
                    connection = null;
                }
                if (task.isFinished()) {
                    return;
                }
                connection = HttpConnection.open(fileUrl, "GET", headers);
                status = connection.getResponseCode();
            }
            CommonUtils2.logMessage("S3: Response code during downloading = " + status);
            if (task.isFinished()) {
                return;
            }
            // Fixed steps in a full download are 10 and 15 in download, 15 in
            // validateSignResponse, then 30, 25 and 5 here, adding up to 100.
            task.addProgress(30);

            // Only 200 delivers data. 404 finishes the task with no data, and any other code fails
            // it.
            if (status == HttpURLConnection.HTTP_OK) {
                // prepare stream to receive data
                if (uploadTask != null) {
                    // An empty key is logged, and the length falls back to Long.MAX_VALUE instead
                    // of the server's value.
                    if (CommonUtils2.isNotEmpty(uploadTask.getKey())) {
                        uploadTask.setContentLength(connection.getContentLengthLong());
                    } else {
                        CommonUtils2.logErrorMessage("S3StorageManager: no field name in request.");
                        uploadTask.setContentLength(Long.MAX_VALUE);
                    }
                } else {
                    // The counter sits beneath the decrypting stream, so it counts the raw bytes
                    // from the network; this matches the scale of connection.getContentLength().
                    ProgressInputStream progressInputStream = new ProgressInputStream(connection.getInputStream());
                    in = EncryptionProvider.getInstance().decryptingStream(progressInputStream);
                    out = new ByteArrayOutputStream();
                    // Hands the task a runnable that closes this connection.
                    task.setCompletionCallback(closeConnectionTask(connection));
                    byte buf[] = new byte[1024];
                    int len;
                    int contentLength = connection.getContentLength();
                    int lastProgress = 0;
                    // The loop condition ends the read either at end of stream (-1) or when the
                    // task is finished. The extra check inside makes a cancel that arrives between
                    // the condition and the write return before anything is written.
                    while ((len = in.read(buf)) >= 0 && !task.isFinished()) {
                        if (task.isFinished()) {
                            return;
                        }
                        out.write(buf, 0, len);
                        // Progress is reported only when the raw byte count has changed since the
                        // last report, so a read that buffers inside the decryptor without pulling
                        // new bytes triggers no update.
                        if (lastProgress != progressInputStream.getBytesRead()) {
                            task.updateProgress(progressInputStream.getBytesRead(), contentLength, 25);
                            lastProgress = progressInputStream.getBytesRead();
                        }
                    }

                    if (task.isFinished()) {
                        return;
                    }
                    // Called once the stream is fully read, after the incremental updateProgress
                    // calls.
                    task.addProgress(25);
                    CommonUtils2.logMessageWithFlag("S3: Download is complete", true);
                    out.close();

                    if (task.isFinished()) {
                        return;
                    }
                    // The final 5 is added just before the decrypted bytes are handed to onData.
                    task.addProgress(5);
                    if (CommonUtils2.isDebugEnabled()) {
                        CommonUtils2.logDebug("Watchlists download file contents \n");
                        CommonUtils2.logDebug(out.toString());
                    }
                    // The whole decrypted body is buffered in memory and delivered in one call.
                    task.onData(out.toByteArray());
                }
            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                task.onFinish();
            } else {
                CommonUtils2.logErrorMessage("S3: Failed, response code was " + status);
                task.failIfNotFinished("Unexpected response code: " + status);
            }
        } catch (Exception e) {
            // An exception while the task is already finished is treated as a cancellation, for
            // example from a connection closed underneath the read, and is only logged.
            if (task.isFinished()) {
                CommonUtils2.logWarning("S3: file download has been canceled");
            } else {
                CommonUtils2.logErrorWithCause("S3: Error, could not download", e);
                task.failIfNotFinished(e.getMessage());
            }
        } finally {
            // Each close has its own try so that one failing close does not skip the rest; the
            // connection is closed last.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // nothing
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    // do nothing.
                }
            }
        }
    }

    /**
     * Sends the encrypted bytes prepared by buildPutRequest in a PUT request. Success is reported
     * through the task's onDeleted.
     */
    public final void uploadInternal(VectorList requestForUrls, PutDataHolder request, final DeleteTask task) {
        HttpConnection connection = null;
        OutputStream os = null;

        if (task.isFinished()) {
            return;
        }
        SignResponse signResponse = validateSignResponse(requestForUrls, task);
        if (signResponse == null) {
            return;
        }
        try {
            // Must be the length of the encrypted bytes, which is exactly what is written and what
            // the MD5 covers.
            final int contentLen = request.getContent().length;
            // Fixed bucket path, identical to the one buildPutRequest writes into the signed text
            // and to the one getBucket returns.
            final String bucketEndpoint = "/cl.ibllc";
            final String url = signUrl(request.getFilePath(), signResponse.getDigest(), bucketEndpoint, signResponse.getExpirationTime());
            CommonUtils2.logMessageWithFlag("S3: Opening URL connection to upload " +
                    (CloudStorage.isTraceEnabled() ? url : request.getFilePath()), true);

            Hashtable<String, String> headers = new Hashtable<String, String>();
            // Both header values repeat the MD5 and content type written into the signed text by
            // buildPutRequest; changing one without the other makes them differ.
            headers.put("Content-Md5", request.getContentMd5());
            headers.put("Content-Type", "binary/octet-stream");

            if (task.isFinished()) {
                return;
            }
            // The fixed steps are 10 and 15 in upload, 15 in validateSignResponse, 30 here, 25
            // after the loop and 5 on success, for 100 in all.
            task.addProgress(30);
            CommonUtils2.logMessageWithFlag("S3: Starting file upload", true);

            int status = -1;
            // Up to three attempts are made, each writing the whole body again, and retries happen
            // only while the response code is negative.
            for (int i = 0; status < 0 && i < 3; i++) {
                connection = null;
                if (task.isFinished()) {
                    return;
                }
                connection = HttpConnection.openForUpload(url, "PUT", headers);
                os = connection.getOutputStream();
                int totalBytes = 0;
                // The close-connection runnable is replaced on each attempt, so it always refers
                // to the current connection.
                task.setCompletionCallback(closeConnectionTask(connection));
                while (totalBytes < contentLen) {
                    if (task.isFinished()) {
                        return;
                    }
                    // The body is written in slices of at most 1024 bytes so progress and
                    // cancellation are checked between slices. For 2500 bytes the slices are 1024,
                    // 1024 and 452.
                    final int bytesToRead = Math.min(1024, contentLen - totalBytes);
                    //write file directly into output stream
                    os.write(request.getContent(), totalBytes, bytesToRead);
                    totalBytes += bytesToRead;
                    task.updateProgress(totalBytes, contentLen, 25);
                }
                os.flush();

                if (task.isFinished()) {
                    return;
                }

                // Reading the response code completes the request after the body has been flushed.
                status = connection.getResponseCode();

                // each attempt releases its stream and connection once the response code is known
                try {
                    os.close();
                } catch (IOException e) {
                    // do nothing.
                }
                os = null;
                try {
                    connection.close();
                } catch (IOException e) {
                    // do nothing.
                }
                connection = null;
            }
            // Added whatever the status is, before the status is checked.
            task.addProgress(25);

            // Only 200 counts as success here; any other status fails the task.
            if (status == HttpURLConnection.HTTP_OK) {
                if (task.isFinished()) {
                    return;
                }
                task.addProgress(5);
                task.onDeleted();
            } else {
                CommonUtils2.logErrorMessage("S3: Error: response code after upload = " + status);
                task.failIfNotFinished("Unexpected response code: " + status);
            }
        } catch (Exception e) {
            if (task.isFinished()) {
                CommonUtils2.logWarning("S3: file upload has been cancelled");
            } else {
                CommonUtils2.logErrorWithCause("S3: Error, can't upload: ", e);
                task.failIfNotFinished(e.getMessage());
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // do nothing.
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    // do nothing.
                }
            }
        }
    }

    public final String signUrl(String filePath, String signature, String bucketEndpoint,
                                long expirationTime, String extraQuery) {
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append(bucketEndpoint);
        sb.append(filePath);
        sb.append("?Signature=");
        sb.append(signature);
        sb.append("&Expires=");
        sb.append(expirationTime);
        sb.append("&AWSAccessKeyId=");
        sb.append(accessKeyId);
        // Extra parameters are added only when they are non-empty, preceded by "&".
        if (CommonUtils2.isNotEmpty(extraQuery)) {
            sb.append("&");
            sb.append(extraQuery);
        }
        return sb.toString();
    }

    /**
     * Same as the five-argument form, with no extra query.
     */
    public final String signUrl(String filePath, String signature, String bucketEndpoint,
                                long expirationTime) {
        return signUrl(filePath, signature, bucketEndpoint, expirationTime, null);
    }

    /**
     * Builds the signing text as five newline-separated fields: method, an empty MD5, an empty
     * type, "600", then bucket plus path. The path is stored so downloadInternal can build the URL
     * from the same value.
     */
    public final GetDataHolder buildGetRequest(String filePath, String bucketEndpoint) {
        GetDataHolder request = new GetDataHolder();

        // A file "a.txt" with userKey "u" becomes "/u.a.txt".
        request.setFilePath("/" + userKey + "." + filePath);

        StringBuilder getRequest = new StringBuilder();
        getRequest.append("GET\n");
        getRequest.append("\n");//md5
        getRequest.append("\n");//type
        getRequest.append("600\n");//expiration +10m
        getRequest.append(bucketEndpoint);//bucket
        getRequest.append(request.filePath);

        request.setRequestString(getRequest.toString());
        return request;
    }

    /**
     * Encrypts the content, takes an MD5 of the encrypted bytes and builds the PUT signing text
     * around that MD5 and the fixed type and bucket.
     */
    public final PutDataHolder buildPutRequest(String filePath, byte[] contentToUpload)
            throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The encrypting stream is closed before toByteArray, so the bytes read below include
        // everything it produced on close.
        OutputStream dos = EncryptionProvider.getInstance().encryptingStream(bos);
        dos.write(contentToUpload);
        dos.flush();
        dos.close();

        PutDataHolder request = new PutDataHolder();

        request.setFilePath("/" + userKey + "." + filePath);

        // Despite the name, these are the encrypted content bytes; the digest is computed from
        // them on the next line.
        byte[] md5Bytes = bos.toByteArray();
        request.setContent(md5Bytes);
        // The MD5 is encoded in Base64 rather than hex, and the same string appears in the signed
        // text and in the header.
        request.setContentMd5(new String(Base64Codec.encode(md5Digest(request.getContent()))));
        StringBuilder putRequest = new StringBuilder();
        putRequest.append("PUT\n");
        putRequest.append(request.getContentMd5()).append("\n");
        putRequest.append("binary/octet-stream").append("\n");
        putRequest.append("600").append("\n");//expiration +10m
        putRequest.append("/cl.ibllc");//bucket
        putRequest.append(request.getFilePath());

        request.setRequestString(putRequest.toString());
        return request;
    }

    /**
     * Turns a missing MD5 algorithm into an IOException, so callers handle a single checked
     * exception type.
     */
    private static byte[] md5Digest(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Runs uploadInternal through CloudWorker.execute with the sign result, the prepared request
     * and the task.
     */
    public final void uploadAsync(final VectorList requestForUrls, final PutDataHolder request, final DeleteTask task) {
        CloudWorker.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                uploadInternal(requestForUrls, request, task);
            }
        });
    }

    /**
     * requestSign takes a list, and validateSignResponse accepts only a single response, so one
     * row goes in per request.
     */
    public final VectorList wrapInList(SignDisplayRow row) {
        VectorList list = new VectorList(1);
        list.add(row);
        return list;
    }

    /**
     * Builds a DELETE signing text for the user-prefixed path of startFilePath in the fixed
     * bucket. After signing, it hands off to deleteAsync, which removes that object and reports
     * through task.onResult.
     */
    @Override
    public void list(final String startFilePath, final ListTask task) {
        try {
            task.addProgress(10);
            StringBuilder getRequest = new StringBuilder();
            String bucket = "/cl.ibllc";
            // The field layout matches buildGetRequest, except for the method and the fixed
            // bucket.
            getRequest.append("DELETE\n");
            getRequest.append("\n");//md5
            getRequest.append("\n");//mime
            getRequest.append("600\n");//expiration +10m
            getRequest.append(bucket);
            getRequest.append("/").append(userKey);
            getRequest.append(".").append(startFilePath);


            if (task.isFinished()) {
                return;
            }

            // requestSign answers through the callback, so progress 15 below is added right
            // after the request is sent, not after the signature returns.
            SignDisplayRow request = new SignDisplayRow(getRequest.toString(), encrypted);
            // An error reported by the signer fails the task directly, and no connection is
            // opened.
            Control.getInstance().requestSign(wrapInList(request), new SignCallback() {
                @Override
                public void onError(String errorMessage) {
                    task.failIfNotFinished(errorMessage);
                }

                @Override
                public void onResult(VectorList result) {
                    deleteAsync(result, task, startFilePath);
                }
            });
            task.addProgress(15);
        } catch (Exception e) {
            CommonUtils2.logException(e);
            task.failIfNotFinished(e.getMessage());
        }
    }

    /**
     * Step one of a download: builds and signs the GET text, and the callback starts downloadAsync
     * with the same request object and bucket name.
     */
    @Override
    public void download(final String filePath, final String bucketName, final TransferTask task) {
        try {
            task.addProgress(10);
            if (task.isFinished()) {
                return;
            }

            // The bucket name passed here is written into the signed text and must be passed
            // unchanged to downloadInternal, which the callback does.
            final GetDataHolder request = buildGetRequest(filePath, bucketName);

            if (task.isFinished()) {
                return;
            }
            SignDisplayRow digestRequest = new SignDisplayRow(request.getRequestString(), encrypted);

            // Any exception before or during this call is logged and fails the task in the catch
            // below.
            Control.getInstance().requestSign(wrapInList(digestRequest), new SignCallback() {
                @Override
                public void onError(String errorMessage) {
                    task.failIfNotFinished(errorMessage);
                }

                @Override
                public void onResult(VectorList result) {
                    downloadAsync(result, request, bucketName, task);
                }
            });
            task.addProgress(15);
            return;

        } catch (Exception e) {
            CommonUtils2.logException(e);
            task.failIfNotFinished(e.getMessage());
        }
    }

    /**
     * Step one of an upload: encrypts and signs, then the callback starts uploadAsync with the
     * same prepared request.
     */
    @Override
    public void upload(final String filePath, final byte[] contentToUpload, final DeleteTask task) {
        try {
            task.addProgress(10);
            if (task.isFinished()) { // 10
                return;
            }
            // An encryption or digest failure throws an IOException, which is caught below and
            // fails the task.
            final PutDataHolder request = buildPutRequest(filePath, contentToUpload);
            if (task.isFinished()) {
                return;
            }
            final SignDisplayRow displayRow = new SignDisplayRow(request.getRequestString(), encrypted);
            Control.getInstance().requestSign(wrapInList(displayRow), new SignCallback() {
                @Override
                public void onError(String errorMessage) {
                    task.failIfNotFinished(errorMessage);
                }

                @Override
                public void onResult(VectorList result) {
                    uploadAsync(result, request, task);
                }
            });
            task.addProgress(15);
        } catch (Exception e) {
            CommonUtils2.logException(e);
            task.failIfNotFinished(e.getMessage());
        }
    }
    
    /**
     * Wraps one connection in a runnable that closes it and ignores close errors.
     */
    public final Runnable closeConnectionTask(final HttpConnection connection) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    connection.close();
                } catch (IOException e) {
                    // silence
                }
            }
        };
    }

    /**
     * Runs deleteInternal through CloudWorker.execute with the sign result, the task and the start
     * path.
     */
    public final void deleteAsync(final VectorList requestForUrls, final ListTask task, final String startFilePath) {
        CloudWorker.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                deleteInternal(requestForUrls, task, startFilePath);
            }
        });
    }

    /**
     * Runs downloadInternal through CloudWorker.execute with the sign result, request, bucket and
     * task.
     */
    public final void downloadAsync(final VectorList requestForUrls, final GetDataHolder request, final String bucketName, final TransferTask task) {
        CloudWorker.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                downloadInternal(requestForUrls, request, bucketName, task);
            }
        });
    }

    /**
     * Sends the signed DELETE request for the user-prefixed startFilePath and reports onResult on
     * success.
     */
    public final void deleteInternal(VectorList requestForUrls, ListTask task, String startFilePath) {
        HttpConnection connection = null;
        if (task.isFinished()) {
            return;
        }
        SignResponse signResponse = validateSignResponse(requestForUrls, task);
        if (signResponse == null) {
            return;
        }

        try {
            // The path is rebuilt here in the same "/" + userKey + "." form that list() signed,
            // since no holder object carries it.
            final String fileUrl = signUrl("/" + userKey + "." + startFilePath, signResponse.getDigest(),
                    "/cl.ibllc",
                    signResponse.getExpirationTime(), null);

            CommonUtils2.logMessageWithFlag("S3: Opening URL connection to delete " +
                    (isTraceEnabled() ? fileUrl : "user file"), true);

            int status = -1;
            connection = null;
            // The same three-attempt pattern as the download, retrying only while the response
            // code is negative.
            for (int i = 0; status < 0 && i < 3; i++) {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                        // silence
                    }
                    connection = null;
                }
                if (task.isFinished()) {
                    return;
                }
                // A null header table is passed, so no Content-Type or MD5 header is sent,
                // matching the empty fields in the signed text.
                connection = HttpConnection.open(fileUrl, "DELETE", null);
                status = connection.getResponseCode();
            }
            task.addProgress(30);
            CommonUtils2.logMessageWithFlag("S3: Response code during delete = " + status, true);

            if (task.isFinished()) {
                return;
            }

            // Only 204 is accepted; a 200 or a 404 from the server both fail the task.
            if (status != HttpURLConnection.HTTP_NO_CONTENT) {
                CommonUtils2.logErrorMessage("S3: Failed, response code was " + status);
                task.failIfNotFinished("Unexpected response code: " + status);
                return;
            }

            task.addProgress(25);
            if (task.isFinished()) {
                return;
            }

            task.addProgress(5);
            task.onResult();

            return;
        } catch (Exception e) {
            if (task.isFinished()) {
                CommonUtils2.logWarning("S3: delete file has been cancelled");
            } else {
                CommonUtils2.logErrorWithCause("S3: Error, can not delete file", e);
                task.failIfNotFinished(e.getMessage());
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    // silence
                }
            }
        }
    }

    /**
     * Checks the sign result before any network work. It always adds 15 first, so a failed
     * validation still reaches 25 from the entry method plus 15.
     */
    public final SignResponse validateSignResponse(VectorList requestForUrls, ProgressTracker task) {
        task.addProgress(15);
        // Exactly one response is expected, matching the single row sent by wrapInList.
        if (requestForUrls.size() != 1) {
            task.failIfNotFinished("Unexpected size of block responses: " + requestForUrls.size());
            return null;
        }
        SignResponse signResponse = (SignResponse) requestForUrls.get(0);
        // A non-empty error text fails the task, and null tells the caller to stop.
        if (CommonUtils2.isNotEmpty(signResponse.getError())) {
            task.failIfNotFinished("Sign response error: " + signResponse.getError());
            return null;
        }
        return signResponse;
    }

    /**
     * Pass-through InputStream that counts the bytes returned by reads, so progress can be
     * measured beneath the decryptor.
     */
    public static class ProgressInputStream extends InputStream {
        /**
         * Counts only bytes returned by read calls; skip does not change it.
         */
        public int bytesRead;
        public InputStream source;

        public ProgressInputStream(InputStream source) {
            this.source = source;
        }

        /**
         * Empty hook called after each successful read.
         */
        public void onProgress() {
        }

        public int getBytesRead() {
            return bytesRead;
        }

        @Override
        public int available() throws IOException {
            return source.available();
        }


        @Override
        public void close() throws IOException {
            source.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            source.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return source.markSupported();
        }

        @Override
        public int read() throws IOException {
            int read = source.read();
            if (read >= 0) {
                bytesRead++;
                onProgress();
            }
            return read;
        }

        @Override
        public synchronized void reset() throws IOException {
            source.reset();
        }

        /**
         * Skipped bytes are not added to bytesRead.
         */
        @Override
        public long skip(long arg) throws IOException {
            return source.skip(arg);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = source.read(buffer, offset, length);
            // Zero and -1 leave the count and the hook untouched.
            if (read > 0) {
                bytesRead += read;
                onProgress();
            }
            return read;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Delegates to the three-argument read, so each byte is counted once.
            return read(buffer, 0, buffer.length);
        }
    }

    /**
     * The same bucket path literal that upload, delete and list use.
     */
    @Override
    public String getBucket() {
        return "/cl.ibllc";
    }

    /**
     * A fixed path literal, distinct from the bucket path.
     */
    @Override
    public String getEndpoint() {
        return "/sd.ibllc";
    }
}
