/*
 * Subscription that owns a push table model and ties it to a push fragment. Creating it registers
 * the instance with SubscriptionManager. Subscribing and unsubscribing start and stop the table's
 * push updates and log each change. The bind hooks first let the base class do its own work, then
 * attach or detach the fragment's table.
 */
package pushlist;

import android.app.Activity;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.raltara.TwsPushFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import app.platform.SubscriptionManager;
import app.push2.PushTableModel;

import utils.CommonUtils2;

public class TwsPushListSubscription<T extends Activity>
extends StateDialogSubscription<T> {
    /**
     * One final model per subscription, so every fragment bound over its life works with the same
     * instance.
     */
    public final PushTableModel pushList = new PushTableModel();

    public TwsPushListSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        SubscriptionManager.setSubscription(this);
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate order) {
        // The delegate must be a TwsPushFragment; any other type fails the cast here and in
        // beforeSubscriptionBind.
        super.onUnbindSubscription(order);
        ((TwsPushFragment) order).unbindTable();
    }

    @Override
    public void onSubscribe() {
        this.pushList.subscribe();
        CommonUtils2.logMessageWithFlag("TwsPushListSubscription subscribed", true);
    }

    @Override
    public void onUnsubscribe() {
        this.pushList.unsubscribe();
        CommonUtils2.logMessageWithFlag("TwsPushListSubscription un-subscribed", true);
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate order) {
        super.beforeSubscriptionBind(order);
        ((TwsPushFragment) order).bindTable();
    }

    public PushTableModel getPushList() {
        return this.pushList;
    }
}
