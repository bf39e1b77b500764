package utils;

/**
 * Build and device configuration of the running app. The application supplies the implementation
 * through {@link #setInstance(AppConfig)}; until then {@link #getInstance()} is null.
 */
public abstract class AppConfig {

    private static AppConfig s_instance;

    public final String deviceInfo;
    public final String appVersion;
    public final String os;
    public final boolean isDebugBuild;
    public final boolean isSslEnabled;

    protected AppConfig(String deviceInfo, String appVersion, String os, boolean isDebugBuild, boolean isSslEnabled) {
        this.deviceInfo = deviceInfo;
        this.appVersion = appVersion;
        this.os = os;
        this.isDebugBuild = isDebugBuild;
        this.isSslEnabled = isSslEnabled;
    }

    public static AppConfig getInstance() {
        return s_instance;
    }

    public static void setInstance(AppConfig instance) {
        s_instance = instance;
    }

    public abstract boolean isDebug();

    public abstract boolean isDebugMode();

    public abstract boolean isDevMode();

    public abstract boolean isDevBuild();

    public abstract boolean isDailyOrDevBuild();

    public abstract boolean isEnabled();

    public abstract boolean isReady();

    public abstract boolean isOnline();

    public abstract boolean isPaperAccount();

    public abstract boolean hasCoverage();

    public abstract boolean isLogEnabled();

    public abstract boolean isExtLogEnabled();

    public abstract boolean isDebugLogEnabled();

    public abstract boolean isVerbose();

    public abstract boolean isKeyLoggingEnabled();

    public abstract boolean customUrlAllowed();

    public abstract boolean allowMissingRows();

    public abstract boolean isTitleClickPipEnabled();

    public abstract boolean isNightlyHostsEnabled();

    public abstract boolean isAllHostsEnabled();

    public abstract boolean isDataSafeAccessNeeded();

    public abstract boolean isSslPreferred();

    public abstract boolean isSslProbeEnabled();

    public abstract boolean isCancelOverridden();

    public abstract boolean isAutomaticRestart();

    public abstract boolean shouldCheckResources();

    public abstract String getVersionName();

    public abstract String getClientVersion();

    public abstract String buildIdForExtSrv();

    public abstract String getReleaseId();

    public abstract String getHardwareId();

    public abstract String getHardwareInfo();

    public abstract String getMacAddress();

    public abstract String getDefaultUploadName();

    public abstract String getDefaultOsApiVersion();

    public abstract String getServerUrl();

    public abstract String getOriginatorName();

    public abstract String getPlatform();

    public abstract String getSignal();

    public abstract String encryptionKey();

    public abstract String getBuildId();

    public abstract String getDeviceName();

    public abstract String getDeviceVersion();

    public abstract boolean isSimulationEnabled();

    /** Reads the signal again, e.g. after the connection changed. */
    public abstract void refreshSignal();

    public abstract RootDetectionResult getRootDetectionResult();

    /** Drops state cached for the current session. */
    public abstract void reset();
}
