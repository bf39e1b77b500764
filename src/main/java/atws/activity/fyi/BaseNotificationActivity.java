package atws.activity.fyi;

import app.platform.SubscriptionManager;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.shared.activity.base.BaseSubscription;

/**
 * The screen of the FYI notifications: one notification fragment, one subscription for every
 * notification screen, and the FYI updates passed on to the fragment.
 */
public abstract class BaseNotificationActivity<F extends BaseNotificationFragment> extends BaseSingleFragmentActivity<F> {

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.notificationKey;
    }

    @Override
    public void onFyisUpdated() {
        super.onFyisUpdated();
        F fragment = fragment();
        if (fragment != null) {
            fragment.onFyisUpdated();
        }
    }
}
