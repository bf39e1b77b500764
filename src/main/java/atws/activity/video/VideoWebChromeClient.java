/*
 * Moves the web video's full-screen custom view into fullScreenView and hides nonFullScreenView,
 * then reverses this on hide or back press. Both switches are posted to a Handler on the calling
 * thread's Looper, so the views and the videoFullScreen flag change only after the callback
 * returns. handleBackPressed reads the flag to decide whether to consume the press and start the
 * hide path. customViewCallback and fullScreenLayout are filled on show and released on hide.
 */
package atws.activity.video;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import atws.shared.web.FullScreenHandler;
import atws.shared.web.InjectionChromeClient;

import utils.CommonUtils2;

/**
 * InjectionChromeClient subclass which moves the web video into a full-screen container
 * and back.
 */
public class VideoWebChromeClient extends InjectionChromeClient {

    public final View nonFullScreenView;

    public final ViewGroup fullScreenView;

    /**
     * Set when a view is shown and cleared after it is hidden. It tells the WebView that full
     * screen has ended.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;
    public FrameLayout fullScreenLayout;
    public boolean videoFullScreen;

    public VideoWebChromeClient(final View nonFullScreenView, final ViewGroup fullScreenView, FullScreenHandler fullScreenHandler) {
        super(fullScreenHandler);
        CommonUtils2.logDebug("VideoWebChromeClient<> nonFullScreenView=" + nonFullScreenView + "; fullScreenView=" + fullScreenView);
        this.nonFullScreenView = nonFullScreenView;
        this.fullScreenView = fullScreenView;
    }

    public boolean isVideoFullScreen() {
        return videoFullScreen;
    }

    public boolean handleBackPressed() {
        // Consumes the back press only while the video is full screen. The flag stays true until
        // the posted hide runnable runs.
        CommonUtils2.logMessage("VideoWebChromeClient.onBackPressed() m_isVideoFullScreen=" + videoFullScreen);
        if (videoFullScreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    public void notifyFullScreen(boolean fullscreen) {
        throw null;
    }

    @Override
    public void onHideCustomView() {
        CommonUtils2.logDebug("onHideCustomView() m_isVideoFullScreen=" + videoFullScreen);
        // Does nothing when the video is not full screen, so repeated hide calls after restoring
        // are harmless.
        if (videoFullScreen) {
            Handler mHandler = new Handler();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The WebView is notified only while the container is still attached to a
                    // window. The views are restored either way.
                    if (fullScreenView.isAttachedToWindow() && customViewCallback != null) {
                        try {
                            customViewCallback.onCustomViewHidden();
                        } catch (Exception e) {
                            CommonUtils2.logErrorWithCause("Error calling callback.onCustomViewHidden(): " + e, e);
                        }
                    }
                    nonFullScreenView.setVisibility(View.VISIBLE);
                    fullScreenView.removeView(fullScreenLayout);
                    fullScreenView.setVisibility(View.GONE);
                    videoFullScreen = false;
                    customViewCallback = null;
                    notifyFullScreen(false);
                }
            });
        }
    }

    @Override
    public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        try {
            CommonUtils2.logDebug("onShowCustomView: " + view);
            // Only FrameLayout custom views are moved. Any other view is ignored, and its callback
            // is not stored.
            if (view instanceof FrameLayout) {
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            FrameLayout videoView = (FrameLayout) view;
                            CommonUtils2.logDebug(" focusedChild: " + videoView.getFocusedChild() + "; m_nonFullScreenView: " + nonFullScreenView + "; m_fullScreenView: " + fullScreenView);
                            customViewCallback = callback;
                            fullScreenLayout = videoView;
                            nonFullScreenView.setVisibility(View.GONE);
                            // The video fills the full-screen container in both dimensions.
                            fullScreenView.addView(fullScreenLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            fullScreenView.setVisibility(View.VISIBLE);
                            videoFullScreen = true;
                            notifyFullScreen(true);
                        } catch (Exception e) {
                            CommonUtils2.logErrorWithCause("onShowCustomView.post error: " + e, e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("onShowCustomView error: " + e, e);
        }
    }

    @Override
    public void onShowCustomView(final View view, final int requestedOrientation, final WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is ignored; this goes to the two-argument override above.
        onShowCustomView(view, callback);
    }
}
