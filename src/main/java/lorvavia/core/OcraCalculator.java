package lorvavia.core;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OATH challenge/response (OCRA) values: the suite names the HMAC, the number of digits and the
 * inputs (counter C, question Q, PIN hash P, session S, time T), e.g.
 * "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1".
 */
public final class OcraCalculator {
    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    private OcraCalculator() {
    }

    /**
     * The response of the suite for the inputs; counter, PIN hash, session and time are hex,
     * the question is decimal for a QN suite, hex for QH and text for QA.
     */
    public static String generateOcra(String ocraSuite, String keyHex, String counter, String question, String pinHash,
                                      String sessionInformation, String timeStamp) {
        String[] parts = ocraSuite.split(":");
        String crypto = parts[1].toUpperCase(Locale.US);
        String dataInput = parts[2].toUpperCase(Locale.US);
        String macAlgorithm = crypto.contains("SHA512") ? "HmacSHA512" : crypto.contains("SHA256") ? "HmacSHA256" : "HmacSHA1";
        int codeDigits = Integer.parseInt(crypto.substring(crypto.lastIndexOf('-') + 1));

        StringBuilder message = new StringBuilder(CryptoUtils.bytesToHex(ocraSuite.getBytes(StandardCharsets.US_ASCII))).append("00");
        String[] inputs = dataInput.split("-");
        for (String input : inputs) {
            if (input.equals("C")) {
                message.append(leftPad(counter, 16));
            } else if (input.startsWith("Q")) {
                message.append(rightPad(questionHex(input.charAt(1), question), 256));
            } else if (input.startsWith("P")) {
                int length = input.contains("SHA512") ? 128 : input.contains("SHA256") ? 64 : 40;
                message.append(leftPad(pinHash, length));
            } else if (input.startsWith("S")) {
                int length = input.length() > 1 ? Integer.parseInt(input.substring(1)) * 2 : 128;
                message.append(leftPad(sessionInformation, length));
            } else if (input.startsWith("T")) {
                message.append(leftPad(timeStamp, 16));
            }
        }

        byte[] hash = hmac(macAlgorithm, CryptoUtils.hexToBytes(keyHex), CryptoUtils.hexToBytes(message.toString()));
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return leftPad(Integer.toString(binary % DIGITS_POWER[codeDigits]), codeDigits);
    }

    private static String questionHex(char format, String question) {
        if (format == 'N') {
            return new BigInteger(question, 10).toString(16).toUpperCase(Locale.US);
        }
        if (format == 'A') {
            return CryptoUtils.bytesToHex(question.getBytes(StandardCharsets.US_ASCII));
        }
        return question;
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }

    private static String leftPad(String value, int length) {
        String text = value == null ? "" : value;
        StringBuilder padded = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            padded.append('0');
        }
        return padded.append(text).toString();
    }

    private static String rightPad(String value, int length) {
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < length) {
            padded.append('0');
        }
        return padded.toString();
    }
}
