// Stand-in for the camera SDK, which is not rebuilt (not served by the registries here); only the
// members that the app calls: the "already calculated" flags of one camera, kept in the app's
// shared preferences.
package com.lanlazo.renbedex.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class CameraInfoCacher {
    private final SharedPreferences m_prefs;
    /** 0 for the back camera, 1 for the front one. */
    private final int m_cameraIndex;

    public CameraInfoCacher(Context context, int cameraIndex) {
        m_prefs = context.getSharedPreferences("CameraInfoCacher", Context.MODE_PRIVATE);
        m_cameraIndex = cameraIndex;
    }

    public void setPreviewSizeCalculated(boolean calculated) {
        put("previewSizeCalculated", calculated);
    }

    public void setPictureSizeCalculated(boolean calculated) {
        put("pictureSizeCalculated", calculated);
    }

    public void setResolutionCalculated(boolean calculated) {
        put("resolutionCalculated", calculated);
    }

    private void put(String key, boolean value) {
        m_prefs.edit().putBoolean(key + "." + m_cameraIndex, value).apply();
    }
}
