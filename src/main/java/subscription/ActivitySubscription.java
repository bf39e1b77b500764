package subscription;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.fyi.FyiListTableModel;
import atws.shared.fyi.FyiSubscriptionBase;

/**
 * FYI subscription that owns its notification table model; the model follows the subscription.
 */
public abstract class ActivitySubscription<T extends Activity> extends FyiSubscriptionBase<T> {

    private final FyiListTableModel m_tableModel = new FyiListTableModel();

    public ActivitySubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public FyiListTableModel getTableModel() {
        return m_tableModel;
    }

    @Override
    public void onSubscribe() {
        m_tableModel.subscribe();
    }

    @Override
    public void onUnsubscribe() {
        m_tableModel.unsubscribe();
    }
}
