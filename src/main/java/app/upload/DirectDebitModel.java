package app.upload;

/**
 * Told how far a log upload has come (Uploader.createBundleAndUpload), in tenths of the whole.
 */
public interface DirectDebitModel {
    void onProgress(int value);
}
