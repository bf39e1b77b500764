/*
 * Stateless helpers for sizes and orientation. getDisplayOrientation combines the screen rotation
 * and the sensor's mounting angle into degrees for setDisplayOrientation. findClosestSize and
 * findClosestByWidth pick a supported size no narrower than a target width; findClosestSize adds
 * an aspect-ratio tolerance and falls back to the width-only search. selectPreviewSize uses the
 * configured max or default size when asked, otherwise the closest aspect ratio of at least
 * 640x480, then a size that fits the target.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import com.lanlazo.renbedex.params.CameraParamMgr;
import com.lanlazo.renbedex.utils.Utils;

import java.util.List;

public class CameraHelper {

    public void applyDisplayOrientation(Context context, CameraDevice device, int deviceCameraId) {
        device.setDisplayOrientation(getDisplayOrientation(context, deviceCameraId));
    }

    /**
     * A size qualifies if it is at least the requested width and its height is at least 9/16 of
     * that width. The qualifying size with the smallest width gap wins, and on a tie the later
     * entry wins. For 1280, the list [1920x1080, 1280x720] gives 1280x720. Returns null when
     * nothing qualifies.
     */
    public Resolution findClosestByWidth(
            List<Resolution> supportedSizes,
            int width
    ) {
        if (supportedSizes == null) return null;
        Resolution closestSize = null;
        double lowestWidthDistance = Double.MAX_VALUE;
        for (Resolution size : supportedSizes) {
            double widthDistance = Math.abs(size.getWidth() - width);
            if (widthDistance <= lowestWidthDistance
                    && size.getWidth() >= width
                    && size.getHeight() >= width * 0.5625) {
                closestSize = size;
                lowestWidthDistance = widthDistance;
            }
        }
        return closestSize;
    }

    public Resolution findClosestSize(
            List<Resolution> supportedSizes,
            Resolution wantedSize,
            int requestedWidth,
            float percentThreshold
    ) {
        if (supportedSizes == null || wantedSize == null || wantedSize.getHeight() == 0)
            return null;
        // An exact match, by Resolution.equals, returns the object that was passed in.
        if (supportedSizes.contains(wantedSize)) {
            return wantedSize;
        }
        Resolution closestSize = null;
        double lowestWidthDistance = Double.MAX_VALUE;
        // A zero wanted height is rejected above so this division cannot be by zero.
        double wantedRatio = (double) wantedSize.getWidth() / (double) wantedSize.getHeight();
        int wantedWidth = wantedSize.getWidth();
        for (Resolution size : supportedSizes) {
            double widthDistance = Math.abs(size.getWidth() - wantedWidth);
            double ratio = (double) size.getWidth() / (double) size.getHeight();
            if (widthDistance <= lowestWidthDistance
                    && size.getWidth() >= wantedWidth
                    && size.getHeight() >= wantedWidth * 0.5625
                    && Math.abs(ratio - wantedRatio) <= percentThreshold) {
                closestSize = size;
                lowestWidthDistance = widthDistance;
            }
        }
        if (closestSize == null) {
            // The fallback uses requestedWidth, which may differ from the width of wantedSize.
            closestSize = findClosestByWidth(supportedSizes, requestedWidth);
        }
        return closestSize;
    }

    public int getDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        // A rotation value outside these four cases leaves degrees at 0.
        switch (Utils.getDeviceRawOrientation(context)) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // For the front camera the sum is negated to undo mirroring. With orientation 270 and
        // rotation 90, (270+90)%360 gives 0 and the result is 0. For a back camera with
        // orientation 90 and rotation 270, the result is (90-270+360)%360 = 180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public Resolution selectPreviewSize(
            int width,
            int height,
            CameraParamMgr cameraParamMgr,
            CameraDevice device,
            List<Resolution> supportedSizes,
            boolean useMaxSize,
            boolean useDefaultSize,
            CameraConfig config
    ) {
        // The maximum size takes priority over the default, and neither is checked against the
        // supported list.
        if (useMaxSize)
            return config.getMaxSize();
        if (useDefaultSize)
            return config.getDefaultSize();
        if (supportedSizes == null || supportedSizes.size() == 0)
            return null;
        int targetWidth = width;
        int targetHeight = height;
        double targetRatio = (double) targetWidth / targetHeight;
        Resolution size;
        Resolution closestRatioSize = null;
        double closestRatio = Double.MAX_VALUE;
        // Prefer the closest aspect ratio among sizes of at least 640x480 pixels
        for (Resolution resolution : supportedSizes) {
            size = resolution;
            double ratio = (double) size.getWidth() / size.getHeight();
            int area = size.getWidth() * size.getHeight();
            // Needs an area of at least 640x480. A size is taken when its ratio equals the target
            // or is strictly closer than the best so far, so the last exact-ratio size in the list
            // wins. For a 1920x1080 target, 640x480, 1280x720 and 1920x1080 in that order end on
            // 1920x1080.
            boolean foundCloserRatio =
                    (targetRatio == ratio
                            && ((targetRatio == closestRatio && area >= (640 * 480))
                            || (targetRatio != closestRatio && area >= (640 * 480))))
                            || (Math.abs(targetRatio - ratio) < Math.abs(targetRatio - closestRatio)
                            && area >= (640 * 480));
            if (foundCloserRatio) {
                closestRatioSize = size;
                closestRatio = ratio;
            }
        }
        if (closestRatioSize == null) {
            // Fall back to a size that fits within the target
            int largestArea = 640 * 480;
            for (Resolution ps : supportedSizes) {
                size = ps;
                if (size.getWidth() <= targetWidth && size.getHeight() <= targetHeight) {
                    int area = size.getWidth() * size.getHeight();
                    if (closestRatioSize == null
                            || ((size.getWidth() > closestRatioSize.getWidth()
                            || size.getHeight() > closestRatioSize.getHeight())
                            && area > largestArea)) {
                        closestRatioSize = size;
                        largestArea = area;
                    }
                }
            }
        }
        if (closestRatioSize != null) {
            // Video mode needs a preview height of at least 600
            if ((600 > closestRatioSize.getHeight()
                    && cameraParamMgr.isCurrentModeVideo())) {
                return null;
            }
        } else {
            // When nothing was chosen, a single supported size is still returned; otherwise the
            // result is null.
            if (supportedSizes.size() == 1) {
                return supportedSizes.get(0);
            }
        }
        return closestRatioSize;
    }
}
