/*
 * Named integer codes for token kinds, each registered by its code as it is built, so fromId can
 * map a soft level back to its mask. The is... helpers compare a raw soft level against a single
 * code.
 */
package com.connection.auth2;

import java.util.Hashtable;
import java.util.Map;

import app.text.StatusResult;

public class TokenMask extends StatusResult {
    /**
     * This map must stay declared before the masks: static fields initialize in order, and each
     * constructor writes into it.
     */
    public final static Map<Integer, TokenMask> registry = new Hashtable<>();
    public static TokenMask maskNull = new TokenMask(-1, "NULL");
    public static TokenMask maskPwd = new TokenMask(0, "PWD");
    public static TokenMask maskSoft = new TokenMask(2, "SOFT");
    public static TokenMask maskPermanent = new TokenMask(4, "PERMANENT");
    public static TokenMask maskSst = new TokenMask(0x80, "SST");
    public static TokenMask maskTst = new TokenMask(0x100, "TST");
    public static TokenMask maskZenith = new TokenMask(0x400, "ZENITH_KEY");
    /**
     * The token masks of a failed login (AuthConfig.getTokenMask): the primary or the secondary
     * token failed. Placeholders until the server's are known; they collide with no soft level.
     */
    public static final TokenMask PRIMARY = new TokenMask(0x1000, "PRIMARY");
    public static final TokenMask SECONDARY = new TokenMask(0x2000, "SECONDARY");

    public TokenMask(int id, String name) {
        super(id, name);
        // A later mask with the same id replaces the earlier one in the registry.
        registry.put(id, this);
    }
    
    public static boolean isPwd(int softLeve) {
        return softLeve == maskPwd.getCode();
    }
    
    public static boolean isSoft(int softLeve) {
        return softLeve == maskSoft.getCode();
    }
    
    public static boolean isPermanent(int softLeve) {
        return softLeve == maskPermanent.getCode();
    }
    
    public static boolean isSst(int softLeve) {
        return softLeve == maskSst.getCode();
    }
    
    public static boolean isTst(int softLeve) {
        return softLeve == maskTst.getCode();
    }
    
    /**
     * A null or unregistered id gives maskNull; for example, fromId(0x100) gives maskTst.
     */
    public static TokenMask fromId(Integer protocol) {
        return protocol != null && registry.containsKey(protocol) ? registry.get(protocol) : maskNull;
    }
}
