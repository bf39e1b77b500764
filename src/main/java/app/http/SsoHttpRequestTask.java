/*
 * Makes the request wait for SSO parameters: prepare asks RestWebAppSsoParamsMgr for them while
 * ready is false, so the first run stops early. onParamsReceived then adds the default and SSO
 * headers and query parameters, sets ready and starts the task again through the requester. A 401
 * re-requests the parameters via canReauthorize, which leads to another start when they arrive.
 * Both callbacks remove this listener first, and failures go to notifyError.
 */
package app.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

public abstract class SsoHttpRequestTask extends HttpRequestTask implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    public final Context context;

    public SsoHttpRequestTask(HttpRequester requester,
                              String url,
                              String body,
                              Map<String, String> headers,
                              Map<String, String> queryParams,
                              Context context) {
        super(requester, url, body, headers, queryParams);
        this.context = context;
    }

    public SsoHttpRequestTask(HttpRequester requester,
                              String url, String body,
                              String method,
                              Map<String, String> headers,
                              Map<String, String> queryParams,
                              Context context) {
        super(requester, url, body, method, headers, queryParams);
        this.context = context;
    }

    public abstract RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType();

    @Override
    public void onError(String error, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode errorCode) {
        logger.err(".onSsoError error = " + error + " errorCode = " + errorCode);
        RestWebAppSsoParamsMgr.removeListener(getSsoType(), this);
        requester.notifyError(this, error);
    }

    @Override
    public void onParamsReceived(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        logger.log(".onSsoParams ssoRespHolder = " + ssoParams);
        RestWebAppSsoParamsMgr.removeListener(getSsoType(), this);
        if (ssoParams.isValid()) {
            // These are added after construction, so a cross-origin redirect drops them together
            // with the token headers.
            headers.putAll(getDefaultHeaders());
            headers.putAll(getSsoHeaders(ssoParams));
            queryParams.putAll(getSsoParams(ssoParams));
            ready = true;
            // ready stays true from here on, so later runs and retries skip the SSO request in
            // prepare.
            requester.start(this);
        } else requester.notifyError(this, "SSO token is invalid: " + ssoParams);
    }

    @Override
    public void prepare() {
        if (!ready) {
            logger.log(".init");
            RestWebAppSsoParamsMgr.requestSsoParams(context, getSsoType(), this);
        }
    }

    @Override
    public boolean canReauthorize() {
        logger.log(".onAuthRequired");
        RestWebAppSsoParamsMgr.requestSsoParamsWithMode(context, getSsoType(), this, true);
        return true;
    }

    public Map<String, String> getSsoHeaders(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        Map<String, String> headers = new HashMap<>();
        // The token and user id travel as request headers; getSsoParams adds no query parameters
        // unless it is overridden.
        headers.put("X-XYZAB", ssoParams.getToken());
        headers.put("X-USERID", ssoParams.getUserId());
        return headers;
    }

    public Map<String, String> getSsoParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        return new HashMap<>();
    }
}
