/*
 * Registers the app for push messaging. It checks Google Play services availability, then either
 * reuses the registration id stored on the device or asks Firebase for a new token. It always
 * fetches a new token when the stored id is empty or is a Raltara URL. Results go to a
 * GcmRegistrationProcessor, and each failure is mapped to a GcmAvailability value held in a shared
 * static volatile field. After each Firebase attempt, every registered listener is called once
 * with that value and then removed, so a listener must add itself again to hear about later
 * attempts.
 */
package gcm;

import atws.shared.gcm.GcmAvailability;
import atws.shared.persistent.TwsPersistentSettings;

import com.connection.auth2.AlertController;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.raltara.service.PushDispatcher;

import lorvavia.model.LorvaViaModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.navigation.AppPlatformHolder;

import app.melneto.LorvaViaPlatformAccessor;

import utils.CommonUtils2;

import utils.ErrorReporter;

public class GcmRegistrationService {
    /**
     * When this reporter is enabled by its persistent setting, registerForGoogleMessaging throws a
     * simulated IOException instead of contacting Firebase.
     */
    public final static ErrorReporter LOG = new ErrorReporter("GCM registration Exception", TwsPersistentSettings.instance.getSimGcmRegistrationException());

    /**
     * Starts as AVAILABLE before any check runs. Being volatile, a write on one thread is visible
     * to readers on others.
     */
    public static volatile GcmAvailability availability = GcmAvailability.AVAILABLE;
    public static final List<GcmAvailabilityListener> listeners = new ArrayList<GcmAvailabilityListener>();

    public static void addListener(GcmAvailabilityListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(GcmAvailabilityListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    public static boolean checkAvailability() {
        // Maps the Play services result code to an enum and stores it, so later listener
        // notifications report this result.
        availability =  GcmAvailability.getByResultCode(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppPlatformHolder.getApplicationHolder().getApplication()));
        return availability.available();
    }

    public static GcmAvailability getAvailability() {
        return availability;
    }

    public static void notifyListeners () {
        List<GcmAvailabilityListener> listenersCopy;
        synchronized (listeners) {
            // Copies and clears the list under the lock so callbacks run outside it. A listener
            // that re-registers inside its callback therefore lands in the fresh list instead of
            // the one being iterated.
            listenersCopy = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (GcmAvailabilityListener listener: listenersCopy) {
            listener.onAvailability(availability);
        }
    }

    public static void processException(Exception e, GcmRegistrationProcessor processor) {
        if (e != null) {
            CommonUtils2.logException(e);
        }
        if (processor != null) {
            // A null exception still reaches the processor, as a fixed fallback message.
            processor.onError(e != null ? e.getMessage() : "Exception info unavailable");
        } else {
            CommonUtils2.logWarning("GcmRegistrationService.processException: no processor to notify error of registration");
        }
    }

    public static void registerForGcm(GcmRegistrationProcessor processor) {
        if (LorvaViaModel.isDebugLogging()) {
            CommonUtils2.logDebug("GcmRegistrationService.registerForGcmService() processor=" + processor);
        }

        if (processor == null) {
            // The default processor logs errors and ignores success, so the code below can call
            // the processor without null checks.
            processor = new GcmRegistrationProcessor() {

                @Override
                public void onError (final String message) {
                    CommonUtils2.logErrorMessage(message);
                }

                @Override
                public void onRegistered(final String registrationId, boolean wasUpdated) {
                }

                @Override
                public String toString() {
                    return "GcmRegistrationService.registerForGcmService";
                }
            };

        }

        try {
            boolean available = checkAvailability();
            if (available) {
                String storedId = new LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().getApplication()).hashValue("GcmRegistrationId");
                CommonUtils2.logDebug(String.format("Stored registrationId=%s", storedId));
                // A stored id is reported with wasUpdated false. Only an empty id or a Raltara URL
                // triggers a fresh Firebase request.
                if (CommonUtils2.isEmptyText(storedId) || PushDispatcher.isRaltaraUrl(storedId)) {
                    registerForGoogleMessaging(processor);
                } else {
                    processor.onRegistered(storedId, false);
                }
            } else {
                String message = String.format("GcmRegistrationService: Google Messaging is not available: %s", availability.name());
                CommonUtils2.logErrorMessage(message);
                // This unavailable path reports only to the processor and does not notify the
                // availability listeners.
                processor.onError(message);
            }
        } catch (GcmRegistrationException e) {
            // Any GcmRegistrationException that escapes the steps above marks the state as an
            // internal issue before it is reported.
            availability = GcmAvailability.INTERNAL_ISSUE;
            processException(e, processor);
        }
    }

    public static void registerForGoogleMessaging(GcmRegistrationProcessor processor) {
        try {
            if (LorvaViaModel.isDebugLogging()) {
                CommonUtils2.logMessageWithFlag("GcmRegistrationService - Requesting registration for " + processor, true);
            }
            // simulated registration failure
            if (LOG.isEnabled()) {
                // Caught below as an IOException, so the simulation yields CONNECTIVITY_ISSUE.
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            String regId = FirebaseInstanceId.getInstance().getToken();
            if (AlertController.isDebugEnabled()) {
                CommonUtils2.logMessage("GcmRegistrationService.registerForGoogleMessaging Registration id: " + regId);
            }
            // An empty token marks the state as an internal issue and reports any Firebase error.
            // Execution then returns without calling onRegistered.
            if (CommonUtils2.isEmptyText(regId)) {
                CommonUtils2.logErrorMessage("GcmRegistrationService.registerForGoogleMessaging: registration id is null ");
                availability = GcmAvailability.INTERNAL_ISSUE;
                // Takes whatever exception the instance-id task holds. When there is none,
                // processException reports the fallback message.
                Exception e = FirebaseInstanceId.getInstance().getInstanceId().getException();
                processException(e, processor);
                if (e == null) {
                    CommonUtils2.logErrorMessage("GcmRegistrationService.registerForGoogleMessaging: Look for FirebaseInstanceId error messages for the root cause");
                }
                // The finally block still runs on this return, so listeners receive
                // INTERNAL_ISSUE.
                return;
            }

            // The processor can be null here because this public method may be called directly,
            // without registerForGcm's default.
            if (processor != null) {
                processor.onRegistered(regId, true);
            } else {
                CommonUtils2.logWarning("GcmRegistrationService: no processor to notify registration");
            }
        } catch (IOException e) {
            // IOException maps to CONNECTIVITY_ISSUE, SecurityException to INVALID_GPS, and
            // IllegalStateException or GcmRegistrationException to INTERNAL_ISSUE.
            availability = GcmAvailability.CONNECTIVITY_ISSUE;
            processException(e, processor);
        } catch (SecurityException e) {
            availability = GcmAvailability.INVALID_GPS;
            processException(e, processor);
        } catch (IllegalStateException  | GcmRegistrationException e) {
            availability = GcmAvailability.INTERNAL_ISSUE;
            processException(e, processor);
        } finally {
            // Runs after success, after each caught failure and after the empty-token return, so
            // listeners always get the final state of this attempt.
            notifyListeners();
        }
    }

    /**
     * Unchecked, so it can be thrown through methods without a throws clause.
     */
    public static class GcmRegistrationException extends RuntimeException {

    }

}
