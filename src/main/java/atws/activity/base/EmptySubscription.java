/*
 * Subscription whose subscribe, unsubscribe, bind and unbind callbacks all do nothing; it only
 * carries its key.
 */
package atws.activity.base;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

public class EmptySubscription extends BaseSubscription<Activity> {

    public EmptySubscription(BaseSubscription.SubscriptionKey key) {
        super(key, true);
    }

    @Override
    public void onUnsubscribe() {
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onActivityUnbound(Activity activity) {
    }

    @Override
    public void onActivityBound(Activity activity) {

    }
}
