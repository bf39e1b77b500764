// Stand-in for the camera SDK, which is not rebuilt (not served by the registries here); only the
// members that the app calls: the camera choice and capture mode, as plain values.
package com.lanlazo.renbedex.params;

public class CameraParamMgr {
    /** 0 selects the back camera, any other value the front one. */
    private int m_useFrontCamera;
    private boolean m_currentModeVideo;

    public int getUseFrontCamera() {
        return m_useFrontCamera;
    }

    public boolean isCurrentModeVideo() {
        return m_currentModeVideo;
    }
}
