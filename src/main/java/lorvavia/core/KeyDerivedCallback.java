/*
 * Callback receiving a check request, key bytes and verifier, plus errors.
 */
package lorvavia.core;

public interface KeyDerivedCallback extends ErrorCallback {
    void onKeyDerived(AlvoVik.CheckRequest checkRequest, byte[] keyPart, byte[] verifier);
}
