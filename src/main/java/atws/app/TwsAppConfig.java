package atws.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.pm.PackageInfoCompat;

import java.net.NetworkInterface;
import java.util.Collections;

import app.platform.AtwsPlatform;

import atws.shared.app.BaseClient;
import atws.shared.persistent.PersistentSettings;

import utils.AppConfig;
import utils.LogDispatcher;
import utils.RootDetectionResult;

/**
 * The app's build and device configuration: build values come from the package, device values
 * from the system, and the switches that a user or tester may turn from the persistent settings.
 */
public class TwsAppConfig extends AppConfig {
    /** The version of this build, as the screens show it. */
    public static final String VERSION = "8.4.772";
    /** What Android reports for a MAC address that an app may not read. */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    private final Context m_context;
    private volatile String m_signal;
    private RootDetectionResult m_rootDetectionResult;

    public TwsAppConfig(Context context) {
        super(Build.MANUFACTURER + " " + Build.MODEL, VERSION, "Android " + Build.VERSION.RELEASE,
            (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, true);
        m_context = context.getApplicationContext();
    }

    private static PersistentSettings settings() {
        return PersistentSettings.instance;
    }

    private PackageInfo packageInfo() {
        try {
            return m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No package info for " + m_context.getPackageName(), e);
        }
    }

    private NetworkCapabilities networkCapabilities() {
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
    }

    @Override
    public boolean isDebug() {
        return isDebugBuild;
    }

    /** A debuggable build, or a build that the tester switched to dev mode. */
    @Override
    public boolean isDebugMode() {
        return isDebugBuild || isDevMode();
    }

    @Override
    public boolean isDevMode() {
        return settings() != null && settings().isDevBuild();
    }

    @Override
    public boolean isDevBuild() {
        return isDebugBuild;
    }

    @Override
    public boolean isDailyOrDevBuild() {
        return isDevBuild() || isNightlyHostsEnabled();
    }

    /** The app has passed its launcher. */
    @Override
    public boolean isEnabled() {
        return TwsApp.isInitialized();
    }

    /** The platform has finished its start. */
    @Override
    public boolean isReady() {
        return AtwsPlatform.isInitialized();
    }

    /** There is network and a logged in client. */
    @Override
    public boolean isOnline() {
        BaseClient client = BaseClient.getInstance();
        return hasCoverage() && client != null && client.isLoggedIn();
    }

    @Override
    public boolean isPaperAccount() {
        return settings() != null && settings().isPaperTrading();
    }

    @Override
    public boolean hasCoverage() {
        NetworkCapabilities caps = networkCapabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public boolean isLogEnabled() {
        return LogDispatcher.getInstance() != null;
    }

    @Override
    public boolean isExtLogEnabled() {
        return settings() != null && settings().isExtendedLog();
    }

    @Override
    public boolean isDebugLogEnabled() {
        return isDebugMode();
    }

    @Override
    public boolean isVerbose() {
        return isDebugMode() && isExtLogEnabled();
    }

    @Override
    public boolean isKeyLoggingEnabled() {
        return settings() != null && settings().isDebugKeys();
    }

    @Override
    public boolean customUrlAllowed() {
        return isDebugMode();
    }

    @Override
    public boolean allowMissingRows() {
        return !isDebugBuild;
    }

    @Override
    public boolean isTitleClickPipEnabled() {
        return isDebugMode();
    }

    @Override
    public boolean isNightlyHostsEnabled() {
        return settings() != null && settings().isAllowNightly();
    }

    @Override
    public boolean isAllHostsEnabled() {
        return isDevMode();
    }

    /** Debug builds guard the row lists against access from other threads than the UI thread. */
    @Override
    public boolean isDataSafeAccessNeeded() {
        return isDebugBuild;
    }

    @Override
    public boolean isSslPreferred() {
        return isSslEnabled && (settings() == null || settings().isUseSsl());
    }

    @Override
    public boolean isSslProbeEnabled() {
        return isSslEnabled && (settings() == null || !settings().isDisableSslCheck());
    }

    @Override
    public boolean isCancelOverridden() {
        return isDebugMode();
    }

    /** A release build restarts by itself after a fatal error; a debug build stays down. */
    @Override
    public boolean isAutomaticRestart() {
        return !isDebugBuild;
    }

    @Override
    public boolean shouldCheckResources() {
        return isDebugBuild;
    }

    /** The version name of the installed package. */
    @Override
    public String getVersionName() {
        return packageInfo().versionName;
    }

    @Override
    public String getClientVersion() {
        return appVersion + "." + getBuildId();
    }

    @Override
    public String buildIdForExtSrv() {
        return appVersion + "-" + getBuildId();
    }

    /** Equal to the build id that the running build stores, so that an upgrade can be told. */
    @Override
    public String getReleaseId() {
        return getBuildId();
    }

    @Override
    public String getHardwareId() {
        return Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getHardwareInfo() {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT;
    }

    @Override
    public String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if ("wlan0".equalsIgnoreCase(nif.getName()) && mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            utils.CommonUtils2.logErrorMessage("TwsAppConfig.getMacAddress: " + e);
        }
        return HIDDEN_MAC;
    }

    @Override
    public String getDefaultUploadName() {
        return "android_" + Build.MODEL.replace(' ', '_') + "_" + getHardwareId();
    }

    @Override
    public String getDefaultOsApiVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    @Override
    public String getServerUrl() {
        return settings() != null ? settings().getFarm() : null;
    }

    @Override
    public String getOriginatorName() {
        return m_context.getPackageName();
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getSignal() {
        if (m_signal == null) {
            refreshSignal();
        }
        return m_signal;
    }

    /** The key that locally stored secrets are encoded with: it stays the same on this device. */
    @Override
    public String encryptionKey() {
        return getHardwareId();
    }

    /** The version code of the installed package. */
    @Override
    public String getBuildId() {
        return Long.toString(PackageInfoCompat.getLongVersionCode(packageInfo()));
    }

    @Override
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public boolean isSimulationEnabled() {
        return isDebugMode();
    }

    /** The kind of network that the app is on now: wifi, cellular, ethernet, other or none. */
    @Override
    public void refreshSignal() {
        NetworkCapabilities caps = networkCapabilities();
        if (caps == null) {
            m_signal = "none";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            m_signal = "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            m_signal = "cellular";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            m_signal = "ethernet";
        } else {
            m_signal = "other";
        }
    }

    /**
     * Checked once: the build's tags mark a test-keys (self signed) system.
     */
    @Override
    public synchronized RootDetectionResult getRootDetectionResult() {
        if (m_rootDetectionResult == null) {
            String tags = Build.TAGS;
            m_rootDetectionResult = new RootDetectionResult().setBuildProps(tags != null && tags.contains("test-keys") ? tags : null);
        }
        return m_rootDetectionResult;
    }

    /** Drops the values cached for the session: the signal and the root check. */
    @Override
    public synchronized void reset() {
        m_signal = null;
        m_rootDetectionResult = null;
    }
}
