/*
 * Base for SSO requests that supplies the header names for the service version, user id and
 * session id, sends an empty parameter map, and detaches the client callback on cancel.
 */
package app.sso;

import app.ssorequest.HttpRequestExecutorProvider;
import app.ssorequest.SsoRequestTask;

import java.util.HashMap;
import java.util.Map;

import ssoserver.SsoAction;

import utils.Callback;

public abstract class SsoRequest<T> extends SsoRequestTask<T> {

    public SsoRequest(String logTag, String serverUrl, Map<String, String> paramsMap, String suffix, Callback<T> clientCallback, HttpRequestExecutorProvider.RequestType requestType) {
        super(logTag, serverUrl, paramsMap, suffix, clientCallback, requestType);
    }

    @Override
    public void cancel() {
        // The client callback must be a DelegatingCallback, or this cast fails; clearing it before
        // super.cancel stops any late result from reaching the client.
        DelegatingCallback<T> delegatingCallback = (DelegatingCallback<T>) getCallback();
        if (delegatingCallback != null) {
            delegatingCallback.clearDelegate();
        }
        super.cancel();
    }

    @Override
    public Map<String, String> getParams() {
        // A new empty map on every call, so each request sends no extra parameters.
        return new HashMap<String, String>();
    }

    @Override
    public String getVersion() {
        return SsoAction.webAppAction.getAction();
    }

    @Override
    public String getVersionKey() {
        return "X-SERVICE";
    }

    @Override
    public String getTokenKey() {
        return "X-USERID";
    }

    @Override
    public String getSessionIdKey() {
        return "X-XYZAB";
    }
}
