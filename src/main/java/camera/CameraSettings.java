/*
 * A copy of camera parameters that callers read, edit and pass back to CameraDevice.applySettings.
 * One constructor copies the supported sizes and modes plus the current values from
 * Camera.Parameters. The other takes only the supported lists and makes each list's first entry
 * current, as AssetCameraController does. Setters change only this object; nothing reaches the
 * camera until applySettings copies the fields into parameters.
 */
package camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettings {

    public List<Resolution> previewSizes;
    public List<Resolution> pictureSizes;
    public List<String> flashModes;
    public List<String> focusModes;
    public String flashMode;
    public String focusMode;
    public Resolution previewSize;
    public Resolution pictureSize;
    public int previewFormat;
    public int pictureFormat;
    public int jpegQuality;
    /**
     * Integer.MIN_VALUE marks rotation as unset, and CameraController.applySettings then skips
     * setRotation.
     */
    public int rotation = Integer.MIN_VALUE;
    /**
     * Integer extras keyed by parameter name. applySettings passes each one to
     * Camera.Parameters.set.
     */
    public JSONObject extras = new JSONObject();

    /**
     * rotation and extras are not read from the parameters, so they start unset and empty. The
     * platform returns null flash modes when the camera has no flash.
     */
    public CameraSettings(Camera.Parameters parameters) {
        previewSizes = toResolutions(parameters.getSupportedPreviewSizes());
        pictureSizes = toResolutions(parameters.getSupportedPictureSizes());
        flashModes = parameters.getSupportedFlashModes();
        focusModes = parameters.getSupportedFocusModes();
        flashMode = parameters.getFlashMode();
        focusMode = parameters.getFocusMode();
        previewSize = toResolution(parameters.getPreviewSize());
        pictureSize = toResolution(parameters.getPictureSize());
        previewFormat = parameters.getPreviewFormat();
        pictureFormat = parameters.getPictureFormat();
        jpegQuality = parameters.getJpegQuality();
    }

    /**
     * The formats and JPEG quality stay 0 with this constructor. A null or empty list leaves the
     * matching current value null.
     */
    public CameraSettings(
            List<Resolution> previewSizes,
            List<Resolution> pictureSizes,
            List<String> flashModes,
            List<String> focusModes
    ) {
        this.previewSizes = previewSizes;
        this.pictureSizes = pictureSizes;
        this.flashModes = flashModes;
        this.focusModes = focusModes;
        if (null != flashModes && !flashModes.isEmpty()) {
            flashMode = flashModes.get(0);
        }
        if (null != focusModes && !focusModes.isEmpty()) {
            focusMode = focusModes.get(0);
        }
        if (null != previewSizes && !previewSizes.isEmpty()) {
            previewSize = previewSizes.get(0);
        }
        if (null != pictureSizes && !pictureSizes.isEmpty()) {
            pictureSize = pictureSizes.get(0);
        }
    }

    public Resolution toResolution(Camera.Size size) {
        Resolution r = new Resolution(size.width, size.height);
        return r;
    }

    public List<Resolution> toResolutions(List<Camera.Size> list) {
        List<Resolution> lst = new ArrayList<>();
        for (Camera.Size size : list) {
            lst.add(new Resolution(size.width, size.height));
        }
        return lst;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public int getPictureFormat() {
        return pictureFormat;
    }

    public Resolution getPictureSize() {
        return pictureSize;
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    public Resolution getPreviewSize() {
        return previewSize;
    }

    public int getRotation() {
        return rotation;
    }

    public List<String> getFlashModes() {
        return flashModes;
    }

    public List<String> getFocusModes(){
        return focusModes;
    }

    public List<Resolution> getPictureSizes() {
        return pictureSizes;
    }

    public List<Resolution> getPreviewSizes() {
        return previewSizes;
    }

    /**
     * Putting an existing key again replaces its earlier value.
     */
    public void putExtra(String key, int value) {
        try {
            extras.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void setPictureFormat(int pictureFormat) {
        this.pictureFormat = pictureFormat;
    }

    /**
     * Builds a new Resolution, so the supported-size lists are not changed.
     */
    public void setPictureSize(int width, int height) {
        this.pictureSize = new Resolution(width, height);
    }

    public void setPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }

    public void setPreviewSize(int width, int height) {
        previewSize = new Resolution(width, height);
    }
}
