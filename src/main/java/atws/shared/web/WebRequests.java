package atws.shared.web;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.http.HttpRequestTask;
import app.http.HttpRequester;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Callback;
import utils.CommonUtils2;

/**
 * The REST calls the native screens make to the session's web API (WebUrls.getRestApiBaseUrl()):
 * each sends one request and hands the reply to the callback as text or parsed JSON.
 */
public class WebRequests {

    /** Discover menu containers. */
    public static void request(Context context, Callback<JSONObject> callback) {
        send("GET", "discover/containers", null, null, jsonObjectCallback(callback));
    }

    /** State of the user's account application, as the given client platform shows it. */
    public static void request(Context context, String platform, Callback<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", platform);
        send("GET", "user/application/state", null, params, jsonObjectCallback(callback));
    }

    public static void fetchImpactList(Context context, String listId, Callback<JSONObject> callback) {
        send("GET", "impact/lists/" + listId, null, null, jsonObjectCallback(callback));
    }

    /** Customer effort score configurations for the given JSON payload. */
    public static void fetchCesConfiguration(Context context, String payload, final Callback<JSONArray> callback) {
        send("POST", "ces/configuration", payload, null, new Callback<String>() {
            @Override public void onSuccess(String text) {
                try {
                    callback.onSuccess(new JSONArray(text));
                } catch (JSONException e) {
                    callback.onError("malformed JSON array: " + e.getMessage());
                }
            }

            @Override public void onError(String reason) {
                callback.onError(reason);
            }
        });
    }

    /** User access rights. */
    public static void getUAR(Context context, Callback<String> callback) {
        send("GET", "uar", null, null, callback);
    }

    public static void fetchAccountCapabilities(Context context, String accountCode, Callback<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("account", accountCode);
        send("GET", "account/capabilities", null, params, jsonObjectCallback(callback));
    }

    public static void requestImpactPreferencesMigration(Context context, Callback<String> callback) {
        send("POST", "impact/preferences/migrate", null, null, callback);
    }

    public static void requestRecurringInvAccounts(Context context, List<String> accountsIds, Callback<String> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("accounts", String.join(",", accountsIds));
        send("GET", "recurring/accounts", null, params, callback);
    }

    public static void requestRecurringInvId(Context context, String accountId, Callback<String> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("account", accountId);
        send("GET", "recurring/investment", null, params, callback);
    }

    /**
     * The account's lens settings (LensStatesManager.requestSettings). The path and the "account"
     * parameter are placeholders until the server's are known.
     */
    public static void fetchLensSettings(Context context, String accountNumber, Callback<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("account", accountNumber);
        send("GET", "lens/settings", null, params, jsonObjectCallback(callback));
    }

    private static Callback<String> jsonObjectCallback(final Callback<JSONObject> callback) {
        return new Callback<String>() {
            @Override public void onSuccess(String text) {
                try {
                    callback.onSuccess(new JSONObject(text));
                } catch (JSONException e) {
                    callback.onError("malformed JSON object: " + e.getMessage());
                }
            }

            @Override public void onError(String reason) {
                callback.onError(reason);
            }
        };
    }

    private static void send(String method, String path, String body, Map<String, String> params, final Callback<String> callback) {
        String baseUrl = WebUrls.getRestApiBaseUrl();
        if (CommonUtils2.isEmpty(baseUrl)) {
            callback.onError("REST API base URL is not known yet");
            return;
        }
        String url = baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (body != null) {
            headers.put("Content-Type", "application/json");
        }
        HttpRequester requester = HttpRequester.getInstance();
        requester.submit(new HttpRequestTask(requester, url, body, method, headers, params), new Callback<byte[]>() {
            @Override public void onSuccess(byte[] response) {
                callback.onSuccess(new String(response, StandardCharsets.UTF_8));
            }

            @Override public void onError(String reason) {
                callback.onError(reason);
            }
        });
    }
}
