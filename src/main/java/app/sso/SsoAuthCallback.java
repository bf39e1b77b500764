/*
 * Response listener for SSO-backed requests that reports through an AbstractReporter and
 * unregisters its SSO parameters listener when a response is applied or an error is reported.
 * Subclasses override readStream and isBinaryResponse to handle binary bodies, as the logo request
 * does.
 */
package app.sso;

import app.remote.AbstractReporter;
import app.remote.ResponseData;
import app.remote.ResponseListener;

import java.io.InputStream;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Callback;

public class SsoAuthCallback<T> extends AbstractReporter<T> implements ResponseListener {
    public String callbackId;
    public RestWebAppSsoParamsMgr.ISsoParametersListener listener;

    public SsoAuthCallback(String id, Callback<T> callback, RestWebAppSsoParamsMgr.ISsoParametersListener listener) {
        super(callback);
        this.listener = listener;
        this.callbackId = id;
    }

    public void applySsoParameters(ResponseData response) {
        // Unregisters the listener for the web-app SSO type so it gets no further parameter
        // updates; subclasses call super before handling the response.
        RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, listener);
    }

    @Override
    public boolean onAuthRequired(String response) {
        report("Callback id: " + callbackId + ", BaseHttpCallback.onAuthRequired(...) is called because UNAUTHORIZED(401) response code arrived. We have already got credentials from SSO and sent these in the HTTP request so no further authentication required.");
        // Returning false declines another authentication round, since credentials were already
        // sent; report also unregisters the listener.
        return false;
    }

    @Override
    public boolean isBinaryResponse() {
        return false;
    }

    // Only binary responses are read here; text responses are read by the requester.
    @Override
    public String readStream(InputStream stream) {
        return null;
    }

    @Override
    public boolean isSsoRequired() {
        return false;
    }

    public boolean isJsonResponse() {
        return false;
    }

    @Override
    public void report(String errorString) {
        // Unregisters before passing the message on, so error paths detach the listener just as
        // applySsoParameters does.
        RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, listener);
        super.report(errorString);
    }

}
