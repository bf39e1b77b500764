package bulletins;

import app.requests.Bulletin;

/**
 * Receives a bulletin that the server sends in reply to the bulletins request, or the error.
 */
public interface BulletinsCallback {
    void onBulletin(Bulletin bulletin);

    void onError(String error);
}
