/*
 * Common contract for camera sources. CameraController implements it over android.hardware.Camera
 * and AssetCameraController over a loaded image. Callers open, set the display and callback, start
 * the preview and finally release.
 */
package camera;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface CameraDevice {

    void autoFocus(AutoFocusListener listener);

    void stopPreview();

    void applySettings(CameraSettings settings);

    boolean isReady();

    CameraSettings getSettings();

    CameraConfig getConfig();

    void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IOException;

    int getCameraId();

    void takePicture(PictureCallback pictureCallback);

    void open() throws Exception;

    void setPreviewCallback(PreviewCallback previewCallback);

    void startPreview();

    void cancelAutoFocus();

    void setDisplayOrientation(int orientation);

    void release();
}
