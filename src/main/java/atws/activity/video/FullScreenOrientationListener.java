/*
 * Watches device orientation after fullscreen video has locked to landscape. When the device is
 * held within 10 degrees of 90 or 270, it gives orientation back to the user setting and disables
 * itself, so it acts once per enable.
 */
package atws.activity.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import atws.activity.base.BaseActivity;

public class FullScreenOrientationListener extends OrientationEventListener {

    private final VideoWebAppProcessor processor;
    private final BaseActivity activity;

    public FullScreenOrientationListener(VideoWebAppProcessor processor, Context context, BaseActivity activity) {
        super(context);
        this.processor = processor;
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (isWithinRange(orientation, 90, 10) || isWithinRange(orientation, 270, 10)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            disable();
        }
    }

    /**
     * The bounds are exclusive. With angle 90 and tolerance 10, readings 81 to 99 match, while 80
     * and 100 do not.
     */
    public final boolean isWithinRange(int orientation, int angle, int tolerance) {
        return orientation > angle - tolerance && orientation < angle + tolerance;
    }
}
