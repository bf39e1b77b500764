package camera;

/** Receives each preview frame of a camera device. */
public interface PreviewCallback {
    void onFrame(byte[] frame);
}
