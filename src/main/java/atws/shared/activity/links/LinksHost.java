package atws.shared.activity.links;

import android.app.Activity;

/**
 * Supplies hosting logic with some UI data.
 */
public interface LinksHost {

    /**
     * May be null, in which case UI actions are skipped.
     */
    Activity getActivity();

    void notifyChange();

    boolean hasBulletins();
}
