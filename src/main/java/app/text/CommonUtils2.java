/*
 * Static helpers shared across the app: picking a token from a loaded list, splitting text and
 * checking it for emptiness, comparing versions, Base64 and hex wrappers around the XOR routines
 * in CryptoUtils, resizing byte arrays, formatting durations and checking the network. Most
 * emptiness and equality checks forward to StringUtils. compareVersions builds on splitToList,
 * which calls splitAndClean. The class has no fields, so no state is kept between calls.
 */
package app.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import utils.StringUtils;

public class CommonUtils2 {

	/**
	 * Returns the first non-expired token, checking the primary, secondary and fallback entries in turn.
	 * @param data LoadedTokenDataList containing all tokens
	 */
	public static LoadedTokenData pickValidToken(LoadedTokenDataList data) {
		// Each slot is taken only if it is present and not expired. A null result means no slot
		// qualified, or the list was null or empty.
		LoadedTokenData token = null;
		if (data == null || data.size() == 0) {
			return null;
		}
		if (data.hasPrimary()) {
			token = data.getPrimary();
			if (token.getData().isExpired()) {
				token = null;
			}
		}

		if (token == null && data.hasSecondary()) {
			token = data.getSecondary();
			if (token.getData().isExpired()) {
				token = null;
			}
		}

		if (token == null && data.hasFallback()) {
			token = data.getFallback();
			if (token.getData().isExpired()) {
				token = null;
			}
		}

		return token;
	}


	public static long nextPositiveLong() {
		return Math.abs(new Random().nextLong());
	}


	/**
	 * Replaces every occurrence in place. The search resumes just past each inserted replacement,
	 * so text inside a replacement is never rescanned. For example, replacing "a" with "aa" in
	 * "aba" gives "aabaa" and then stops.
	 */
	public static void replaceAllOccurrences(StringBuilder sb, String searchValue, String replacement) {
		// An empty search value would match at every position, so it is rejected up front.
		if (isEmptyText(searchValue)) {
			return;
		}
		if (replacement == null) {
			return;
		}
		if (searchValue.equals(replacement)) {
			return;
		}
		int pos = 0;
		while (true) {
			int idx = sb.indexOf(searchValue, pos);
			if (idx < 0) {
				return;
			}
			sb.replace(idx, searchValue.length() + idx, replacement);
			pos = idx + replacement.length();
		}
	}

	/**
	 * Fits the array to exactly len bytes, aligned to the end. A longer source keeps its last len
	 * bytes, and a shorter one is copied to the right with zero bytes in front. For example,
	 * {1,2,3} resized to 5 gives {0,0,1,2,3}, and resized to 2 gives {2,3}.
	 */
	public static byte[] resizeBytes(byte[] srcBytes, int len) {
		int linesCount;
		if (srcBytes.length == len) {
			return srcBytes;
		}
		byte[] dstBytes = new byte[len];
		if (srcBytes.length > len) {
			Log2.logWarning("Trimming byte array short:" + len + " out of " + srcBytes.length);
			linesCount = srcBytes.length - len;
			System.arraycopy(srcBytes, linesCount, dstBytes, 0, len);
		} else {
			linesCount = len - srcBytes.length;
			System.arraycopy(srcBytes, 0, dstBytes, linesCount, srcBytes.length);
		}
		return dstBytes;
	}

	public static List<String> splitToList(String value, String delimiter, boolean isTrim) {
		return splitAndClean(value, delimiter, isTrim, false);
	}


	/**
	 * Empty pieces are dropped, and the check comes before trimming. String.split with a regex
	 * delimiter also drops trailing empty pieces. A null value gives an immutable empty list.
	 */
	public static List<String> splitAndClean(String value, String delimiter, boolean isTrim, boolean doIntern) {
		if (value != null) {
			String[] inputTokens = value.split(delimiter);
			List<String> result = new ArrayList<>(inputTokens.length);
			for (String s : inputTokens) {
				if (!isEmptyText(s)) {
					if (isTrim && doIntern) {
						result.add(s.trim().intern());
					} else if (doIntern) {
						result.add(s.intern());
					} else if (isTrim) {
						result.add(s.trim());
					} else {
						result.add(s);
					}
				}
			}
			return result;
		}
		return Collections.emptyList();
	}

	/**
	 * A null array or any empty element gives false, while an empty array gives true because the
	 * loop never runs.
	 */
	public static boolean allNotEmpty(CharSequence... seq) {
		if (seq == null) {
			return false;
		}
		for (CharSequence a : seq) {
			if (StringUtils.isEmpty(a)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null array counts as all empty, so anyNotEmpty(null) is false.
	 */
	public static boolean allEmpty(CharSequence... seq) {
		if (seq == null) {
			return true;
		}
		for (CharSequence s : seq) {
			if (StringUtils.isNotEmpty(s)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares two version strings
	 * @return 0 if versions are equal, negative if checkVersion < refVersion, positive if checkVersion > refVersion
	 */
	public static int compareVersions(String refVersion, String checkVersion, String pattern) {
		// The pattern is compiled before the emptiness checks, so an invalid pattern fails with
		// PatternSyntaxException even when a version is empty.
		Pattern p = Pattern.compile(pattern);
		if (isEmptyText(refVersion)) {
			throw new IllegalArgumentException("refVersion is empty");
		}
		if (isEmptyText(checkVersion)) {
			throw new IllegalArgumentException("checkVersion is empty");
		}
		if (!p.matcher(refVersion).matches()) {
			throw new IllegalArgumentException("refVersion " + refVersion + " does not match pattern " + pattern);
		}
		if (!p.matcher(checkVersion).matches()) {
			throw new IllegalArgumentException("checkVersion " + checkVersion + " does not match pattern " + pattern);
		}

		// compare versions:
		List<String> ref = splitToList(refVersion, "\\.", true);
		List<String> check = splitToList(checkVersion, "\\.", true);
		// Missing trailing parts count as 0, so "1.2" equals "1.2.0". The first differing part
		// decides, e.g. ref "1.10" against check "1.9" returns -1. Each part must fit a short, or
		// Short.parseShort throws NumberFormatException.
		int maxLength = Math.max(ref.size(), check.size());
		for (int i = 0; i < maxLength; i++) {
			short a = (i >= ref.size() ? 0 : Short.parseShort(ref.get(i)));
			short b = (i >= check.size() ? 0 : Short.parseShort(check.get(i)));
			if (a != b) {
				return (b <= a) ? -1 : 1;
			}
		}
		return 0;
	}

	public static byte[] base64Decode(String value) {
		return Base64.decode(value.replaceAll("\r", "").replaceAll("\n", ""), Base64.DEFAULT);
	}

	/**
	 * Reverses encryptToHex. The hex is turned back into bytes, then xorEncode undoes the salt
	 * chain and drops the four leading characters that came from the random prefix.
	 */
	public static String decryptHex(String value, byte[] salt) {
		return (value == null) ? null : CryptoUtils.xorEncode(CryptoUtils.hexToBytes(value), salt);
	}

	public static String base64Encode(byte[] bytes) {
		String str = Base64.encodeToString(bytes, Base64.DEFAULT);
		// Base64.DEFAULT inserts line breaks into long output; they are removed so the result is a
		// single line.
		return str.replaceAll("\r", "").replaceAll("\n", "");
	}

	/**
	 * xorDecodeToBytes first prepends four random bytes, so the same input gives different
	 * uppercase hex on each call. Null passes through as null.
	 */
	public static String encryptToHex(String value, byte[] salt) {
		return (value == null) ? null : CryptoUtils.toHexUpper(CryptoUtils.xorDecodeToBytes(value, salt));
	}

	public static boolean equalObjects(Object a, Object b) {
		return StringUtils.objectsEqual(a, b);
	}

	public static boolean equalStrings(String a, String b) {
		return StringUtils.stringsEqual(a, b);
	}

	@SuppressLint("MissingPermission")
	public static NetworkInfo getNetworkInfo(Context context) {
		NetworkInfo netInfo = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			try {
				netInfo = cm.getActiveNetworkInfo();
			} catch (Throwable e) {
				Log2.logErrorWithCause("BaseUtils.getNetworkInfo failed", e);
			}
		}
		return netInfo;
	}

	public static boolean anyNotEmpty(CharSequence... seq) {
		return !allEmpty(seq);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(context);
		return networkInfo != null && networkInfo.isAvailable();
	}

	public static boolean hasText(CharSequence s) {
		return StringUtils.isNotBlank(s);
	}

	public static boolean isRealText(CharSequence s) {
		return hasText(s) && !"N/A".equalsIgnoreCase(s.toString());
	}

	public static boolean isNotEmpty(CharSequence s) {
		return StringUtils.isNotEmpty(s);
	}

	public static boolean isUnsetInt(int v) {
		return StringUtils.isZeroOrMaxInt(v);
	}

	public static boolean isEmptyText(CharSequence s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isEmptyObject(Object s) {
		return StringUtils.isEmptyValue(s);
	}

	public static boolean isEmptyCollection(Collection<?> c) {
		return StringUtils.isEmpty(c);
	}

	public static boolean isEmptyMap(Map<?, ?> m) {
		return StringUtils.isEmpty(m);
	}

	/**
	 * Left-pads the decimal form with zeros to len characters, e.g. padLeft(7, 3) gives "007". A
	 * number that is already len characters or longer is returned unchanged.
	 */
	public static String padLeft(int number, int len) {
		StringBuilder s = new StringBuilder();
		String res = Integer.toString(number);
		int c = len - res.length();
		if (c > 0) {
			for (int i = 0; i < c; i++) {
				s.append('0');
			}
			res = s.append(res).toString();
		}
		return res;
	}

	/**
	 * Takes milliseconds and drops any remainder below a second. For example, 3725000 gives "1h 2m
	 * 5s " with a trailing space. Larger units appear only once reached, so 5000 gives "5s ".
	 */
	public static String formatDuration(long duration) {
		long duration2 = duration / 1000L;
		String res = Long.toString(duration2 % 60) + "s ";
		if (duration2 >= 60) {
			long duration3 = duration2 / 60;
			res = Long.toString(duration3 % 60) + "m " + res;
			if (duration3 >= 60) {
				return Long.toString(duration3 / 60) + "h " + res;
			}
		}
		return res;
	}

	public static boolean notEqualObjects(Object a, Object b) {
		return !StringUtils.objectsEqual(a, b);
	}

	public static boolean notEqualStrings(String a, String b) {
		return !StringUtils.stringsEqual(a, b);
	}

	public static String toStringSafe(Object o) {
		return StringUtils.safeToString(o);
	}

	public static String nullToEmpty(String path) {
		return StringUtils.nullToEmpty(path);
	}
}
