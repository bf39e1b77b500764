package atws.push;

import control.Control;

import gcm.GcmRegistrationProcessor;
import gcm.GcmRegistrationService;

/**
 * Registers the app for push messages through the messaging service and tells the listener the
 * registration id, or why there is none.
 */
public class PushRegistrationManager {
    private static final PushRegistrationManager s_instance = new PushRegistrationManager();

    public interface RegistrationListener {
        void onError(String errorMessage);

        void onSuccess(RegistrationResult result);
    }

    public static class RegistrationResult {
        public final String registrationId;
        /** True when the id was newly issued, false when the stored one was reused. */
        public final boolean updated;

        public RegistrationResult(String registrationId, boolean updated) {
            this.registrationId = registrationId;
            this.updated = updated;
        }

        @Override
        public String toString() {
            return "RegistrationResult[updated=" + updated + "]";
        }
    }

    public static PushRegistrationManager instance() {
        return s_instance;
    }

    public static boolean isGooglePlayServicesAvailable() {
        return GcmRegistrationService.checkAvailability();
    }

    /** The server allows push for the user. */
    public static boolean isPushAllowed() {
        return Control.getInstance().getAllowedFeatures().isPushAllowed();
    }

    public void register(final RegistrationListener listener) {
        GcmRegistrationService.registerForGcm(new GcmRegistrationProcessor() {
            @Override
            public void onError(String message) {
                listener.onError(message);
            }

            @Override
            public void onRegistered(String registrationId, boolean wasUpdated) {
                listener.onSuccess(new RegistrationResult(registrationId, wasUpdated));
            }
        });
    }
}
