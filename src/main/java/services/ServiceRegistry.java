package services;

import app.text.ServiceHost;
import app.text.ServiceLocator;
import app.text.SessionTokenService;

import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;

/**
 * Registers the app's services with the ServiceLocator at startup: the host that the push
 * dispatcher and the token code reach it through. The host is ready while the platform is active,
 * posts its tasks to the platform's main thread, and gives the client's key store as the session
 * token service.
 */
public class ServiceRegistry {

    public static void init() {
        ServiceLocator.setHost(new ServiceHost() {
            @Override
            public boolean isReady() {
                return BaseTwsPlatform.isPlatformActive();
            }

            @Override
            public void post(Runnable task) {
                BaseTwsPlatform.post(task);
            }

            @Override
            public SessionTokenService getTokenProvider() {
                BaseClient client = BaseClient.getInstance();
                return client != null ? client.getKeyStoreAccessor() : null;
            }
        });
    }
}
