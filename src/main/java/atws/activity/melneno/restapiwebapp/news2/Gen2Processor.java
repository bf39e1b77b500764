/*
 * Binds a WebAppProcessor to a BaseNewsFragment so that its web view client can reach the
 * fragment's activity and subscription. createWebViewClient returns a UrlOverrideClient tied to
 * this processor, and the static helpers expose the logger to it.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.webkit.WebViewClient;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;

import app.text.Logger;

public class Gen2Processor extends WebAppProcessor {

    /**
     * Read by UrlOverrideClient to get the activity and the current subscription.
     */
    public final BaseNewsFragment fragment;

    public Gen2Processor(BaseNewsFragment fragment, WebDrivenHost host) {
        super(host);
        this.fragment = fragment;
    }


    // Gives the web view client access to this processor's logger
    public static Logger getLogger(Gen2Processor processor) {
        return processor.getLogger();
    }


    /**
     * Returns the same logger as getLogger; UrlOverrideClient uses it for failure reports.
     */
    public static Logger getErrorLogger(Gen2Processor processor) {
        return processor.getLogger();
    }


    @Override
    public WebViewClient createWebViewClient() {
        return new UrlOverrideClient(this);
    }


    @Override
    public String getLogName() {
        return "BaseNewsFragment.Gen2BaseWebAppProcessor";
    }
}
