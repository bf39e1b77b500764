/*
 * Switches the hosting activity in and out of video fullscreen when the web view reports a
 * fullscreen change. Entering hides the toolbar, locks to sensor landscape, and sets the
 * fullscreen and keep-screen-on window flags with low-profile system UI. Leaving reverses each of
 * these and returns to free sensor orientation. Both transitions enable the orientation listener,
 * which later hands orientation to the user setting once the device is held sideways.
 */
package atws.activity.video;

import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import atws.activity.base.BaseActivity;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.FullScreenHandler;

/**
 * {@link android.webkit.WebChromeClient} subclass intended to manage fullscreen mode for the video feed
 */

public class VideoFullScreenChromeClient extends VideoWebChromeClient {

    private final VideoWebAppProcessor processor;
    private final OrientationEventListener listener;

    public VideoFullScreenChromeClient(VideoWebAppProcessor processor, View nonFullScreenView, ViewGroup fullScreenVideoContainer, FullScreenHandler fullScreenHandler, OrientationEventListener listener) {
        super(nonFullScreenView, fullScreenVideoContainer, fullScreenHandler);
        this.processor = processor;
        this.listener = listener;
    }

    @Override public void notifyFullScreen(boolean fullScreen) {
        BaseActivity activity = (BaseActivity) processor.getActivity();
        VideoWebAppProcessor.logger(processor).debug(".onToggledFullScreen(fullScreen=" + fullScreen + "), activity=" + activity);
        // Nothing changes when the processor has no activity.
        if (activity != null) {

            BaseUIUtil.setVisible(activity.getTwsToolbar(), !fullScreen);

            activity.setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // Enabled on both entering and leaving, since the listener disables itself after its
            // first sideways reading.
            listener.enable();
            // These actually make real fullscreen
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            if (fullScreen) {
                winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            } else {
                // Clears both flags in one step. ANDing with the complement of each leaves every
                // other window flag as it was.
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN & ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }
            win.setAttributes(winParams);

            // in full screen apply the LOW_PROFILE flag
            View decorView = win.getDecorView();
            int uiOptions = fullScreen ?
                    View.SYSTEM_UI_FLAG_LOW_PROFILE :
                    View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
