/*
 * Reads files from the app's bundled assets through the Context's AssetManager, either decoded
 * into a Bitmap or as raw bytes; both methods return null when reading fails.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {

    public final static String TAG = "com.lanlazo.imaging.ImageLoader";

    /**
     * Returns null if opening or reading throws IOException; try-with-resources closes the stream
     * either way.
     */
    public static Bitmap loadBitmap(Context context, String name) {
        try (InputStream is = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] loadBytes(Context context, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream is = null;

        try {

            // Copy buffer of 16384 bytes; each read appends only the l bytes actually filled.
            byte[] tmp = new byte[1<<14];

            is = context.getAssets().open(name);

            int l = 0;
            while ((l = is.read(tmp, 0, tmp.length)) != -1) {
                out.write(tmp, 0, l);
            }

            return out.toByteArray();
        }catch(IOException e) {
            // The failure is logged, then the method falls through to return null below.
            Log.e(TAG, e.getMessage());
        }finally {
            try {
                out.close();
                if(is != null) is.close();
            }catch(IOException io) {
                io.printStackTrace();
            }
        }

        return null;
    }
}
