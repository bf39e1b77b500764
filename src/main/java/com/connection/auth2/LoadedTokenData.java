/*
 * Immutable record of a stored session token: its type, raw bytes, time stamp, flag bits and
 * resume parameters. The id is stored only as the output of CommonUtils2.encryptToHex with a
 * class-wide key, and getId runs decryptHex on every call. Each copying method goes through the
 * full constructor, which converts the id again. The with... methods return new instances and
 * leave this one unchanged.
 */
package com.connection.auth2;

import java.util.Arrays;
import java.util.Date;

import app.text.CommonUtils2;
import utils.StringUtils;
import utils.DateFormats;

public class LoadedTokenData {
    /**
     * A single key shared by every instance, created when the class loads; every hashedId depends
     * on it.
     */
    public static final byte[] keyBytes = StringUtils.generateKey();
    public final String hashedId;
    public final TokenByteData data;
    public final XYZSessionTokenType type;
    public final long timeStamp;
    public final long flags;
    public final String resumeParams;
    
    /**
     * The shorter constructors default timeStamp to 0, flags to 0 and resumeParams to an empty
     * string.
     */
    public LoadedTokenData(String id, TokenByteData data, XYZSessionTokenType type) {
        this(id, data, type, 0);
    }
    
    public LoadedTokenData(String id, TokenByteData data, XYZSessionTokenType type, long timeStamp) {
        this(id, data, type, timeStamp, 0, "");
    }
    
    public LoadedTokenData(String id, TokenByteData data, XYZSessionTokenType type, long timeStamp,
                           String resumeParams) {
        this(id, data, type, timeStamp, 0, resumeParams);
    }
    
    public LoadedTokenData(String id, TokenByteData data, XYZSessionTokenType type, long timeStamp,
                           long flags, String resumeParams) {
        this.hashedId = CommonUtils2.encryptToHex(id, keyBytes);
        this.data = data;
        this.type = type;
        this.timeStamp = timeStamp;
        this.flags = flags;
        this.resumeParams = resumeParams;
    }
    
    static public LoadedTokenData createEmpty(XYZSessionTokenType type) {
        return new LoadedTokenData("", TokenByteData.EMPTY, type);
    }
    
    /**
     * ORs in the flag value 8, so flags 1 become 9; all other fields are copied.
     */
    public static LoadedTokenData withFlagSet(LoadedTokenData data) {
        return new LoadedTokenData(data.getId(), data.getData(), data.getType(),
                          data.getTimeStamp(), data.getFlags() | 8L,
                          data.getResumeParams());
    }
    
    /**
     * Example: flags 9 become 1, and flags 1 stay 1.
     */
    public static LoadedTokenData withFlagCleared(LoadedTokenData data) {
        // Masks out bit 8, leaving it cleared whether or not it was set.
        return new LoadedTokenData(data.getId(), data.getData(), data.getType(),
                          data.getTimeStamp(), data.getFlags() & ~8L,
                          data.getResumeParams());
    }
    
    public TokenByteData getData() {
        return data;
    }
    
    /**
     * A copy stamped with the current wall-clock time in milliseconds; flags and resume parameters
     * are kept.
     */
    public LoadedTokenData withNewTimeStamp() {
        return new LoadedTokenData(getId(), data, type, System.currentTimeMillis(), flags, resumeParams);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
    
        LoadedTokenData that = (LoadedTokenData) o;
        // Ids are compared after decryption and data by byte content, so instances built from
        // separate TokenByteData objects with the same bytes still compare equal.
        return CommonUtils2.equalObjects(type, that.type) &&
                flags == that.flags &&
                timeStamp == that.timeStamp &&
                CommonUtils2.equalStrings(getId(), that.getId()) &&
                Arrays.equals(getData().getBytes(), that.getData().getBytes()) &&
                CommonUtils2.equalStrings(resumeParams, that.resumeParams);
    }
    
    public boolean hasValidId() {
        return CommonUtils2.isEmptyText(getId());
    }

    public long getFlags() {
        return flags;
    }
    
    public boolean hasTokenFlag() {
        return XYZSessionToken.hasRemoveFlag(flags);
    }
    
    public String getResumeParams() {
        return resumeParams;
    }
    
    public long getTimeStamp() {
        return timeStamp;
    }
    
    public XYZSessionTokenType getType() {
        return type;
    }
    
    public String getId() {
        return CommonUtils2.decryptHex(hashedId, keyBytes);
    }
    
    /**
     * A set fallback flag selects FALLBACK encryption and otherwise NATIVE_API; the payload is the
     * token's raw bytes.
     */
    public EncryptedPayload toKeyMaterial() {
        final EncryptionType fallbackType =
                XYZSessionToken.hasFallbackFlag(flags) ? EncryptionType.FALLBACK : EncryptionType.NATIVE_API;
    
        return EncryptedPayload.create(getData().getBytes(), fallbackType);
    }
    
    @Override
    public String toString() {
        // Flags and the time stamp appear only when they are non-zero.
        return "LoadedTokenData:" + type + " " + data +
                (flags != 0 ? XYZSessionToken.describeFlags(flags) : "") +
                (timeStamp != 0 ? " time-stamp=" + DateFormats.formatDateTime(new Date(timeStamp)): "");
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the fields that equals compares, leaving out resumeParams, so equal
        // objects still get equal hash codes.
        return type.hashCode() +
                Long.valueOf(flags).hashCode() +
                Long.valueOf(timeStamp).hashCode() +
                CommonUtils2.nullToEmpty(getId()).hashCode() +
                Arrays.hashCode(getData().getBytes());
    }
}
