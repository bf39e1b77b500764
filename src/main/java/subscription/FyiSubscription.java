package subscription;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.fyi.BaseFyiTableModelAdapter;

/**
 * FYI list subscription: the disclaimer is shown inside the expanded row, so a loaded disclaimer
 * just expands it.
 */
public class FyiSubscription extends ActivitySubscription<Activity> {

    public FyiSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void requestDisclaimer(BaseFyiTableModelAdapter adapter, String html, BaseFyiTableModelAdapter.Origin origin, String id) {
        adapter.handleExpandRequest(origin, id);
    }
}
