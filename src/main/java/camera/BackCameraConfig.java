/*
 * Fixed rear-camera values: no zoom, a 1280x720 default size and a 1920x1080 maximum, autofocus
 * supported and no mirroring. CameraHelper.selectPreviewSize returns these sizes when it is asked
 * for the default or maximum size.
 */
package camera;

import android.hardware.Camera;

public class BackCameraConfig implements CameraConfig {

    @Override
    public float getZoom() {
        return 0.0f;
    }

    @Override
    public Resolution getDefaultSize() {
        return new Resolution(1280, 720);
    }

    @Override
    public Resolution getMaxSize() {
        return new Resolution(1920, 1080);
    }

    @Override
    public int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public boolean supportsAutoFocus() {
        return true;
    }

    @Override
    public boolean isMirrored() {
        return false;
    }
}
