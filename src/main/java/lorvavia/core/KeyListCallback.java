package lorvavia.core;

public interface KeyListCallback extends ErrorCallback {
    void onKeysListed(KeyEntry[] keyEntries);
    void onDone();
    void onKeyAvailable(AlvoVik.CheckRequest checkRequest);
}
