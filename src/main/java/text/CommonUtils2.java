package text;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.text.CryptoUtils;
import app.text.Log2;

/**
 * Null-safe checks on texts, objects and collections, shared by the utility classes built on it.
 */
public class CommonUtils2 extends app.text.CommonUtils2 {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmptyText(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return s != null && s.toString().trim().length() > 0;
    }

    public static boolean hasNoText(CharSequence s) {
        return !isNotBlank(s);
    }

    public static String notNull(String s) {
        return s != null ? s : "";
    }

    public static String nonNullString(String s) {
        return notNull(s);
    }

    public static String nullToEmpty(String s) {
        return notNull(s);
    }

    public static String safeToString(Object o) {
        return o != null ? o.toString() : "";
    }

    public static String nullSafe(Object o) {
        return safeToString(o);
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    public static boolean isEmptyValue(Object o) {
        return o == null || (o instanceof CharSequence && isEmpty((CharSequence) o));
    }

    public static boolean stringsEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isPositive(int v) {
        return v > 0;
    }

    public static boolean isZero(int v) {
        return v == 0;
    }

    /** An int left at Integer.MAX_VALUE was never set. */
    public static boolean isUndefined(int v) {
        return v == Integer.MAX_VALUE;
    }

    public static boolean isBitSet(int mask, Integer value) {
        return value != null && (value & mask) != 0;
    }

    public static boolean hasDecimalPart(int decimalPlaces) {
        return decimalPlaces > 0;
    }

    public static char firstChar(String s) {
        return isEmpty(s) ? 0 : s.charAt(0);
    }

    /** Appends the parts given for position 0, 1, ... until the provider returns null. */
    public static String buildString(Function<Integer, String> partAt) {
        StringBuilder sb = new StringBuilder();
        for (int pos = 0; ; pos++) {
            String part = partAt.apply(pos);
            if (part == null) {
                return sb.toString();
            }
            sb.append(part);
        }
    }

    public static byte[] generateKey() {
        byte[] key = new byte[16];
        CryptoUtils.fillRandomBytes(key);
        return key;
    }

    /** HMAC-SHA256 of the text under the key, as hex; the text itself when hashing is unavailable. */
    public static String hashWithKey(String s, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return CryptoUtils.toHexUpper(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            Log2.logErrorWithCause("hashWithKey failed", e);
            return s;
        }
    }

    public static String encodeToText(String s) {
        return s == null ? null : Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
