package lorvavia.core;

import AlvoVik.IPlatformAccessor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptography of the LorvaVia protocols: the SRP-6a exchange (client public value, session
 * key and the two proofs), hashing to hex, HMAC, RSA encryption of values sent to the server, the
 * key derivation and encryption of the stored key data.
 */
public final class CryptoUtils2 {
    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_LENGTH = 32;

    private CryptoUtils2() {
    }

    // SRP-6a

    /** A = g^a mod N, as hex. */
    public static String computeClientPublic(BigInteger a, String generatorHex, String modulusHex) {
        BigInteger n = new BigInteger(modulusHex, 16);
        BigInteger g = new BigInteger(generatorHex, 16);
        return g.modPow(a, n).toString(16);
    }

    /**
     * The session key K = H(S), where S = (B - k * g^x) ^ (a + u * x) mod N, u = H(A | B),
     * x = H(salt | H(user ":" password)) and k = H(N | g).
     */
    public static BigInteger computeSessionKey(String user, String password, String aHex, String clientPublicHex, String salt,
                                               String modulusHex, String generatorHex, String serverPublicHex, String hashAlgorithm) {
        BigInteger n = new BigInteger(modulusHex, 16);
        BigInteger g = new BigInteger(generatorHex, 16);
        BigInteger a = new BigInteger(aHex, 16);
        BigInteger b = new BigInteger(serverPublicHex, 16);
        BigInteger u = hashToBigInteger(hashAlgorithm, new byte[][]{hexBytes(clientPublicHex), hexBytes(serverPublicHex)});
        BigInteger k = hashToBigInteger(hashAlgorithm, new byte[][]{n.toByteArray(), g.toByteArray()});
        byte[] identity = CryptoUtils.digest(hashAlgorithm, (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        BigInteger x = hashToBigInteger(hashAlgorithm, new byte[][]{hexBytes(salt), identity});
        BigInteger base = b.subtract(k.multiply(g.modPow(x, n))).mod(n);
        BigInteger s = base.modPow(a.add(u.multiply(x)), n);
        return hashToBigInteger(hashAlgorithm, new byte[][]{s.toByteArray()});
    }

    /** The client's proof M1 = H(H(N) xor H(g) | H(user) | salt | A | B | K). */
    public static BigInteger computeClientProof(String user, String password, String aHex, String clientPublicHex, String salt,
                                                String modulusHex, String generatorHex, String serverPublicHex, String hashAlgorithm,
                                                IPlatformAccessor accessor) {
        BigInteger sessionKey = computeSessionKey(user, password, aHex, clientPublicHex, salt, modulusHex, generatorHex, serverPublicHex, hashAlgorithm);
        byte[] hashN = CryptoUtils.digest(hashAlgorithm, new BigInteger(modulusHex, 16).toByteArray());
        byte[] hashG = CryptoUtils.digest(hashAlgorithm, new BigInteger(generatorHex, 16).toByteArray());
        byte[] xor = new byte[hashN.length];
        for (int i = 0; i < xor.length; i++) {
            xor[i] = (byte) (hashN[i] ^ hashG[i]);
        }
        byte[] hashUser = CryptoUtils.digest(hashAlgorithm, user.getBytes(StandardCharsets.UTF_8));
        return hashToBigInteger(hashAlgorithm, new byte[][]{xor, hashUser, hexBytes(salt), hexBytes(clientPublicHex),
                hexBytes(serverPublicHex), sessionKey.toByteArray()});
    }

    /** The proof M2 = H(A | M1 | K) the server must answer with. */
    public static BigInteger computeServerProof(String clientPublicHex, BigInteger sessionKey, BigInteger clientProof, String hashAlgorithm,
                                                IPlatformAccessor accessor) {
        return hashToBigInteger(hashAlgorithm, new byte[][]{hexBytes(clientPublicHex), clientProof.toByteArray(), sessionKey.toByteArray()});
    }

    /** Whether the server's M2 (hex) is the proof the client expects. */
    public static boolean verifyServerProof(String serverProofHex, String clientPublicHex, BigInteger sessionKey, BigInteger clientProof,
                                            String hashAlgorithm, IPlatformAccessor accessor) {
        if (serverProofHex == null) {
            return false;
        }
        BigInteger expected = computeServerProof(clientPublicHex, sessionKey, clientProof, hashAlgorithm, accessor);
        boolean valid = expected.equals(new BigInteger(serverProofHex, 16));
        if (!valid) {
            accessor.log2("LorvaVia Crypto", 3, "server proof does not match");
        }
        return valid;
    }

    // hashing

    private static byte[] digestParts(String algorithm, byte[][] parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("unknown hash algorithm " + algorithm, e);
        }
    }

    /** The hash of the parts, one after the other, as a positive number. */
    public static BigInteger hashToBigInteger(String algorithm, byte[][] parts) {
        return new BigInteger(1, digestParts(algorithm, parts));
    }

    /** The hash of the parts, one after the other, as lower case hex. */
    public static String hashToHex(String algorithm, byte[][] parts) {
        return CryptoUtils.bytesToHex(digestParts(algorithm, parts)).toLowerCase(Locale.US);
    }

    /**
     * The hash of the strings' UTF-8 bytes, one after the other, as lower case hex; the algorithm
     * is the one the server names, so an unknown one is the caller's to handle.
     */
    public static String hashStrings(String algorithm, String[] values) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        for (String value : values) {
            digest.update(value.getBytes(StandardCharsets.UTF_8));
        }
        return CryptoUtils.bytesToHex(digest.digest()).toLowerCase(Locale.US);
    }

    /** The SHA-256 of the text, as lower case hex. */
    public static String hashString(String text) {
        byte[][] parts = {text.getBytes(StandardCharsets.UTF_8)};
        return hashToHex("SHA-256", parts);
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 not available", e);
        }
    }

    /** Hex without separators or leading zeros, in lower case; "0" for zero. */
    public static String normalizeHex(String hex) {
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.US).replaceFirst("^0+", "");
        return digits.isEmpty() ? "0" : digits;
    }

    /** A challenge as the OCRA question takes it: its digits only. */
    public static String formatChallenge(String challenge) {
        return challenge.replaceAll("[^0-9]", "");
    }

    /** The value RSA-encrypted (PKCS#1) with the server's public key, as hex. */
    public static String rsaEncrypt(String value, BigInteger modulus, BigInteger exponent) {
        try {
            PublicKey key = CryptoUtils.buildRsaPublicKey(modulus, exponent);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return CryptoUtils.bytesToHex(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }

    // stored key data

    /** The PBKDF2 (HMAC-SHA1) key of the PIN and salt. */
    public static BigInteger deriveKey(boolean debug, String pin, String salt, IPlatformAccessor accessor) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(pin.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] derived = new byte[KEY_LENGTH];
        Pbkdf2Hmac.deriveKey(mac, salt.getBytes(StandardCharsets.UTF_8), KEY_ITERATIONS, derived, KEY_LENGTH);
        if (debug) {
            accessor.log2("LorvaVia Crypto", 2, "key derived");
        }
        return new BigInteger(1, derived);
    }

    /** AES-CBC encryption of the text with the derived key; the IV comes from the salt. */
    public static String encrypt(String keyHex, String plainText, String salt, IPlatformAccessor accessor) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(keyHex), iv(salt));
        return accessor.encodeBytes(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reverses encrypt; the stored data of every algorithm version is read the same way. */
    public static String decrypt(String keyHex, String salt, String cipherText, Integer version, IPlatformAccessor accessor)
            throws GeneralSecurityException, java.io.UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(keyHex), iv(salt));
        if (version != null && version != 2) {
            accessor.log2("LorvaVia Crypto", 3, "decrypting data of algorithm version " + version);
        }
        return new String(cipher.doFinal(accessor.decodeBytes(cipherText)), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec aesKey(String keyHex) {
        return new SecretKeySpec(Arrays.copyOf(CryptoUtils.digest("SHA-256", keyHex.getBytes(StandardCharsets.US_ASCII)), 16), "AES");
    }

    private static IvParameterSpec iv(String salt) {
        return new IvParameterSpec(Arrays.copyOf(CryptoUtils.digest("SHA-256", salt.getBytes(StandardCharsets.UTF_8)), 16));
    }

    private static byte[] hexBytes(String hex) {
        return new BigInteger(hex, 16).toByteArray();
    }
}
