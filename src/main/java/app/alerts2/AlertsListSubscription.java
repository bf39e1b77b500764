package app.alerts2;

import atws.activity.alerts.AlertsListActivity;
import atws.activity.alerts.AlertsListFragment;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import app.platform.SubscriptionManager;

import alert.AlertActivateRequest;
import alert.AlertCallback;
import alert.AlertDeleteRequest;
import alert.AlertRequestListener;
import alert.CancelOrderRequest;

import alerts.AlertsController;
import alerts.AlertsTableModel;

import utils.CommonUtils2;

/**
 * List screen subscription. It registers itself with SubscriptionManager when constructed and
 * keeps the table model it was given beside the model built by createController.
 */
public class AlertsListSubscription extends SubscriptionHost<AlertsListActivity> {

    public AlertsTableModel controller;
    public final OrderController orderController = new OrderController();

    public AlertsListSubscription(AlertsTableModel controller, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // Registers before the controller field is set, so anything reached through the manager
        // during construction sees a null controller.
        SubscriptionManager.setSubscription(this);
        this.controller = controller;
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate fragmentDelegate) {
        AlertsListFragment fragment = (AlertsListFragment) fragmentDelegate;
        // Counterpart of beforeSubscriptionBind. Both cast the delegate, so they only work with an
        // AlertsListFragment.
        fragment.unbindTable();
    }

    @Override
    public void onFragmentDestroyed(BaseActivityDelegate fragment) {
        // The table is refreshed before the base class handles the destroyed fragment.
        controller.refreshModel();
        super.onFragmentDestroyed(fragment);
    }

    @Override
    public void onSubscribe() {
        controller.onStart();
        CommonUtils2.logMessageWithFlag("Alerts subscribed", true);
    }

    @Override
    public void onUnsubscribe() {
        controller.onStop();
        CommonUtils2.logMessageWithFlag("Alerts unsubscribed", true);
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
        AlertsListFragment f = (AlertsListFragment) fragment;
        f.bindTable();
    }

    @Override
    public AlertsController createController(StateDialogSubscription<?> subscriptionHost) {
        return new AlertsController(subscriptionHost);
    }

    public AlertsTableModel getController() {
        return controller;
    }

    public OrderController getOrderController() {
        return orderController;
    }

    /**
     * Sets the alert active or not (the first flag of its row), as the list's Activate and
     * Deactivate actions ask; a failure is shown through the table model. Every caller passes false
     * as the third argument and the code says nothing of what true would ask, so it is not read.
     */
    public void setOrderFlag(final Long orderId, final Boolean flag, boolean unused) {
        final AlertActivateRequest request = new AlertActivateRequest();
        request.activate(orderId, flag, new AlertCallback() {
            @Override
            public void onSuccess() {
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessage("[alertId=" + orderId + "] Alert status set to active=" + flag);
                }
            }

            @Override
            public void onFailure() {
                CommonUtils2.logErrorMessage("[alertId=" + orderId + ";active=" + flag + "] failed:" + request.getError());
                controller.showError("Activation/Deactivation failed:" + request.getError());
            }
        });
    }

    /**
     * Cancels (deletes) alerts of the list, as its Cancel action asks. The flag is the request's
     * "all alerts" flag: true sends -1 and deletes every alert, false deletes the one given; a
     * failure is shown through the table model, as setOrderFlag does.
     */
    public class OrderController {
        public void cancelOrder(final Long orderId, final boolean cancelAll) {
            final AlertDeleteRequest request = new AlertDeleteRequest();
            request.send(CancelOrderRequest.createQuantityRequest(orderId, cancelAll), new AlertRequestListener() {
                @Override
                public void onSuccess() {
                    if (CommonUtils2.isExtLogEnabled()) {
                        CommonUtils2.logMessage("[alertId=" + orderId + "] Alert deleted");
                    }
                }

                @Override
                public void onFailure() {
                    CommonUtils2.logErrorMessage("[alertId=" + orderId + "] delete failed:" + request.getError());
                    controller.showError("Delete failed:" + request.getError());
                }
            });
        }
    }
}
