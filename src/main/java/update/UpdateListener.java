package update;

import app.activity.PushUpdateAware;
import atws.shared.bulletin.BulletinsMessageHandler;

/**
 * A screen that refreshes its icons and navigation when bulletins, notifications or pushes change.
 */
public interface UpdateListener extends PushUpdateAware {
    void onBulletinsUpdated(BulletinsMessageHandler bulletinsHandler);

    void onFyisUpdated();

    void onInNutshellFyiCountUpdated();
}
