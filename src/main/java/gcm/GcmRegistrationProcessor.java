package gcm;

/**
 * Receives a registration attempt's error message, or its id and whether it was freshly fetched.
 */
public interface GcmRegistrationProcessor {
    void onError(final String message);

    void onRegistered(final String registrationId, boolean wasUpdated);
}
