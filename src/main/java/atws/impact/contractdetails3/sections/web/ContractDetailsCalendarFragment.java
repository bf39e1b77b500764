/*
 * Shows the contract calendar as a web-app section backed by a ContractDetailsSubscription. On an
 * account change it reloads the existing subscription's data rather than building a new one.
 */
package atws.impact.contractdetails3.sections.web;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import account.AllocationAccount;

import app.contractDetails.ContractDetailsSubscription;

public class ContractDetailsCalendarFragment extends ContractDetailsWebappFragment<ContractDetailsSubscription> {

    @Override
    public String loggerName() {
        return "ContractDetailsCalendarFragment";
    }

    @Override
    public void onAccountChanged(AllocationAccount account) {
        // The subscription is created by the base class through newSubscriptionInstance below, so
        // the cast matches its type.
        ContractDetailsSubscription subscription = (ContractDetailsSubscription) getSubscription();
        if (subscription != null) {
            subscription.reloadData();
        } else {
            // There is no subscription to reload, so the change is only logged and the section
            // keeps its current data.
            logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
        }
    }

    @Override
    public ContractDetailsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        return new ContractDetailsSubscription(key, params);
    }

}
