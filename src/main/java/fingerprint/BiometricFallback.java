package fingerprint;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.concurrent.atomic.AtomicLong;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import host.TagLogger;

/**
 * Authentication by fingerprint, falling back to the device PIN: a subclass shows the dialogs; this
 * base keeps the fragment manager and the callback, whose uid ties a dialog's result to its call.
 */
public abstract class BiometricFallback {
    private static final String FINGERPRINT_PERMISSION = "android.permission.USE_FINGERPRINT";
    private static final AtomicLong s_lastUid = new AtomicLong();
    private static TagLogger s_logger;
    private static Application s_application;
    private static boolean s_showFingerprintDetails;
    private static boolean s_showPinDetails;

    private final FragmentManager m_fragmentManager;
    private final UidCallback m_callback;

    public BiometricFallback(FragmentManager fragmentManager, AuthCallback authCallback) {
        m_fragmentManager = fragmentManager;
        m_callback = new UidCallback(authCallback, s_lastUid.incrementAndGet());
    }

    public static void setup(TagLogger logger, Application application) {
        s_logger = logger;
        s_application = application;
    }

    public static boolean showFingerprintDetails() {
        return s_showFingerprintDetails;
    }

    public static boolean showPinDetails() {
        return s_showPinDetails;
    }

    /** Fingerprint when the user turned it on and the device has a reader with fingerprints enrolled. */
    public static boolean isFingerprintMode() {
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings == null || !settings.isFingerprintEnabled() || s_application == null
                || !hasFingerprintPermission(s_application)) {
            return false;
        }
        FingerprintManager manager = FingerprintManager.from(s_application);
        boolean mode = isHardwareDetected(s_application, manager) && hasEnrolledFingerprints(s_application, manager);
        if (s_logger != null) {
            s_logger.logInfo("fingerprint mode=" + mode);
        }
        return mode;
    }

    public static boolean hasFingerprintPermission(Context context) {
        return context != null
                && ContextCompat.checkSelfPermission(context, FINGERPRINT_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isHardwareDetected(Context context, FingerprintManager manager) {
        return hasFingerprintPermission(context) && manager.isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints(Context context, FingerprintManager manager) {
        return hasFingerprintPermission(context) && manager.hasEnrolledFingerprints();
    }

    public FragmentManager getFragmentManager() {
        return m_fragmentManager;
    }

    public UidCallback getCallback() {
        return m_callback;
    }

    public abstract String getTitle();

    public abstract void showPinAuth();

    public abstract void showFingerprintAuth();

    /** The callback of one manager, with the uid that its dialogs report back. */
    public static class UidCallback implements AuthCallback {
        private final AuthCallback m_callback;
        private final long m_uid;

        public UidCallback(AuthCallback callback, long uid) {
            m_callback = callback;
            m_uid = uid;
        }

        public long callUid() {
            return m_uid;
        }

        @Override
        public void authFailed(String errorMsg, long uid, boolean canContinueLogin) {
            m_callback.authFailed(errorMsg, uid, canContinueLogin);
        }

        @Override
        public void authSucceedWithPin(long uid) {
            m_callback.authSucceedWithPin(uid);
        }

        @Override
        public void authSucceedWithFingerprint(long uid) {
            m_callback.authSucceedWithFingerprint(uid);
        }
    }
}
