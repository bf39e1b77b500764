/*
 * Validates key format, hashes strings and stores key data encrypted. getSalt2 builds a salt from
 * device or uuid data chosen by an encryption type number and returns its hash. storeKeyData and
 * loadStoredKey pass that salt and a key to CryptoUtils2 to derive a key, then encrypt or decrypt
 * a JSON object. The "encryptionMethod" and "ENCRYPTION_ALGORITHM_VERSION" preferences record how
 * the data was written, so loading reads them back to rebuild the same salt.
 */
package lorvavia.core;

import AlvoVik.IPlatformAccessor;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyUtils {
    /**
     * Four groups of four ASCII letters or digits joined by hyphens, 19 characters in all.
     */
    public static final Pattern keyPattern = Pattern.compile("[A-Z0-9a-z]{4}-[A-Z0-9a-z]{4}-[A-Z0-9a-z]{4}-[A-Z0-9a-z]{4}");

    /**
     * Any algorithm other than exactly "SHA-1", null included, falls back to SHA-256. getBytes
     * uses the platform default charset. BigInteger.toString(16) drops leading zeros, so a digest
     * starting 0x0A renders as "a…" and can be shorter than the full digest.
     */
    public static String hashWithAlgorithm(String algorithm, String value) {
        byte[] digest;
        if (algorithm != null && algorithm.equals("SHA-1")) {
            digest = CryptoUtils.digest("SHA-1", value.getBytes());
        } else {
            digest = CryptoUtils.digest("SHA-256", value.getBytes());
        }

        if (digest != null) {
            BigInteger result = new BigInteger(1, digest);
            return result.toString(16);
        } else {
            return "0";
        }
    }

    // Builds the salt for the given encryption method and returns its SHA-256 as hex
    public static String getSalt2(boolean debug, String uuid, int encryptionTypeStored, IPlatformAccessor platformAccessor) {
        if (debug) {
            platformAccessor.log2("LorvaVia Utils", 1, "getSalt() start");
        }

        String salt;

        // Types 3 and 2 tie the salt to the build display and model strings, so it changes if
        // either does.
        if (encryptionTypeStored == 3 || encryptionTypeStored == 2) {
            try {
                final String ANDROID_NAME = Build.DISPLAY;;
                final String MODEL = Build.MODEL;
                String SEED = "31";
                salt = ANDROID_NAME + SEED + MODEL + SEED + uuid;
                platformAccessor.log2("LorvaVia Utils", 2, "getSalt salt: " + salt + " ; model: " + MODEL + " ; " + ANDROID_NAME + " ; encryptionTypeStored: " + encryptionTypeStored);
            } catch (NoClassDefFoundError e) {
                platformAccessor.log2("LorvaVia Utils", 2, "java.lang.NoClassDefFoundError: android/os/Build");
                salt = "";
            }
        } else if (encryptionTypeStored == 5 || encryptionTypeStored == 4) {
            String serial = "";
            String model = "";

            try {
                serial = Build.SERIAL;
                model = Build.MODEL;
            } catch (NoClassDefFoundError e) {
                platformAccessor.log2("LorvaVia Utils", 2, "java.lang.NoClassDefFoundError: android/os/Build");
            }

            // When the accessor reports enabled, this fixed value replaces the serial, making the
            // salt device independent.
            final String ANDROID_ID = "05157df51c35c338";
            final String SEED = "31";

            if (platformAccessor.isEnabled()) {
                serial = ANDROID_ID;
            }

            String specialUuid = serial + SEED + uuid;

            salt = specialUuid;
            if (debug) {
                platformAccessor.log2("LorvaVia Utils", 2, "getSalt salt v2: " + specialUuid + " ; serial: " + serial + " ; " + model + " ; encryptionTypeStored : " + encryptionTypeStored);
            }
        } else if (encryptionTypeStored == 6) {
            final String SEED = "31";
            String specialUuid = uuid + SEED + uuid;
            salt = specialUuid;
            if (debug) {
                platformAccessor.log2("LorvaVia Utils", 2, "getSalt salt v3: " + specialUuid + " ; encryptionTypeStored : " + encryptionTypeStored);
            }
        } else {
            platformAccessor.log2("LorvaVia Utils", 4, "getSalt salt invalid; encryptionTypeStored : " + encryptionTypeStored);
            // Every other type value is rejected before any hashing.
            throw new IllegalArgumentException("Invalid Encryption Method parameter");
        }

        byte[] digest;
        try {
            digest = CryptoUtils.digest("SHA-256", salt.getBytes());
        } catch (Exception e) {
            // digest() passes NoSuchAlgorithmException through without declaring it
            if (!(e instanceof NoSuchAlgorithmException)) {
                throw e;
            }
            platformAccessor.log2("LorvaVia Utils", 4, "hashSHA256 getHashForAlgo() exception");
            return null;
        }

        // Unsigned hex without leading zeros, as in hashWithAlgorithm.
        BigInteger result = new BigInteger(1, digest);
        return result.toString(16);
    }

    public static JSONObject loadStoredKey(boolean debug, String key, String uuid, String assetCacheFileKey, AlvoVik.PlatformAccessorDelegate platformAccessorDelegate, PreferenceStore preferenceStore, IPlatformAccessor platformAccessor) throws UnsupportedEncodingException, GeneralSecurityException, JSONException {
        // This is the type used at the last write; the salt must be rebuilt with it or decryption
        // cannot match.
        Integer encryptionTypeStored = preferenceStore.getInteger("encryptionMethod");
        if (encryptionTypeStored == null) {
            platformAccessor.log2("LorvaVia Utils", 3, "No encryptionTypeStored method found: " + "encryptionMethod" + " Returning null.");
            return null;
        }

        // Runs before the file lookup, so an unsupported stored type throws
        // IllegalArgumentException even when no file exists.
        String keyHash = getSalt2(debug, uuid, encryptionTypeStored, platformAccessor);
        BigInteger derivedKey = CryptoUtils2.deriveKey(debug, key, keyHash, platformAccessor);
        String fileContents = platformAccessorDelegate.getValue(assetCacheFileKey);
        if (fileContents == null) {
            platformAccessor.log2("LorvaVia Utils", 3, "No file by the name of " + assetCacheFileKey + " was found. Returning null.");
            return null;
        }

        Integer encryptionAlgoVersion = preferenceStore.getInteger("ENCRYPTION_ALGORITHM_VERSION");
        // The algorithm version may be null and is passed on as read.
        String decryptedResult = CryptoUtils2.decrypt(derivedKey.toString(16), keyHash, fileContents, encryptionAlgoVersion, platformAccessor);
        JSONObject result = new JSONObject(decryptedResult);
        // The account id is set only after decryption and JSON parsing succeed.
        platformAccessor.setAccountId(key);
        return result;
    }

    public static void storeKeyData(boolean debug, String key, String uuid, String fileKey, String serialNo, String ocraKey, int counter, AlvoVik.PlatformAccessorDelegate platformAccessorDelegate, PreferenceStore preferenceStore, IPlatformAccessor platformAccessor) throws GeneralSecurityException, JSONException {
        if (debug) {
            platformAccessor.log2("LorvaVia Utils", 1, "storeData() start");
        }

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("ocraKey", ocraKey);
        jsonObj.put("serialNo", serialNo);
        jsonObj.put("counter", counter);

        // Read only for the log line below; the write always uses type 6.
        Integer encryptionTypeStored = preferenceStore.getInteger("encryptionMethod");
        if (debug) {
            platformAccessor.log2("LorvaVia Utils", 2, "encryption type stored: " + encryptionTypeStored);
        }

        final int ENCRYPTION_ALGO_VERSION_2 = 6;
        String salt = getSalt2(debug, uuid, ENCRYPTION_ALGO_VERSION_2, platformAccessor);
        BigInteger derivedKey = CryptoUtils2.deriveKey(debug, key, salt, platformAccessor);
        String encryptedContent = CryptoUtils2.encrypt(derivedKey.toString(16), jsonObj.toString(), salt, platformAccessor);
        if (debug) {
            platformAccessor.log2("LorvaVia Utils", 1, "storeData() encryptedContent ready");
        }

        // Preferences are updated only after this call returns; if it throws, the stored type and
        // version stay as they were.
        platformAccessorDelegate.verify(fileKey, encryptedContent, key);
        preferenceStore.putInt("encryptionMethod", ENCRYPTION_ALGO_VERSION_2);
        preferenceStore.putInt("ENCRYPTION_ALGORITHM_VERSION", 2);
        if (encryptionTypeStored != null && encryptionTypeStored != ENCRYPTION_ALGO_VERSION_2) {
            platformAccessor.log2("LorvaVia Utils", 2, "storeData update encryption method; old encrypt: " + encryptionTypeStored + "; new: 6");
        }

        if (debug) {
            platformAccessor.log2("LorvaVia Utils", 2, "Completed storeData fileName: " + fileKey + " for " + KeyUtils.hashWithAlgorithm("SHA-256",  uuid));
        }

    }

    /**
     * Null and wrong-length input are rejected before the regex, and matches() requires the whole
     * string to fit.
     */
    public static boolean isValidKeyFormat(String key) {
        if (key == null) {
            return false;
        } else if (key.length() != 19) {
            return false;
        } else {
            Matcher m = keyPattern.matcher(key);
            return m.matches();
        }
    }
}
