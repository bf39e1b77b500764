package atws.shared.activity.base;

import android.app.Activity;

/**
 * Subscription whose screen work runs through the {@link BaseActivityLogic.State} machine: progress,
 * message and button dialogs, and actions run on the bound activity.
 */
public abstract class StateDialogSubscription<T extends Activity> extends BaseActivityLogic<T> {

    public StateDialogSubscription(Activity activity) {
        super(activity);
    }

    public StateDialogSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public StateDialogSubscription(BaseSubscription.SubscriptionKey key, boolean register) {
        super(key, register);
    }
}
