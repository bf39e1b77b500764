package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreloadWebViewClientTest {

    @Test
    public void aFailedRequestEndsThePreloadOnceWithItsError() {
        List<String> results = new ArrayList<>();
        PreloadWebViewClient client = new PreloadWebViewClient(results::add);
        client.startPreload();

        // two requests of the homepage fail
        client.onReceivedError(null, request("homepage/logo.png"), error("net::ERR_CONNECTION_REFUSED"));
        client.onReceivedError(null, request("homepage/app.js"), error("net::ERR_CONNECTION_REFUSED"));

        // the preload ends once, with the error
        assertEquals(1, results.size());
        assertNotNull(results.get(0));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
