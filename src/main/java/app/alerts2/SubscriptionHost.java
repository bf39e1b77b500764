/*
 * Base for alert subscriptions that builds its controller through the abstract createController
 * hook while constructing. It keeps that controller as model and forwards contract updates,
 * snapshots, data-model building and queries to it.
 */
package app.alerts2;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import alerts.AlertsController;

public abstract class SubscriptionHost<T extends BaseActivity> extends StateDialogSubscription<T> {

    public final AlertsController model;

    public SubscriptionHost(BaseSubscription.SubscriptionKey subscriptionKey) {
        this(subscriptionKey, true);
    }

    public SubscriptionHost(BaseSubscription.SubscriptionKey subscriptionKey, boolean reqXyz) {
        super(subscriptionKey, reqXyz);
        // Runs inside the constructor, before subclass fields are initialized, so createController
        // implementations must not rely on their own instance fields.
        model = createController(this);
    }

    public abstract AlertsController createController(StateDialogSubscription<?> subscriptionHost);

    public void updateContract(Long conid, boolean updateExchange, boolean updateTimezone) {
        model.updateContract(conid, updateExchange, updateTimezone);
    }

    public AlertsController.Snapshot getSnapshot() {
        return model.captureSnapshot();
    }

    public AlertsController getModel() {
        return model;
    }

    public StateDialogSubscription<T>.DataModel getDataModel() {
        return model.buildDataModel();
    }

    public void applyQuery(String query) {
        model.setQuery(query, null);
    }
}
