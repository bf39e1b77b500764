/*
 * Subscription for the condition edit screen. It builds a PriceRulesActivity in its constructor
 * from itself and the given view, then forwards contract, index, rule and query changes, and value
 * requests, to it. It extends StateDialogSubscription directly, so no createController step runs.
 * onSubscribe and onUnsubscribe do nothing, which leaves the controller live for the
 * subscription's whole life. Messages and errors go to two dialog states that it owns.
 */
package app.alerts2;

import atws.activity.alerts.ConditionEditActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import app.orders.Contract;
import app.platform.SubscriptionManager;

import control.PriceRule;

import alerts.ConditionEditView;
import alerts.ConditionSubscriptionHost;
import alerts.PriceRulesActivity;

public class ConditionEditSubscription extends StateDialogSubscription<ConditionEditActivity> implements ConditionSubscriptionHost {

    public final PriceRulesActivity controller;
    public final StateDialogSubscription<ConditionEditActivity>.TextDialogState m_textState = new TextDialogState();
    public final StateDialogSubscription<ConditionEditActivity>.ErrorDialogState m_errorState = new ErrorDialogState(true);

    public ConditionEditSubscription(BaseSubscription.SubscriptionKey subscriptionKey, ConditionEditView view) {
        super(subscriptionKey);
        // Registration happens before the final controller field is assigned, so anything that
        // reads this subscription through the manager during construction sees controller still
        // null.
        SubscriptionManager.setSubscription(this);
        // Final: the view can be swapped later through setOrder, but the controller itself is
        // never replaced.
        controller = new PriceRulesActivity(this, view);
    }

    @Override
    public void onSubscribe() {
    }

    public void showMessage(String message) {
        m_textState.showMessage(message);
    }

    @Override
    public void showError(String message) {
        m_errorState.showMessage(message);
    }

    @Override
    public String getConidEx() {
        return controller.getConidEx();
    }

    @Override
    public String getContractDescription() {
        return controller.getContractDescription();
    }

    @Override
    public void setContractData(String conidEx, String contractDescription, String value) {
        controller.setContractData(conidEx, contractDescription, value);
    }

    @Override
    public void onContractChanged(Contract contract) {
        controller.setContract(contract);
    }

    @Override
    public void onIndexChanged(int newIndex) {
        controller.selectIndex(newIndex);
    }

    @Override
    public String getLowerValue() { return controller.computeLowerValue(); }

    @Override
    public String getUpperValue() { return controller.computeUpperValue(); }

    @Override
    public void onRuleChanged(String ruleType, String condition, String newType) {
        controller.updateRule(ruleType, condition, newType);
    }

    public double computeValue(final double price) {
        return controller.calculate(price);
    }

    public int getSelectedIndex() {
        return controller.currentIndex();
    }

    public PriceRule getOrderInfo() {
        return controller.currentRule();
    }

    public boolean isEnabled() { return controller.isActive(); }

    public double getMargin() { return controller.currentMargin(); }

    /**
     * Hands another ConditionEditView to the existing controller through bindView, instead of
     * building a new controller.
     */
    public void setOrder(ConditionEditView order) {
        controller.bindView(order);
    }

    @Override
    public void onUnsubscribe() {
    }

    @Override
    public void onQueryChanged(String query) {
        controller.applyQuery(query);
    }
}
