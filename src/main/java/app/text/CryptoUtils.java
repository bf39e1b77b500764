/*
 * Byte helpers for the salted XOR chain used by CommonUtils2. xorDecodeToBytes prepends four bytes
 * from a shared SecureRandom, then chains each byte with the previous output and the salt.
 * xorEncode undoes that chain and drops the four-character prefix. Hex conversion in both
 * directions and the random fill sit alongside.
 */
package app.text;

import java.security.SecureRandom;
import java.util.Random;

public class CryptoUtils {
	public static final Random random = new SecureRandom();

	public static byte[] prependRandomBytes(byte[] arr) {
		byte[] r = new byte[4];
		fillRandomBytes(r);
		byte[] dst = new byte[arr.length + 4];
		System.arraycopy(r, 0, dst, 0, 4);
		System.arraycopy(arr, 0, dst, 4, arr.length);
		return dst;
	}

	public static String toHexUpper(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		int len = bytes.length;
		StringBuffer hex = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			// Bytes below 16 get a leading zero so every byte takes two digits, e.g. 10 becomes
			// "0A".
			if ((bytes[i] & 0xff) < 16) {
				hex.append('0');
			}
			hex.append(Integer.toHexString(bytes[i] & 0xff));
		}
		return hex.toString().toUpperCase();
	}

	public static String xorEncode(byte[] str, byte[] key) {
		int len = str.length;
		StringBuffer res = new StringBuffer(len * 2);
		// The key needs at least eight bytes, since index 7 seeds the chain and i % 8 cycles
		// through the rest. Each output adds the previous input byte back after the XOR.
		byte b0 = key[7];
		for (int i = 0; i < len; i++) {
			byte src = str[i];
			byte b2 = (byte) ((key[i % 8] ^ src) + b0);
			res.append((char) b2);
			b0 = src;
		}
		res.delete(0, 4);
		return res.toString();
	}

	public static byte[] xorDecodeToBytes(String str, byte[] salt) {
		byte b0 = salt[7];
		byte[] arr = new byte[str.length()];
		for (int i = 0; i < str.length(); i++) {
			arr[i] = (byte) str.charAt(i);
		}
		byte[] bytes = prependRandomBytes(arr);
		int len = bytes.length;
		byte[] res = new byte[len];
		for (int i2 = 0; i2 < len; i2++) {
			b0 = (byte) ((bytes[i2] - b0) ^ salt[i2 % 8]);
			res[i2] = b0;
		}
		return res;
	}

	public static byte[] hexToBytes(String str) {
		if (str == null || str.length() < 2) {
			return null;
		}
		// An odd trailing character is ignored.
		int len = str.length() / 2;
		byte[] res = new byte[len];
		for (int i = 0; i < len; i++) {
			res[i] = (byte) Integer.parseInt(str.substring(i * 2, (i * 2) + 2), 16);
		}
		return res;
	}

	public static void fillRandomBytes(byte[] bytes) {
		int offset = 0;
		int len = bytes.length;
		while (offset < len) {
			int number = random.nextInt();
			int n = Math.min(len - offset, 4);
			while (true) {
				int n2 = n - 1;
				if (n > 0) {
					bytes[offset] = (byte) number;
					number >>= 8;
					offset++;
					n = n2;
				} else {
					break;
				}
			}
		}
	}
}
