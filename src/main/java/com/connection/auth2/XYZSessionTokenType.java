package com.connection.auth2;

import app.text.Log2;
import utils.StringUtils;

public enum XYZSessionTokenType {
    /**
     * NONE and K_IN_MEMORY use extreme values with no name, so lookups by a real id, name or mask
     * will not match them.
     */
    NONE(Integer.MAX_VALUE, Integer.MAX_VALUE, null, Long.MAX_VALUE,
         Long.MAX_VALUE, null),
    K_IN_MEMORY(Integer.MIN_VALUE, Integer.MIN_VALUE, null, Long.MIN_VALUE,
                Long.MIN_VALUE, null),
    SOFT_TOKEN(0, 0, "ST", 1L,
               TokenMask.maskSoft.getCode(), "ST", true),
    PERM_TOKEN(1, 1, "PST", 2L,
               TokenMask.maskPermanent.getCode(), "", true),
    /**
     * TST_TOKEN and TST_PIN_TOKEN share type, name and masks; only their ids, 2 and 3, differ.
     */
    TST_TOKEN(1 * 2, 7, "TST", 16L,
              TokenMask.maskTst.getCode(), "TST"),
    TST_PIN_TOKEN((1 * 2) + 1, 7, "TST", 16L,
              TokenMask.maskTst.getCode(), "TST"),
    /**
     * SST has login mask 0, so the mask test in buildRejoinParams always passes for it.
     */
    SST_TOKEN(2 * 2, 6, "SST", 0L,
              TokenMask.maskSst.getCode(), "SST"),
    ZENITH_KEY(5, 9,"ZENITH_KEY", 64L,
            TokenMask.maskZenith.getCode(), "ZENITH_KEY")
    ;
    private final String m_hardwareInfoSuffix;
    private final int m_id;
    private final int m_type;
    private final String m_name;
    private final long m_loginCustomMaskId;
    private final long m_xyzMaskId;
    private final boolean m_resumeApplicable;

    private XYZSessionTokenType(
        int id,
        int type,
        String name,
        long loginCustomMaskId,
        long xyzMaskId,
        String hardwareInfoSuffix
    ) {
        this(id, type, name, loginCustomMaskId, xyzMaskId, hardwareInfoSuffix, false);
    }

    private XYZSessionTokenType(
            int id,
            int type,
            String name,
            long loginCustomMaskId,
            long xyzMaskId,
            String hardwareInfoSuffix,
            boolean resumeApplicable
            ) {
        m_id = id;
        m_type = type;
        m_name = name;
        m_loginCustomMaskId = loginCustomMaskId;
        m_xyzMaskId = xyzMaskId;
        m_hardwareInfoSuffix = hardwareInfoSuffix;
        m_resumeApplicable = resumeApplicable;
    }
    
    /**
     * Only K_IN_MEMORY and PERM_TOKEN allow fallback encryption.
     */
    public boolean isFallbackEncryptionAllowed() {
        return this == K_IN_MEMORY || this == PERM_TOKEN;
    }
    
    public String hardwareInfoSuffix() {
        return m_hardwareInfoSuffix;
    }

    public int id() {
        return m_id;
    }

    public long loginCustomMaskId() {
        return m_loginCustomMaskId;
    }

    /** the type of authentication token
     * @return the type of authentication token
     */
    public int tokenType() {
        return m_type;
    }

    public String tokenName() {
        return m_name;
    }

    public long xyzMaskId() {
        return m_xyzMaskId;
    }
    
    /**
     * Only SOFT_TOKEN and PERM_TOKEN are built with true.
     */
    public boolean resumeApplicable() {
        return m_resumeApplicable;
    }

    /** test for a permanent token
     * @return true if this is a permanent token
     */
    public boolean isPermanentToken() {
        return this == PERM_TOKEN;
    }

    /** test for a soft token
     * @return true if this is a soft token
     */
    public boolean isSoft() {
        return this == SOFT_TOKEN;
    }

    /** test for a tst token
     * @return true if this is a tst token
     */
    public boolean isTstToken() {
        return this == TST_TOKEN || this == TST_PIN_TOKEN;
    }

    /** test for a permanent or tst token
     * @return true if this is a permanent or tst token
     */
    public boolean isPermanentOrTstToken() {
        return isTstToken() || isPermanentToken();
    }

    public boolean isZenith() {
    	return this == ZENITH_KEY;
    }
    
    /** lookup the XYZSessionTokenType enum by its id
     * @return the XYZSessionTokenType if found or null
     */
    public static XYZSessionTokenType byId(int id) {
        for (XYZSessionTokenType authTokenType: values()) {
            if (authTokenType.m_id == id) {
                return authTokenType;
            }
        }
        Log2.logError("Failed to locate XYZSessionTokenType by id" + id);
        return null;
    }

    /** lookup the XYZSessionTokenType enum by its name
     * @return the XYZSessionTokenType if found or null
     */
    public static XYZSessionTokenType byName(String xyzAuthName) {
        // Returns the first match, so "TST" always gives TST_TOKEN, never TST_PIN_TOKEN.
        for (XYZSessionTokenType authTokenType: values()) {
            if (StringUtils.equalStrings(authTokenType.tokenName(), xyzAuthName)) {
                return authTokenType;
            }
        }
        Log2.logError("Failed to locate XYZSessionTokenType by name=" + xyzAuthName);
        return null;
    }

    /**
     * Returns the first enum constant with this mask; TST_TOKEN comes before TST_PIN_TOKEN, so a
     * TST mask gives TST_TOKEN.
     */
    public static XYZSessionTokenType byXyzMaskId(long maskId) {
        for (XYZSessionTokenType authTokenType: values()) {
            if (authTokenType.m_xyzMaskId == maskId) {
                return authTokenType;
            }
        }
        Log2.logError("Failed to locate XYZSessionTokenType by xyzMaskId" + maskId);
        return null;
    }
}
