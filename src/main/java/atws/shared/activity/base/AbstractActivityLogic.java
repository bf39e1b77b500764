/*
 * Forwards subscription lifecycle callbacks to a KeyedSubscriber helper. The activity is attached
 * before bind and detached on unbind, and the delegate gets before-start and after-stop calls.
 * start2 runs on subscribe and stop on unsubscribe. Each forward is skipped when helper is null.
 * The helper is created once in the constructor: through createHelper when built from a
 * subscription key, and through buildHelper when built from an activity.
 */
package atws.shared.activity.base;

import android.app.Activity;

import atws.activity.base.BaseActivityDelegate;

public abstract class AbstractActivityLogic<T extends Activity, Key, Param> extends StateDialogSubscription<T> {

    public final KeyedSubscriber<T, Key, Param> helper;

    public AbstractActivityLogic(BaseSubscription.SubscriptionKey subKey2) {
        super(subKey2);
        // Called from the super constructor path, so an overriding createHelper or buildHelper
        // runs before the subclass's own fields are initialized.
        helper = createHelper(subKey2);
    }

    public AbstractActivityLogic(Activity a) {
        super(a);
        helper = buildHelper();
    }

    @Override
    public void onUnbindActivity(T h) {
        KeyedSubscriber<T, Key, Param> helper2 = helper;
        if (helper2 != null) {
            helper2.detachActivity(h);
        }
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate h) {
        KeyedSubscriber<T, Key, Param> _helper = helper;
        if (_helper != null) {
            _helper.onAfterStop(h);
        }
    }

    @Override
    public void onSubscribe() {
        KeyedSubscriber<T, Key, Param> _helper = helper;
        if (_helper != null) {
            _helper.start2();
        }
    }

    @Override
    public void beforeBind(T h) {
        KeyedSubscriber<T, Key, Param> _helper = helper;
        if (_helper != null) {
            _helper.attachActivity(h);
        }
    }

    @Override
    public void onUnsubscribe() {
        KeyedSubscriber<T, Key, Param> h = helper;
        if (h != null) {
            h.stop();
        }
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate h) {
        KeyedSubscriber<T, Key, Param> _helper = helper;
        if (_helper != null) {
            _helper.onBeforeStart(h);
        }
    }

    public KeyedSubscriber<T, Key, Param> getHelper() {
        return helper;
    }

    /**
     * By default the key is ignored and buildHelper is used.
     */
    public KeyedSubscriber<T, Key, Param> createHelper(BaseSubscription.SubscriptionKey sk) {
        return buildHelper();
    }

    public abstract KeyedSubscriber<T, Key, Param> buildHelper();
}
