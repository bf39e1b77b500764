/*
 * Static access to one ServiceHost. setHost must run first, since each getter calls the host field
 * directly and a null host throws NullPointerException.
 */
package app.text;

public class ServiceLocator {
    public static ServiceHost host;

    public static boolean isHostReady() {
        return host.isReady();
    }

    public static void postTask(Runnable runnable) {
        host.post(runnable);
    }

    public static SessionTokenService getTokenService() {
        return host.getTokenProvider();
    }

    public static void setHost(ServiceHost serviceHost) {
        host = serviceHost;
    }
}
