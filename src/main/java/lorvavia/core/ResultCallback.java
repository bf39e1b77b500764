/*
 * Callback reporting a key string with a boolean, plus errors.
 */
package lorvavia.core;

public interface ResultCallback extends ErrorCallback {
    void onResult(String akey, boolean retour);
}
