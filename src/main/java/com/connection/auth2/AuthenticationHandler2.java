package com.connection.auth2;

import app.text.AuthError;
import app.text.CommonUtils2;
import app.text.DelimitedTokenizer;
import java.math.BigInteger;
import app.text.Log2;
import app.text.Logger;
import auth.AuthToken;
import control.ErrorReason;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class defines the common behavior of the authentication handlers (i.e. client).
 *
 */
public abstract class AuthenticationHandler2 {

    public static final Logger logger = new utils.Logger("BaseAuthenticationHandler");

    public static boolean legacyMode;

    public static boolean fallbackEnabled = false;

    /**
     * Starts the authentication for the given configuration.
     *
     * @param _version Authentication protocol version
     * @param _authConfig Authentication configuration
     * @param _initialToken initial token
     * @param _mobileAuthParams requested login parameters
     * @param _isRetry retry flag
     * @param _isMandatoryPasswordSet mandatory password flag
     */
    public void startAuthentication(int _version, AuthConfig _authConfig, final BigInteger _initialToken, MobileAuthParams _mobileAuthParams, boolean _isRetry, boolean _isMandatoryPasswordSet) {
        getLogger().log("NS_AUTH_START config: " + _authConfig + ", initialToken=" + _mobileAuthParams);
        if (_authConfig.usesPassword() && !_isMandatoryPasswordSet) {
            logger.warning(String.format("Config \"%s\" said to login with pwd, but it is missing", _authConfig));
            reportRejection(ErrorReason.MISSING_PASSWORD);
            return;
        }
        if (_mobileAuthParams.isPstRequested() && !TokenMask.isPermanent(_authConfig.getSoftLevel())) {
            if (!_isRetry) {
                getLogger().err("Soft token=" + _authConfig.getSoftLevel() + " received instead of requested " + _mobileAuthParams);
                failAuthentication(AuthenticationProtocol.AuthenticationErrorCode.READ_ONLY_LOGIN_FAILED);
            } else {
                getLogger().err("Soft token=" + _authConfig.getSoftLevel() + " received instead of requested " + _mobileAuthParams
                        + " Jamming authentication to retry.");
            }
            return;
        }
        XYZSessionToken sessionToken = getToken();
        XYZSessionTokenType type;
        if (sessionToken != null) {
            type = sessionToken.getType();
        } else {
            type = null;
        }
        int softLevel = _authConfig.getSoftLevel();
        if (type != null) {
            if ((type.isSoft() || type.isPermanentToken()) && TokenMask.isTst(softLevel)) {
                getLogger().log(String.format("NS_AUTH_START config: migrating from %s to %s", type,
                        XYZSessionTokenType.TST_TOKEN), true);
                migrateToTstToken(_version, _authConfig, _initialToken);
                return;
            }
            if ((type.isTstToken() || type.isSoft()) && TokenMask.isPermanent(softLevel)) {
                getLogger().log(String.format("NS_AUTH_START config: downgrading from %s to %s", type,
                        XYZSessionTokenType.PERM_TOKEN), true);
                downgradeToPermanent(_version, _authConfig, _initialToken);
                return;
            }
            if (type.isPermanentToken() && TokenMask.isSoft(softLevel)) {
                getLogger().log(String.format("NS_AUTH_START config: migrating from %s to %s", type,
                        XYZSessionTokenType.SOFT_TOKEN), true);
                migrateToSoftToken(_version, _authConfig, _initialToken);
                return;
            }
        } else if (TokenMask.isTst(softLevel) && startFromScratch(_version, _authConfig, _initialToken)) {
            getLogger().log(String.format("NS_AUTH_START config: Started from scratch with %s and asked for Fingerprint input.",
                    XYZSessionTokenType.TST_TOKEN), true);
            return;
        }
        if (_mobileAuthParams.isTstRequested() && !TokenMask.isTst(_authConfig.getSoftLevel())) {
            if (!_isRetry) {
                getLogger().err("Soft token=" + _authConfig.getSoftLevel() + " received instead of requested " + _mobileAuthParams);
                failAuthentication(AuthenticationProtocol.AuthenticationErrorCode.TST_LOGIN_FAILED);
            } else {
                getLogger().err("Soft token=" + _authConfig.getSoftLevel() + " received instead of requested " + _mobileAuthParams
                        + " Jamming authentication to retry.");
            }
            return;
        }
        if (_isMandatoryPasswordSet && getToken() != null && _authConfig.usesPassword()) {
            getLogger().err("Interrupting session due to duplicate PWD auth requested !");
            failAuthentication(AuthenticationProtocol.AuthenticationErrorCode.DISCONNECTED_BY_CONCURRENT);
            return;
        }
        inProgress = true;
        continueAuthentication(_version, _initialToken, _authConfig);
    }

    public abstract void continueAuthentication(int _version, BigInteger _initialToken, AuthConfig _authConfig);

    public abstract Logger getLogger();

    public abstract boolean startFromScratch(int _version, AuthConfig _authConfig, BigInteger _initialToken);

    public abstract void migrateToSoftToken(int _version, final AuthConfig _authConfig, BigInteger _initialToken);

    public abstract void migrateToTstToken(int _version, AuthConfig _authConfig, BigInteger _initialToken);

    public abstract void downgradeToPermanent(int _version, AuthConfig _authConfig, BigInteger _initialToken);

    public abstract void failAuthentication(AuthenticationProtocol.AuthenticationErrorCode _errorCode);

    public static AuthConfig parseConfig(int _version, DelimitedTokenizer _st, Map<String, String> _supportedFp) {
        List<AuthToken> phase1Tokens = new ArrayList<AuthToken>();
        int pwdLevel;
        int softLevel;
        if (isNewVersion(_version)) {
            boolean isSkipService = _st.getSkipEmpty();
            _st.setSkipEmpty(true);

            pwdLevel = AuthToken.parseToken(_st.nextToken());

            String ts = _st.nextToken();
            if (ts.length() > 0) {
                DelimitedTokenizer tt = new DelimitedTokenizer(ts, ",");
                while (tt.hasMoreTokens()) {
                    phase1Tokens.add(AuthToken.parse(tt.nextToken(), _supportedFp));
                }
            } else {
                phase1Tokens.add(AuthToken.EMPTY);
            }

            softLevel = AuthToken.parseToken(_st.nextToken());
            if (TokenMask.isSoft(softLevel)) {
                if (fallbackEnabled) {
                    softLevel = TokenMask.maskTst.getCode();
                }
            }

            _st.setSkipEmpty(isSkipService);
        } else {
            pwdLevel = 1;
            softLevel = 0;
            if (_st.hasMoreTokens()) {
                pwdLevel = Integer.parseInt(_st.nextToken());
            }
        }

        return isNewVersion(_version) ? new AuthConfig(_version, pwdLevel, softLevel, phase1Tokens) : new AuthConfig(_version, pwdLevel, _supportedFp);
    }

    public static boolean isNewVersion(int _version) {
        return _version >= 10;
    }

    static public class AuthConfig {

        public List<String> extraFeatures;
        public String demoUserName;
        public String paperUserName;
        public final List<AuthToken> authMethods = new ArrayList<AuthToken>();
        public int selectedIndex = 0;
        public final int version;
        public final int pwdLevel;
        public final int softLevel;
        /** No message of the code carries these yet; they stay at their defaults until one does. */
        public boolean showDsaAds;
        public boolean hideDsaAds;
        public int secondFactorType;
        public boolean secondFactorDisabled;
        public boolean locked;
        public int tokenMask;

        public AuthConfig(int _version, int _pwdMask, Map<String, String> _supportedFp) {
            this.version = _version;
            this.pwdLevel = 0x0F & (_pwdMask / 1);
            this.softLevel = 0x0F & (_pwdMask / 16);
            int _method = 0x0F & (_pwdMask / 256);
            authMethods.add(new AuthToken(_method, 0, "", _supportedFp));
        }

        public AuthConfig(int _version, int _pwdLevel, int _softLevel, List<AuthToken> _authToken) {
            this.version = _version;
            this.pwdLevel = _pwdLevel;
            this.softLevel = _softLevel;
            authMethods.addAll(_authToken);
        }

        public final boolean hasFeature(String feature) {
            return !CommonUtils2.isEmptyCollection(extraFeatures) && extraFeatures.contains(feature);
        }

        public boolean hasB2fro() {
            return hasFeature("B2FRO");
        }

        public boolean hasElig4Sdsa() {
            return hasFeature("ELIG4SDSA");
        }

        public boolean hasOtpWay() {
            return hasFeature("OTPWAY");
        }

        public boolean showDsaAds() {
            return showDsaAds;
        }

        public boolean hideDsaAds() {
            return hideDsaAds;
        }

        public int secondFactorType() {
            return secondFactorType;
        }

        public boolean isSecondFactorDisabled() {
            return secondFactorDisabled;
        }

        public boolean isLocked() {
            return locked;
        }

        public int getTokenMask() {
            return tokenMask;
        }

        public String getDemoUserName() {
            return demoUserName;
        }

        public void setDemoUserName(String demoUserName) {
            this.demoUserName = demoUserName;
        }

        public void setExtraFeatures(List<String> extraFeatures) {
            this.extraFeatures = extraFeatures;
        }

        public AuthToken getSelectedMethod() {
            return authMethods.get(selectedIndex);
        }

        public boolean hasSslMethod() {
            return authMethods.contains(AuthToken.SUFFIX_A) || authMethods.contains(AuthToken.SUFFIX_I);
        }

        public boolean usesPassword() {
            return pwdLevel >= 1;
        }

        public String getPaperUserName() {
            return paperUserName;
        }

        public void setPaperUserName(String _paperUserName) {
            paperUserName = _paperUserName;
        }


        public int getPwdLevel() {
            return pwdLevel;
        }

        public void selectMethod(AuthToken _method) {
            int idx = authMethods.indexOf(_method);
            if (idx >= 0) {
                selectedIndex = idx;
            } else {
                Log2.logError(String.format("AuthConfig.AuthConfig: attempt set %s which out of range %s", _method, authMethods));
            }
        }

        public int getSoftLevel() {
            return softLevel;
        }

        public int getSelectedFlags() {
            return getSelectedMethod().getToken();
        }

        public List<AuthToken> getAuthMethods() {
            return authMethods;
        }

        public int getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "AuthConfig [pwd="
                    + pwdLevel
                    + ", soft="
                    + softLevel
                    + ", "
                    + authMethods
                    + " , extraFeatures="
                    + extraFeatures
                    + "]"
                    + ((CommonUtils2.isNotEmpty(paperUserName)) ? ", paperUserName=" + paperUserName : "")
                    + ((CommonUtils2.isNotEmpty(demoUserName)) ? ", demoUserName=" + demoUserName : "");
        }
    }

    public XYZSessionToken token;
    public BigInteger keys;
    public boolean inProgress;

    public void setInProgress(final boolean flag) {
        this.inProgress = flag;
    }

    public boolean getInProgress() {
        return this.inProgress;
    }

    public XYZSessionToken getToken() {
        return token;
    }

    public XYZSessionToken setToken(XYZSessionToken xyzSessionToken) {
        this.token = xyzSessionToken;
        return xyzSessionToken;
    }

    public XYZSessionToken createToken(BigInteger xToken) {
        token = new XYZSessionToken(xToken);
        return token;
    }

    public BigInteger getKeys() {
        return keys;
    }

    public BigInteger setKeys(BigInteger _keys) {
        this.keys = _keys;
        return _keys;
    }

    public void reportFailure(final String errCode) {
        reportError(errCode, null);
    }

    public abstract void reportError(final String errCode, Exception ex);

    public abstract void reportRejection(AuthError rejectionCode);

    public void resetKeys() {
        getLogger().log("Auth keys reset done", true);
        token = null;
        keys = null;
    }
}
