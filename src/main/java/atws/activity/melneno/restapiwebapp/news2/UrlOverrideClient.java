/*
 * Intercepts link navigation in the news web view. HTTP and HTTPS links that the current
 * subscription recognises as news URLs are opened in an external browser. All other links, and any
 * attempt that fails or throws, go to the base client's handling.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.TwsLinkUtil;

import app.news.web.NewsWebSubscription;

public class UrlOverrideClient extends WebAppProcessor.AppWebViewClient {
    private final Gen2Processor processor;

    public UrlOverrideClient(Gen2Processor processor) {
        // AppWebViewClient is an inner class of WebAppProcessor, so the qualified super call binds
        // this client to the given processor.
        processor.super();
        this.processor = processor;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        FragmentActivity activity = processor.fragment.getActivityIfSafe();
        NewsWebSubscription subscription = (NewsWebSubscription) processor.fragment.getSubscription();

        if ((TwsLinkUtil.isHttpUrl(scheme) || TwsLinkUtil.isHttpsUrl(scheme))
                && subscription != null && subscription.isNewsUrl(uri.toString())) {
            try {
                Gen2Processor.getLogger(processor).log("opening url in external browser: " + uri);
                // Returns true only when the browser opened; a false result or an exception falls
                // through to the base client.
                if (BaseUIUtil.openUrlInExternalBrowser(activity, uri)) {
                    return true;
                }
            } catch (Throwable e) {
                Gen2Processor.getErrorLogger(processor).err(String.format("failed to open \"%s\" externally", uri), e);
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
