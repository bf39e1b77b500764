/*
 * Common error hook taking a KeyCallbackError; other callbacks extend it.
 */
package lorvavia.core;

import AlvoVik.KeyCallbackError;

public interface ErrorCallback {
    void onError(KeyCallbackError errorCode);
}
