/*
 * Sends app events and exceptions to Firebase. logAnalyticsEvent posts named events with string
 * parameters to Firebase Analytics. logCrashlyticsEvent records non-fatal exceptions with custom
 * keys and a truncated message to Crashlytics when that is allowed. processEvent adds delivery
 * rules taken from each Event's flag bits: once-only events are remembered in persistent settings,
 * new-user events depend on the upgrade state, and an event may also report to a telemetry service
 * through its reportToIbRest override. Failures inside the Firebase calls are caught and logged
 * rather than thrown.
 */
package atws.shared.app;

import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.navigation.AppPlatformHolder;

import atws.shared.persistent.TwsPersistentSettings;

import control.Control;
import control.LoginTelemetryManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import utils.CommonUtils2;

import utils.AppConfig;
import utils.ErrorReporter;
import utils.FeaturesHelper;
import utils.LogDispatcher;

public class Analytics {
    /**
     * Named toggle consulted by isCrashlyticsAllowed.
     */
    public static final ErrorReporter allowCrashlyticsSetting = new ErrorReporter("Allow Firebase Crashlytics reporting");

    public static boolean isCrashlyticsAllowed() {
        // The argument is true when no AppConfig exists or the app is not in debug mode.
        return allowCrashlyticsSetting.isEnabled(AppConfig.getInstance() == null || !AppConfig.getInstance().isDebugMode());
    }

    /**
     * Resets every event's persisted reported flag, so processEvent logs ONCE events again.
     */
    public static void clearReportedFlags() {
        for (Event event : Event.values()) {
            TwsPersistentSettings.instance.setAnalyticsEventsReported(event.id(), false);
        }
    }

    /**
     * A non-empty token gets a keyed hash using the bytes of the Firebase project id before
     * encoding. Empty or null tokens are encoded without hashing. A default FirebaseApp must
     * already be initialized.
     */
    public static String hashWithProjectId(String token) {
        if (CommonUtils2.isNotEmpty(token)) {
            String firebaseProjectId = FirebaseApp.getInstance().getOptions().getProjectId();
            token = CommonUtils2.hashWithKey(token, firebaseProjectId.getBytes());
        }
        return CommonUtils2.encodeToText(token);
    }

    /**
     * maxLength counts bytes in the platform default charset, not characters. With a max of 4,
     * "abcdef" gives "abcd", or "cdef" when useEnd keeps the tail. Empty or short values come back
     * unchanged.
     */
    public static String truncateUtf8(String value, int maxLength, boolean useEnd) {
        if (CommonUtils2.isEmptyText(value)) {
            return value;
        }
        byte[] bytes = value.getBytes();
        if (bytes.length <= maxLength) {
            return value;
        }
        byte[] truncated;
        if (useEnd) {
            truncated = Arrays.copyOfRange(bytes, bytes.length - maxLength, bytes.length);
        } else {
            truncated = Arrays.copyOfRange(bytes, 0, maxLength);
        }
        return new String(truncated);
    }
    
    public static void logException(Event event, Throwable t, String message) {
        logCrashlyticsEvent(event, t, message, null);
    }

    /**
     * t must be non-null, because its class name is read both in the debug log and in the error
     * log in the catch block.
     */
    public static void logCrashlyticsEvent(Event event, Throwable t, String message, Map params) {
        if (!isCrashlyticsAllowed()){
            CommonUtils2.logDebug("Crashlytics reports are not allowed");
            return;
        }
        if (LogDispatcher.getInstance() != null && CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logDebug("Analytics.logAnalyticsEvent->" + event.id() +
                    " with throwable of type: " + t.getClass().getName());
        }
        try {
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();

            CustomKeysAndValues.Builder builder = new CustomKeysAndValues.Builder();
            // Every report carries the event id under "type". Param keys and values are turned
            // into strings, so a null value becomes "null".
            builder.putString("type", event.id());
            if (params != null) {
                for (Object o : params.keySet()) {
                    builder.putString(o.toString(), params.get(o) + "");
                }
            }
            instance.setCustomKeys(builder.build());

            // The message is capped at 1000 bytes and logged only when non-empty, before the
            // exception is recorded.
            String longText = truncateUtf8(message, 1000,  false);
            if (CommonUtils2.isNotEmpty(longText)) {
                instance.log(longText);
            }
            
            instance.recordException(t);
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause(
                "Failed to submit Analytics event of type " + t.getClass().getName() +
                        " to Firebase Crashlytics ", e);
        }
    }

    public static void logExceptionWithParams(Event event, Throwable t, Map params) {
            logCrashlyticsEvent(event, t, null, params);
    }
    
    public static void logEvent(Event event) {
        // Uses the event's own params, which are null unless overridden, as in AB_FEATURES.
        logAnalyticsEvent(event, event.createParamsMap());
    }

    /**
     * Logs the event for a user: the given id (the caller hashes it before) becomes the
     * analytics user id, so this event and those that follow are counted for that user; an empty
     * id clears it.
     */
    public static void logEvent(Event event, String userId) {
        // If setting the user id fails, the failure is logged and the event is still sent.
        try {
            FirebaseAnalytics.getInstance(AppPlatformHolder.getApplicationHolder().getApplication())
                    .setUserId(CommonUtils2.isNotEmpty(userId) ? userId : null);
        } catch (Throwable e) {
            CommonUtils2.logErrorMessage("Failed to set the Analytics user id due to " + e.getMessage());
        }
        logEvent(event);
    }

    public static void logEventWithMethod(Event event, String methodName) {
            Map<String, String> params = new HashMap<String, String>();
            // The method name is sent under the "method" key.
            params.put(Param.METHOD.id(), methodName);
            logAnalyticsEvent(event, params);
    }

    public static void logAnalyticsEvent(Event event, Map<String, String> params) {
        try {
            String eventString = event.id();
            // Ids get the prefix "native_" unless they already have it. "login" becomes
            // "native_login", while "native_push_notification_tapped" stays as it is.
            if (!eventString.startsWith("native_")) {
                eventString = "native_" + eventString;
            }
            FirebaseAnalytics instance =
                FirebaseAnalytics.getInstance(AppPlatformHolder.getApplicationHolder().getApplication());

            Bundle values = new Bundle();
            // Null or empty params send an empty bundle.
            if (!CommonUtils2.isEmpty(params)) {
                for (String s : params.keySet()) {
                    values.putString(s, params.get(s));
                }
            }
            instance.logEvent(eventString, values);
            // Echoes the event to the local log when extended logging or debug mode is on.
            if ( (LogDispatcher.getInstance() != null &&
                    CommonUtils2.isExtLogEnabled()) || AppConfig.getInstance().isDebugMode()) {
                CommonUtils2.logMessageWithFlag(
                    String.format(
                            "Analytics.logEvent->%s%s", 
                            eventString,
                            CommonUtils2.isEmpty(params) ? "" : " with params:" + params
                    ), true);
            }
        } catch (Throwable e) {
            CommonUtils2.logErrorMessage("Failed to submit Analytics event " + event + " due to " + e.getMessage());
        }
    }

    public static void processEvent(Event event) {
        // The flag bits come from properties(). ONCE (2) logs to Firebase only while the persisted
        // reported flag is unset. NEW_USER_ONLY (1) also requires the NEW_USER upgrade state.
        // TELEMETRY_SERVER (4) limits reportToIbRest to one call while the in-memory reported flag
        // stays set.
        boolean once = (event.properties() & Event.ONCE) != 0;
        boolean newUserOnly = (event.properties() & Event.NEW_USER_ONLY) != 0;
        boolean eventSentFlag = (event.properties() & Event.TELEMETRY_SERVER) != 0;

        if (!once || !TwsPersistentSettings.instance.isAnalyticsEventsReported(event.id())) {
            BaseTwsPlatform.UpgradeState upgradeState = BaseTwsPlatform.getUpgradeState();
            if (!newUserOnly || upgradeState == BaseTwsPlatform.UpgradeState.NEW_USER) {
                logEvent(event);

                // The persisted flag is set only after an actual log, so a once-only event skipped
                // for an existing user is checked again on later calls.
                if (once) {
                    TwsPersistentSettings.instance.setAnalyticsEventsReported(event.id(), true);
                }
            }
        }

        // Telemetry runs independently of the Firebase gating above. WELCOME_SCREEN_OPEN (flags 3)
        // reports telemetry on every call, while CAROUSER_INTERACTION (flags 7) does so only on
        // its first call.
        if (!eventSentFlag || !event.reported()) {
            event.reportToIbRest();
            event.reported(true);
        }
    }

    /**
     * Each constant pairs an analytics id with flag bits. Constants that override reportToIbRest
     * also send to telemetry, and the rest send nothing there.
     */
    public enum Event {
        SIGN_UP("sign_up"),
        LOGIN("login"),
        WELCOME_SCREEN_OPEN("welcome_screen_open", Event.NEW_USER_ONLY | Event.ONCE) {
            @Override
            public void reportToIbRest() {
                LoginTelemetryManager.getInstance().reportWelcomeScreenOpen();
            }
        },
        LOGIN_TAPPED("login_tapped", Event.NEW_USER_ONLY | Event.ONCE) {
            @Override
            public void reportToIbRest() {
                LoginTelemetryManager.getInstance().reportLoginTapped();
            }
        },
        SIGN_UP_TAPPED("sign_up_tapped", Event.ONCE) {
            @Override
            public void reportToIbRest() {
                LoginTelemetryManager.getInstance().reportSignUpTapped();
            }
        },
        CAROUSER_INTERACTION("carouser_interaction", Event.NEW_USER_ONLY | Event.ONCE | Event.TELEMETRY_SERVER) {
            @Override
            public void reportToIbRest() {
                LoginTelemetryManager.getInstance().reportCarouselInteraction();
            }
        },
        DEEP_LINK_FINISH_APPLICATION("deeplink_finishapplication") {
            @Override
            public void reportToIbRest() {
                Control.getInstance().getTelemetryManager().logEvent("FinishApplication", null);
            }
        },
        DEEP_LINK_DEPOSIT_FUNDS("deeplink_deposit") {
            @Override
            public void reportToIbRest() {
                Control.getInstance().getTelemetryManager().logEvent("DepositFunds", null);
            }
        },
        FIREBASE_NEW_TOKEN("firebase_new_token") {
            @Override
            public void reportToIbRest() {
                LoginTelemetryManager.getInstance().reportFirebaseNewToken();
            }

            @Override
            public void reported(boolean state) {
                // Setting the flag also persists that the push id reached telemetry; clearing it
                // leaves the persisted value alone.
                super.reported(state);
                if (state) {
                    TwsPersistentSettings.instance.setPushIdToTelemetryReported(true);
                }
            }
        },
        PROMOTION_NOTIFICATION_TAPPED("native_push_notification_tapped") {
            @Override
            public void reportToIbRest() {
                LoginTelemetryManager.getInstance().reportPromotionNotificationTapped(id());
            }
        },

        /**
         * An explicit 0 matches the one-argument constructor, meaning no flags.
         */
        CRASH("fatal_exception", 0),
        EXCEPTION("exception", 0),
        AB_FEATURES("ab_features") {
            @Override
            public Map<String, String> createParamsMap() {
                return FeaturesHelper.telemetryFeatures();
            }
        },
        TRADING_PERMISSION_OPTIONS_TAPPED("trading_permission_options_tapped"),
        OPTIONS_TOOLS_OPENED("options_tools_menu_opened"),
        WEBAPP_TELEMETRY("web_app_telemetry"),
        WEBAPP_SSO_VALIDATION_FAILED("web_app_sso_validation_failed");

        /**
         * Bit flags are combined with | in the constants and tested with & in processEvent.
         */
        private static final long ONCE = 0x00000002;
        private static final long NEW_USER_ONLY = 0x00000001;
        private static final long TELEMETRY_SERVER = 0x00000004;

        private final String m_id;
        private final long m_properties;
        /**
         * Kept in memory only, per constant; it starts false each time the class loads and is not
         * persisted.
         */
        private boolean m_reported;

        public String id() {
            return m_id;
        }

        public long properties() {
            return m_properties;
        }

        public void reported(boolean state){
            m_reported = state;
        }

        public boolean reported() {
            return m_reported;
        }

        Event(final String id) {
            this(id, 0);
        }

        Event(final String id, long properties) {
            m_id = id;
            m_properties = properties;
        }

        /**
         * The default is no parameters, which sends an empty bundle.
         */
        public Map<String, String> createParamsMap() {
            return null;
        }

        public void reportToIbRest() {
            // do nothing
        }
    }

    /**
     * String keys for event parameter maps.
     */
    public enum Param {
        SCREEN_WIDTH("screen_width"),
        SCREEN_HEIGHT("screen_height"),
        SCREEN_DENSITY("screen_density"),
        LAUNCHER_NAME("launcher"),
        METHOD("method"),
        ERROR("error"),
        URL("url");

        private final String m_id;

        Param(final String id) {
            m_id = id;
        }

        public String id() {
            return m_id;
        }
    }
}
