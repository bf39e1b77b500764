/*
 * Converts Bitmap pixels to raw byte forms: an NV21-style YUV 4:2:0 array, with a full-size luma
 * plane followed by interleaved V/U pairs, or a ByteBuffer of the bitmap's pixel data.
 */
package imaging;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class YuvConverter {

    public static byte[] toYuvBytes(Bitmap bitmap) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);

        // Luma takes w*h bytes, plus one V/U pair per 2x2 block rounded up for odd sizes, so a 3x3
        // bitmap needs 9 + 2*2*2 = 17 bytes.
        byte[] yuv = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        encodeYuv420(yuv, argb, w, h);

        return yuv;
    }

    public static ByteBuffer toByteBuffer(Bitmap bitmap) {
        ByteBuffer buf = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(buf);
        ((Buffer) buf).rewind();
        return buf;
    }

    /**
     * RGB -> YUV conversion
     */
    public static void encodeYuv420(byte[] yuv420sp, int[] argb, int width, int height) {

        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;
        int R, G, B, Y, U, V;
        int index = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                // Integer BT.601 weights with rounding, ignoring alpha; white (255,255,255) gives
                // Y = (56228 >> 8) + 16 = 235 and U = V = 128.
                Y = (((66 * R + 129 * G + 25 * B + 128) >> 8) + 16);
                U = (((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128);
                V = (((112 * R - 94 * G - 18 * B + 128) >> 8) + 128);

                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // Chroma is sampled once per 2x2 block, written V before U as NV21 expects. The
                // column parity test uses i, so it stays aligned on every even row for odd widths.
                if (j % 2 == 0 && i % 2 == 0) {
                    // Each chroma pair is taken from the top-left pixel of its block, not
                    // averaged, and clamped to 0-255 like luma.
                    yuv420sp[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
                }

                index++;
            }
        }

    }

}
