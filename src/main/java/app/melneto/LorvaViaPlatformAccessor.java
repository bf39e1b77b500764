package app.melneto;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import AlvoVik.IPlatformAccessor;

import host.EncryptedString;

import utils.AppConfig;
import utils.CommonUtils2;

/**
 * The Android side of the LorvaVia key code: its preferences, its key files in the app's private
 * storage, the device's identity and state, and its logging. The key names and values are the ones
 * the LorvaVia code passes (see lorvavia.core.PreferenceStore and AlvoVik.PlatformAccessorDelegate).
 */
public class LorvaViaPlatformAccessor implements IPlatformAccessor {

    private static final String PREFERENCES_NAME = "lorvavia.preferences";
    private static final String REGISTRATION_ID_KEY = "GcmRegistrationId";
    private static final String ACTIVATED_KEY = "IBK_APP_ACTIVATED";

    private final Context m_context;
    private volatile String m_accountId;

    public LorvaViaPlatformAccessor(Context context) {
        m_context = context;
    }

    private SharedPreferences preferences() {
        return m_context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private File file(String name) {
        return new File(m_context.getFilesDir(), name);
    }

    @Override
    public String getPlatformName() {
        return AppConfig.getInstance().getPlatform();
    }

    /**
     * The push registration id of this device, as last stored.
     */
    @Override
    public String getVersion() {
        return hashValue(REGISTRATION_ID_KEY);
    }

    @Override
    public String getAppName() {
        return m_context.getApplicationInfo().loadLabel(m_context.getPackageManager()).toString();
    }

    /**
     * Keeps the key of the unlocked account for this session.
     */
    @Override
    public void setAccountId(String id) {
        m_accountId = id;
    }

    @Override
    public String getUserId() {
        return m_accountId;
    }

    @Override
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public String encodeHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    @Override
    public String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    public byte[] getBytes(String str) throws UnsupportedEncodingException {
        return str.getBytes("UTF-8");
    }

    @Override
    public byte[] decodeBytes(String base64) throws UnsupportedEncodingException {
        try {
            return Base64.decode(base64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True while the accessor has the app's context to keep the key's data in: the models take
     * their screens' listeners then (a key is unlocked only later, with the PIN, if at all).
     */
    @Override
    public boolean isReady() {
        return m_context != null;
    }

    /**
     * Stores the int under the key (PreferenceStore.putInt).
     */
    @Override
    public boolean hasValue(String key2, int reset) {
        return preferences().edit().putInt(key2, reset).commit();
    }

    /**
     * Removes the key (PreferenceStore.remove); true if it was stored.
     */
    @Override
    public boolean exists(String key) {
        SharedPreferences prefs = preferences();
        boolean stored = prefs.contains(key);
        prefs.edit().remove(key).commit();
        return stored;
    }

    /**
     * The content of the key file of that name, or null when there is none.
     */
    @Override
    public String getValue(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] data = new byte[(int) f.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logException("getValue", "can't read " + key, e);
            return null;
        }
    }

    /**
     * Writes the encrypted content to the key file secretId (PlatformAccessorDelegate.verify); the
     * key itself is not stored.
     */
    @Override
    public boolean verifyKey(String secretId, String key2, String valueHash2) {
        try (FileOutputStream out = new FileOutputStream(file(secretId))) {
            out.write(key2.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            logException("verifyKey", "can't write " + secretId, e);
            return false;
        }
    }

    /**
     * The text as it may go to a log: all but its last four characters masked.
     */
    @Override
    public String readSecondary(String key) {
        if (key == null || key.length() <= 4) {
            return key;
        }
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(key.substring(key.length() - 4)).toString();
    }

    /** The key's device id, which the activation keeps the key under (AlvoVikClient's uid). */
    @Override
    public String getDeviceId() {
        return AlvoVik.AlvoVikClient.getOrCreateLorvaViaUid(this);
    }

    /**
     * The value as the key code keeps it in memory (DhSession's fields): encrypted with the app's
     * signing key, as EncryptedString keeps it; readSecret gives it back.
     */
    @Override
    public String readPrimary(String secretId) {
        return new EncryptedString(secretId).getEncryptedValue();
    }

    @Override
    public String getToken() {
        return getVersion();
    }

    /**
     * The string stored under the key (PreferenceStore.getString), or null.
     */
    @Override
    public String hashValue(String in) {
        return preferences().getString(in, null);
    }

    @Override
    public String readSecret(String secretId) {
        return new EncryptedString().withEncryptedValue(secretId).getDecryptedValue();
    }

    @Override
    public boolean isActivated() {
        return "true".equals(hashValue(ACTIVATED_KEY));
    }

    /**
     * 0: not activated, 1: activated, 2: activated and the device is locked.
     */
    @Override
    public int getStatus() {
        if (!isActivated()) {
            return 0;
        }
        return isLocked() ? 2 : 1;
    }

    @Override
    public boolean isLocked() {
        KeyguardManager km = (KeyguardManager) m_context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    @Override
    public boolean isStored(String secretId) {
        return file(secretId).exists();
    }

    @Override
    public boolean delete(String secretId) {
        return file(secretId).delete();
    }

    /**
     * Level 0 and 1 are debug output, 2 information, 3 warnings and 4 and above errors.
     */
    @Override
    public void log2(String method, int level, String message) {
        String text = method + ": " + message;
        if (level <= 1) {
            CommonUtils2.logDebug(text);
        } else if (level == 2) {
            CommonUtils2.logMessage(text);
        } else if (level == 3) {
            CommonUtils2.logWarning(text);
        } else {
            CommonUtils2.logErrorMessage(text);
        }
    }

    @Override
    public void logException(String method, String msg, Exception ex) {
        CommonUtils2.logErrorWithCause(method + ": " + msg, ex);
    }

    /**
     * The int stored under the key (PreferenceStore.getInteger), or null.
     */
    @Override
    public Integer parseInteger(String makerCode) {
        SharedPreferences prefs = preferences();
        return prefs.contains(makerCode) ? prefs.getInt(makerCode, 0) : null;
    }

    /**
     * Stores the string under the key (PreferenceStore.putString).
     */
    @Override
    public boolean matches(String first, String second) {
        return preferences().edit().putString(first, second).commit();
    }

    /**
     * The device keeps keys in the platform key store (Android 6 and later).
     */
    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public boolean isDebug() {
        return AppConfig.getInstance().isDebug();
    }

    /**
     * True on an emulator, which has no serial of its own.
     */
    @Override
    public boolean isEnabled() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator");
    }

    @Override
    public void clearSession() {
        m_accountId = null;
    }
}
