/*
 * Holds one value of any type under a subscription key. Subscribing and unsubscribing do nothing,
 * so it only carries what setValue stored, which is null until then.
 */
package app.holder;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

public final class GenericValueSubscription<T> extends StateDialogSubscription<Activity> {

    public T value;

    public GenericValueSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    public final void setValue(final T value) {
        this.value = value;
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onUnsubscribe() {
    }
}
