// A plain stand-in for the broker's server (not the real one): the server's side of the app's
// own secure connect (app/fix/SecureLoginMessage, SecureMessageParser, SecureSessionHandler and
// com/connection/jauthentication/crypt), driven through the app's own crypto classes.
package server;

import app.text.CommonUtils2;
import app.text.Logger;

import com.connection.auth2.ByteArrayUtils;
import com.connection.jauthentication.crypt.CipherAlgorithm;
import com.connection.jauthentication.crypt.CipherCodec;
import com.connection.jauthentication.crypt.CipherFactory;
import com.connection.jauthentication.crypt.CipherStatus;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * One client's secure connect. The hello (532) brings the client's random and its DH public
 * value (g=2 and the app's 1024-bit prime); the answer (533) brings the server's random, its DH
 * public value, the signature and the certificate chain. Both sides then derive the key block
 * with the app's PRF (CipherAlgorithm.prf), and each message goes through the app's
 * AES-128-CBC + HMAC-SHA1 codec (AesHmacCipher) with the IV chained per direction.
 * AesHmacCipher takes the client's halves of the key block (client to server key, IV and MAC key
 * for encrypting, server to client ones for decrypting); the server hands it the key block with
 * the two directions swapped, so that it encrypts with kb[16..32], IV kb[48..64], MAC kb[84..104]
 * and decrypts with kb[0..16], IV kb[32..48], MAC kb[64..84].
 */
public final class SecureConnect {
    public static final int HELLO = 532;
    public static final int START = 533;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Logger LOGGER = new ServerLogger("crypto: ");

    private final String m_start;
    private final CipherCodec m_encryptor;
    private final CipherCodec m_decryptor;

    /**
     * Answers the text of a hello after its 8-byte header:
     * "version;532;flags;requestedVersion;b64(client random);b64(DH public value);".
     */
    public static SecureConnect answer(String hello) throws CertificateEncodingException {
        String[] fields = hello.split(";");
        if (fields.length < 6 || !String.valueOf(HELLO).equals(fields[1])) {
            throw new IllegalArgumentException("not a secure hello: " + fields.length + " fields");
        }
        byte[] clientRandom = Base64.getDecoder().decode(fields[4]);
        BigInteger clientPublic = new BigInteger(1, Base64.getDecoder().decode(fields[5]));
        return new SecureConnect(fields[0], clientRandom, clientPublic, CertificateChain.get());
    }

    private SecureConnect(String version, byte[] clientRandom, BigInteger clientPublic, CertificateChain chain)
            throws CertificateEncodingException {
        BigInteger prime = CipherAlgorithm.prime;
        if (clientRandom.length != 32 || clientPublic.compareTo(BigInteger.ONE) <= 0
                || clientPublic.compareTo(prime.subtract(BigInteger.ONE)) >= 0) {
            throw new IllegalArgumentException("the hello's random or DH public value is out of range");
        }
        byte[] serverRandom = new byte[32];
        RANDOM.nextBytes(serverRandom);
        BigInteger secret = new BigInteger(256, RANDOM);
        BigInteger serverPublic = CipherAlgorithm.generator.modPow(secret, prime);

        // as CipherAlgorithm.generatePreMasterSecret, generateMasterSecret and keyExpansion
        byte[] preMaster = ByteArrayUtils.stripLeadingZeros(clientPublic.modPow(secret, prime).toByteArray());
        byte[] master = new byte[48];
        byte[] keyBlock = new byte[104];
        if (!CipherAlgorithm.prf(preMaster, ascii("master secret"), clientRandom, serverRandom, master)
                || !CipherAlgorithm.prf(master, ascii("key expansion"), clientRandom, serverRandom, keyBlock)) {
            throw new IllegalStateException("the PRF failed");
        }
        CipherAlgorithm serverSide = new CipherAlgorithm(null, LOGGER);
        serverSide.keyBlock = swapDirections(keyBlock);
        serverSide.status = CipherStatus.success;
        m_encryptor = CipherFactory.createCodec(serverSide, true, LOGGER);
        m_decryptor = CipherFactory.createCodec(serverSide, false, LOGGER);

        StringBuilder start = new StringBuilder(version).append(';').append(START).append(';');
        start.append(base64(serverRandom)).append(';');
        start.append(base64(CommonUtils2.resizeBytes(ByteArrayUtils.stripLeadingZeros(serverPublic.toByteArray()), 128))).append(';');
        start.append(base64(chain.getSignature())).append(';');
        start.append(chain.getCertificates().size()).append(';');
        for (X509Certificate certificate : chain.getCertificates()) {
            start.append(base64(certificate.getEncoded())).append(';');
        }
        m_start = start.toString();
    }

    /** The answer as the app's MessageParser frames it: "#%#%", the big-endian length of the rest, the text. */
    public byte[] startFrame() {
        byte[] text = ascii(m_start);
        byte[] frame = new byte[8 + text.length];
        System.arraycopy(ascii("#%#%"), 0, frame, 0, 4);
        for (int i = 0; i < 4; i++) {
            frame[4 + i] = (byte) (text.length >>> (24 - 8 * i));
        }
        System.arraycopy(text, 0, frame, 8, text.length);
        return frame;
    }

    /** The base64 text for tag 91 of a message to the client. */
    public String encrypt(String message) {
        String secure = m_encryptor.encrypt2(message);
        if (secure == null) {
            throw new IllegalStateException("cannot encrypt a message");
        }
        return secure;
    }

    /** The message in the base64 text of the client's tag 91; SecurityException if it does not decrypt. */
    public byte[] decrypt(String secureData) {
        byte[] plain = m_decryptor.decrypt2(secureData);
        if (plain == null) {
            throw new SecurityException("the client's message does not decrypt (wrong key, IV or MAC)");
        }
        return plain;
    }

    /** kb with the client to server and the server to client key, IV and MAC key swapped. */
    private static byte[] swapDirections(byte[] keyBlock) {
        byte[] swapped = keyBlock.clone();
        swap(keyBlock, swapped, 0, 16, 16);
        swap(keyBlock, swapped, 32, 48, 16);
        swap(keyBlock, swapped, 64, 84, 20);
        return swapped;
    }

    private static void swap(byte[] from, byte[] to, int first, int second, int length) {
        System.arraycopy(from, first, to, second, length);
        System.arraycopy(from, second, to, first, length);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
