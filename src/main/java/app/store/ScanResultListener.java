package app.store;

/**
 * Told when the market data of one scan result changes.
 */
public interface ScanResultListener {
    void onResultChanged(ScanResult result);
}
