/*
 * Static helpers for session tokens: a short SHA-1 hex fingerprint of a number, and conversion of
 * a token to another token type. convertToken picks a hardware string for the target type from the
 * getters below, hands it with the source token to AlertController.generateToken and wraps the
 * result in a new token. Failures yield null rather than an exception.
 */
package com.connection.auth2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.math.BigInteger;
import app.text.Logger;
import utils.AppConfig;

public class AuthTokenUtilities {
    public static final Logger LOG = new utils.Logger("AuthTokenUtilities");
    /**
     * Hashes the value's bytes and keeps only the low 32 bits of the digest, so the result is 1 to
     * 8 hex digits without leading zeros.
     */
    public static String computeSha1Hex(BigInteger bytes) {
        final MessageDigest sha1;
        try {
            final String algorythm = "SHA-1";
            sha1 = MessageDigest.getInstance(algorythm);
            // toByteArray can add a leading 0x00 sign byte, as for 255 ([0x00, 0xFF]); the bytes
            // go through ByteArrayUtils.stripLeadingZeros before hashing.
            sha1.update(ByteArrayUtils.stripLeadingZeros(bytes.toByteArray()));
            int resultValue = new BigInteger(1, sha1.digest()).intValue();
            return Integer.toHexString(resultValue);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException("should never happen");
        }
    }

    /** gets the hardware info string and then converts an existing token into a token of the hdwId.
     *
     * @param fromToken - source token
     * @param toTypeName - result token type
     * @return the converted token
     */
    public static XYZSessionToken convertToken(XYZSessionToken fromToken, XYZSessionTokenType toTypeName) {
        
        XYZSessionToken value = fromToken;
        if (value == null || toTypeName == null || toTypeName.equals(value.getType())) {
            return value;

        } else {
            // a zenith key is never converted into another token type
            if (value.getType() == XYZSessionTokenType.ZENITH_KEY) {
                LOG.warning("Trying to produce " + toTypeName + " from " + value.getType());
                return null;
            }
        }

        String exIdOld;
        // The target type decides the hardware string: empty for SOFT_TOKEN, the hardware id for
        // PERM_TOKEN, and the hardware id plus the TST suffix for both TST types; any other target
        // yields null.
        switch (toTypeName) {
            case SOFT_TOKEN:
               exIdOld = getEmptySuffix();
               break;
            case PERM_TOKEN:
               exIdOld = getHardwareInfo();
               break;
            case TST_TOKEN:
            case TST_PIN_TOKEN:
               exIdOld = getTstHardwareInfo();
               break;

            default:
               return null;
        }

        try {
            LOG.log(String.format("Converting %s token to %s", value.getType(), toTypeName));
            BigInteger tokenOut = AlertController.generateToken(fromToken, exIdOld, toTypeName);
            value = XYZSessionToken.createWithType(tokenOut, toTypeName, 0x2L);
            if (AlertController.isDebugEnabled()) {
                LOG.log("Original: " + fromToken.describe());
                LOG.log("Converted: " + value.describe());
            }
        } catch (Exception ex) {
            LOG.err(String.format("Error Converting %s token to %s", fromToken.getType(), toTypeName), ex);
            value = null;
        }
        
        return value;
    }

    public static String getHardwareInfo() {
        return AppConfig.getInstance().getHardwareId();
    }

    public static String getEmptySuffix() {
        return "";
    }

    public static String getTstHardwareInfo() {
        return AppConfig.getInstance().getHardwareId() + XYZSessionTokenType.TST_TOKEN.hardwareInfoSuffix();
    }
}
