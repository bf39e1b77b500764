package bulletinui;

import atws.shared.bulletin.BulletinsMessageHandler;

/**
 * A screen that refreshes itself when the bulletins change.
 */
public interface BulletinsUpdatable {
    void onBulletinsUpdated(BulletinsMessageHandler bulletinsHandler);
}
