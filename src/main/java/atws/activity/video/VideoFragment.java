/*
 * Shows a video web app and connects it to Android picture-in-picture. While in PiP, a broadcast
 * receiver listens for the play and pause remote actions. Each action sends a gaining_focus or
 * losing_focus JSON message to the web app and swaps the PiP button to the opposite action.
 * Receiver registration is tracked in m_receiverRegistered and updated on attach, detach and PiP
 * mode changes. Web-app size requests become host calls, where the host is the parent fragment if
 * it implements VideoHost and the activity otherwise.
 */
package atws.activity.video;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.PipUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import melneno.WebAppType;
import melneno.WebAppUrl;

public class VideoFragment extends WebDrivenFragment<VideoSubscription> {

    /**
     * The PiP button PendingIntents and the receiver's IntentFilter both use this action, so it
     * must match in both places for taps to arrive.
     */
    private static final String ACTION_VIDEO_CONTROL = "atws.activity.video.control";
    /**
     * These values are also used as the PendingIntent request codes, which keeps the play and
     * pause intents distinct.
     */
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;
    private static final String VIDEO_FEED_ID_QUERY_KEY = "activeFeed";

    /**
     * Integer.MAX_VALUE means no custom layout was set, so getWebDrivenLayout falls back to the
     * parent's layout.
     */
    private int m_customLayout = Integer.MAX_VALUE;
    private boolean m_receiverRegistered = false;

    public enum VideoMode {PLAY, PAUSE}

    /**
     * VideoWebAppProcessor sets this when it creates the chrome client. It is null until then.
     */
    VideoWebChromeClient m_videoWebChromeClient;

    private BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!CommonUtils2.equalStrings(intent.getAction(), ACTION_VIDEO_CONTROL))
                return;

            // A missing extra defaults to 0, which matches neither case, so the broadcast is
            // ignored.
            int controlType = intent.getIntExtra("atws.activity.video.extra_control_type", 0);
            Activity activity = getActivity();

            switch (controlType) {
                case CONTROL_TYPE_PLAY:
                    try {
                        // Tells the web app to resume, then rebuilds the PiP actions for PLAY mode
                        // so the window now shows Pause.
                        sendToWebApp(getVideoControlMessage(VideoMode.PLAY));
                        activity.setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(getPipRemoteActions(activity, VideoMode.PLAY)).build());
                    } catch (JSONException e) {
                        logger().log("JSON error on play video action: " + e.getMessage(), true);
                    }
                    break;
                case CONTROL_TYPE_PAUSE:
                    try {
                        sendToWebApp(getVideoControlMessage(VideoMode.PAUSE));
                        activity.setPictureInPictureParams(new PictureInPictureParams.Builder().setActions(getPipRemoteActions(activity, VideoMode.PAUSE)).build());
                    } catch (JSONException e) {
                        logger().log("JSON error on pause video action: " + e.getMessage(), true);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the single action that flips the current mode: PLAY yields a Pause button and PAUSE
     * yields a Play button. Any other mode logs an error and returns an empty list.
     */
    public static ArrayList<RemoteAction> getPipRemoteActions(Context context, VideoMode videoMode) {
        ArrayList<RemoteAction> actions = new ArrayList<>();
        switch (videoMode) {
            case PLAY:
                actions.add(videoAction(context, CONTROL_TYPE_PAUSE, CONTROL_TYPE_PAUSE, android.R.drawable.ic_media_pause, "Pause"));
                break;
            case PAUSE:
                actions.add(videoAction(context, CONTROL_TYPE_PLAY, CONTROL_TYPE_PLAY, android.R.drawable.ic_media_play, "Play"));
                break;
            default:
                CommonUtils2.logErrorMessage("Get video actions error. Unknown video mode = " + videoMode);
                break;
        }
        return actions;
    }

    private static RemoteAction videoAction(Context context, int requestCode, int controlCode, int iconResId, String text) {
        // Intents that differ only in extras count as equal for PendingIntent matching. The
        // distinct request code therefore keeps the play and pause intents separate, and
        // FLAG_IMMUTABLE fixes their extras.
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context,
                requestCode,
                new Intent(ACTION_VIDEO_CONTROL).putExtra("atws.activity.video.extra_control_type", controlCode),
                PendingIntent.FLAG_IMMUTABLE);

        Icon icon = Icon.createWithResource(context, iconResId);
        return new RemoteAction(icon, text, text, playPendingIntent);
    }

    private String getVideoControlMessage(VideoMode videoMode) throws JSONException {
        JSONObject videoInfo = new JSONObject();
        // PLAY maps to gaining_focus and PAUSE maps to losing_focus. The data field is always an
        // empty string.
        videoInfo.put("action", videoMode == VideoMode.PLAY ? "gaining_focus" : videoMode == VideoMode.PAUSE ? "losing_focus" : "UNKNOWN");
        videoInfo.put("data", "");
        return videoInfo.toString();
    }

    @Override public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new VideoWebAppProcessor(this, this);
    }

    public void customLayout(int customLayout) {
        m_customLayout = customLayout;
    }

    @Override public String getTitle() {
        return CommonUtils2.nullToEmpty(getOrCreateSubscription().getTitleOverride());
    }

    @Override public int getWebDrivenLayout() {
        return m_customLayout == Integer.MAX_VALUE ? super.getWebDrivenLayout() : m_customLayout;
    }

    public boolean isVideoFullScreen() {
        return m_videoWebChromeClient != null && m_videoWebChromeClient.isVideoFullScreen();
    }

    /**
     * Web-app fullscreen is the subscription's RealVision state, which setRealVisionState updates.
     */
    public boolean isWebAppFullScreen() {
        return getOrCreateSubscription().isRealVision();
    }

    /**
     * If the argument bundle contains a video feed id, it is added as a query parameter to the reload url to specify which video to show
     */
    @Override public void loadWebViewData(WebAppUrl url) {
        Bundle args = getArguments();
        // For example, a feed id of "abc" turns a reload url of "/video" into
        // "/video?activeFeed=abc". Without the extra, the url is left as it is.
        if (args != null && args.containsKey("atws.activity.video.extra_video_feed_id")) {
            url.setReloadUrl(Uri.parse(url.getReloadUrl()).buildUpon().appendQueryParameter(VIDEO_FEED_ID_QUERY_KEY, args.getString("atws.activity.video.extra_video_feed_id")).toString());
        }
        super.loadWebViewData(url);
    }


    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);

        // Registers the PiP receiver if the activity is already in picture-in-picture when the
        // fragment attaches.
        handlePipButtonReceiver();
    }

    @Override
    public boolean onBackPressed() {
        WebView webView = webView();
        logger().log(".onBackPressed() webView=" + webView + "; videoWebChromeClient=" + m_videoWebChromeClient, true);
        // Back is consumed whenever both a web view and a chrome client exist. The chrome client
        // gets the press first, and if it does not handle it, the press is forwarded to the web
        // app through the subscription.
        if (webView != null && m_videoWebChromeClient != null) {
            boolean handled = m_videoWebChromeClient.handleBackPressed();
            logger().log(" handled by videoWebChromeClient=" + handled, true);
            if (!handled)
                getOrCreateSubscription().sendBackPress();
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Passing false unregisters the receiver if it is still registered, so it does not outlive
        // the attachment.
        handlePipButtonReceiver(false);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode) {
        super.onPictureInPictureModeChanged(isInPipMode);
        // Each PiP mode change puts orientation back under the sensor, undoing any landscape lock.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        handlePipButtonReceiver(isInPipMode);
    }

    @Override public void onPipModeCloseWithDismiss() {
        super.onPipModeCloseWithDismiss();
        // Dismissing the PiP window also ends the subscription.
        getSubscription().setSubscribed(false);
    }

    public void onToggleWebappSize(final String windowSize, final String title) {
        logger().debug(".onToggleWebappSize() size=" + windowSize + "; title=" + title);
        // The size and host work is posted to the UI thread through runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                Boolean fullScreen = null;
                // "regular" maps to false and "extended" maps to true. "condensed" requests PiP
                // and leaves fullScreen null, so no resize follows, and any other value is only
                // logged.
                if (CommonUtils2.equalStrings(windowSize, "regular")) {
                    fullScreen = Boolean.FALSE;
                } else if (CommonUtils2.equalStrings(windowSize, "extended")) {
                    fullScreen = Boolean.TRUE;
                } else if (CommonUtils2.equalStrings(windowSize, "condensed")) {
                    VideoHost container = locateContainer();
                    if (container != null) {
                        container.requestPip();
                    }
                }
                logger().log(".onToggleWebappSize() size=" + windowSize + "; webAppFullScreen=" + fullScreen + "; title=" + title);
                if (fullScreen != null) {
                    VideoHost container = locateContainer();
                    if (container != null) {
                        container.toggleWebAppSize(fullScreen, title);
                        // The subscription state changes only when a host was found.
                        getOrCreateSubscription().setRealVisionState(fullScreen, title);
                    }
                }
            }
        });
    }

    public void onWebAppBack() {
        // Back from the web app is ignored unless the fragment is resumed.
        if (isResumed()) {
            VideoHost videoHost = locateContainer();
            if (videoHost != null) {
                videoHost.onWebAppBack();
            }
        }
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    public void webAppFullScreen(boolean fullScreen, String title) {
        getSubscription().setRealVisionState(fullScreen, title);
    }

    @Override public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override public VideoSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        VideoSubscription subscription = new VideoSubscription(subscriptionKey);
        if (getArguments().containsKey("atws.tws.link.tool") && getArguments().containsKey("atws.uri.query")) {
            subscription.setPendingUrl(new Uri.Builder()
                    .scheme("tws")
                    .authority(getArguments().getString("atws.tws.link.tool"))
                    .encodedQuery(getArguments().getString("atws.uri.query"))
                    .toString());
        }
        return subscription;
    }

    private void handlePipButtonReceiver() {
        if (PipUtil.isPipSupported()) {
            final Activity activity = getActivity();
            boolean isInPipMode = activity.isInPictureInPictureMode();
            handlePipButtonReceiver(isInPipMode);
        }
    }

    private void handlePipButtonReceiver(boolean isInPipMode) {
        Activity activity = getActivity();
        // The XOR means the receiver is touched only on a change of state. It registers when
        // entering PiP while unregistered and unregisters when leaving while registered, and a
        // repeated call with the same state does nothing.
        if (PipUtil.isPipSupported() && activity != null && (m_receiverRegistered ^ isInPipMode)) {
            try {
                if (isInPipMode) {
                    activity.registerReceiver(m_receiver, new IntentFilter(ACTION_VIDEO_CONTROL));
                    m_receiverRegistered = true;
                } else {
                    activity.unregisterReceiver(m_receiver);
                    // Leaving PiP also passes a back press to the chrome client.
                    if (m_videoWebChromeClient != null) m_videoWebChromeClient.handleBackPressed();
                    m_receiverRegistered = false;
                }

            } catch (IllegalArgumentException e) {
                logger().err("Error registering / unregistering receiver - invalid state");
            }
        }
    }

    private VideoHost locateContainer() {
        Fragment parent = getParentFragment();
        return parent instanceof VideoHost ? (VideoHost) parent : (getActivity() instanceof VideoHost ?
                (VideoHost) getActivity() :
                null);
    }

    @Override public String loggerName() {
        return "VideoFragment";
    }
}
