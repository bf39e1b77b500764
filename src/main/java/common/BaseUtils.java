package common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;

public class BaseUtils {

   public static boolean isEmpty(CharSequence s) {
      return s == null || s.length() == 0;
   }

   public static boolean isEmpty(Collection<?> c) {
      return c == null || c.isEmpty();
   }

   public static boolean isEmpty(Map<?, ?> m) {
      return m == null || m.isEmpty();
   }

   public static boolean isNotEmpty(CharSequence s) {
      return !isEmpty(s);
   }

   public static boolean isNotEmpty(Collection<?> c) {
      return !isEmpty(c);
   }

   public static boolean isNotEmpty(Map<?, ?> m) {
      return !isEmpty(m);
   }

   public static boolean isNotEmptyText(CharSequence s) {
      return !isEmpty(s);
   }

   public static boolean isNotBlank(CharSequence s) {
      return s != null && s.toString().trim().length() > 0;
   }

   public static boolean hasText(CharSequence s) {
      return isNotBlank(s);
   }

   public static boolean isRealText(CharSequence s) {
      return hasText(s) && !"N/A".equalsIgnoreCase(s.toString());
   }

   public static boolean isEmptyObject(Object o) {
      if (o instanceof CharSequence) {
         return isEmpty((CharSequence) o);
      }
      if (o instanceof Collection) {
         return isEmpty((Collection<?>) o);
      }
      if (o instanceof Map) {
         return isEmpty((Map<?, ?>) o);
      }
      if (o instanceof Object[]) {
         return ((Object[]) o).length == 0;
      }
      return o == null;
   }

   public static boolean isNonEmptyList(List<?> l) {
      return !isEmpty(l);
   }

   public static boolean isEmptyMap(Map<?, ?> m) {
      return isEmpty(m);
   }

   /** True when the holder is there and holds at least one entry. */
   public static boolean isPresent(com.connection.auth2.LoadedTokenDataList tokens) {
      return tokens != null && tokens.size() > 0;
   }

   public static boolean isNull(Object o) {
      return o == null;
   }

   public static boolean isNotNull(Object o) {
      return o != null;
   }

   public static String notNull(String s) {
      return s != null ? s : "";
   }

   public static String toStringSafe(Object o) {
      return o != null ? o.toString() : "";
   }

   public static String asString(Object o) {
      return o != null ? o.toString() : null;
   }

   public static boolean equalObjects(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }

   public static boolean equalStrings(String a, String b) {
      return equalObjects(a, b);
   }

   /** Same text, ignoring case. */
   public static boolean sameText(String a, String b) {
      return a == null ? b == null : a.equalsIgnoreCase(b);
   }

   /** True when the brand text that replaces the default name is the given replacement. */
   public static boolean isSubstitution(String defaultText, String replacement) {
      return !equalStrings(defaultText, replacement) && equalStrings(branding.BrandText.substitute(defaultText), replacement);
   }

   public static boolean isZero(int v) {
      return v == 0;
   }

   public static boolean isNotPositive(int v) {
      return v <= 0;
   }

   /** An id is unset when it was never given (0) or given as the "no value" marker. */
   public static boolean isUnset(int id) {
      return id == 0 || id == Integer.MAX_VALUE;
   }

   public static boolean isZeroOrMaxLong(long v) {
      return v == 0 || v == Long.MAX_VALUE;
   }

   public static boolean booleanOrDefault(Boolean value, boolean def) {
      return value != null ? value : def;
   }

   @SuppressLint("MissingPermission")
   public static NetworkInfo getNetworkInfo(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) {
         return null;
      }
      try {
         return cm.getActiveNetworkInfo();
      } catch (Throwable e) {
         CommonUtils2.logErrorWithCause("BaseUtils.getNetworkInfo failed", e);
         return null;
      }
   }

   public static void log(String msg) {
      CommonUtils2.logMessage(msg);
   }

   public static void logMessage(String msg) {
      CommonUtils2.logMessage(msg);
   }

   public static void logMessageWithFlag(String msg, boolean force) {
      CommonUtils2.logMessageWithFlag(msg, force);
   }

   public static void logErrorMessage(String msg) {
      CommonUtils2.logErrorMessage(msg);
   }

   public static void logError(String msg) {
      CommonUtils2.logErrorMessage(msg);
   }

   public static void logWarning(String msg) {
      CommonUtils2.logWarning(msg);
   }

   public static void warning(String msg) {
      CommonUtils2.logWarning(msg);
   }

   public static void logDebug(String msg) {
      CommonUtils2.logDebug(msg);
   }

   public static void debug(String msg) {
      CommonUtils2.logDebug(msg);
   }
}
