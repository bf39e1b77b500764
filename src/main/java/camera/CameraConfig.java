/*
 * Per-facing defaults. CameraController matches getFacing against the hardware camera info.
 */
package camera;

public interface CameraConfig {

    float getZoom();

    Resolution getDefaultSize();

    Resolution getMaxSize();

    int getFacing();

    boolean supportsAutoFocus();

    boolean isMirrored();
}
