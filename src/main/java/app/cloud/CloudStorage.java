package app.cloud;

import com.connection.auth2.ByteAccumulator;
import com.connection.auth2.EncryptionProvider;


import utils.CommonUtils2;

/**
 * Generic factory method to create cloud storage operator
 */
public abstract class CloudStorage {
    /**
     * Method to create cloud storage operator
     *
     * @param bucketId   - name of the storage bucket
     * @param accessKey  - access key for the storage
     * @param type       - storage type
     * @param encryptKey - encryption key
     * @return cloud storage operator, i.e. S3StorageManager for the S3 storage type
     */
    public static CloudStorage create(String bucketId, String type, String encryptKey, String accessKey) {
        // Delegates with fastDownloads off.
        return create(bucketId, type, encryptKey, accessKey, false);
    }

    /**
     * Returns null for a null type and for any type other than "S3"; callers must check the
     * result.
     */
    public static CloudStorage create(String bucketId, String type, String encryptKey, String accessKey, boolean fastDownloads) {
        if (type != null) {
            if ("S3".equals(type)) {
                return new S3StorageManager(encryptKey, accessKey, bucketId, fastDownloads);
            } else {
                CommonUtils2.logWarning("Unsupported storage vendor type provided: " + type);
            }
        }
        return null;
    }

    public static boolean traceEnabled;
    public static boolean debugEnabled;
    abstract public String getBucket();

    /**
     * Returns content of the bucket (i.e. file keys in that bucket)
     *
     * @param prefix   - list keys starting with a specific prefix
     * @param listTask - ListTask operator
     */
    public abstract void list(String prefix, ListTask listTask);

    /**
     * Download file from the default bucket of the cloud storage
     *
     * @param key          - key or path + name of the file to download from cloud storage
     * @param downloadTask - TransferTask
     */
    public void downloadDefault(String key, TransferTask downloadTask) {
        download(key, getBucket(), downloadTask);
    }

    /**
     * Download file from cloud storage
     *
     * @param key          - key or path + name of the file to download from cloud storage
     * @param bucket       - name of the bucket in cloud storage
     * @param downloadTask - TransferTask
     */
    public abstract void download(String key, String bucket, TransferTask downloadTask);

    /**
     * Upload file to cloud storage
     *
     * @param key        - key or path + name of the file to upload to cloud storage
     * @param fileBody   - byte array with file content to upload
     * @param uploadTask - DeleteTask
     */
    public abstract void upload(String key, byte[] fileBody, DeleteTask uploadTask);

    /**
     * Return endpoint of the storage
     *
     * @return cloud storage endpoint
     */
    public abstract String getEndpoint();

    /**
     * Set debug mode for cloud storage ops
     *
     * @param b - true to enable debug messages
     */
    public static void setDebugEnabled(boolean b) {
        debugEnabled = b;
    }

    /**
     * @return true if debug mode is enabled for cloud storage ops
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Set trace mode for cloud storage ops
     *
     * @param b - true to enable trace messages
     */
    public static void setTraceEnabled(boolean b) {
        traceEnabled = b;
    }

    /**
     * @return true if trace mode is enabled for cloud storage ops
     */
    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    public abstract static class UploadTask extends TransferTask {
        public abstract String getContentType();

        /**
         * @return the name of the response header whose value the task asks for
         */
        public abstract String getKey();

        public abstract void setContentLength(long len);
    }

    /**
     * Encodes the key.
     * The bytes of the key are passed through encrypt(), then every byte is
     * converted to a two character string, by splitting the byte to 2 nibbles and
     * adding the character 'a' to each. The result is all lowercased.
     */

    public static String encodeKey(String key) {
        if (CommonUtils2.isEmpty(key)) {
            return key;
        }

        // Uses the platform default charset, so the encoded result depends on it.
        byte[] e = key.getBytes();
        e = encrypt(e);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < e.length; ++i) {
            byte high = (byte) ((e[i] >> 4) & 0x0f);
            byte low = (byte) ((e[i]) & 0x0f);
            buf.append((char) (high + (int) 'a'));
            buf.append((char) (low + (int) 'a'));
        }
        return buf.toString();
    }

    /**
     * Any failure is logged and rethrown unchecked with only the message, so the cause is lost.
     */
    public static byte[] encrypt(byte[] e) {
        try {
            return EncryptionProvider.getInstance().encrypt(e);
        } catch (Exception ex) {
            CommonUtils2.logException(ex);
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Failures are logged and rethrown unchecked, carrying only the message.
     */
    public static byte[] decrypt(byte[] e) {
        try {
            return EncryptionProvider.getInstance().decrypt(e);
        } catch (Exception ex) {
            CommonUtils2.logException(ex);
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Abstract class for supporting results of the `list` operation in the cloud bucket
     */
    public abstract static class ListTask extends ProgressTracker {
        /**
         * Called when list operation completes
         */
        public abstract void onResult();
    }

    /**
     * Abstract class for reporting result of the delete operation for the remote file in the cloud
     */
    public abstract static class DeleteTask extends ProgressTracker {
        /**
         * Called when delete operation completes
         */
        public abstract void onDeleted();
    }

    /**
     * Abstract class for supporting results of the `download` operation in the cloud bucket
     */
    public abstract static class TransferTask extends ProgressTracker {

        /**
         * Called when it receives the data
         *
         * @param bytes - byte array with the file content
         */
        public abstract void onData(byte[] bytes);

        /**
         * Called when all data for the file received from cloud.
         */
        public abstract void onFinish();
    }
}
