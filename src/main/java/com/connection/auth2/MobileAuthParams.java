/*
 * Mutable, chainable bag of login settings. It holds the auth flag bits that say which tokens the
 * login carries, the token types asked to be published, the types to keep, the server protocol, an
 * error, resume parameters and a session name. The boolean queries test single bits of authFlags,
 * or TokenMask codes within publishRequest. buildRejoinParams separately turns stored tokens and
 * the current session key into a signed JSON string of resume parameters.
 */
package com.connection.auth2;

import app.text.AuthError;
import java.math.BigInteger;
import app.text.Log2;
import app.fix.FixMessageBase;
import org.json.JSONArray;
import org.json.JSONObject;
import utils.StringUtils;

public class MobileAuthParams {
    
    /**
     * Says how messageBytes are framed; only PLAIN_BYTES reports that the header and the total
     * message length are absent.
     */
    public enum XYZAuthMessageType {
        @Deprecated
        KSMAG_ENCODED,
        PLAIN_BYTES {
            @Override
            public boolean missingHeaderAndTotalMsgLength() {
                return true;
            }
        };
        
        public boolean missingHeaderAndTotalMsgLength() {
            return false;
        }
    }
    
    public byte[] messageBytes;
    public XYZAuthMessageType messageType;
    
    public TifItem range;
    public long authFlags;
    /**
     * A bit set of TokenMask codes naming the token types to publish.
     */
    public long publishRequest;
    public AuthenticationHandler2.AuthConfig protocol;
    public AuthError error;
    public String resumeParams;
    public String sessionName;
    
    /**
     * Long.MAX_VALUE means no keep request was set; hasKeepTokens and toString test for exactly
     * this value.
     */
    public long keepTokens = Long.MAX_VALUE;
    
    /**
     * Example: formatRange(10, 20) gives "10..20".
     */
    public static String formatRange(int low, int high) {
        return String.format("%s..%s", low, high);
    }

    /**
     * Returns null when the list is empty, there is no session key, no token qualifies, or the
     * JSON cannot be built. One challenge (time stamp and nonce) is made up front, shared by every
     * token response and written once under "challenge", giving
     * {"challenge":{"t":...,"rnd":hex},"tokens":[{"type":name,"resp":hex}]}.
     */
    public static String buildRejoinParams(long authFlag, LoadedTokenDataList tokens) {
        
        if (StringUtils.isEmpty(tokens)) {
            return null;
        }
        BigInteger sessionKey = AlertController.getSessionKey();
        if (sessionKey == null) {
            return null;
        }
        JSONArray signedTokens = new JSONArray();
        SingleStepStChallenge ssChallenge = SingleStepStChallenge.create();
        
        for (LoadedTokenData token : tokens.values()) {
            final XYZSessionTokenType tokenType = token.getType();
            
            // Of the token types, only SOFT_TOKEN and PERM_TOKEN are marked as resume-applicable.
            if (!tokenType.resumeApplicable()) {
                continue;
            }
            
            // A token counts only when every bit of its login mask is set in authFlag:
            // PERM_TOKEN's mask 2 passes with authFlag 3 (3 & 2 = 2) but not with authFlag 1 (1 &
            // 2 = 0).
            long tokenLoginCustomMask = tokenType.loginCustomMaskId();
            if ((tokenLoginCustomMask & authFlag) != tokenLoginCustomMask) {
                continue;
            }

            JSONObject tokenSigned = null;
            try {
                // The token bytes are signed with the session key and then combined with the
                // shared challenge.
                BigInteger signedToken = ByteArrayUtils.buildSignedValue(token.getData().getBytes(), sessionKey);
                BigInteger tokenPair = SingleStepResponseBuilder.build(signedToken, ssChallenge.getTimestamp(),
                                                                  ssChallenge.getNonce());

                tokenSigned = new JSONObject();
                tokenSigned.put("type", tokenType.tokenName());
                tokenSigned.put("resp", tokenPair.toString(16));
            } catch (Exception ex) {
                Log2.logErrorWithCause("failed to hash rejoin auth parameters", ex);
            }
            
            // tokenSigned is still null when signing or JSON building threw, so only that token is
            // left out.
            if (tokenSigned != null) {
                signedTokens.put(tokenSigned);
            }
        }
        
        // When no token qualified or was signed, there are no rejoin parameters at all.
        if (signedTokens.length() == 0) {
            return null;
        }
        
        JSONObject response = new JSONObject();
        JSONObject challenge = new JSONObject();
        try {
            challenge.put("t", ssChallenge.getTimestamp());
            // The nonce is read as an unsigned number, so its hex form never carries a minus sign.
            challenge.put("rnd", new BigInteger(1, ssChallenge.getNonce()).toString(16));
            
            response.put("challenge", challenge);
            response.put("tokens", signedTokens);
        } catch (Exception ex) {
            // A JSON failure here discards the whole result and returns null.
            Log2.logErrorWithCause("failed to hash rejoin auth parameters", ex);
            response = null;
        }
        return response == null ? null : response.toString();
    }

    public MobileAuthParams setPublishRequest(long reason) {
        this.publishRequest = reason;
        return this;
    }

    /**
     * Each publish check needs every bit of its mask code: PST 4, ST 2, TST 0x100; for example,
     * publishRequest 6 requests both ST and PST.
     */
    public boolean isPstRequested() {
        return (publishRequest & TokenMask.maskPermanent.getCode()) == TokenMask.maskPermanent.getCode();
    }

    public boolean isStRequested() {
        return (publishRequest & TokenMask.maskSoft.getCode()) == TokenMask.maskSoft.getCode();
    }

    public boolean isTstRequested() {
        return (publishRequest & TokenMask.maskTst.getCode()) == TokenMask.maskTst.getCode();
    }

    public MobileAuthParams setMessage(byte[] message, XYZAuthMessageType messageType) {
        this.messageBytes = message;
        this.messageType = messageType;
        return this;
    }
    
    public MobileAuthParams setResumeParams(String resumeParams) {
        this.resumeParams = resumeParams;
        return this;
    }
    
    public String getResumeParams() {
        return this.resumeParams;
    }
    
    /**
     * True for protocol version 38 or higher; false when there is no protocol.
     */
    public boolean supportsNewProtocol() {
        return protocol != null && protocol.getVersion() >= 38;
    }
    
    public long getKeepTokens() {
        return this.keepTokens;
    }
    
    public MobileAuthParams setKeepTokens(long keepTokens) {
        this.keepTokens = keepTokens;
        return this;
    }
    
    public MobileAuthParams setSessionName(String sessionName) {
        this.sessionName = sessionName;
        return this;
    }
    
    public String getSessionName() {
        return sessionName;
    }
    
    public boolean supportsExtendedVersion() {
        return this.protocol != null && FixMessageBase.isProtocolAtLeast(this.protocol.getVersion());
    }

    /**
     * The authFlags bits are 1 soft token, 2 permanent soft token, 4 TwsRo, 8 API info, 0x10 touch
     * soft token, 0x20 TST based on PIN and 0x40 Zenith.
     */
    public boolean isTstBasedOnPin() {
        return (authFlags & 0x20L) == 0x20L;
    }

    public MobileAuthParams setRange(TifItem range) {
        this.range = range;
        return this;
    }
    
    public MobileAuthParams setProtocol(AuthenticationHandler2.AuthConfig protocol) {
        this.protocol = protocol;
        return this;
    }

    public byte[] getMessageBytes() {
        return messageBytes;
    }
    
    public XYZAuthMessageType getMessageType() {
        return messageType;
    }
    
    public long getAuthFlags() {
        return authFlags;
    }

    public MobileAuthParams setAuthFlags(long authFlags) {
        this.authFlags = authFlags;
        return this;
    }

    /**
     * Maps the protocol's soft level to its registered mask; an unknown level or a missing
     * protocol gives maskNull.
     */
    public TokenMask getTokenMask() {
        return protocol != null ? TokenMask.fromId(protocol.getSoftLevel()) : TokenMask.maskNull;
    }

    /**
     * Null when there is no range; otherwise the range's low and high as written by formatRange.
     */
    public String getRangeText() {
        return range == null ? null : formatRange(range.getLow(), range.getHigh());
    }
    
    public AuthenticationHandler2.AuthConfig getProtocol() {
        return this.protocol;
    }
    
    public MobileAuthParams setError(AuthError error) {
        this.error = error;
        return this;
    }
    
    public AuthError getError() {
        return error;
    }
    
    public final boolean hasApiInfoToken() {
        return (authFlags & 8L) == 8L;
    }
    public boolean hasAnyAuthFlag() {
        return authFlags != 0;
    }

    /**
     * True only for exactly 2, the permanent-soft-token bit alone; any extra bit makes it false.
     */
    public boolean isSoftTokenOnly() {
        return authFlags == 2L;
    }

    /**
     * 16 is the touch-soft-token bit alone, and 48 adds the PIN bit 0x20; any other bit makes it
     * false.
     */
    public boolean isTstOnly() {
        return authFlags == 16L || authFlags == 48L;
    }
    
    public boolean hasSoftToken() {
        return (authFlags & 1L) == 1L;
    }
    
    public final boolean hasPermSoftToken() {
        return (authFlags & 2L) == 2L;
    }
    
    public boolean hasPublishRequest() {
        return publishRequest != 0;
    }
    
    /**
     * 0x10 is the touch-soft-token bit, the same bit that isTstOnly tests.
     */
    public boolean hasTouchSoftToken() {
        return (authFlags & 0x10L) == 0x10L;
    }
    
    public final boolean hasTwsRoToken() {
        return (authFlags & 4L) == 4L;
    }
    
    public boolean hasZenithToken() {
        return (authFlags & 0x40L) == 0x40L;
    }
    
    /**
     * Ignores the bits 4, 8 and 0x20, so authFlags 8 still count as password only.
     */
    public boolean isPasswordOnly() {
        return !hasSoftToken() && !hasPermSoftToken() && !hasTouchSoftToken() && !hasZenithToken();
    }
    
    /**
     * Adds the ST code 2 and leaves the other requested bits as they are.
     */
    public void requestSoftTokenPublish() {
        this.publishRequest |= TokenMask.maskSoft.getCode();
    }
    
    public long getPublishRequest() {
        return publishRequest;
    }
    
    /**
     * False whenever keepTokens holds Long.MAX_VALUE, even if that value was set explicitly.
     */
    public boolean hasKeepTokens() {
        return keepTokens != Long.MAX_VALUE;
    }

    /** The capability the client announces with this login (the secure features). */
    public ClientCapability capability;
    /** The hashes of the session tokens this login offers, by token type. */
    public java.util.Map<XYZSessionTokenType, String> sessionTokenHashes;
    /** The challenge of the login, when the server sent one; no message carries it yet. */
    public String challenge;
    /** Authentication is switched off for this login; no message carries it yet. */
    public boolean authDisabled;
    /** The server requires a soft token for this login; no message carries it yet. */
    public boolean softTokenRequired;
    /** The token the user prefers for this login; no message carries it yet. */
    public String preferredToken;

    public void setCapability(ClientCapability capability) {
        this.capability = capability;
    }

    public void setSessionTokenHashes(java.util.Map<XYZSessionTokenType, String> sessionTokenHashes) {
        this.sessionTokenHashes = sessionTokenHashes;
    }

    public String getPreferredToken() {
        return preferredToken;
    }

    public String getChallenge() {
        return challenge;
    }

    public boolean isAuthDisabled() {
        return authDisabled;
    }

    public boolean isSoftTokenRequired() {
        return softTokenRequired;
    }

    /**
     * Builds a one-line description: the flag names or "PWD auth", then publish requests,
     * keep-token types, protocol, error and resume parameters. For example, authFlags 3 with
     * publishRequest 4 starts "MobileAuthParams[(3):hasSofToken, hasPermSofToken,|requested to
     * Publish(4):PST" before any later parts.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        
        boolean auth = hasAnyAuthFlag();
        if (auth) {
            result.append(String.format("(%s):", authFlags));
            if (hasSoftToken()) {
                result.append("hasSofToken");
            }
            
            if (hasPermSoftToken()) {
                result.append(result.length() > 0 ? ", " : "").append("hasPermSofToken");
            }
            
            if (hasTwsRoToken()) {
                result.append(result.length() > 0 ? ", " : "").append("hasTwsRoToken");
            }
            
            if (hasApiInfoToken()) {
                result.append(result.length() > 0 ? ", " : "").append("hasApiInfoToken");
            }
            
            if (hasTouchSoftToken()) {
                result.append(result.length() > 0 ? ", " : "").append("hasTouchSoftToken");
            }
            
            if (isTstBasedOnPin()) {
                result.append(result.length() > 0 ? ", " : "").append("tstBasedOnPin");
            }
            
            if (hasZenithToken()) {
                result.append(result.length() > 0 ? ", " : "").append("hasZenithToken");
            }
            
        } else {
            result.append("PWD auth");
        }
        
        // Publish types are listed in the order TST, ST, PST, separated by semicolons.
        if (publishRequest > 0) {
            StringBuilder publishTokenTypes = new StringBuilder();
            if (isTstRequested()) {
                publishTokenTypes.append("TST");
            }
            if (isStRequested()) {
                publishTokenTypes.append(publishTokenTypes.length() > 0 ? ";" : "").append("ST");
            }
            if (isPstRequested()) {
                publishTokenTypes.append(publishTokenTypes.length() > 0 ? ";" : "").append("PST");
            }
            result.append(result.length() > 0 ? ",|" : "");

            result.append(String.format("requested to Publish(%s):", publishRequest))
                  .append(publishTokenTypes);
        }
        
        // Skipped for the default value; for example, keepTokens 6 adds "|keep tokens(6):ST;PST|".
        if (keepTokens != Long.MAX_VALUE) {
            result.append("|").append(String.format("keep tokens(%s)", keepTokens));
            StringBuilder kTokenTypes = new StringBuilder();
            if ((keepTokens & TokenMask.maskSoft.getCode()) == TokenMask.maskSoft.getCode()) {
                kTokenTypes.append("ST");
            }
            if ((keepTokens & TokenMask.maskPermanent.getCode()) == TokenMask.maskPermanent.getCode()) {
                kTokenTypes.append(kTokenTypes.length() > 0 ? ";" : "").append("PST");
            }
            if ((keepTokens & TokenMask.maskTst.getCode()) == TokenMask.maskTst.getCode()) {
                kTokenTypes.append(kTokenTypes.length() > 0 ? ";" : "").append("TST");
            }
            
            result.append(kTokenTypes.length() > 0 ? ":" : "").append(kTokenTypes)
                  .append(kTokenTypes.length() > 0 ? "|" : "");
        }
        
        if (protocol != null) {
            result.append(";").append(protocol);
        }
        if (error != null) {
            result.append(";error:").append(error);
        }
        if (!StringUtils.isNotEmpty(resumeParams)) {
            result.append(";resume prams:").append(resumeParams);
        }
        return String.format("MobileAuthParams[%s]", result.toString());
    }
}
