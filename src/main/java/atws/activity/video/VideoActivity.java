/*
 * Hosts a VideoFragment in a full-screen web-app activity and acts as its VideoHost for
 * picture-in-picture, resize and back requests. Entering picture-in-picture opens a 16:9 window
 * with a single pause action and marks PiP active through PipUtil. The toolbar is hidden for as
 * long as that mode lasts, and stopping the activity clears the PiP flag. Finishing, whether from
 * a web-app back or a PiP dismiss, also brings the app's other tasks to the front.
 */
package atws.activity.video;

import android.app.PictureInPictureParams;
import android.util.Rational;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtil;

import app.resources.AndroidResources;
import utils.AppConfig;
import utils.CommonUtils2;

public class VideoActivity extends WebDrivenFragmentActivity<VideoFragment> implements VideoHost {

    @Override public void finishWebAppActivity() {
        super.finishWebAppActivity();
        PipUtil.bringOtherTasksToFront(VideoActivity.class);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean state) {
        logState("onPictureInPictureModeChanged:" + state);
        super.onPictureInPictureModeChanged(state);
        PipUtil.setPipActive(state);
        BaseUIUtil.setVisible(getTwsToolbar(), !state);
    }

    @Override public void onPipModeCloseWithDismiss() {
        finishWebAppActivity();
    }

    @Override public void onResumeGuarded() {
        super.onResumeGuarded();
        // When the config flag is on, tapping the toolbar title enters picture-in-picture. The
        // listener is set again on every resume.
        if (AppConfig.getInstance().isTitleClickPipEnabled()) {
            getTwsToolbar().getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    requestPip();
                }
            });
        }
    }

    @Override public void onStop() {
        super.onStop();
        PipUtil.setPipActive(false);
    }

    @Override public void onWebAppBack() {
        finishWebAppActivity();
    }

    @Override public boolean openInRoot() {
        return isNavigationRoot();
    }

    @Override public void requestPip() {
        if (PipUtil.isPipSupported()) {
            // PLAY mode is passed because the video is playing on entry, and PLAY mode yields a
            // Pause button.
            Rational aspectRatio = new Rational(16, 9);
            PipUtil.setPipActive(true);
            enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(aspectRatio).setActions(VideoFragment.getPipRemoteActions(this, VideoFragment.VideoMode.PLAY)).build());
        }
    }

    @Override public void toggleWebAppSize(final boolean fullScreen, final String title) {
        CommonUtils2.logMessage("VideoActivity.toggleWebAppSize() webAppFullScreen=" + fullScreen + "; title=" + title);
        // An empty title falls back to the localized VIDEO string. The fullScreen flag is only
        // logged here.
        setTitle(CommonUtils2.isEmptyText(title) ? AndroidResources.getString(R.string.VIDEO) : title);
        BaseActivity.updateIconsVisibility(this);
    }

    @Override public VideoFragment createFragment() {
        VideoFragment fragment = new VideoFragment();
        // The intent extras become the fragment arguments, which carry the feed id and link values
        // that VideoFragment reads.
        fragment.setArguments(getIntent().getExtras());
        fragment.customLayout(R.layout.video_fragment_fullscreen_layout);
        return fragment;
    }

    @Override public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override public boolean isNavigationRoot() {
        return false;
    }

    @Override public View wrapContentPanelIfNeeded(View subView) {
        return subView;
    }
}
