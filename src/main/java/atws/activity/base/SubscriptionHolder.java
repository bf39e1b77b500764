package atws.activity.base;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

/**
 * Provides the subscription of an activity.
 */
public interface SubscriptionHolder<T extends Activity> {
    /**
     * May be implemented by an activity of type T so that other code can reach its subscription.
     */
    BaseSubscription<T> getSubscription();
}
