package camera;

/** Receives the picture a camera device took, as JPEG bytes (null when none could be taken). */
public interface PictureCallback {
    void onPicture(byte[] jpegData);
}
