package atws.shared.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.navigation.AppPlatformHolder;
import utils.CommonUtils2;

/**
 * Facts about the device and the app build, for logs and for the features that only run on
 * simulators (emulators and test hosts).
 */
public class DeviceInfo {
    /** Set once the device info was logged at startup. */
    public static boolean initialized;

    private static String s_versionName = "";
    private static long s_versionCode;

    /** True on an emulator or a test host rather than a real device. */
    public static boolean isSimulatorFlagged() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown") || fingerprint.contains("emulator")
                || "robolectric".equals(fingerprint) || model.contains("Emulator") || model.contains("Android SDK built for");
    }

    /** Reads the app's version name and code from the package manager. */
    public static void refreshVersion() {
        Context context = AppPlatformHolder.getApplicationHolder().getApplication();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s_versionName = info.versionName == null ? "" : info.versionName;
            s_versionCode = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils2.logErrorMessage("DeviceInfo.refreshVersion: " + e);
        }
    }

    public static void logDeviceInfo() {
        CommonUtils2.logMessage("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), app " + s_versionName + " (" + s_versionCode + ")"
                + (isSimulatorFlagged() ? ", simulator" : ""));
        initialized = true;
    }

    /** Logs and returns the memory use of the app, with the text in front. */
    public static String logMemory(String text) {
        Runtime runtime = Runtime.getRuntime();
        long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        long maxKb = runtime.maxMemory() / 1024;
        String msg = text + ": memory used " + usedKb + "K of " + maxKb + "K";
        CommonUtils2.logMessage(msg);
        return msg;
    }
}
