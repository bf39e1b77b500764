package app.referral;

import app.remote.ResponseData;
import app.remote.ResponseListener;
import app.sso.DelegatingCallback;
import app.sso.SsoAuthCallback;
import app.sso.SsoRequest;
import app.ssorequest.HttpRequestExecutorProvider;

import atws.shared.web.WebUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Callback;
import utils.CommonUtils2;

/**
 * Asks the session's REST API for the friend referral code of an account. It is the SSO listener
 * given to RestWebAppSsoParamsMgr: once the SSO parameters arrive, the request is sent with them,
 * and the code in the reply reaches the callback. cancel() drops a reply that arrives later.
 * The path, the body's key and the reply's key are placeholders until the server's are known.
 */
public class ReferralCodeRequest extends SsoRequest<String> {

    /** Placeholder until the server's is known. */
    public static final String REFERRAL_CODE_PATH = "referral/code";
    /** Placeholder until the server's is known: the member's own name. */
    public static final String ACCOUNT_KEY = "account";
    /** Placeholder until the server's is known: the member's own name. */
    public static final String REFERRAL_CODE_KEY = "referralCode";

    /**
     * @throws JSONException when the request body can't be built
     */
    public ReferralCodeRequest(String account, Callback<String> callback) throws JSONException {
        super("ReferralCodeRequest", referralCodeUrl(), jsonHeaders(), buildBody(account),
                new DelegatingCallback<String>(callback), HttpRequestExecutorProvider.RequestType.FRIENDS_REFERRAL);
    }

    /** The REST API's base URL with the referral code path; null while the session gives no base URL. */
    public static String referralCodeUrl() {
        String baseUrl = WebUrls.getRestApiBaseUrl();
        return CommonUtils2.isNotEmpty(baseUrl) ? baseUrl + REFERRAL_CODE_PATH : null;
    }

    public static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    public static String buildBody(String account) throws JSONException {
        return new JSONObject().put(ACCOUNT_KEY, account).toString();
    }

    @Override
    public ResponseListener createRequest(Callback<String> callback) {
        return new SsoAuthCallback<String>("ReferralCodeSSOCallback", callback, ReferralCodeRequest.this) {
            @Override
            public void applySsoParameters(ResponseData response) {
                // The base removes the SSO listener before the reply is read.
                super.applySsoParameters(response);
                String data = response.getResponseData();
                try {
                    String code = new JSONObject(data).optString(REFERRAL_CODE_KEY, null);
                    if (CommonUtils2.isNotEmpty(code)) {
                        delegate.onSuccess(code);
                    } else {
                        delegate.onError("No referral code in the response: " + data);
                    }
                } catch (JSONException e) {
                    delegate.onError("Referral code response (" + data + ") processing error: " + e.getMessage());
                }
            }

            @Override
            public boolean isSsoRequired() {
                return true;
            }
        };
    }
}
