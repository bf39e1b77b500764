package atws.shared.web;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import app.text.Logger;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;

/**
 * The scripts that the app runs in its web views: the bridge to the native side, parameters
 * passed to the page, blob downloads.
 */
public class WebViewScripts {

    /** The function through which the page passes messages to the native side ($app.sendJSON). */
    public static final String BRIDGE_SCRIPT = "javascript:" + "function sendToNativeApp(data) "
            + "{var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }";

    /**
     * Runs each script in the web view; a "javascript:" prefix is dropped. The result of each goes
     * to the callback, when one is given.
     */
    public static void executeScripts(WebView webView, List<String> scripts, Optional<ValueCallback<String>> callback, Optional<Logger> logger) {
        if (webView == null || scripts == null) {
            return;
        }
        for (String script : scripts) {
            String js = script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
            logger.ifPresent(l -> {
                if (l.extLogEnabled()) {
                    l.log("WebViewScripts.executeScripts: " + js);
                }
            });
            webView.evaluateJavascript(js, callback.orElse(null));
        }
    }

    /**
     * The map as JSON; a value that JSON can't hold is logged and left out.
     */
    public static JSONObject toJson(Map<String, Object> values, Logger logger) {
        JSONObject json = new JSONObject();
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                try {
                    json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                } catch (JSONException e) {
                    logger.err("WebViewScripts.toJson: failed to put " + entry.getKey(), e);
                }
            }
        }
        return json;
    }

    /**
     * The scripts injected into a loaded page: the bridge function, then the parameters passed
     * to the page through $app.receive.
     */
    public static List<String> buildInjectionScripts(WebAppProcessor processor, Map<String, Object> params, Logger logger) {
        List<String> scripts = new ArrayList<>();
        scripts.add(BRIDGE_SCRIPT);
        if (params != null && !params.isEmpty()) {
            scripts.add(processor.buildReceiveScript(toJson(params, logger).toString()));
        }
        return scripts;
    }

    /**
     * The script that passes the changed dynamic parameters to the page, by their names; none
     * when nothing changed.
     */
    public static List<String> buildParams(Map<DynamicWebAppParams, Object> params, Logger logger) {
        if (params == null || params.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList("javascript:$app.receive(" + toJson(DynamicWebAppParams.toNameValueMap(params), logger) + ")");
    }

    /**
     * Reads the blob behind the url in the page and hands it as a data url to
     * $blobSupport.saveBlobData, which saves it under the file name.
     */
    public static void downloadBlob(WebView webView, String url, String fileName) {
        String script = "javascript:(function() {"
                + "var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', " + JSONObject.quote(url) + ", true);"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function() {"
                + "  if (this.status == 200) {"
                + "    var reader = new FileReader();"
                + "    reader.onloadend = function() { $blobSupport.saveBlobData(reader.result, " + JSONObject.quote(fileName) + "); };"
                + "    reader.readAsDataURL(this.response);"
                + "  }"
                + "};"
                + "xhr.send();"
                + "})()";
        executeScripts(webView, Collections.singletonList(script), Optional.empty(), Optional.empty());
    }
}
