package atws.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.ResultCallback;

/**
 * Chain for FYI fragment (possibly inside FYI workspace tab).
 */
public interface FyiScreen {

    /**
     * Content view itself.
     */
    View contentView();

    /**
     * Wrap fragment`s activity.
     */
    Activity activity();

    /**
     * List view inside fragment.
     */
    ScrollControlListView listView();

    /**
     * Starts a full authentication process if it is needed for screen.
     * If authentication is not needed a onResult() will be performed immediately.
     */
    void startFullAuthenticationIfNeeded(ResultCallback<Context> onFinish);

    /**
     * Current logic (subscription + offline fin request).
     */
    FyiSubscriptionBase subscription();

    /**
     * Get FYI fragment subscription.
     */
    BaseSubscription<?> getSubscription();

    /**
     * FYI id to be expanded by default
     */
    String fyiIdToExpand();

    /**
     * On page update
     */
    void updateArrived(Bundle holder);
}
