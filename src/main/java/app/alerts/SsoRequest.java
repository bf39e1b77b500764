/*
 * Holds the settings of one single-sign-on request plus the callback meant to receive its result.
 * Context, browser type and callback are fixed at construction. Every other field is public and
 * also has a setter that returns this, so options can be chained, for example new SsoRequest(ctx,
 * cb).setUserId(id).setForceLogin(true).
 */
package app.alerts;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;
import ssoserver.SsoActionBrowserType;

public class SsoRequest {
    public final SsoAction context;
    public final SsoActionBrowserType browserType;
    public final AuthCallback callback;

    /**
     * Stays null until setAppData runs; userId, ssoType and redirectUrl likewise start null.
     */
    public String appData;
    public boolean forceLogin;
    /**
     * Starts true, unlike forceLogin and keepSession, which start false.
     */
    public boolean enabled = true;
    public boolean keepSession;
    public String userId;

    /**
     * Defaults to WEB until setTransportMode replaces it.
     */
    public String transportMode = "WEB";

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType;

    public String redirectUrl;

    /**
     * Uses the INTERNAL browser type when the caller gives none.
     */
    public SsoRequest(SsoAction context, AuthCallback callback) {
        this(context, SsoActionBrowserType.INTERNAL, callback);
    }

    /**
     * No argument is null-checked; each is kept as given.
     */
    public SsoRequest(SsoAction context, SsoActionBrowserType browserType, AuthCallback callback) {
        this.context = context;
        this.browserType = browserType;
        this.callback = callback;
    }

    public String getTransportMode() {
        return transportMode;
    }

    public SsoRequest setTransportMode(String transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public SsoAction getContext() {
        return context;
    }

    public SsoActionBrowserType getBrowserType() {
        return browserType;
    }

    public String getAppData() {
        return appData;
    }

    public SsoRequest setAppData(String appData) {
        this.appData = appData;
        return this;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    public AuthCallback getCallback() {
        return callback;
    }

    public SsoRequest setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
        return this;
    }

    public SsoRequest setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SsoRequest setKeepSession(boolean keepSession) {
        this.keepSession = keepSession;
        return this;
    }

    public boolean isKeepSession() {
        return keepSession;
    }

    public String getUserId() {
        return userId;
    }

    public SsoRequest setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public SsoRequest setSsoType(RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType) {
        this.ssoType = ssoType;
        return this;
    }

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        return ssoType;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public SsoRequest setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }
}
