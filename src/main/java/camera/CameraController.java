/*
 * Drives an android.hardware.Camera through the CameraDevice interface. open() picks the back or
 * front config from CameraParamMgr, checks the hardware, then opens the first camera whose facing
 * matches and records its index here and in Utils. Every method that touches the camera is
 * synchronized and does nothing unless isReady. The controller registers itself as the platform's
 * preview, picture and autofocus callback, and forwards each event to the listener stored by the
 * matching request.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.lanlazo.renbedex.params.CameraParamMgr;
import com.lanlazo.renbedex.utils.Utils;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;

public class CameraController implements
        CameraDevice,
        Camera.PreviewCallback,
        Camera.PictureCallback,
        Camera.AutoFocusCallback {

    public static final String TAG = CameraController.class.getName();
    public Camera camera;
    public CameraConfig config;
    public AutoFocusListener autoFocusListener;
    public PreviewCallback previewCallback;
    public PictureCallback pictureCallback;
    public int cameraId = -1;
    /**
     * Set to true only after Camera.open succeeds and cleared by release. Together with a non-null
     * camera it gates every call.
     */
    public volatile boolean opened = false;
    public CameraParamMgr paramMgr;
    public HardwareChecker hardwareChecker;

    public CameraController(Context context, CameraParamMgr paramMgr) {
        this.paramMgr = paramMgr;
        hardwareChecker = new HardwareChecker(context);
    }

    @Override
    public synchronized void autoFocus(AutoFocusListener listener) {
        if (isReady()) {
            autoFocusListener = listener;
            // The result arrives later in onAutoFocus. A second request before then replaces the
            // stored listener.
            camera.autoFocus(this);
        } else {
            // When no camera is open, the listener is answered at once so the caller is not left
            // waiting.
            listener.onFocusResult(false);
        }
    }

    @Override
    public synchronized void stopPreview() {
        if (isReady()) {
            camera.stopPreview();
        }
    }

    @Override
    public synchronized void applySettings(CameraSettings settings) {
        if (isReady()) {
            // Starts from the current parameters and overwrites them. The preview and picture
            // sizes must be set, because they are dereferenced without a check.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(
                    settings.getPreviewSize().getWidth(),
                    settings.getPreviewSize().getHeight());
            parameters.setPictureSize(
                    settings.getPictureSize().getWidth(),
                    settings.getPictureSize().getHeight());
            parameters.setPreviewFormat(settings.getPreviewFormat());
            parameters.setPictureFormat(settings.getPictureFormat());
            parameters.setJpegQuality(settings.getJpegQuality());
            if (settings.getFlashMode() != null) {
                parameters.setFlashMode(settings.getFlashMode());
            }
            if (settings.getFocusMode() != null) {
                parameters.setFocusMode(settings.getFocusMode());
            }
            // Integer.MIN_VALUE means no rotation was set, so the camera's rotation is left as it
            // is.
            if (settings.getRotation() != Integer.MIN_VALUE) {
                parameters.setRotation(settings.getRotation());
            }
            Iterator<String> keys = settings.getExtras().keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A value that cannot be read as an int is printed and skipped, and the
                    // remaining keys are still applied.
                    parameters.set(key, settings.getExtras().getInt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // None of the changes take effect until this single call.
            camera.setParameters(parameters);
        }
    }

    @Override
    public synchronized boolean isReady() {
        return camera != null && opened;
    }

    @Override
    public synchronized CameraSettings getSettings() {
        if (isReady()) {
            try {
                // Returns null when getParameters throws and also when the camera is not open, so
                // callers must handle null.
                return new CameraSettings(camera.getParameters());
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized CameraConfig getConfig() {
        // Null until open() has run.
        return config;
    }

    @Override
    public synchronized void setPreviewDisplay(SurfaceHolder h) throws IOException {
        if (isReady()) {
            camera.setPreviewDisplay(h);
        }
    }

    @Override
    public synchronized int getCameraId() {
        return cameraId;
    }

    @Override
    public synchronized void takePicture(PictureCallback callback) {
        if (isReady()) {
            pictureCallback = callback;
            // Only the JPEG callback is registered. onPictureTaken passes the JPEG bytes to the
            // stored callback.
            camera.takePicture(null, null, null, this);
        } else {
            callback.onPicture(null);
        }
    }

    @Override
    public synchronized void open() throws Exception {
        // A second open while a camera is open does nothing.
        if (opened) {
            return;
        }
        // 0 selects the back camera
        config = paramMgr.getUseFrontCamera() == 0 ?
                new BackCameraConfig() :
                new FrontCameraConfig();
        if (!hardwareChecker.hasHardware()) {
            throw new Exception("RenbeDex: Camera Hardware does not exist");
        }
        // A Camera object left from an earlier session is released and dropped before a new one is
        // opened.
        if (camera != null) {
            camera.release();
            camera = null;
            opened = false;
        }
        // Tries every camera index. A matching camera that fails to open is skipped and the next
        // match is tried; the first success ends the loop.
        for (int cameraIdx = 0; cameraIdx < Camera.getNumberOfCameras(); cameraIdx++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIdx, info);
            if (info.facing == config.getFacing()) {
                try {
                    camera = Camera.open(cameraIdx);
                    cameraId = cameraIdx;
                    Utils.setCameraId(cameraIdx);
                    opened = true;
                    break;
                }
                catch (Exception anException) {
                    if ( null != camera ) {
                        camera.release();
                        camera = null;
                        opened = false;
                    }
                }
            }
        }
        // Reached when no camera has the wanted facing or every matching camera failed to open.
        if (camera == null) {
            throw new Exception("RenbeDex: Trouble starting native Camera");
        }
    }

    @Override
    public synchronized void setPreviewCallback(PreviewCallback callback) {
        if (isReady()) {
            // Null detaches the platform callback but keeps the stored previewCallback.
            if (callback == null) {
                camera.setPreviewCallback(null);
            } else {
                previewCallback = callback;
                camera.setPreviewCallback(CameraController.this);
            }
        }
    }

    @Override
    public synchronized void startPreview() {
        if (isReady()) {
            camera.startPreview();
        }
    }

    @Override
    public synchronized void cancelAutoFocus() {
        if (isReady()) {
            camera.cancelAutoFocus();
        }
    }

    @Override
    public synchronized void setDisplayOrientation(int orientation) {
        if (isReady()) {
            camera.setDisplayOrientation(orientation);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        autoFocusListener.onFocusResult(success);
    }

    @Override
    public void onPictureTaken(byte[] jpegData, Camera camera) {
        if (camera != null) {
            pictureCallback.onPicture(jpegData);
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if (camera != null) {
            previewCallback.onFrame(bytes);
        }
    }

    @Override
    public synchronized void release() {
        // Clears opened, so every later call is a no-op until open() runs again.
        if (isReady()) {
            opened = false;
            camera.release();
        }
    }
}
