package bulletinui;

import app.requests.Bulletin;

/**
 * A view of one bulletin at a time: told which bulletin the handler shows now, and whether its
 * page is on screen.
 */
public interface BulletinViewer {
    void updateFromBulletinHandler(Bulletin bulletin);

    void onScreen(boolean onScreen);
}
