/*
 * Loads, shows and saves the FYI settings configuration on behalf of a host
 * StateDialogSubscription. subscribe() starts the activeRequest progress state, registers for GCM
 * availability and asks the status provider for all configurations; that reply triggers a fetch of
 * the user's active configurations, and the two lists are then merged into a FyiConfigurationData
 * on the UI thread and handed to the FyiSettingsCallback. saveChanges() submits edited section
 * settings from a background worker and the push notification flag directly, each tracked by
 * changeRequest. Every reply or failure path ends in applyRequest, which clears the matching
 * progress state on the host, and unsubscribe() clears both states and removes the GCM listener.
 */
package atws.shared.fyi;

import android.app.Activity;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BackgroundWorker;
import atws.shared.gcm.GcmAvailability;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import app.navigation.AppPlatformHolder;

import feature.fyi.lib.model.TopicKey;

import fyi.FyiManager;

import melvirix.FyiConfiguration;
import melvirix.FyiConfigurationListener;
import melvirix.FyiConfigurationObserver;
import melvirix.FyiPropertyBounds;
import melvirix.FyiPropertyType;

import gcm.GcmAvailabilityListener;
import gcm.GcmRegistrationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fyi.callback.FyiCallback;

import utils.CommonUtils2;
import utils.StringUtils;

/**
 * Real business logic layer of the FYI settings tab.
 */
public class FyiSettingsSubscriptionLogic {

    /**
     * Callback from FYI settings fragment.
     */
    public FyiSettingsCallback m_settingsCallback;

    /**
     * Second stage of loading: receives the user's active configurations after the full list has
     * arrived through m_allConfigListener.
     */
    public final FyiConfigurationListener m_activeConfigListener = new FyiConfigurationListener() {
        @Override
        public void onConfigurations(final int requestId, final List<FyiConfiguration> list) {
            CommonUtils2.logMessage("FyiSettingsSubscriptionLogic.gotActiveConfiguration()");
            // Calls FyiManager.removeUnmatched in both directions so each list is reconciled
            // against the other before the settings data is built from them.
            FyiManager.removeUnmatched(m_allConfiguration, list);
            FyiManager.removeUnmatched(list, m_allConfiguration);
            // Builds the settings data on the UI thread, or only clears activeRequest if the data
            // was already built.
            applyActiveConfiguration(list);
        }

        @Override
        public void onError(String error) {
            CommonUtils2.logErrorMessage(error);
        }

        @Override
        public void onSuccess(int requestId) {
        }
    };

    /**
     * First stage of loading: receives the full configuration list requested by subscribe().
     */
    public final FyiConfigurationObserver m_allConfigListener = new FyiConfigurationObserver() {
        @Override
        public void onConfigurationsChanged(final int requestId, final List<FyiConfiguration> configurations) {
            CommonUtils2.logMessage("FyiSettingsSubscriptionLogic.gotAllConfiguration()");
            // The list is stored before the active fetch starts, because the active listener and
            // applyActiveConfiguration read m_allConfiguration.
            m_allConfiguration = configurations;
            AppPlatformHolder.getSessionController().getStatusProvider().fetchConfigs(m_activeConfigListener);
        }

        @Override
        public void onError(String error) {
            CommonUtils2.logErrorMessage(error);
        }

        @Override
        public void onSuccess(int requestId) {
        }
    };

    /**
     * Active FYI configurations of the user.
     */
    public List<FyiConfiguration> m_activeConfiguration;
    /**
     * All FYI configurations.
     */
    public List<FyiConfiguration> m_allConfiguration;
    /**
     * Data to represent on the FYI settings tab.
     */
    public FyiConfigurationData m_melviRixData;

    /**
     * Forwards GCM availability changes to the settings callback on the UI thread.
     */
    public final GcmAvailabilityListener m_gcmListener = new GcmAvailabilityListener() {

        @Override
        public void onAvailability(final GcmAvailability availability) {
            final FyiSettingsCallback callback = findSettingsCallback();
            // The callback is looked up on the calling thread and the event is dropped when there
            // is no callback or the host is no longer subscribed.
            if (callback != null && host.isSubscribed()) {
                runOnUi(new Runnable() {
                    @Override
                    public void run()  {
                        callback.gcmAvailabilityUpdated(availability);
                    }
                });
            }
        }
    };

    /**
     * Get/hold/update request state for "Active Configuration" data.
     */
    public final StateDialogSubscription<? extends Activity>.DefaultProgressState activeRequest;

    /**
     * Get/hold/update request state for "User Configuration" changes.
     */
    public final StateDialogSubscription<? extends Activity>.DefaultProgressState changeRequest;

    /**
     * Subscription host object (backgroung setting saves and dialog request state updates).
     */
    public final StateDialogSubscription<? extends Activity> host;

    /**
     * Both progress states are inner instances of the host, so starting them and clearing them
     * through applyRequest act on the same subscription.
     */
    public FyiSettingsSubscriptionLogic(StateDialogSubscription<? extends Activity> h) {
        host = h;
        activeRequest = h.new DefaultProgressState();
        changeRequest = h.new DefaultProgressState();
    }

    /**
     * Apply request updates.
     */
    public void applyRequest(StateDialogSubscription.ProgressState state) {
        // Clears the given progress state on the host and notifies it; used on every success,
        // error and unsubscribe path.
        host.clearStateAndNotify(state);
    }

    public FyiConfigurationData getConfigData() {
        return m_melviRixData;
    }

    /**
     * Create FYI settings' configuration list.
     */
    public void applyActiveConfiguration(final List<FyiConfiguration> configurations) {
        // Only the first delivery builds the data; m_activeConfiguration is assigned inside the
        // posted runnable, so later deliveries only clear activeRequest.
        if (m_activeConfiguration == null) {
            runOnUi(new Runnable() {
                @Override public void run() {
                    try {
                        m_activeConfiguration = configurations;
                        FyiSettingsCallback callback = findSettingsCallback();
                        if (callback != null && host.isSubscribed()) {
                            // An existing data object is reused through init, so references
                            // already handed to the callback stay the same object.
                            if (m_melviRixData == null) {
                                m_melviRixData = new FyiConfigurationData(m_allConfiguration, m_activeConfiguration);
                            } else {
                                m_melviRixData.init(m_allConfiguration, m_activeConfiguration);
                            }
                            callback.onFyiSettings(m_melviRixData);
                        }
                    } catch (Exception e) {
                        CommonUtils2.logException(e);
                    } finally {
                        // Runs even when no callback is found, the host is unsubscribed or
                        // building throws, so activeRequest is always cleared after this runnable.
                        applyRequest(activeRequest);
                    }
                }
            });
        } else {
            applyRequest(activeRequest);
        }
    }

    /**
     * Get FYI settings callback.
     */
    public FyiSettingsCallback findSettingsCallback() {
        // An explicitly set m_settingsCallback wins; otherwise the host's fragment is used if it
        // implements FyiSettingsCallback, and null is returned when neither applies.
        FyiSettingsCallback result = m_settingsCallback;
        if (result == null) {
            BaseActivityDelegate<?> fragment = host.getFragment();
            if (fragment != null && fragment instanceof FyiSettingsCallback) {
                result = (FyiSettingsCallback) fragment;
            }
        }
        return result;
    }

    /**
     * Run the FIY config save in background.
     */
    private void saveConfig() {
        CommonUtils2.logMessage("FYIConfigurationData.saveMelviRix().run()");
        // Runs on the background worker and reads m_melviRixData at that moment; success and error
        // both clear changeRequest.
        FyiConfigurationData config = m_melviRixData;

        saveConfiguration(config.buildActiveList(),
            new FyiCallback() {
                @Override
                public void onSuccess(int requestId) {
                    applyRequest(changeRequest);
                }
                @Override
                public void onError(String error) {
                    CommonUtils2.logErrorMessage(error);
                    applyRequest(changeRequest);
                }
            });
    }

    /**
     * Submits the given configuration list through the session's status provider; the callback
     * receives the outcome.
     */
    public static void saveConfiguration(List<FyiConfiguration> melviRix, FyiCallback callback) {
        AppPlatformHolder.getSessionController().getStatusProvider().submitConfigs(melviRix, callback);
    }

    /**
     * "Save settings" button click - let`s submit user settings changes.
     */
    public void saveChanges() {
        CommonUtils2.logMessage("FYIConfigurationData.saveMelviRix()");
        FyiConfigurationData config = m_melviRixData;
        // Nothing is sent when data has not been loaded yet or neither flag was marked by the
        // user.
        if (config == null || (!config.isChanged() && !config.isPushChanged())) {
            return;
        }
        // Section changes are sent off the calling thread through saveConfig, after changeRequest
        // has been started.
        if(config.isChanged()) { //user changed the values of FYI settings, save it
            CommonUtils2.logMessage(" data was changed by user. start save...");
            changeRequest.startAction();
            BackgroundWorker.getInstance().enqueue(()-> saveConfig());
        }
        if(config.isPushChanged()) { //user changed the value of PUSH settings, save it
            CommonUtils2.logMessage(" push notifications status was changed by user. start save...");
            // The push flag sent is the value currently stored in user settings, together with the
            // stored user name.
            AppSettings settings = UserPersistentStorage.getInstance();
            if (settings != null) {
                changeRequest.startAction();
                boolean isOn = settings.isPushNotificationsEnabled();
                String username = settings.getUserName();
                AppPlatformHolder.getSessionController().getStatusProvider().setSubscription(username, isOn, new FyiCallback() {
                    @Override
                    public void onError(final String e) {
                        CommonUtils2.logErrorMessage(e);
                        applyRequest(changeRequest);
                    }

                    @Override
                    public void onSuccess(int requestId) {
                        applyRequest(changeRequest);
                    }
                });
            } else {
                // No progress state was started on this path, so there is nothing to clear.
                CommonUtils2.logErrorMessage("Push notifications settings were not changed. UserPersistentStorage.instance()=null");
            }
        }
    }

    /**
     * Subscribe method.
     */
    public void subscribe() {
        CommonUtils2.logMessage("FyiSettingsSubscriptionLogic.subscribe()");
        // Progress is started before the fetch so the host shows the request until
        // applyActiveConfiguration clears it.
        activeRequest.startAction();
        GcmRegistrationService.addListener(m_gcmListener);
        AppPlatformHolder.getSessionController().getStatusProvider().fetchSettings(m_allConfigListener);
    }

    /**
     * All UI-bound work of this class goes through the host's runOnUiThread2.
     */
    public void runOnUi(Runnable r) {
        host.runOnUiThread2(r);
    }

    /**
     * Unsubscribe method.
     */
    public void unsubscribe() {
        CommonUtils2.logMessage("FyiSettingsSubscriptionLogic.unsubscribe()");
        // Both states are cleared whether or not their requests finished, so no progress stays
        // pending after unsubscribing.
        GcmRegistrationService.removeListener(m_gcmListener);
        applyRequest(activeRequest);
        applyRequest(changeRequest);
    }


    /**
     * The active configuration of every FIY section.
     */
    public static class FyiConfigurationData {

        /**
         * Map of configuration data by each FYI section code.
         */
        public final Map<String, FyiSectionData> m_sectionsByCode = new HashMap<>();

        /**
         * Create data container and initialize options from configuration lists.
         */
        public FyiConfigurationData(List<FyiConfiguration> configuration, List<FyiConfiguration> active) {
            // Fills the section map from the full list, pairing each section with its active
            // entry.
            init(configuration, active);
        }

        /**
         * Generate list of FYI configuration item by a FYI active section and set.
         */
        public List<FyiConfiguration> buildActiveList() {
            CommonUtils2.logMessage("FyiSettingsSubscriptionLogic.FYIConfigurationData.buildActiveList()");
            List<FyiConfiguration> result = new ArrayList<>();
            // One FyiConfiguration per section; the list follows HashMap iteration order, not the
            // order of the received list.
            for (FyiSectionData sectionData : m_sectionsByCode.values()) {
                FyiConfiguration section = sectionData.buildActiveSection();
                result.add(section);
            }
            return result;
        }

        /**
         * Set that settings were changed by user
         */
        public void markChanged() {
            // Called by the settings UI when section values are edited; saveChanges uses this flag
            // to decide whether to submit sections.
            userChanged = true;
        }

        /**
         * Configuration list the data was built from.
         */
        public List<FyiConfiguration> configurations;

        /**
         * Were content settings changed by user?
         */
        public boolean userChanged;

        /**
         * Get FYI configuration list.
         */
        public List<FyiConfiguration> getConfigurations() {
            return configurations;
        }

        /**
         * Lookup section data by it`s code.
         */
        public FyiSectionData getSection(String code) {
            return m_sectionsByCode.get(code);
        }

        /**
         * Initialize state of this FYI settings data container.
         */
        public void init(List<FyiConfiguration> configurations, List<FyiConfiguration> active) {
            CommonUtils2.logMessage("FYIConfigurationData.init()");
            // Both change flags are reset, so a reload discards any pending unsaved edit markers.
            userChanged = false;
            pushChanged = false;
            this.configurations = configurations;
            // m_sectionsByCode is not cleared here, so on a repeated init a section code that is
            // already present keeps its earlier FyiSectionData and only new codes are added.
            for (FyiConfiguration configuration : configurations) {
                String sectionCode = configuration.getType().getCode();
                // duplicates in FYI configuration list are ignored
                if (!m_sectionsByCode.containsKey(sectionCode)) {
                    // The active entry is looked up by the same section code in the active list
                    // and passed to FyiSectionData together with the full-list entry.
                    FyiConfiguration sectionFromServer = FyiManager.findConfigByType(active, sectionCode);
                    FyiSectionData sectionData = new FyiSectionData(configuration, sectionFromServer);
                    m_sectionsByCode.put(sectionCode, sectionData);
                }
            }
        }

        /**
         * Were content settings changed by user?
         */
        public boolean isChanged() {
            return userChanged;
        }

        /**
         * Set by markPushChanged when the user toggles push notifications; saveChanges then sends
         * the stored push flag.
         */
        public boolean pushChanged;

        /**
         * Were push notification status changed by user?
         */
        public boolean isPushChanged() {
            return pushChanged;
        }

        /**
         * Set that push notification status was changed by user
         */
        public void markPushChanged() {
            pushChanged = true;
        }

    }

    /**
     * Container for settings related to FYI section (JSxx, SSOxx)
     */
    public static class FyiSectionData {

        /**
         * Section (JSxx, SSOxx) as received from the server.
         */
        public final TopicKey sectionType;

        /**
         * Map of properties inside the section.
         */
        public final Map<String, FyiPropertyData> properties = new HashMap<>();

        /**
         * Is whole section On
         */
        public boolean isOn;

        /**
         * Is the user can disable/enable the section?
         */
        public boolean sectionEnabled;

        /**
         * Section (JSxx, SSOxx) code.
         */
        public String sectionCode;

        /**
         * Should the section be shown on FYI settings
         */
        public boolean sectionVisible;

        /**
         * Takes the allowed bounds of each property from the full configuration and the user's
         * current values and section flags from the active configuration.
         */
        public FyiSectionData(FyiConfiguration fyiConfiguration, FyiConfiguration fyiUserConfiguration) {
            sectionType = fyiConfiguration.getType();
            // Visibility on the settings screen comes from the active entry's trusted flag.
            sectionVisible = fyiUserConfiguration.getTrusted();

            sectionCode = fyiUserConfiguration.getSso();
            // The section is user-switchable when it has a non-empty SSO code or the server allows
            // disabling; otherwise isOn is forced to true whatever the server sent.
            boolean trusted = !CommonUtils2.isEmptyText(sectionCode);
            sectionEnabled = trusted || fyiUserConfiguration.getCanDisable();
            isOn = sectionEnabled ? fyiUserConfiguration.getEnabled() : true;

            final Map<FyiPropertyType, FyiPropertyBounds> m = fyiConfiguration.getBounds();

            for (Map.Entry<FyiPropertyType, FyiPropertyBounds> e : m.entrySet()) {
                FyiPropertyType fyiPropertyType = e.getKey();
                FyiPropertyBounds fyiPropertyBounds = e.getValue();
                String propertyCode = fyiPropertyType.getCode();
                // duplicates of FYIPropertyType inside the FYIConfiguration are ignored
                if (!properties.containsKey(propertyCode)) {
                    String input = fyiPropertyBounds.getEncoded();
                    // The encoded bounds are split on "|" as min|max|step; for "0|100|0.5" this
                    // gives min 0, max 100, step 0.5.
                    List<String> bounds = StringUtils.split(input, "|");
                    // With fewer than three parts the property is logged and left out; a part that
                    // fails to parse also skips the property through continue.
                    if (bounds.size() >= 3) {
                        String minValue = bounds.get(0);
                        String maxValue = bounds.get(1);
                        String stepValue = bounds.get(2);
                        float min, max, step;
                        try {
                            min = Float.parseFloat(minValue);
                            max = Float.parseFloat(maxValue);
                            step = Float.parseFloat(stepValue);
                        } catch (NumberFormatException x) {
                            CommonUtils2.logErrorMessage("min|max|step parse error for input: " + input);
                            continue;
                        }
                        // Precision is the count of digits after the step's decimal point: "0.5"
                        // gives 3 - 1 - 1 = 1, "0.25" gives 2, and "5" gives 0.
                        int pointPos = stepValue.indexOf('.');
                        int digits = 0;
                        if (pointPos != -1) {
                            digits = stepValue.length() - pointPos - 1;
                        }
                        // The user's current range is read from the active entry's bounds for the
                        // same property code as "min|max"; "10|20" gives activeMin 10 and
                        // activeMax 20.
                        FyiPropertyBounds activeBounds = findPropertyBounds(fyiUserConfiguration, propertyCode);
                        // Both default to 0 when the active entry has no such property, has fewer
                        // than two parts, or the min fails to parse; if only the max fails, the
                        // parsed min is kept.
                        float activeMin = 0, activeMax = 0;
                        if (activeBounds != null) {
                            input = activeBounds.getEncoded();
                            List<String> activeboundsList = StringUtils.split(input, "|");
                            if (activeboundsList.size() >= 2) {
                                minValue = activeboundsList.get(0);
                                maxValue = activeboundsList.get(1);
                                try {
                                    activeMin = Float.parseFloat(minValue);
                                    activeMax = Float.parseFloat(maxValue);
                                } catch (NumberFormatException x) {
                                    CommonUtils2.logErrorMessage("min|max parse error for input: " + input);
                                }
                            }
                        }
                        properties.put(
                                propertyCode,
                                new FyiPropertyData(fyiPropertyType, min, max, step, digits, activeMin, activeMax)
                        );
                    } else {
                        // The property is left out of the section, so getProperty returns null for
                        // its code.
                        CommonUtils2.logErrorMessage("invalid format of FYIPropertyBounds.encode(), expected min|max|step: " + input);
                    }
                }
            }
        }

        /**
         * Find and return property bounds by its code.
         */
        public static FyiPropertyBounds findPropertyBounds(FyiConfiguration config, String code) {
            // Linear scan comparing property type codes; returns the first match or null when the
            // code is absent.
            Map<FyiPropertyType, FyiPropertyBounds> m = config.getBounds();
            for (Map.Entry<FyiPropertyType, FyiPropertyBounds> e : m.entrySet()) {
                if (e.getKey().getCode().equals(code)) {
                    return e.getValue();
                }
            }
            return null;
        }

        /**
         * Build active section found inside settings tab.
         */
        public FyiConfiguration buildActiveSection() {
            CommonUtils2.logMessage(" FyiSettingsSubscriptionLogic.FYISectionData.buildActiveConfiguration(type.code=" + sectionType.getCode() + ") m_isOn=" + isOn);
            // Rebuilds the section from its type and visibility, then puts each property's active
            // range into the map returned by getBounds.
            FyiConfiguration section = new FyiConfiguration(sectionType, sectionVisible);
            section.setEnabled(isOn);
            Map<FyiPropertyType, FyiPropertyBounds> m = section.getBounds();

            for (FyiPropertyData propertyData : properties.values()) {
                m.put(propertyData.getType(), propertyData.buildActiveConfiguration());
            }
            return section;
        }

        /**
         * Is the user can disable/enable the section?
         */
        public boolean isEnabled() {
            return sectionEnabled;
        }

        public FyiPropertyData getProperty(String name) {
            return properties.get(name);
        }

        public boolean isOnSection() {
            return isOn;
        }

        public void setOn(boolean isOn) {
            this.isOn = isOn;
        }

        public String getCode() {
            return sectionCode;
        }

    }

    /**
     * Bounds and active range of a property inside a FYI section.
     */
    public static class FyiPropertyData {

        /**
         * Property type to show sorted on JSxx, SSOxx screen.
         */
        public final FyiPropertyType type;

        /**
         * Min valid value.
         */
        public final float min;

        /**
         * Max valid value.
         */
        public final float max;

        /**
         * Configured active min value to apply for the user.
         */
        public float activeMin;

        /**
         * Configured active max value to apply for the user.
         */
        public float activeMax;

        /**
         * Step of value change.
         */
        public final float step;

        /**
         * Display precision (count of fractional digits of the step).
         */
        public final int precision;

        /**
         * min, max and step come from the full configuration, activeMin and activeMax from the
         * user's configuration, and digits is the step's fractional digit count.
         */
        public FyiPropertyData(
                FyiPropertyType type,
                float min, float max,
                float step,  int digits,
                float activeMin, float activeMax) {
            this.type = type;
            this.min = min;
            this.max = max;
            this.step = step;
            this.precision = digits;
            this.activeMin = activeMin;
            this.activeMax = activeMax;
        }

        public float getActiveMax() {
            return activeMax;
        }

        public void setActiveMax(float activeMax) {
            this.activeMax = activeMax;
        }

        public float getActiveMin() {
            return activeMin;
        }

        public void setActiveMin(float activeMin) {
            this.activeMin = activeMin;
        }

        /**
         * Extract active bounds and create server-specific "min|max" format.
         */
        public FyiPropertyBounds buildActiveConfiguration() {
            CommonUtils2.logMessage("  FyiSettingsSubscriptionLogic.FYIPropertyData.buildActiveConfiguration(type.code=" +
                    type.getCode() + ") min=" + activeMin + "; max=" + activeMax);
            // Only the user's active range is sent back; min, max and step are not part of the
            // submitted bounds.
            return new FyiPropertyBounds(activeMin, activeMax);
        }

        /**
         * Number of fractional digits of the step value.
         */
        public int getPrecision() {
            return precision;
        }

        public float getMax() {
            return max;
        }

        public float getMin() {
            return min;
        }

        public float getStep() {
            return step;
        }

        public FyiPropertyType getType() {
            return type;
        }

    }

}
