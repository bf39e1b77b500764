package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoGpsText;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class BitmapUtil {

    /**
     * Scales a bitmap down to fit the given maximum size and rotates it by the
     * given degrees.
     *
     * @return the scaled and rotated bitmap
     */
    public static Bitmap scaleAndRotate(Bitmap source, int maxSize, int degrees) {
        // Compute the fitted size first so scaling never enlarges the image; rotating after
        // scaling keeps the rotation on the smaller bitmap.
        Pair<Integer, Integer> dims = fitDimensions(
                source.getWidth(),
                source.getHeight(),
                maxSize
        );

        source = scaleBitmap(source, dims.first, dims.second);
        source = rotateBitmap(source, degrees);

        return source;
    }

    /**
     * Compresses a bitmap to JPEG with the given quality. Recycles the input
     * bitmap.
     *
     * @param bitmap
     *            the bitmap
     * @param quality
     *            JPEG quality (0 -100)
     * @return a jpeg byte array
     */
    public static byte[] toJpegBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);

        // The caller's bitmap is unusable after this call, so callers must not draw or reuse it.
        bitmap.recycle();

        byte[] bits = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bits;
    }

    /**
     * Creates a bitmap from an array of bytes.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Compresses an array of yuv bytes to a jpeg with the given quality.
     *
     * @param bytes
     *            the yuv byte array
     * @param w
     *            the image width
     * @param h
     *            the image height
     * @param quality
     *            JPEG quality (0-100)
     * @return a jpeg byte array
     */
    public static byte[] yuvToJpeg(byte[] bytes, int w, int h, int quality) {
        if (bytes == null) {
            return null;
        }

        ByteArrayOutputStream out = null;
        byte[] buff = null;

        try {

            out = new ByteArrayOutputStream();
            // Input is assumed to be NV21 of size w*h*3/2; any exception here is logged and null
            // is returned.
            YuvImage image = new YuvImage(bytes, ImageFormat.NV21, w, h, null);
            image.compressToJpeg(new Rect(0, 0, w, h), quality, out);
            buff = out.toByteArray();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if(out != null) {
                    out.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        return buff;

    }

    /**
     * Scales (down only) and rotates a jpeg byte array
     *
     * @return a jpeg byte array
     */
    public static byte[] rotateJpeg(byte[] jpegData, int quality, int maxSize,
                                    int degrees) {

        // A null from decoding invalid JPEG bytes makes scaleAndRotate throw, so callers need
        // valid input.
        Bitmap bitmap = decodeBitmap(jpegData);
        bitmap = scaleAndRotate(bitmap, maxSize, degrees);

        jpegData = toJpegBytes(bitmap, quality);

        return jpegData;
    }

    /**
     * Compresses yuv byte array to jpeg and scales/rotates it.
     *
     * @return a jpeg byte array
     */
    public static byte[] transcodeYuv(byte[] yuvData, int w, int h,
                                      int quality, int maxSize, int degrees) {

        // Encodes at full quality first so the requested quality loss is applied only once, in the
        // final compression.
        byte[] jpegData = yuvToJpeg(yuvData, w, h, 100);
        if (jpegData == null) {
            return null;
        }
        Bitmap bitmap = decodeBitmap(jpegData);

        bitmap = scaleAndRotate(bitmap, maxSize, degrees);

        jpegData = toJpegBytes(bitmap, quality);

        return jpegData;
    }

    /**
     * @return the width and height fitted within the given maximum, keeping
     *         the aspect ratio
     */
    public static Pair<Integer, Integer> fitDimensions(int w, int h, int max) {
        // Only shrinks; sizes already within max are returned unchanged. Example: 4000x3000 with
        // max 1000 gives r=4.0 and 1000x750.
        if (w > max || h > max) {
            if (w > h) {
                double r = (double) w / max;

                w = max;
                // The cast truncates, so the shorter side can round down by one pixel.
                h = (int) (h / r);

            } else {
                double r = (double) h / max;

                h = max;
                w = (int) (w / r);
            }
        }

        return new Pair<Integer, Integer>(w, h);
    }

    /**
     * Example: flippedVertically and flippedHorizontally give 270, which becomes 90 when
     * clockwise; 0 stays 0 because of the modulo.
     */
    public static int rotationDegrees(boolean flippedVertically,
                                      boolean flippedHorizontally, boolean clockwise) {

        int degrees = 0;

        degrees += flippedVertically ? 180 : 0;
        degrees += flippedHorizontally ? 90 : 0;
        degrees = clockwise ? (360 - degrees) % 360 : degrees;

        return degrees;
    }

    /**
     * Rotates a bitmap by the given degrees.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees) {
        // nothing to do
        if (degrees % 360 == 0) {
            return source;
        }

        Matrix matrix = new Matrix();
        // Rotating about the centre lets createBitmap size the output to the rotated bounds, so
        // width and height swap for 90 and 270.
        matrix.postRotate(degrees, source.getWidth() / 2,
                source.getHeight() / 2);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, false);
    }

    /**
     * Scales bitmap
     *
     * @param original
     *            the source bitmap
     * @param w
     *            the target width
     * @param h
     *            the target height
     * @return the scaled bitmap if its size differs from the given paramenters,
     *         the source bitmap otherwise
     */
    public static Bitmap scaleBitmap(Bitmap original, int w, int h) {

        // nothing to do
        if (original.getWidth() == w && original.getHeight() == h) {
            // Returns the same instance, so callers cannot assume a new bitmap was made.
            return original;
        }
        return Bitmap.createScaledBitmap(original, w, h, true);
    }

    /**
     * Writes the given text as the EXIF user comment of the image bytes.
     *
     * @return the updated image bytes, or the input bytes if writing fails
     */
    public byte[] writeUserComment(byte[] inputImage, String comment) {
        if (inputImage != null) {
            try {
                // The set holds only the user comment; updateExifMetadataLossless writes it
                // without re-encoding the image data.
                TiffOutputSet outputSet = new TiffOutputSet(ByteOrder.BIG_ENDIAN);
                //create user comment tag
                TagInfoGpsText tagInfoGpsText = ExifTagConstants.EXIF_TAG_USER_COMMENT;

                // The comment is encoded as ASCII, so characters outside that range are not
                // preserved as written.
                byte[] byteArrayValue = tagInfoGpsText.encodeValue(FieldType.ASCII, comment, outputSet.byteOrder);

                TiffOutputField tiffOutputField = new TiffOutputField(tagInfoGpsText, FieldType.ASCII, byteArrayValue.length, byteArrayValue);
                outputSet.getOrCreateExifDirectory().add(tiffOutputField);

                ByteArrayOutputStream output = new ByteArrayOutputStream(100);
                new ExifRewriter().updateExifMetadataLossless(inputImage, output, outputSet);
                inputImage = output.toByteArray();
                output.close();

            } catch (ImageWriteException e) {
                e.printStackTrace();
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On any write or read failure the original bytes are returned unchanged; null input is
        // returned as null.
        return inputImage;
    }

    public boolean processWithDefaults(byte[] data, boolean cleanup) {
        // Passes an empty text string and the cleanup flag as the save argument.
        return processBytes(data, cleanup, "");
    }

    public boolean processBytes(byte[] bytes, boolean save, String text) {
        return false;
    }

    public boolean writeToFile(byte[] bytes, File f) {
        return false;
    }

}
