/*
 * Fixed front-camera values: no zoom, a 640x480 default size and a 1280x720 maximum, no autofocus
 * and a mirrored image. CameraHelper.selectPreviewSize returns these sizes when it is asked for
 * the default or maximum size.
 */
package camera;

import android.hardware.Camera;

public class FrontCameraConfig implements CameraConfig {

    @Override
    public float getZoom() {
        return 0.0f;
    }

    @Override
    public Resolution getDefaultSize() {
        return new Resolution(640, 480);
    }

    @Override
    public Resolution getMaxSize() {
        return new Resolution(1280, 720);
    }

    @Override
    public int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean supportsAutoFocus() {
        return false;
    }

    @Override
    public boolean isMirrored() {
        return true;
    }
}
