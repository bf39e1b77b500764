/*
 * Callbacks a video fragment makes on its container to request picture-in-picture, change the
 * web-app size and title, or leave.
 */
package atws.activity.video;

public interface VideoHost {

    void requestPip();

    void toggleWebAppSize(boolean webAppFullScreen, String title);

    void onWebAppBack();
}
