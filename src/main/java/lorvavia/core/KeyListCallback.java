/*
 * Callback for listed entries, completion and an available check request.
 */
package lorvavia.core;

public interface KeyListCallback extends ErrorCallback {
    void onKeysListed(core.ServerError[] keyEntries);
    void onDone();
    void onKeyAvailable(AlvoVik.CheckRequest checkRequest);
}
