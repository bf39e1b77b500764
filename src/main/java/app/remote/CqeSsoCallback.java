/*
 * Receives the outcome of a CQE single-sign-on parameter request and, on success, opens a signed
 * CQE login URL through BaseClient.openUrl. Both callbacks first clear the optional progress state
 * and unregister this listener for the CQE SSO type, so each instance handles one result. The
 * success path starts from baseUrl and adds the token, user id, client app and service name, then
 * the language, platform, theme, color and privacy settings. The failure path logs the error and
 * shows a toast, unless full authentication is required.
 */
package app.remote;

import android.app.Activity;
import android.widget.Toast;

import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BaseClient;

import app.alerts.SsoAuthenticator;
import app.navigation.AppPlatformHolder;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlBuilder;
import utils.CommonUtils2;

/**
 * CQE SSO callback
 */
public class CqeSsoCallback implements RestWebAppSsoParamsMgr.ISsoParametersListener {
    public final String baseUrl;
    public final StateDialogSubscription.ProgressState callback;

    public CqeSsoCallback(String baseUrl) {
        // Without a progress state, release does nothing.
        this(baseUrl, null);
    }

    public CqeSsoCallback(String baseUrl, StateDialogSubscription.ProgressState callback) {
        this.baseUrl = baseUrl;
        this.callback = callback;
    }

    @Override
    public void onError(String errorMsg, ErrorCode errorCode) {
        release();
        RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, this);

        // A full-authentication error ends here silently, after cleanup but before logging, so no
        // toast is shown.
        if (errorCode == ErrorCode.FULL_AUTH_REQUIRED) {
            return; // no popup
        }

        CqeManager.getInstance().getActiveLogger().err("CQEManager.OpenLinkSSOCallback.onSsoError SSO request for CQE failed. Reason: " + errorMsg);
        Activity activity = ((StateDialogSubscription) BaseClient.getInstance().getTopSubscription()).activity();
        if (activity != null) {
            Toast.makeText(activity, "SSO failed. Link can't be opened", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onParamsReceived(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        release();
        RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, this);

        if (ssoParams.isValid()) {
            String token = ssoParams.getToken();
            String userId = ssoParams.getUserId();
            // The query parameters are layered from the innermost call outward: the token, USERID,
            // client_app and SERVICE=CQE.LOGIN, then language, platform, theme, traditional
            // Chinese colors and privacy mode.
            StringBuilder sb = new StringBuilder(baseUrl);
            String url = CommonUtils2.nullToEmpty(
                    BaseUrlBuilder.appendPrivacyMode(
                            BaseUrlBuilder.appendTraditionalChineseColors(
                                    BaseUrlBuilder.appendTheme(
                                            BaseUrlBuilder.appendPlatform(
                                                    BaseUrlBuilder.appendLang(
                                                            BaseUrlBuilder.appendParam(
                                                                    BaseUrlBuilder.appendParam(
                                                                            BaseUrlBuilder.appendParam(
                                                                                    BaseUrlBuilder.appendParam(sb, "XYZAB", token),
                                                                                    "USERID", userId),
                                                                            "client_app", SsoAuthenticator.buildClientApp()),
                                                                    "SERVICE", "CQE.LOGIN"))),
                                            AppPlatformHolder.getApplicationHolder().getApplication())))).toString();

            if (CqeManager.getInstance().getActiveLogger().extLogEnabled()) {
                // The full URL carries the SSO token, so only the base URL is logged.
                CqeManager.getInstance().getActiveLogger().log("URL to open in internal browser: " + baseUrl);
            }

            openInBrowser(url);
        } else {
            // An invalid reply becomes a COMMON error, so onError repeats the release and
            // unregistration and then logs and shows the toast.
            onError("Received SSO response is invalid", ErrorCode.COMMON);
        }
    }

    /**
     * Public and non-final, so a subclass can route the finished URL elsewhere; the default passes
     * true as the second argument to openUrl.
     */
    public void openInBrowser(String url) {
        BaseClient.getInstance().openUrl(url, true);
    }

    /**
     * Final so that subclasses cannot change how both callbacks end the progress state.
     */
    public final void release() {
        if (callback != null) {
            callback.clearCurrentState();
        }
    }
}
