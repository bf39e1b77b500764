/*
 * Stands in for a real camera by serving one still image loaded from an app asset or drawable
 * resource. open() runs loadAsset, which fills imageData (the bytes given to the preview
 * callback), width and height (the size of the source frame) and bitmap (a copy scaled to the
 * display). startPreview then posts a runnable on the main looper every 500 ms: it hands the same
 * imageData to the callback and draws bitmap on the surface. stopPreview cancels that loop. open()
 * has to run first, and setPreviewCallback and setPreviewDisplay have to run before startPreview.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lanlazo.renbedex.storage.CameraInfoCacher;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import imaging.AssetLoader;
import imaging.BitmapUtil;
import imaging.YuvConverter;

public class AssetCameraController implements CameraDevice {

    public String assetName;
    public int loadMode;
    public int resourceType;
    public WeakReference<Context> contextRef;
    public boolean backCamera;
    public int rotation;
    public Handler handler;
    /**
     * Frame bytes delivered on every preview tick. In raw mode these are the file's bytes. In
     * bitmap mode they are the output of YuvConverter.toYuvBytes.
     */
    public byte[] imageData;
    /**
     * Display-scaled image that is drawn on each tick and encoded by takePicture.
     */
    public Bitmap bitmap;
    /**
     * Size of the source frame before display scaling. buildSettings reports it as the only
     * preview and picture size, and it is 0 until an image loads.
     */
    public int width;
    public int height;
    public boolean ready;
    public PreviewCallback previewCallback;
    public SurfaceHolder surfaceHolder;

    public AssetCameraController(
            Context context,
            String assetName,
            int loadMode,
            int resourceType,
            boolean backCamera,
            int rotation) {
        this.assetName = assetName;
        this.loadMode = loadMode;
        this.resourceType = resourceType;
        this.backCamera = backCamera;
        this.rotation = rotation;
        contextRef = new WeakReference<>(context);
        handler = new Handler(Looper.getMainLooper());
        // Marks the cached preview, picture and resolution values for this facing as not
        // calculated, so they are computed again for this image.
        resetCameraInfoCache();
    }

    @Override
    public void autoFocus(AutoFocusListener listener) {
        // Reports success at once, on the caller's thread.
        listener.onFocusResult(true);
    }

    @Override
    public void stopPreview() {
        // A null token removes every pending runnable and message on this handler, which ends the
        // 500 ms loop started by startPreview.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void applySettings(CameraSettings settings) {

    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public CameraSettings getSettings() {
        return buildSettings();
    }

    @Override
    public CameraConfig getConfig() {
        return backCamera ? new BackCameraConfig() : new FrontCameraConfig();
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    @Override
    public int getCameraId() {
        return 0;
    }

    @Override
    public void takePicture(PictureCallback pictureCallback) {
        // Encodes the display-scaled bitmap, not the source frame, at JPEG quality 50 and returns
        // it synchronously.
        pictureCallback.onPicture(BitmapUtil.toJpegBytes(bitmap, 50));
    }

    @Override
    public void open() {
        // ready is true only when an image actually loaded, and startPreview checks it.
        ready = loadAsset();
    }

    @Override
    public void setPreviewCallback(PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    @Override
    public void startPreview() {
        // Nothing is scheduled without a loaded image and a callback. A callback set after this
        // call does not start the loop.
        if (ready && null != previewCallback) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        previewCallback.onFrame(imageData);
                        // If no display was set, surfaceHolder is null and the
                        // NullPointerException is caught below, so frames still reach the
                        // callback.
                        Canvas canvas = surfaceHolder.lockCanvas();
                        if (null != canvas && null != bitmap) {
                            // Drawn at the origin without further scaling, because bitmap already
                            // matches the display size.
                            canvas.drawBitmap(bitmap, 0, 0, null);
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    } catch (NullPointerException anException) {
                        anException.printStackTrace();
                    }
                    // The runnable re-posts itself even after an exception, so it runs until
                    // stopPreview clears the handler.
                    handler.postDelayed(this, 500L);
                }
            }, 500L);
        }
    }

    @Override
    public void cancelAutoFocus() {

    }

    @Override
    public void setDisplayOrientation(int orientation) {

    }

    /**
     * The cache id is 0 for the back camera and 1 for the front. Nothing happens once the context
     * has been collected.
     */
    public final void resetCameraInfoCache() {
        Context context = contextRef.get();
        if (null != context) {
            Context app = context.getApplicationContext();
            CameraInfoCacher cic =
                    new CameraInfoCacher(app, backCamera ? 0 : 1);
            cic.setPreviewSizeCalculated(false);
            cic.setPictureSizeCalculated(false);
            cic.setResolutionCalculated(false);
        }
    }

    /**
     * With rotation 1, imageData and width and height describe the landscape frame, while bitmap
     * is shown in portrait. For example, 1920x1080 gives YUV of 1920x1080, a bitmap rotated to
     * 1080x1920, width 1920 and height 1080. A 1080x1920 source gives the same results.
     */
    public final void loadBitmap(Bitmap bmp) {
        if (1 == rotation) {
            if (bmp.getWidth() > bmp.getHeight()) {
                imageData = YuvConverter.toYuvBytes(bmp);
                bmp = rotateBitmap(bmp);
            } else {
                imageData = YuvConverter.toYuvBytes(rotateBitmap(bmp));
            }
            width = bmp.getHeight();
            height = bmp.getWidth();
        } else {
            width = bmp.getWidth();
            height = bmp.getHeight();
            imageData = YuvConverter.toYuvBytes(bmp);
        }
        // Scaling happens after the sizes and YUV are taken, so width and height keep the source
        // resolution.
        bitmap = scaleToScreen(bmp);
    }

    /**
     * Reads the bytes as NV21, which needs width*height*3/2 bytes (1382400 for 1280x720). It then
     * compresses the whole frame at quality 100.
     */
    public final byte[] yuvToJpeg(byte[] yuvBytes, int width, int height) {
        YuvImage image = new YuvImage(yuvBytes, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        return out.toByteArray();
    }

    /**
     * The whole name must match. For example, "clips/test_imgsize640x480.yuv" gives {640, 480}. A
     * name without the suffix throws, and so do digits too large for an int. loadAsset catches
     * both and shows a toast.
     */
    public final int[] parseSizeFromName(String filename) throws Exception {
        String patternString = ".*imgsize(\\d+)x(\\d+)\\.yuv";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(filename);
        if (!matcher.matches()) {
            throw new Exception("Your asset filename " + filename + " doesn't include " +
                    "\"imgsize<width>x<height>\" at the end of the filename.");
        }

        int width = Integer.valueOf(matcher.group(1));
        int height = Integer.valueOf(matcher.group(2));
        int[] result = {width, height};
        return result;
    }

    @Override
    public void release() {
        surfaceHolder = null;
        // After this, bitmap cannot be drawn or encoded until the asset is loaded again.
        bitmap.recycle();
        resetCameraInfoCache();
    }

    /**
     * Reports one preview and picture size equal to the loaded frame. The list constructor makes
     * the first entries current, so the focus mode is auto and the flash mode is torch.
     */
    public final CameraSettings buildSettings() {
        List<Resolution> previewSizes = new ArrayList<>();
        List<Resolution> pictureSizes = new ArrayList<>();
        List<String> focusModes = new ArrayList<>();
        List<String> flashModes = new ArrayList<>();
        previewSizes.add(new Resolution(width, height));
        pictureSizes.add(new Resolution(width, height));
        focusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        focusModes.add(Camera.Parameters.FOCUS_MODE_FIXED);
        focusModes.add(Camera.Parameters.FOCUS_MODE_INFINITY);
        flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
        return new CameraSettings(previewSizes, pictureSizes, flashModes, focusModes);
    }

    public final Bitmap rotateBitmap(Bitmap bmp) {
        Matrix m = new Matrix();
        // Turns the image 90 degrees counter-clockwise, which swaps its width and height.
        m.postRotate(-90);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
    }

    public final Bitmap scaleToScreen(Bitmap bmp) {
        Context context = contextRef.get();
        if (null != context) {
            // Stretches the image to the display's pixel size without keeping its aspect ratio.
            return Bitmap.createScaledBitmap(
                    bmp,
                    context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels,
                    true);
        } else {
            return bmp;
        }
    }

    /**
     * Decodes by way of a JPEG round trip. width and height stay at the raw frame size even when
     * bitmap is rotated. imageData is left as set by the caller.
     */
    public void loadYuv(byte[] yuvBytes, int width, int height) {
        Bitmap bmp = BitmapUtil.decodeBitmap(yuvToJpeg(yuvBytes, width, height));
        if (1 == rotation) {
            bmp = rotateBitmap(bmp);
        }
        this.bitmap = bmp;
        this.width = width;
        this.height = height;
        bitmap = scaleToScreen(bitmap);
    }
    
    /**
     * Returns true only when an image was loaded. Any other pair of codes, such as a drawable in
     * raw mode, returns false.
     */
    public boolean loadAsset() {
        Context context = contextRef.get();
        if (null != context) {
            // resourceType 201: asset file, 200: drawable resource
            // loadMode 101: raw YUV data, 100: bitmap
            if (201 == resourceType) {
                if (101 == loadMode) {
                    imageData = AssetLoader.loadBytes(context, assetName);
                    int[] size;
                    try {
                        size = parseSizeFromName(assetName);
                    } catch (Exception e) {
                        Toast.makeText(context.getApplicationContext(),
                                e.getMessage(), Toast.LENGTH_LONG).show();
                        return false;
                    }
                    loadYuv(imageData, size[0], size[1]);
                    return true;
                }
                else if (100 == loadMode) {
                    loadBitmap(AssetLoader.loadBitmap(context, assetName));
                    return true;
                }
            }
            else if (200 == resourceType
                    && 100 == loadMode) {
                int imageId =
                        context.getResources().getIdentifier(
                                assetName,
                                "drawable",
                                context.getPackageName());
                // getIdentifier returns 0 when no drawable has that name, and loading then fails.
                if (0 != imageId) {
                    loadBitmap(BitmapFactory.decodeResource(context.getResources(), imageId));
                    return true;
                }
            }
        }
        return false;
    }

}
