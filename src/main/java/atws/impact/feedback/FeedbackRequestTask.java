/*
 * An HTTP request task that posts feedback with single sign-on. It passes a null in the base
 * constructor's fifth argument and always reports the same SSO type. It adds a client_app header
 * to the SSO headers its base class builds, and gives a fixed logger name.
 */
package atws.impact.feedback;

import android.content.Context;

import app.http.HttpRequester;
import app.http.SsoHttpRequestTask;
import app.alerts.SsoAuthenticator;

import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

public class FeedbackRequestTask extends SsoHttpRequestTask {

    public FeedbackRequestTask(HttpRequester httpRequester, String url, String payload, Map<String, String> headers, Context context) {
        super(httpRequester, url, payload, headers, null, context);
    }

    @Override
    public Map<String, String> getSsoHeaders(RestWebAppSsoParamsMgr.SsoParams prev) {
        Map<String, String> result = super.getSsoHeaders(prev);
        result.put("client_app", SsoAuthenticator.buildClientApp());
        return result;
    }

    @Override
    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    @Override
    public String getLoggerName() {
        return "FeedbackHTTPRequestTask";
    }
}
