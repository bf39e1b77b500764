/*
 * Sets up the web view for the video page and builds its fullscreen-capable chrome client.
 * createChromeClient looks up the non-fullscreen and fullscreen containers in the activity's
 * content root first, then in the fragment's content view. The new client is stored on the
 * fragment, so VideoFragment and getFullScreenView work with the same instance. The processor
 * passes itself as the client's fullscreen handler, together with an orientation listener bound to
 * the activity.
 */
package atws.activity.video;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;

import app.text.Logger;

/**
 * WebAppProcessor for the video web page
 */
public class VideoWebAppProcessor extends WebAppProcessor {

    private final VideoFragment fragment;

    public VideoWebAppProcessor(VideoFragment fragment, WebDrivenHost webDrivenHost) {
        super(webDrivenHost);
        this.fragment = fragment;
    }

    // gives the chrome client access to the processor's logger
    public static Logger logger(VideoWebAppProcessor processor) {
        return processor.getLogger();
    }

    @Override public void configureWebSettings(WebView webView) {
        super.configureWebSettings(webView);
        WebSettings settings = webView.getSettings();
        // Lets pages loaded from file URLs reach any origin, and lets media play without a user
        // tap.
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    @Override public WebChromeClient createChromeClient() {
        // The cast throws if the host activity is not a BaseActivity.
        BaseActivity activity = (BaseActivity) getActivity();
        getLogger().log("createWebChromeClient() activity=" + activity);
        // Find the layouts we can populate with non-fullscreen and fullscreen videos
        View nonFullScreenView = activity.findViewByIdFromContentRoot(R.id.non_full_screen_video_layout);
        // activity may give back null if wrong root view is chosen
        if (nonFullScreenView == null && fragment.contentView() != null) {
            nonFullScreenView = fragment.contentView().findViewById(R.id.non_full_screen_video_layout);
        }
        ViewGroup fullScreenView = (ViewGroup) activity.findViewByIdFromContentRoot(R.id.full_screen_video_layout);
        if (fullScreenView == null && fragment.contentView() != null) {
            fullScreenView = (ViewGroup) fragment.contentView().findViewById(R.id.full_screen_video_layout);
        }

        getLogger().log(" nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);

        FullScreenOrientationListener fullScreenListener = new FullScreenOrientationListener(this, activity, activity);

        fragment.m_videoWebChromeClient = new VideoFullScreenChromeClient(this, nonFullScreenView, fullScreenView, this, fullScreenListener);

        return fragment.m_videoWebChromeClient;
    }

    @Override public View getFullScreenView() {
        VideoWebChromeClient client = fragment.m_videoWebChromeClient;
        // Returns the fullscreen container only while a video is actually fullscreen. It returns
        // null otherwise, and also before the client exists.
        return client != null && client.isVideoFullScreen() ? client.fullScreenLayout : null;
    }

    @Override public String getLogName() {
        return "VideoFragment.Gen2BaseWebAppProcessor";
    }
}
