/*
 * Base for requests that wait for SSO parameters before calling a web service. The task acts as
 * the parameter listener; when parameters arrive, it merges the token, user id, version and extra
 * parameters into the subclass map and passes the request to HttpRequester on the executor for its
 * request type. Subclasses supply the parameter map, key names, version and response listener.
 * After cancel clears the callback, later errors and parameters are ignored.
 */
package app.ssorequest;

import app.remote.HttpRequester;
import app.remote.ResponseListener;

import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Callback;

/**
 * Abstract base SSO task
 */
public abstract class SsoRequestTask<D> implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    public final String baseUrl;
    public final String path;
    public final Map<String, String> extraParams;
    public final String method;
    public Callback<D> callback;
    public HttpRequestExecutorProvider.RequestType requestType;

    public SsoRequestTask(String baseUrl, String path, Map<String, String> extraParams, String method,
                          Callback<D> callback, HttpRequestExecutorProvider.RequestType requestType) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.extraParams = extraParams;
        this.method = method;
        this.callback = callback;
        this.requestType = requestType;
    }

    @Override
    public void onError(String error, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    @Override
    public void onParamsReceived(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        // the SSO parameters may arrive after the task was cancelled
        if (callback == null) {
            return;
        }

        // An invalid parameter set ends the task through onError, with the parameters appended to
        // the message, and no request is sent.
        if (!ssoParams.isValid()) {
            callback.onError("SSO token is invalid: " + ssoParams);
            return;
        }

        // The subclass map is filled in place. extraParams are added last, so on a key clash they
        // replace the token, id or version entries.
        Map<String, String> map = getParams();
        map.put(getSessionIdKey(), ssoParams.getToken());
        map.put(getTokenKey(), ssoParams.getUserId());
        map.put(getVersionKey(), getVersion());
        if (extraParams != null) {
            map.putAll(extraParams);
        }
        HttpRequester.getInstance().execute(baseUrl, path, map, method, createRequest(callback), HttpRequestExecutorProvider.executorFor(requestType));
    }

    /**
     * Unregisters only while a callback is still set, so a second cancel skips the removal; the
     * removal targets the REUTERS2 web-app type only.
     */
    public void cancel() {
        if (callback != null) {
            RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
        }
        callback = null;
    }

    public Callback<D> getCallback() {
        return callback;
    }

    /**
     * Creates the response listener for the given callback
     */
    public abstract ResponseListener createRequest(Callback<D> callback);

    /**
     * Returns set of additional request parameters
     */
    public abstract Map<String, String> getParams();

    /**
     * Version key for different API versions
     */
    public abstract String getVersionKey();

    public abstract String getTokenKey();

    public abstract String getSessionIdKey();

    public abstract String getVersion();
}
