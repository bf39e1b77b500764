/*
 * Hex, byte and digest helpers for key and challenge handling. hashSeamlessChallenge chains
 * utf8ToHex, hexToBytes and stripLeadingZero before a SHA-1 via CryptoUtils2. digest also strips
 * leading zero bytes before hashing. The padding, XOR and RSA helpers stand alone, and no state is
 * shared.
 */
package lorvavia.core;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import lombok.SneakyThrows;

public final class CryptoUtils {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Appends the algoCode hex to the challenge hex and converts the result to bytes. Leading zero
     * bytes are dropped, including any sign byte hexToBytes adds, and the rest is hashed with
     * SHA-1.
     */
    public static String hashSeamlessChallenge(String challengeHex, String algoCode) throws NoSuchAlgorithmException {
        String algoHex = CryptoUtils2.normalizeHex(utf8ToHex(algoCode));
        String digestInput = CryptoUtils2.normalizeHex(challengeHex) + algoHex;
        byte[] digestBytes = stripLeadingZero(hexToBytes(digestInput));
        return CryptoUtils2.hashToHex("SHA-1", new byte[][]{digestBytes});
    }

    /**
     * Goes through BigInteger, so leading zero digits are lost and a sign byte may be added:
     * "00ab" gives [0xAB], while "ff" gives [0x00, 0xFF]. Empty or non-hex input throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String s) {
        BigInteger bigInt = new BigInteger(s, 16);
        return bigInt.toByteArray();
    }

    public static String utf8ToHex(String s) {
        byte[] asUtf8 = s.getBytes(StandardCharsets.UTF_8);
        BigInteger bigInt = new BigInteger(1, asUtf8);
        // Yields at least 40 hex digits, zero-padded on the left: a 3-byte input gives 34 zeros
        // then 6 digits. Longer results are not truncated.
        return String.format("%040x", bigInt);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for(int j = 0; j < bytes.length; ++j) {
            int v = bytes[j] & 255;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 15];
        }

        // The table is uppercase and the result is lowercased, so [0x0A, 0xFF] gives "0aff".
        return (new String(hexChars)).toLowerCase();
    }

    public static PublicKey buildRsaPublicKey(BigInteger modulus, BigInteger exponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
        String RSA = "RSA";
        KeyFactory kf = KeyFactory.getInstance(RSA);
        return kf.generatePublic(keySpec);
    }

    /**
     * SneakyThrows lets NoSuchAlgorithmException escape undeclared. Leading zero bytes are
     * stripped first, so [0x00, 0x01] and [0x01] hash the same.
     */
    @SneakyThrows
    public static byte[] digest(String algoCode, byte[] paramData) {
        byte[] data = stripLeadingZero(paramData);

        MessageDigest md = MessageDigest.getInstance(algoCode);
        md.update(data);
        return md.digest();
    }

    // Left-pads with zero bytes up to a multiple of 16
    public static byte[] padToBlock16(byte[] paramArrayOfByte)  {
        // Aligned input, an empty array included, is returned as the same instance.
        if (paramArrayOfByte.length % 16 == 0) return paramArrayOfByte;

        // Length 20 gives 20 + 16 - 4 = 32 bytes: 12 zero bytes, then the data at indices 12 to
        // 31.
        int severalBlocks = paramArrayOfByte.length + 16 - paramArrayOfByte.length % 16;
        byte[] paddedResult = new byte[severalBlocks];
        int padding = severalBlocks - paramArrayOfByte.length;
        int written = padding;

        for(int i = 0; i < paramArrayOfByte.length; ++i) {
            paddedResult[written] = paramArrayOfByte[i];
            ++written;
        }

        for(--padding; padding > -1; --padding) {
            paddedResult[padding] = 0;
        }

        return paddedResult;
    }

    /**
     * Returns the same array when it is empty or starts non-zero; an all-zero array becomes empty.
     */
    public static byte[] stripLeadingZero(byte[] data) {
        if (data.length == 0) {
            return data;
        } else if (data[0] != 0) {
            return data;
        } else {
            int start = 1;

            int dataLength;
            for(dataLength = data.length; start < dataLength && data[start] == 0; ++start) {
            }

            int newLength = dataLength - start;
            byte[] withoutZeros = new byte[newLength];
            System.arraycopy(data, start, withoutZeros, 0, withoutZeros.length);
            return withoutZeros;
        }
    }

    /**
     * len must not exceed either input's length or indexing throws.
     */
    public static byte[] xorBytes(byte[] a, byte[] b, int len) {
        byte[] xored = new byte[len];

        for(int i = 0; i < xored.length; ++i) {
            xored[i] = (byte)(a[i] ^ b[i]);
        }

        return xored;
    }

}
