/*
 * Receives the result of an autofocus request made through a CameraDevice.
 */
package camera;

public interface AutoFocusListener {
    void onFocusResult(boolean focused);
}
