package app.store;

/**
 * Told when the list of saved scanners has been loaded or refreshed, or could not be loaded.
 */
public interface ScannerListener {
    void onScannersUpdated();

    void onLoadFailed();

    /** Told when the request of the scanners failed, with the error of the request. */
    default void onScannersRequestFailed(String message) {
    }

    /** Told when the download of the saved scanners starts. */
    default void onCloudLoadStarted() {
    }
}
