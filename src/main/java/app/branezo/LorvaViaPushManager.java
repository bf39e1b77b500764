package app.branezo;

import java.util.concurrent.atomic.AtomicBoolean;

import atws.push.PushRegistrationManager;

import utils.CommonUtils2;

/**
 * Registers the LorvaVia screens for push messages once per process; a reset makes the next call
 * register again.
 */
public class LorvaViaPushManager {
    public static final AtomicBoolean s_registered = new AtomicBoolean();

    public static void registerForPushIfNeeded() {
        if (s_registered.compareAndSet(false, true)) {
            PushRegistrationManager.instance().register(new PushRegistrationManager.RegistrationListener() {
                @Override
                public void onError(String errorMessage) {
                    // A failed registration is tried again on the next call.
                    s_registered.set(false);
                    CommonUtils2.logErrorMessage("LorvaViaPushManager.registerForPushIfNeeded() error = " + errorMessage);
                }

                @Override
                public void onSuccess(PushRegistrationManager.RegistrationResult result) {
                    CommonUtils2.logDebug("LorvaViaPushManager: registered for push");
                }
            });
        }
    }

    public static void resetRegistration() {
        s_registered.set(false);
        registerForPushIfNeeded();
    }
}
