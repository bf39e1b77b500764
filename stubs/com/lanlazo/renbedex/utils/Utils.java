// Stand-in for the camera SDK, which is not rebuilt (not served by the registries here); only the
// members that the app calls: the id of the opened camera and the screen's rotation.
package com.lanlazo.renbedex.utils;

import android.content.Context;
import android.view.WindowManager;

public class Utils {
    private static int s_cameraId = -1;

    public static void setCameraId(int cameraId) {
        s_cameraId = cameraId;
    }

    /** The display's rotation, one of the Surface.ROTATION_* values. */
    public static int getDeviceRawOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }
}
