/*
 * Host hooks reached through ServiceLocator: readiness, task posting and the token service.
 */
package app.text;

public interface ServiceHost {
    boolean isReady();

    void post(Runnable task);

    SessionTokenService getTokenProvider();
}
